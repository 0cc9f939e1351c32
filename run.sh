#!/bin/sh
# Builds the program, starts the stand-in session server (stubs/server) on 127.0.0.1:18080 (HTTP) and 18081 (socket),
# then main.Main in MicroEmulator's window. Usage: ./run.sh [JAD file, default app.jad] [more MicroEmulator options]
cd "$(dirname "$0")" || exit 1
JAD=${1:-app.jad}
[ $# -gt 0 ] && shift
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" server.SessionServer 18080 18081 stubs/www &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
ALSA_CONFIG_PATH="$PWD/stubs/asound.conf" java -cp "$CP" org.microemu.app.Main --appclassloader system \
  --impl org.microemu.cldc.file.FileSystem "$@" main.Main --propertiesjad "$JAD"
