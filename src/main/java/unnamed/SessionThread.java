/*
 * Carries the client's traffic to the server, either over a raw socket (Display2.mode 2) or over
 * HttpConnection requests (mode 1), and also runs plain HTTP and HTTPS fetches that request
 * bundles ask for. exchange() is the entry point: it picks a branch from the packet id, the mode
 * and the via flag, and returns reply bundles straight away. On the socket path it only writes,
 * and the run() loop later reads each reply and hands it to ClientState.dispatch. Watchdog timers
 * post DeferredAction tasks that close connections or disconnect when a request stalls. The close
 * methods are not synchronized, so those timer threads can act while a request thread holds the
 * lock. One instance is shared through getInstance and starts its thread as soon as it is created.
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
import javax.microedition.io.StreamConnection;

public final class SessionThread extends Thread {

    /**
     * Action codes read by DeferredAction.run; they only need to differ from each other.
     */
    public static final int DISCONNECT = 3;
    public static final int RESET_CLIENT = 1;
    public static final int RESET_POST = 2;
    /**
     * Guards creation and clearing of the shared instance; it is a separate object because the
     * instance itself may be null.
     */
    private static final Integer LOCK = new Integer(0);
    private static SessionThread instance;
    private ClientState state;
    /**
     * Body most recently sent by exchange over HTTP, overwritten on each request.
     */
    private byte[] requestBytes;
    /**
     * responseStream, bodyBuffer and the post* fields belong to httpRequest; closePost closes
     * them, either from its finally block or from the timeout timer thread.
     */
    private ByteArrayInputStream responseStream;
    /**
     * The socket and its streams exist only after connect succeeds; run() reads replies from
     * socketIn and exchange writes requests to socketOut.
     */
    private StreamConnection socket;
    private InputStream socketIn;
    private OutputStream socketOut;
    private ByteArrayOutputStream bodyBuffer;
    /**
     * disconnectTimer is the deadline for exchange's HTTP branches, and timeoutTimer is the
     * deadline for httpRequest.
     */
    private Timer disconnectTimer;
    private Timer timeoutTimer;
    private HttpConnection postConn;
    private InputStream postIn;
    private OutputStream postOut;
    /**
     * Connection and streams for exchange's mode 1 branches, closed by closeHttp.
     */
    private HttpConnection httpConn;
    private InputStream httpIn;
    private OutputStream httpOut;
    private ByteArrayOutputStream responseBuffer;
    private PacketBundle currentMessage;
    /**
     * Sent as the "sid" header and appended to ClientState.baseUrl for most mode 1 requests.
     */
    public static String sessionId = null;

    /**
     * Private so instances come only from getInstance; the thread starts here, so run() checks
     * Display2.mode as it is at creation time.
     */
    private SessionThread(ClientState state) {
        this.state = state;
        start();
    }

    /**
     * Reconnects to the host and port that the last successful connect recorded. This runs on a
     * timer thread through RESET_CLIENT, so a failure goes to handleFailure(true) instead of being
     * thrown.
     */
    public final void reset() {
        try {
            connect(ClientState.host, ClientState.port);
        }
        catch (Exception exception) {
            state.handleFailure(true);
        }
    }

    /**
     * True only in socket mode with an open socket; it is synchronized so it sees the fields that
     * connect sets.
     */
    public final synchronized boolean isConnected() {
        if (Display2.mode == 2 && socket != null)
            return true;
        return false;
    }

    private void cancelDisconnect() {
        // Cancelling a Timer also ends its background thread; the field is cleared so a fresh
        // timer can be made for the next request.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Called by the DISCONNECT timer when an HTTP exchange outlasts its deadline. It closes the
     * HTTP connection under the request thread, then reports: lite mode goes to
     * handleFailure(true), otherwise an error message is shown.
     */
    public final void disconnect() {
        closeHttp();
        if (ClientState.liteMode)
            state.handleFailure(true);
        else
            state.showError(Attribute.text(274));
    }

    public final void run() {
        // The loop runs only in socket mode; in any other mode the thread ends at once.
        if (Display2.mode != 2) return;
        while (true) {
            // Each pass reads one whole bundle from the socket and blocks until it has arrived.
            if (socketIn != null) {
                currentMessage = new PacketBundle();
                try {
                    currentMessage.readFrom(socketIn);
                }
                catch (Exception e) {
                    // How a read failure is handled depends on the mode. Lite mode without retry
                    // logs it and fails the session. With retry enabled a retry is scheduled.
                    // Otherwise nothing happens and the loop goes on reading.
                    currentMessage = null;
                    if (ClientState.liteMode) {
                        if (!state.retryEnabled) {
                            Display2.logMessage(ClientState.logPrefix + ":D11:RDF:" +
                                                e.toString(), false);
                            state.handleFailure(true);
                            // The prefix is cleared once it has been used in the log line.
                            ClientState.logPrefix = null;
                        }
                        else state.scheduleRetry();
                    }
                    else if (state.retryEnabled) state.scheduleRetry();
                }
                if (currentMessage != null) {
                    try {
                        // Each reply is dispatched on its own as a one-element array; a dispatch
                        // error is logged with its packet id and shown, and the loop keeps
                        // running.
                        state.dispatch(new PacketBundle[]{currentMessage});
                    }
                    catch (Exception e) {
                        Display2.logMessage(ClientState.logPrefix + ":D9:PR:" +
                                            currentMessage.packetId +
                                            ":EX:" +
                                            e.toString(), false);
                        state.showError(Attribute.text(319) +
                                        e.toString());
                        ClientState.logPrefix = null;
                    }
                }
            }
            else {
                // Until connect sets socketIn the thread waits up to one second at a time; the
                // notify in connect wakes it early.
                synchronized (this) {
                    try {
                        wait(1000L);
                    }
                    catch (Exception exception) {
                    }
                }
            }
        }
    }

    /**
     * Each close has its own try, so one failure does not skip the rest. Clearing the fields makes
     * run() go back to waiting and makes isConnected return false.
     */
    public final void closeSocket() {
        try {
            if (socketIn != null) socketIn.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (socketOut != null) socketOut.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (socket != null) socket.close();
        }
        catch (Exception ignored) {
        }
        socketIn = null;
        socketOut = null;
        socket = null;
    }

    /**
     * Same pattern for the exchange connection; the timer thread can call it while exchange holds
     * the object's lock.
     */
    public final void closeHttp() {
        try {
            if (httpConn != null) httpConn.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (httpIn != null) httpIn.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (responseBuffer != null) responseBuffer.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (httpOut != null) httpOut.close();
        }
        catch (Exception ignored) {
        }
        httpConn = null;
        httpIn = null;
        responseBuffer = null;
        httpOut = null;
    }

    /**
     * Same pattern for the httpRequest connection; it is called from httpRequest's finally block
     * and by the RESET_POST timer.
     */
    public final void closePost() {
        try {
            if (postConn != null) postConn.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (postIn != null) postIn.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (bodyBuffer != null) bodyBuffer.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (responseStream != null) responseStream.close();
        }
        catch (Exception ignored) {
        }
        try {
            if (postOut != null) postOut.close();
        }
        catch (Exception ignored) {
        }
        postConn = null;
        postIn = null;
        bodyBuffer = null;
        responseStream = null;
        postOut = null;
    }

    /**
     * Splits markup-like text into text runs and bracketed tags. Null or blank input gives an
     * empty vector. The input is trimmed once at the start only, so spaces between tags are kept,
     * and the outer while runs at most one pass.
     */
    public static Vector tokenize(String s) {
        Vector tokens = new Vector();
        String pending = "";
        while (s != null) {
            s = s.trim();
            if (s.length() == 0) break;
            // Each pass splits off at most one '<' and one '>'
            do {
                // Trace of "a<b>c": '<' at 1 emits "a" and leaves s="b>c" with pending "<"; '>' at
                // 1 emits "<b>" and leaves s="c"; the loop ends, and "c" is emitted at the end.
                int tagIndex = s.indexOf("<");
                if (tagIndex != -1) {
                    String text = pending + s.substring(0, tagIndex);
                    if (text.length() > 0) tokens.addElement(text);
                    pending = "<";
                    s = s.substring(tagIndex + 1);
                }
                // A '>' with no pending '<' closes the text before it, so "a>b" gives "a>" and
                // then "b".
                tagIndex = s.indexOf(">");
                if (tagIndex != -1) {
                    String tag = pending + s.substring(0, tagIndex + 1);
                    if (tag.length() > 0) tokens.addElement(tag);
                    pending = "";
                    s = s.substring(tagIndex + 1);
                }
            } while (s.indexOf("<") != -1 || s.indexOf(">") != -1);
            // Leftover text after the last '>', together with any unclosed '<', becomes the final
            // token; "x<y" gives "x" and then "<y".
            pending = pending + s;
            break;
        }
        if (pending.length() > 0) tokens.addElement(pending);
        return tokens;
    }

    /**
     * Fetches the URL by GET through httpRequest and parses the body into a bundle created with id
     * 1004 for an https request and 1002 otherwise. The flags are copied from the request so the
     * caller can match the reply. A failed fetch or parse returns null.
     */
    private synchronized PacketBundle buildMessage(short flags, String url, boolean isHttps) {
        PacketBundle message = new PacketBundle(
                (short) (isHttps ? 1004 : 1002));
        byte[] content = httpRequest(url, null);
        if (content != null) {

            ByteArrayInputStream contentStream = new ByteArrayInputStream(content);

            try {
                message.readFrom(contentStream);
            } catch (Exception e) {
                return null;
            }

            message.flags = flags;

            return message;
        }
        return null;
    }

    public final synchronized void connect(String host, String port) {
        try {
            // Host and port are recorded only after both streams have opened, so reset() retries
            // the last address that worked; notify wakes the run() loop that is waiting for
            // socketIn.
            socket = (StreamConnection) Connector.open
                     ("socket://" + host + ":" + port, Connector.READ_WRITE,
                      false);
            socketOut = socket.openOutputStream();
            socketIn = socket.openInputStream();

            ClientState.host = host;
            ClientState.port = port;
            notify();
        }
        catch (Exception exception) {
            // Any failure is rethrown as a plain Exception carrying the original's text, without a
            // throws clause; reset() catches it.
            throw sneakyThrow(new Exception(exception.toString()));
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable passes out unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)", so the
        // compiler treats the call site as ending the method.
        throw (T) thrown;
    }

    // Reads exactly length bytes, growing the buffer only as data arrives
    private static byte[] readBody(InputStream in, int length) throws IOException {
        // A length of 0 returns an empty array; a negative length is rejected before anything is
        // read.
        if (length < 0) throw new IOException("Content-Length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream before the declared length is reached counts as an error.
            if (n == -1) throw new IOException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * The next getInstance creates a new thread; the old thread and its connections are not
     * touched here.
     */
    public static void clearInstance() {
        synchronized (LOCK) {
            instance = null;
        }
    }

    /**
     * The state argument is used only when the instance is created; later calls ignore it and
     * return the existing instance.
     */
    public static SessionThread getInstance(ClientState state) {
        synchronized (LOCK) {
            if (instance == null) instance = new SessionThread(state);

        }
        return instance;
    }

    /**
     * Replaces any pending deadline with one of 30 s in lite mode or 120 s otherwise. exchange's
     * finally block cancels it, so it fires only when a request outlasts it.
     */
    private void scheduleDisconnect() {
        cancelDisconnect();
        disconnectTimer = new Timer();
        disconnectTimer.schedule(new DeferredAction(this, DISCONNECT),
                           ClientState.liteMode ? 30000L : 120000L);
    }

    /**
     * Performs a GET when params is null, otherwise a form POST of params. It returns the body
     * bytes, or null on any failure, including a status other than 200. The headers carry the
     * version, the sid in lite mode, screen size, language setting and current time.
     */
    private synchronized byte[] httpRequest(String url, String params) {

        // Normalise the URL
        url = Attribute.normalizeUrl(url);

        // Cleared first so that closePost, whether from finally or from the timer, touches only
        // this call's objects.
        bodyBuffer = null;
        responseStream = null;
        postConn = null;
        postOut = null;
        postIn = null;
        int contentLength;
        try {
            // A 30 s RESET_POST timer closes the connection from the timer thread if the request
            // stalls; any exception this causes lands in the catch and yields null.
            cancelTimeout();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new DeferredAction(this, RESET_POST), 30000L);
            postConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            postConn.setRequestProperty(Attribute.text(193), Display2.version);
            if (ClientState.liteMode) {
                postConn.setRequestProperty("sid", sessionId);
            }
            postConn.setRequestProperty("sw", "" + Display2.screenWidth);
            postConn.setRequestProperty("sh", "" + Display2.screenHeight);
            postConn.setRequestProperty("ver", "" + Display2.version);
            postConn.setRequestProperty("lang", "" +
                                        Display2.settings.getString((short) 6));
            postConn.setRequestProperty("epoch", "" + System.currentTimeMillis());
            if (Display2.userAgent != null) {
                postConn.setRequestProperty("User-Agent", Display2.userAgent);
            }
            if (params != null) {
                postConn.setRequestProperty("Content-Type",
                                            "application/x-www-form-urlencoded");
                postConn.setRequestMethod("POST");
                postConn.setRequestProperty("Content-Length", Integer.toString(
                        params.getBytes().length));
                postOut = postConn.openOutputStream();
                postOut.write(params.getBytes());
            }
            else {
                postConn.setRequestMethod("GET");
                postOut = postConn.openOutputStream();
                // A GET still opens and flushes an output stream before the response is requested.
                postOut.flush();
            }
            if (postConn.getResponseCode() != 200) {
                throw new Exception();
            }
            postIn = postConn.openInputStream();
            // A missing, unparsable or zero Content-Length means reading to end of stream; for
            // example "abc" parses to an error, becomes 0, and the body is read until -1.
            contentLength = 0;
            String contentHeader = postConn.getHeaderField("Content-Length");
            if (contentHeader != null) {
                try {
                    contentLength = Integer.parseInt(contentHeader);
                }
                catch (Exception ignore) {
                    contentLength = 0;
                }
            }
            if (contentLength > 0) {
                byte[] responseData = readBody(postIn, contentLength);
                responseStream = new ByteArrayInputStream(responseData, 0,
                        responseData.length);
                return responseData;
            }
            bodyBuffer = new ByteArrayOutputStream();
            int readByte;
            while ((readByte = postIn.read()) != -1) {
                bodyBuffer.write(readByte);
            }
            return bodyBuffer.toByteArray();
        }
        catch (Exception ignored) {
            return null;
        }
        finally {
            // finally runs after the return value is computed, so closing the streams does not
            // affect the returned array.
            closePost();
            cancelTimeout();
        }
    }

    /**
     * Branches are tried in order, and the first two ignore the mode. They are: a 922 request with
     * an https URL in field 2, a 1001/1003 fetch, a mode 1 direct fetch of a 922 request with via
     * 2, a general mode 1 POST, and a socket write in mode 2. Failures come back as a bundle with
     * id 0 rather than as exceptions.
     */
    public final synchronized PacketBundle[] exchange(PacketBundle request, int via) {

        if (request != null &&
            request.packetId == 922 &&
            request.getString((short) 2).startsWith("https")) {
            // START HTTPS PROCEDURAL HANDLING
            PacketBundle retval = new PacketBundle((short) 923);

            // Field 2 is the URL and field 3 the optional form parameters, so a null field 3 makes
            // this a GET.
            byte[] responseData = httpRequest(request.getString((short) 2),
                    request.getString((short) 3));

            retval.flags = request.flags;
            // httpRequest exposes no status, so any failure is reported as 404 and success as 200,
            // with the body in field 2.
            if (responseData != null) {
                retval.addItem(new Attribute((short) 1, 200));
                retval.addItem(new Attribute((short) 2, responseData));
            }
            else {
                retval.addItem(new Attribute((short) 1, 404));
            }
            return new PacketBundle[]{retval};
        }
        // END HTTPS PROCEDURAL HANDLING
        // START OF HTTPP PROCEDURAL HANDLING
        else if (request != null && (request.packetId == 1001 ||
                                     request.packetId == 1003)) {
            // The array always has one element, which is null when buildMessage fails.
            return new PacketBundle[]{
                         buildMessage(request.flags, request.getString((short) 1),
                                      request.packetId == 1003)};
        }
        // END OF HTTPP PROCEDURAL HANDLING
        else if (request != null && Display2.mode == 1 &&
                 request.packetId == 922 &&
                 via == 2) {
            // Cleared so that closeHttp, from finally or from the disconnect timer, touches only
            // this request.
            responseBuffer = null;
            httpConn = null;
            httpIn = null;
            httpOut = null;
            short requestFlags = request.flags;
            String lastUrl = request.getString((short) 2);
            // With retriesLeft at 1 the do-while runs at most twice. A first 301/302 follows
            // Location once, and any other non-200 status retries the same URL once. Whatever the
            // second pass returns ends the loop.
            int retriesLeft = 1;
            byte[] content = null;
            try {
                scheduleDisconnect();
                do {
                    closeHttp();
                    httpConn = (HttpConnection) Connector.open(lastUrl,
                            Connector.
                            READ_WRITE);
                    if (sessionId != null) {
                        httpConn.setRequestProperty("sid", sessionId);
                    }
                    // Field 3, when present, is sent as the POST body; otherwise no method is set
                    // and the connection's default is used.
                    if (request.getString((short) 3) != null) {
                        httpConn.setRequestProperty("Content-Type", "image/gif");
                        httpConn.setRequestMethod("POST");
                        requestBytes = request.getString((short) 3).getBytes();
                        httpConn.setRequestProperty("Content-Length",
                                                    Integer.
                                                    toString(requestBytes.
                                length));
                        httpOut = httpConn.openOutputStream();
                        httpOut.write(requestBytes);
                    }
                    httpIn = httpConn.openInputStream();
                    if (httpConn.getResponseCode() == 200) break;
                    else if (httpConn.getResponseCode() == 302 ||
                             httpConn.getResponseCode() == 301) {
                        lastUrl = httpConn.getHeaderField("Location");
                        httpIn.close();
                        httpConn.close();
                        continue;
                    }
                }
                while (retriesLeft-- > 0);
                int status = httpConn.getResponseCode();
                String contentHeader = httpConn.getHeaderField("Content-Length");
                // A status other than 200 leaves content null, so the reply carries only that
                // status in field 1.
                if (status != 200)
                    content = null;
                else if (contentHeader == null || contentHeader.equals("0")) {
                    responseBuffer = new ByteArrayOutputStream();
                    int readByte;
                    while ((readByte = httpIn.read()) != -1)
                        responseBuffer.write(readByte);
                    content = responseBuffer.toByteArray();
                }
                else {
                    int contentLength = Integer.parseInt(contentHeader);
                    content = readBody(httpIn, contentLength);
                }
                PacketBundle retval = new PacketBundle((short) 923);
      retval.flags = request.flags;
                if (content != null) {
                    retval.addItem(new Attribute((short) 1, 200));
                    retval.addItem(new Attribute((short) 2, content));
                    // Field 5 is copied as a string when present and field 6 as an int, so the
                    // reply carries them back to the caller.
                    if (request.getBytes((short) 5) != null)
                        retval.addItem(new Attribute((short) 5,
                                request.getString((short) 5)));
                    retval.addItem(new Attribute((short) 6,
                            request.getInteger((short) 6).intValue()));
                }
                else{
                    retval.addItem(new Attribute((short) 1, status));
                }
                return new PacketBundle[] {retval};
            }
            catch (ConnectionNotFoundException cannotConnect) {
                // Errors become a bundle with id 0 that keeps the request's flags and holds
                // message 272, or 376 for a security refusal, in field 2.
                PacketBundle[] backRet = new PacketBundle[]{new PacketBundle(
                        (short) 0)};
                backRet[0].flags = requestFlags;
                backRet[0].addItem(new Attribute((short) 2,
                        Attribute.text(272)));
                return backRet;
            }
            catch (SecurityException securityEx) {
                PacketBundle[] backRet = new PacketBundle[]{new PacketBundle(
                        (short) 0)};
                backRet[0].flags = requestFlags;
                backRet[0].addItem(new Attribute((short) 2,
                        Attribute.text(376) + " :" + securityEx.getMessage()));
                return backRet;
            }
            catch (Exception ioX) {
                PacketBundle[] backRet = new PacketBundle[]{new PacketBundle(
                        (short) 0)};
                backRet[0].flags = requestFlags;
                backRet[0].addItem(new Attribute((short) 2,
                        Attribute.text(272) + " :" + ioX.getMessage()));

                return backRet;
            }
            finally {
                // Runs after the return value is formed; it closes the connection and cancels the
                // disconnect deadline.
                closeHttp();
                cancelDisconnect();
            }
        }
        else if (Display2.mode == 1) {
            responseBuffer = null;
            httpConn = null;
            httpIn = null;
            httpOut = null;
            // -1 marks a reply to a missing request.
            short requestFlags = request != null ? request.flags : -1;
            try {
                scheduleDisconnect();
                // These ids go to baseUrl alone; every other request, and a null request, goes to
                // baseUrl with sessionId appended.
                if (request != null && (
                        request.packetId == 200 ||
                        request.packetId == 100 ||
                        request.packetId == 2 ||
                        request.packetId == 904)) {
                    httpConn = (HttpConnection) Connector.open(ClientState.
                            baseUrl, Connector.READ_WRITE);
                }
                else {
                    if (request != null &&
                        request.packetId == 200)
                        sessionId = null;
                    httpConn = (HttpConnection) Connector.open(ClientState.
                            baseUrl + sessionId, Connector.READ_WRITE);
                }
                if (request != null) {
                    httpConn.setRequestProperty("Content-Type", "image/gif");
                    httpConn.setRequestMethod("POST");
                    // The request is serialised with toBytes and posted with an explicit
                    // Content-Length.
                    requestBytes = request.toBytes();
                    httpConn.setRequestProperty("Content-Length",
                                                Integer.toString(requestBytes.
                            length));
                    httpOut = httpConn.openOutputStream();
                    httpOut.write(requestBytes);
                }
                else {
                    // Without a request an empty GET is sent, and its reply is parsed the same
                    // way.
                    httpConn.setRequestMethod("GET");
                    httpOut = httpConn.openOutputStream();
                    httpOut.flush();
                }
                // A non-200 status becomes an exception and so an error bundle; for a null request
                // the throw after the read block does the same.
                if (request != null &&
                    httpConn.getResponseCode() != 200) {
                    throw new Exception("Response Code: " +
                                        httpConn.getResponseCode());
                }
                if (httpConn.getResponseCode() == 200) {
                    httpIn = httpConn.openInputStream();
                    String contentHeader = httpConn.getHeaderField("Content-Length");
                    if (contentHeader == null || contentHeader.equals("0")) {
                        responseBuffer = new ByteArrayOutputStream();
                        int readByte;
                        while ((readByte = httpIn.read()) != -1)
                            responseBuffer.write(readByte);
                        // The body may hold several bundles; parseAll splits it into the returned
                        // array.
                        return PacketBundle.parseAll(responseBuffer.toByteArray());
                    }
                    else {
                        int contentLength = Integer.parseInt(contentHeader);
                        byte[] content = readBody(httpIn, contentLength);
                        return PacketBundle.parseAll(content);
                    }
                }
                throw new Exception("Response Code: " +
                                    httpConn.getResponseCode());
            }
            catch (ConnectionNotFoundException cannotConnect) {
                PacketBundle[] backRet = new PacketBundle[]{new PacketBundle(
                        (short) 0)};
                backRet[0].flags = requestFlags;
                backRet[0].addItem(new Attribute((short) 2,
                        Attribute.text(272)));

                return backRet;
            }
            catch (SecurityException securityEx) {
                PacketBundle[] backRet = new PacketBundle[]{new PacketBundle(
                        (short) 0)};
                backRet[0].flags = requestFlags;
                backRet[0].addItem(new Attribute((short) 2,
                        Attribute.text(376) + " :" + securityEx.getMessage()));

                return backRet;
            }
            catch (Exception ioX) {
                ioX.printStackTrace();
                PacketBundle[] backRet = new PacketBundle[]{new PacketBundle(
                        (short) 0)};
                backRet[0].flags = requestFlags;
                backRet[0].addItem(new Attribute((short) 2,
                        Attribute.text(272) + " :" + ioX.getMessage()));

                return backRet;
            }
            finally {

                closeHttp();
                cancelDisconnect();
            }

        }
        else if (Display2.mode == 2) {
            // Socket mode only writes; the reply is read and dispatched by run(), so success
            // returns null. A null request or a write error yields an error bundle without flags.
            try {
                socketOut.write(request.toBytes());
                socketOut.flush();

            }
            catch (Exception ex) {
                PacketBundle toRet = new PacketBundle(
                        (short) 0);
                toRet.addItem(new Attribute((short) 2,
                                            Attribute.text(272)));
                return new PacketBundle[]{toRet};
            }
        }
        // Reached after a successful socket write, or when the mode is neither 1 nor 2.
        return null;
    }

}
