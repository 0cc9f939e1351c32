/*
 * Carries packets between the client and a server over one of two transports chosen by
 * Engine.connectionType. Type 1 sends packets as HTTP request bodies and parses each reply into
 * packets, while type 2 writes packets to a raw socket and the reader thread (run) hands incoming
 * packets to the client. handleMessage also serves fetch requests (types 922, 1001, 1003, 1005) by
 * downloading a URL and wrapping the body in a reply packet. One shared instance comes from
 * getInstance, and its constructor starts the reader thread at once. Two Timers bound blocking
 * I/O: one closes the streams of a stalled fetch, the other tears down a stalled exchange and
 * tells the client.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionManager extends Thread {
    /**
     * Guards creation and reset of the shared instance; separate from the instance monitor taken
     * by the synchronized methods.
     */
    private static final Integer LOCK = new Integer(0);
    /**
     * Static, so it outlives reset. It is sent as the sid header: always when non-null in the
     * redirect-following branch, only while logged in from httpRequest, and appended to
     * Client.serverUrl for most packet types.
     */
    public static String sessionId;
    private Client client;
    /**
     * httpConn, responseStream, requestStream and socketBuffer belong to the HTTP branches of
     * handleMessage and are released by closeHttp.
     */
    private HttpConnection httpConn;
    private InputStream responseStream;
    private OutputStream requestStream;
    private ByteArrayOutputStream socketBuffer;
    /**
     * bodyBuffer, bodyStream, requestConn, requestBody and responseBody belong to httpRequest and
     * are released by closeHttpStreams, which the timeout timer may call from its own thread.
     */
    private ByteArrayOutputStream bodyBuffer;
    private ByteArrayInputStream bodyStream;
    private HttpConnection requestConn;
    private OutputStream requestBody;
    private InputStream responseBody;
    /**
     * Used only on the socket transport: opened by connect, closed by closeSocket, and read by
     * run.
     */
    private StreamConnection socket;
    private OutputStream socketOut;
    private InputStream socketIn;
    /**
     * timeoutTimer bounds httpRequest; disconnectTimer bounds the HTTP branches of handleMessage.
     */
    private Timer timeoutTimer;
    private Timer disconnectTimer;
    private byte[] requestBytes;
    /**
     * The packet run is currently reading; set to null when a read fails so nothing is dispatched.
     */
    private Packet rcvMessage;
    /**
     * The thread starts here, so Engine.connectionType must already be 2 when the first instance
     * is built; otherwise run returns at once and the socket is never read.
     */
    private ConnectionManager(Client impl) {
        this.client = impl;
        start();
    }
    /**
     * ConnectionTask action 1 calls this; it does nothing.
     */
    public final void onRetry() {
    }
    /**
     * The next getInstance call then builds a new manager and starts a new thread with the Client
     * passed at that time.
     */
    public static void reset() {
        synchronized (LOCK) {
            instance = null;
        }
    }
    private static ConnectionManager instance = null;
    /**
     * True only on the socket transport after connect has opened a socket and before closeSocket
     * has cleared it.
     */
    public final synchronized boolean isConnected() {
        if (Engine.connectionType != 2 || socket == null) {
            return false;
        }
        return true;
    }
    /**
     * A cancelled java.util.Timer cannot be scheduled again, which is why the field is nulled and
     * a fresh Timer is made for every request.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
    private void cancelDisconnect() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }
    /**
     * Arms action 3 (disconnect) after 30 s when logged in, 120 s otherwise. The HTTP branches of
     * handleMessage cancel it in finally, so it fires only if an exchange is still running after
     * that time.
     */
    private void scheduleDisconnect() {
        cancelDisconnect();
        disconnectTimer = new Timer();
        disconnectTimer.schedule(new ConnectionTask(this, 3), Client.loggedIn ? 30000 : 120000);
    }
    /**
     * impl is used only when no instance exists; later calls return the existing manager and
     * ignore the argument.
     */
    public static ConnectionManager getInstance(Client impl) {
        synchronized (LOCK) {
            if (instance == null)
                instance = new ConnectionManager(impl);
            return instance;
        }
    }

    /**
     * Each close has its own try so one failing close does not skip the rest. The method is not
     * synchronized, so the disconnect timer can run it without waiting for the lock held by a
     * blocked handleMessage.
     */
    public final void closeHttp() {
        try {
            if (httpConn != null) {
                httpConn.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (socketBuffer != null) {
                socketBuffer.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (requestStream != null) {
                requestStream.close();
            }
        } catch (Exception ex) {
        }
        httpConn = null;
        responseStream = null;
        socketBuffer = null;
        requestStream = null;
    }

    /**
     * Nulling socketIn sends run back to its waiting loop until connect opens a new socket.
     */
    public final void closeSocket() {
        try {
            if (socketIn != null) {
                socketIn.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (socketOut != null) {
                socketOut.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
        }
        socketIn = null;
        socketOut = null;
        socket = null;
    }

    /**
     * Called from httpRequest's finally and by the 30 s timeout task. Like closeHttp it takes no
     * lock, so the timer thread can run it while httpRequest holds the monitor.
     */
    public final void closeHttpStreams() {
        try {
            if (requestConn != null) {
                requestConn.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (responseBody != null) {
                responseBody.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (bodyBuffer != null) {
                bodyBuffer.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (bodyStream != null) {
                bodyStream.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (requestBody != null) {
                requestBody.close();
            }
        } catch (Exception ex) {
        }
        requestConn = null;
        responseBody = null;
        bodyBuffer = null;
        bodyStream = null;
        requestBody = null;
    }
    public final synchronized void connect(String host, String port) {
        try {
            if (Engine.hostname == null) {
                Engine.hostname = System.getProperty("microedition.hostname");
            }

            socket = (StreamConnection)Connector.open((new StringBuffer()).append("socket://").append(host).append(":").append(port).toString(),
                                                      Connector.READ_WRITE, false);
            socketOut = ((OutputConnection) socket).openOutputStream();
            socketIn = ((InputConnection) socket).openInputStream();
            Client.host = host;
            Client.port = port;
            notify();

        } catch (Exception ex) {
            // Thrown unchecked, as the method declares no exceptions.
            throw rethrowUnchecked(new Exception(ex.toString()));
        }
    }

    /**
     * Fetches pageUrl with a GET and stores the raw body, unparsed, as field 1 of a 1005 packet
     * that carries the request's flags. It returns null if the fetch or the put fails.
     */
    private synchronized Packet buildPacket(short flags, String pageUrl) {
        Packet message = new Packet((short)1005);
        byte[] responseBytes = httpRequest(pageUrl, null);
        if (responseBytes != null) {
            ByteArrayInputStream inputBuffer = new ByteArrayInputStream(responseBytes);
            try {
                message.put(new PacketField((short)1, responseBytes));
            } catch (Exception ex) {
                return null;
            }
            message.flags = flags;
            return message;
        }
        return null;
    }
    /**
     * Fetches pageUrl and deserializes the body into a packet created as type 1004 when useBuffer
     * is set and 1002 otherwise. It returns null on fetch or parse failure. Flags are assigned
     * after readFrom, so the request's flags replace whatever was read.
     */
    private synchronized Packet buildTypedPacket(short flags, String pageUrl, boolean useBuffer) {
        Packet message = new Packet((short)(useBuffer ? 1004 : 1002));
        byte[] responseBytes = httpRequest(pageUrl, null);
        if (responseBytes != null) {
            ByteArrayInputStream inputBuffer = new ByteArrayInputStream(responseBytes);
            try {
                message.readFrom(inputBuffer);
            } catch (Exception ex) {
                return null;
            }
            message.flags = flags;
            return message;
        }
        return null;
    }

    /**
     * The cast to T is unchecked and erased at runtime, so any Throwable, checked or not, is
     * thrown without the caller declaring it. The RuntimeException return type only lets callers
     * write throw rethrowUnchecked(...), so the compiler treats that call as the end of the path.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable aThrowable) throws T {
        throw (T)aThrowable;
    }

    /**
     * Reads exactly length bytes in chunks of at most 1024, looping over short reads; for length
     * 2500 with full reads that is 1024, 1024 and 452. A length of 0 gives an empty array. A
     * negative length, or end of stream before length bytes have arrived, throws IOException.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid Content-Length: " + length);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                throw new IOException("Unexpected end of stream");
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Performs one HTTP request, a form-encoded POST of postData when it is non-null and a GET
     * otherwise, and returns the body of a 200 response. Any other status and any exception give
     * null. Headers carry the version, screen size, language, current time and the values of
     * Engine's cell getters, plus sid while logged in.
     */
    private synchronized byte[] httpRequest(String url, String postData) {
        String responseUrl = PacketField.prepareUrl(url);
        // Clears the previous request's handles so that, if the timer fires, closeHttpStreams acts
        // on this request's objects rather than stale ones.
        bodyBuffer = null;
        bodyStream = null;
        requestConn = null;
        requestBody = null;
        responseBody = null;
        try {
            // Arms action 2 for 30 s: if the request is still running by then, the timer closes
            // this request's streams from its own thread. finally cancels it on every exit.
            cancelTimeout();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new ConnectionTask(this, 2), 30000);
            requestConn = (HttpConnection) Connector.open(responseUrl, Connector.READ_WRITE);
            requestConn.setRequestProperty(PacketField.getText(193), Engine.version);
            requestConn.setRequestProperty("sw", (new StringBuffer()).append(Engine.screenWidth).toString());
            requestConn.setRequestProperty("sh", (new StringBuffer()).append(Engine.screenHeight).toString());
            requestConn.setRequestProperty("lang", (new StringBuffer()).append(Engine.settings.getString((short) 6)).toString());
            requestConn.setRequestProperty("epoch", (new StringBuffer()).append(System.currentTimeMillis()).toString());
            requestConn.setRequestProperty("cellid", (new StringBuffer()).append(Engine.getCellId()).toString());
            requestConn.setRequestProperty("lac", (new StringBuffer()).append(Engine.getLac()).toString());
            requestConn.setRequestProperty("mnc", (new StringBuffer()).append(Engine.getMnc()).toString());
            requestConn.setRequestProperty("mcc", (new StringBuffer()).append(Engine.getMcc()).toString());
            if (Engine.hostname == null) {
                Engine.hostname = System.getProperty("microedition.hostname");
            }
            if (Client.loggedIn) {
                requestConn.setRequestProperty("sid", sessionId);
            }
            if (Engine.userAgent != null) {
                requestConn.setRequestProperty("User-Agent", Engine.userAgent);
            }
            if (postData != null) {
                requestConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                requestConn.setRequestMethod("POST");
                requestConn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
                requestBody = ((OutputConnection) requestConn).openOutputStream();
                requestBody.write(postData.getBytes());
            } else {
                requestConn.setRequestMethod("GET");
                requestBody = ((OutputConnection) requestConn).openOutputStream();
                requestBody.flush();
            }
            if (Engine.hostname == null) {
                Engine.hostname = System.getProperty("microedition.hostname");
            }
            if (requestConn.getResponseCode() == 200) {
                responseBody = ((InputConnection) requestConn).openInputStream();
                String contentLength = requestConn.getHeaderField("Content-Length");
                // A missing, unparsable or non-positive Content-Length falls through to reading
                // until end of stream. For example, header "abc" gives 0 and "-5" stays negative,
                // and both read to the end, while "512" reads exactly 512 bytes through readBody.
                int i = 0;
                if (contentLength != null) {
                    try {
                        i = Integer.parseInt(contentLength);
                    } catch (Exception ex) {
                        i = 0;
                    }
                }
                if (i > 0) {
                    byte[] rcvBytes = readBody(responseBody, i);
                    bodyStream = new ByteArrayInputStream(rcvBytes, 0, rcvBytes.length);
                    return rcvBytes;
                }
                bodyBuffer = new ByteArrayOutputStream();
                do {
                    int intChar = responseBody.read();
                    if (intChar == -1) {
                        break;
                    }
                    bodyBuffer.write(intChar);
                } while (true);
                return bodyBuffer.toByteArray();
            }
            // A non-200 status lands in the empty catch, so after finally the method returns null.
            throw new Exception();
        } catch (Exception ex) {
        } finally {
            // Also runs after the returns above; the arrays being returned are fresh copies, so
            // closing the streams leaves them intact.
            closeHttpStreams();
            cancelTimeout();
        }
        return null;
    }

    /**
     * Dispatches on message type and transport and returns reply packets for the caller to
     * process. It returns null after a socket send, since replies then arrive through run, and
     * when no branch applies. In the two connectionType 1 branches errors come back as a type 0
     * packet whose field 2 holds an error text and whose flags echo the request's.
     */
    public final synchronized Packet[] handleMessage(Packet message, int connType) {
        // A 922 request whose URL (field 2) starts with https is fetched through httpRequest
        // whatever the transport, posting field 3 when present. The 923 reply holds status 200 in
        // field 1 and the body in field 2, or 404 alone for any failure.
        if (message != null && message.type == 922 && message.getString((short)2).startsWith("https")) {
            Packet httpPkt = new Packet((short) 923);
            byte[] massReceived = httpRequest(message.getString((short)2), message.getString((short)3));
            httpPkt.flags = message.flags;
            if (massReceived != null) {
                httpPkt.put(new PacketField((short)1, 200));
                httpPkt.put(new PacketField((short)2, massReceived));
            } else {
                httpPkt.put(new PacketField((short)1, 404));
            }
            return new Packet[] {
                       httpPkt
                   };
        }
        // On failure the returned array holds one null element instead of the method returning
        // null.
        if (message != null && (message.type == 1001 || message.type == 1003)) {
            boolean useBuffer = message.type == 1003;
            return new Packet[] {
                       buildTypedPacket(message.flags, message.getString((short)1), useBuffer)
                   };
        }
        if (message != null && message.type == 1005) {
            return new Packet[] {
                       buildPacket(message.flags, message.getString((short)1))
                   };
        } else if (message != null && Engine.connectionType == 1 && message.type == 922 && connType == 2) {
            socketBuffer = null;
            httpConn = null;
            responseStream = null;
            requestStream = null;
            // Starting at -1 makes the first pass 0, and the break at 2 caps the loop at two
            // requests. A 301 or 302 swaps in the Location URL for the second request. Any other
            // non-200 status repeats the same URL, and after the second try the loop exits with
            // that connection open so its status is reported below.
            int connAttempts = -1;
            short pktFlags = message.flags;
            String connUrl = message.getString((short)2);
            try {
                // Armed before any I/O so a hang anywhere below is cut off by disconnect; finally
                // cancels it.
                scheduleDisconnect();
                String redirUrl = connUrl;
                // Follows at most one redirect.
                do {
                    connAttempts++;
                    connUrl = redirUrl;
                    if (connAttempts > 1) {
                        break;
                    }
                    // Releases the previous attempt's connection before the next one is opened.
                    closeHttp();
                    httpConn = (HttpConnection) Connector.open(connUrl, Connector.READ_WRITE);
                    if (sessionId != null) {
                        httpConn.setRequestProperty("sid", sessionId);
                    }
                    if (Engine.hostname == null) {
                        httpConn.setRequestProperty(PacketField.getText(193), Engine.version);
                    }
                    httpConn.setRequestProperty("sw", (new StringBuffer()).append(Engine.screenWidth).toString());
                    httpConn.setRequestProperty("sh", (new StringBuffer()).append(Engine.screenHeight).toString());
                    httpConn.setRequestProperty("cellid", (new StringBuffer()).append(Engine.getCellId()).toString());
                    httpConn.setRequestProperty("lac", (new StringBuffer()).append(Engine.getLac()).toString());
                    httpConn.setRequestProperty("mnc", (new StringBuffer()).append(Engine.getMnc()).toString());
                    httpConn.setRequestProperty("mcc", (new StringBuffer()).append(Engine.getMcc()).toString());
                    httpConn.setRequestProperty("ver", (new StringBuffer()).append(Engine.version).toString());
                    httpConn.setRequestProperty("lang", (new StringBuffer()).append(Engine.settings.getString((short) 6)).toString());
                    httpConn.setRequestProperty("epoch", (new StringBuffer()).append(System.currentTimeMillis()).toString());
                    if (Engine.userAgent != null) {
                        httpConn.setRequestProperty("User-Agent", Engine.userAgent);
                    }
                    if (message.getString((short)3) != null) {
                        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpConn.setRequestMethod("POST");
                        requestBytes = message.getString((short)3).getBytes();
                        httpConn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                        requestStream = ((OutputConnection) httpConn).openOutputStream();
                        requestStream.write(requestBytes);
                    }
                    responseStream = ((InputConnection) httpConn).openInputStream();
                    if (httpConn.getResponseCode() != 200) {
                        if (httpConn.getResponseCode() == 302 || httpConn.getResponseCode() == 301) {
                            redirUrl = httpConn.getHeaderField("Location");
                            connUrl = redirUrl;
                            responseStream.close();
                            httpConn.close();
                        }
                    } else {
                        break;
                    }
                } while (true);
                int status = httpConn.getResponseCode();
                String contentLength = httpConn.getHeaderField("Content-Length");
                byte[] massReceived;
                int readByte;

                if (status != 200) {
                    massReceived = null;
                } else if (contentLength == null || contentLength.equals("0")) {
                    socketBuffer = new ByteArrayOutputStream();
                    do {
                        readByte = responseStream.read();
                        if (readByte == -1) {
                            break;
                        }
                        socketBuffer.write(readByte);
                    } while (true);
                    massReceived = socketBuffer.toByteArray();
                } else {
                    int bytesToReceive = Integer.parseInt(contentLength);
                    massReceived = readBody(responseStream, bytesToReceive);
                }
                // On success field 1 is 200 and field 2 the body; field 5 is copied from the
                // request as a string when it is present, and field 6 is copied as an int. A
                // non-200 status goes into field 1 alone.
                Packet httpPkt = new Packet((short)923);
                httpPkt.flags = message.flags;
                if (massReceived != null) {
                    httpPkt.put(new PacketField((short)1, 200));
                    httpPkt.put(new PacketField((short)2, massReceived));
                    if (message.getBytes((short)5) != null) {
                        httpPkt.put(new PacketField((short)5, message.getString((short)5)));
                    }
                    httpPkt.put(new PacketField((short)6, message.getInt((short)6).intValue()));
                } else {
                    httpPkt.put(new PacketField((short)1, status));
                }
                return (new Packet[] {
                            httpPkt
                        });
            } catch (ConnectionNotFoundException ex) {
                // The three handlers differ only in their text: ERR01 plus the URL when the target
                // cannot be reached, the getText(376) text plus the security message, and ERR02
                // plus the exception message and URL for anything else.
                Packet dataPacket = new Packet((short)0);
                dataPacket.flags = pktFlags;
                dataPacket.put(new PacketField((short)2, (new StringBuffer()).append("ERR01: ").append(PacketField.getText(272)).append(" url:").append(connUrl).toString()));
                return (new Packet[] {
                            dataPacket
                        });
            } catch (SecurityException ex) {
                Packet dataPacket1 = new Packet((short)0);
                dataPacket1.flags = pktFlags;
                dataPacket1.put(new PacketField((short)2, (new StringBuffer()).append(PacketField.getText(376)).append(" :").append(ex.getMessage()).toString()));
                return (new Packet[] {
                            dataPacket1
                        });
            } catch (Exception ex) {
                Packet dataPacket2 = new Packet((short)0);
                dataPacket2.flags = pktFlags;
                dataPacket2.put(new PacketField((short)2, (new StringBuffer()).append("ERR02: ").append(PacketField.getText(272)).append(" :").append(ex.getMessage()).append(" url:").append(connUrl).toString()));
                return (new Packet[] {
                            dataPacket2
                        });
            } finally {
                // Runs after every return above, error replies included, releasing the connection
                // and the disconnect timer.
                closeHttp();
                cancelDisconnect();
            }
        } else if (Engine.connectionType == 1) {
            socketBuffer = null;
            httpConn = null;
            responseStream = null;
            requestStream = null;
            // With no message there are no flags to echo, so error packets then carry -1.
            short pktFlags = message != null ? message.flags : -1;
            try {
                scheduleDisconnect();
                // Packets of types 200, 100, 2 and 904 go to the bare serverUrl; every other
                // packet, and a null message, go to serverUrl with sessionId appended.
                if (message == null || message.type != 200 && message.type != 100 && message.type != 2 && message.type != 904) {
                    if (message != null && message.type == 200) {
                        sessionId = null;
                    }
                    httpConn = (HttpConnection) Connector.open((new StringBuffer()).append(Client.serverUrl).append(sessionId).toString(), Connector.READ_WRITE);
                } else {
                    httpConn = (HttpConnection) Connector.open(Client.serverUrl, Connector.READ_WRITE);
                }
                httpConn.setRequestProperty("cellid", (new StringBuffer()).append(Engine.getCellId()).toString());
                httpConn.setRequestProperty("lac", (new StringBuffer()).append(Engine.getLac()).toString());
                httpConn.setRequestProperty("mnc", (new StringBuffer()).append(Engine.getMnc()).toString());
                httpConn.setRequestProperty("mcc", (new StringBuffer()).append(Engine.getMcc()).toString());
                if (Engine.hostname == null) {
                    Engine.hostname = System.getProperty("microedition.hostname");
                }
                // A packet is sent as a POST of its serialized bytes; a null message becomes a GET
                // with nothing written.
                if (message != null) {
                    httpConn.setRequestProperty("Content-Type", "image/gif");
                    httpConn.setRequestMethod("POST");
                    requestBytes = message.toBytes();
                    httpConn.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
                    requestStream = ((OutputConnection) httpConn).openOutputStream();
                    requestStream.write(requestBytes);
                } else {
                    httpConn.setRequestMethod("GET");
                    requestStream = ((OutputConnection) httpConn).openOutputStream();
                    requestStream.flush();
                }
                if (httpConn.getResponseCode() == 200) {
                    responseStream = ((InputConnection) httpConn).openInputStream();
                    String contentLength = httpConn.getHeaderField("Content-Length");
                    byte[] massReceived;
                    int readByte;
                    if (contentLength == null || contentLength.equals("0")) {
                        socketBuffer = new ByteArrayOutputStream();
                        do {
                            readByte = responseStream.read();
                            if (readByte == -1) {
                                break;
                            }
                            socketBuffer.write(readByte);
                        } while (true);
                        massReceived = socketBuffer.toByteArray();
                    } else {
                        int byteLength = Integer.parseInt(contentLength);
                        massReceived = readBody(responseStream, byteLength);
                    }
                    // One response body may hold any number of packets, and all of them are
                    // returned together.
                    return Packet.parseAll(massReceived);
                }
                // Thrown for any non-200 status and caught by the generic handler below. A POST
                // answered with 500 thus reaches the client as an ERR05 packet whose text ends in
                // ":ERR02: POSTResponse Code: 500".
                throw new Exception((new StringBuffer("ERR02: ")).append(httpConn.getRequestMethod()).append("Response Code: ").append(httpConn.getResponseCode()).toString());
            } catch (ConnectionNotFoundException ex) {
                Packet dataPkt = new Packet((short)0);
                dataPkt.flags = pktFlags;
                dataPkt.put(new PacketField((short)2, (new StringBuffer("ERR03: ")).append(PacketField.getText(272)).toString()));
                return (new Packet[] {
                            dataPkt
                        });
            } catch (SecurityException ex) {
                Packet dataPkt1 = new Packet((short)0);
                dataPkt1.flags = pktFlags;
                dataPkt1.put(new PacketField((short)2, (new StringBuffer("ERR04: ")).append(PacketField.getText(376)).append(" :").append(ex.getMessage()).toString()));
                return (new Packet[] {
                            dataPkt1
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                Packet dataPkt2 = new Packet((short)0);
                dataPkt2.flags = pktFlags;
                dataPkt2.put(new PacketField((short)2, (new StringBuffer("ERR05: ")).append(PacketField.getText(272)).append(" :").append(ex.getMessage()).toString()));
                return (new Packet[] {
                            dataPkt2
                        });
            } finally {
                closeHttp();
                cancelDisconnect();
            }
        } else if (Engine.connectionType == 2) {
            try {
                OutputStream out = socketOut;
                out.write(message.toBytes());
                out.flush();
            } catch (Exception ex) {
                Packet dataPkt = new Packet((short) 0);
                dataPkt.put(new PacketField((short)2, PacketField.getText(272)));
                return new Packet[] {
                           dataPkt
                       };
            }
        }
        // Reached after a socket send and when connectionType is neither 1 nor 2 for a message
        // none of the fetch branches took.
        return null;
    }
    /**
     * Runs when the disconnect timer fires. It closes the stalled exchange's HTTP connection, then
     * shows error text 274 if not logged in and otherwise reports a lost connection to the client.
     * The socket is left untouched.
     */
    public final void disconnect() {
        closeHttp();
        if (!Client.loggedIn) {
            client.showError(PacketField.getText(274));
            return;
        } else {
            client.handleConnectionLost(true);
            return;
        }
    }
    /**
     * Reader loop for the socket transport. It returns at once for any other connection type and
     * otherwise never returns.
     */
    public final void run() {
        if (Engine.connectionType != 2) {
            return;
        }
        do {
            if (socketIn == null) {
                // Wait until the socket has been opened.
                synchronized (this) {
                    try {
                        // A bounded wait, so the loop still notices socketIn being set if the
                        // notify in connect came before this wait began.
                        wait(1000);
                    } catch (Exception ex) {
                    }
                }
                continue;
            }

            rcvMessage = new Packet();
            try {
                // Blocks until a whole packet has been read or the stream fails.
                rcvMessage.readFrom(socketIn);
            } catch (Exception ex) {
                rcvMessage = null;
                // Before login the socket is closed and the loop goes back to waiting for connect.
                // After login the failure is logged and reported as a lost connection, unless the
                // client is already shutting down, in which case shutdown is called.
                if (!Client.loggedIn) {
                    closeSocket();
                } else if(!client.shuttingDown) {
                    Engine.log((new StringBuffer()).append(Client.logPrefix).append(":D11:RDF:").append(ex.toString()).toString(), false);
                    client.handleConnectionLost(true);
                    Client.logPrefix = null;
                } else {
                    client.shutdown();
                }
            }

            if (rcvMessage != null) {
                try {
                    // Each packet is handed over on its own. An exception from the handler is
                    // logged with the packet type and shown as an error, and the loop keeps
                    // reading.
                    client.handlePackets(new Packet[] {rcvMessage});
                } catch (Exception ex) {
                    Engine.log((new StringBuffer()).append(Client.logPrefix).append(":D9:PR:").append(rcvMessage.type).append(":EX:").append(ex.toString()).toString(), false);
                    client.showError((new StringBuffer()).append(PacketField.getText(319)).append(ex.toString()).toString());
                    Client.logPrefix = null;
                }
            }
        } while (true);
    }

    /**
     * Splits content into text runs and bracketed tags, keeping their order. "a <b> c" gives "a ",
     * "<b>" and " c": the ends of the whole string are trimmed, but spaces inside are kept. Empty
     * text between tags is skipped, so "<a><b>" gives "<a>" and "<b>". An unclosed tag keeps its
     * "<", so "x <y" gives "x " and "<y". A stray ">" ends the text before it, so "a>b" gives "a>"
     * and "b". Null or blank input gives an empty Vector.
     */
    public static Vector splitTags(String content) {
        String tagBuffer = "";
        Vector tagVector = new Vector();
        // The body runs at most once, because every path through it ends in a break.
        while (content != null) {
            content = content.trim();
            if (content.length() == 0) {
                break;
            }
            if (tagBuffer.length() > 0) {
                tagBuffer = (new StringBuffer()).append(tagBuffer).append(" ").toString();
            }
            do {
                int openBracket = content.indexOf("<");
                if (openBracket != -1) {
                    String text = (new StringBuffer()).append(tagBuffer).append(content.substring(0, openBracket)).toString();
                    if (text.length() > 0) {
                        tagVector.addElement(text);
                    }
                    // The open bracket is carried in tagBuffer so that the closing step below puts
                    // it in front of the tag body.
                    tagBuffer = "<";
                    content = content.substring(openBracket + 1);
                }
                int closeBracket = content.indexOf(">");
                if (closeBracket != -1) {
                    String closedTag = (new StringBuffer()).append(tagBuffer).append(content.substring(0, closeBracket + 1)).toString();
                    if (closedTag.length() > 0) {
                        tagVector.addElement(closedTag);
                    }
                    tagBuffer = "";
                    content = content.substring(closeBracket + 1);
                }
            } while (content.indexOf("<") != -1 ||
                    content.indexOf(">") != -1);
            // Text after the last bracket, or the whole string when it has none, is kept here and
            // added as the final element.
            tagBuffer = new StringBuffer(String.valueOf(tagBuffer)).append(content).toString();
            break;
        }

        if (tagBuffer.length() > 0) {
            tagVector.addElement(tagBuffer);
        }
        return tagVector;
    }
}
