// Stand-in for the program's session server (loopback only): speaks the PacketBundle protocol
// (200 session, 922 fetch -> 923, 0 error) over HTTP POST at /session/ and over a plain socket,
// and serves the files of a folder (the sample site stubs/www/) over plain HTTP.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Attribute;
import unnamed.PacketBundle;

public final class SessionServer
{
  private static final String SESSION_PATH = "/session/";

  /** Every URL fetched for a 922 packet, in order (String). */
  public final Vector fetched = new Vector();

  private final File root;
  private final Hashtable sessions = new Hashtable();
  private final Vector connections = new Vector();
  private final Random random = new Random();
  private final HttpServer http;
  private final ExecutorService workers;
  private final ServerSocket listener;
  private int sessionCount;
  private volatile boolean closed;

  public SessionServer(int httpPort, int socketPort, String folder) throws IOException
  {
    root = new File(folder).getCanonicalFile();
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    workers = Executors.newCachedThreadPool();
    http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    // several at once: a session request may fetch a page of this same server
    http.setExecutor(workers);
    http.createContext(SESSION_PATH, new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        handleSession(exchange);
      }
    });
    http.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        handleFile(exchange);
      }
    });
    if (socketPort > 0)
    {
      listener = new ServerSocket();
      listener.setReuseAddress(true);
      listener.bind(new InetSocketAddress(loopback, socketPort));
      Thread accepter = new Thread("SessionServer-accept")
      {
        public void run()
        {
          acceptLoop();
        }
      };
      accepter.setDaemon(true);
      accepter.start();
    }
    else
      listener = null;
    http.start();
  }

  /** Stops the HTTP server and the socket listener and drops every open socket connection. */
  public final void close()
  {
    closed = true;
    try
    {
      if (listener != null)
        listener.close();
    }
    catch (IOException e)
    {
    }
    synchronized (connections)
    {
      for (int i = 0; i < connections.size(); i++)
      {
        try
        {
          ((Socket)connections.elementAt(i)).close();
        }
        catch (IOException e)
        {
        }
      }
      connections.removeAllElements();
    }
    http.stop(0);
    workers.shutdownNow();
  }

  // ---- packets ----

  private synchronized String newSession()
  {
    sessionCount++;
    String id = Integer.toString(sessionCount) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    sessions.put(id, id);
    return id;
  }

  private static PacketBundle error(PacketBundle request, String text)
  {
    PacketBundle answer = new PacketBundle((short)0);
    answer.flags = request.flags;
    answer.addItem(new Attribute((short)2, text));
    return answer;
  }

  // the answer to one packet; session: the id the packet came with, null for none
  private PacketBundle answer(PacketBundle request, String session)
  {
    if (request.packetId == 200)
    {
      PacketBundle answer = new PacketBundle((short)200);
      answer.flags = request.flags;
      answer.addItem(new Attribute((short)1, newSession()));
      return answer;
    }
    if (request.packetId == 922)
    {
      if (session == null)
        return error(request, "unknown session");
      return fetch(request);
    }
    return error(request, "unknown packet type");
  }

  // 922 -> 923: fetches field 2 (POST of field 3 when present), following redirects
  private PacketBundle fetch(PacketBundle request)
  {
    String url = request.getString((short)2);
    byte[] form = request.getBytes((short)3);
    fetched.addElement(String.valueOf(url));
    int status;
    byte[] body;
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(url).openConnection();
      connection.setInstanceFollowRedirects(true);
      if (form != null)
      {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setFixedLengthStreamingMode(form.length);
        OutputStream out = connection.getOutputStream();
        out.write(form);
        out.close();
      }
      status = connection.getResponseCode();
      InputStream in;
      try
      {
        in = connection.getInputStream();
      }
      catch (IOException e)
      {
        in = connection.getErrorStream();
      }
      body = in != null ? readAll(in) : new byte[0];
    }
    catch (Exception e)
    {
      status = 502;
      body = new byte[0];
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
    PacketBundle answer = new PacketBundle((short)923);
    answer.flags = request.flags;
    answer.addItem(new Attribute((short)1, status));
    answer.addItem(new Attribute((short)2, body));
    if (request.getBytes((short)5) != null)
      answer.addItem(new Attribute((short)5, request.getBytes((short)5)));
    if (request.getBytes((short)6) != null)
      answer.addItem(new Attribute((short)6, request.getBytes((short)6)));
    return answer;
  }

  // ---- HTTP ----

  // POST /session/ (opens a session with 200) and POST /session/<id> (922 and others)
  private void handleSession(HttpExchange exchange) throws IOException
  {
    try
    {
      String id = exchange.getRequestURI().getPath().substring(SESSION_PATH.length());
      if (id.endsWith("/"))
        id = id.substring(0, id.length() - 1);
      PacketBundle[] requests = PacketBundle.parseAll(readAll(exchange.getRequestBody()));
      boolean known = id.length() == 0 || sessions.containsKey(id);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; requests != null && i < requests.length; i++)
      {
        PacketBundle answer;
        if (!known)
          answer = error(requests[i], "unknown session");
        else
          answer = answer(requests[i], id.length() == 0 ? null : id);
        out.write(answer.toBytes());
      }
      send(exchange, 200, "application/octet-stream", out.toByteArray());
    }
    finally
    {
      exchange.close();
    }
  }

  // every other path: the files of the folder; a missing F with F.redirect -> 302
  private void handleFile(HttpExchange exchange) throws IOException
  {
    try
    {
      readAll(exchange.getRequestBody());
      String path = exchange.getRequestURI().getPath();
      if (path.endsWith("/"))
        path = path + "index.html";
      File file = new File(root, path.substring(1));
      if (file.isFile())
      {
        send(exchange, 200, contentType(file.getName()), readAll(new FileInputStream(file)));
        return;
      }
      File redirect = new File(file.getPath() + ".redirect");
      if (redirect.isFile())
      {
        String location = new String(readAll(new FileInputStream(redirect)), "UTF-8").trim();
        if (location.startsWith("/"))
        {
          // absolute, so that clients which follow Location by hand (MIDP HttpConnection) can open it
          String host = exchange.getRequestHeaders().getFirst("Host");
          if (host == null)
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
          location = "http://" + host + location;
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html", ("<a href=\"" + location + "\">moved</a>").getBytes("UTF-8"));
        return;
      }
      send(exchange, 404, "text/html", notFound(path));
    }
    finally
    {
      exchange.close();
    }
  }

  private static byte[] notFound(String path) throws IOException
  {
    return ("<title>Not found</title>Not found: " + path).getBytes("UTF-8");
  }

  private static String contentType(String name)
  {
    String lower = name.toLowerCase();
    if (lower.endsWith(".html") || lower.endsWith(".htm"))
      return "text/html";
    if (lower.endsWith(".png"))
      return "image/png";
    if (lower.endsWith(".wav"))
      return "audio/x-wav";
    if (lower.endsWith(".mid"))
      return "audio/midi";
    return "application/octet-stream";
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    // a fixed length: sets Content-Length (0 would mean chunked, -1 means no body)
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      for (int n; (n = in.read(chunk)) != -1; )
        out.write(chunk, 0, n);
      return out.toByteArray();
    }
    finally
    {
      in.close();
    }
  }

  // ---- socket ----

  private void acceptLoop()
  {
    while (!closed)
    {
      final Socket socket;
      try
      {
        socket = listener.accept();
      }
      catch (IOException e)
      {
        return;
      }
      synchronized (connections)
      {
        if (closed)
        {
          try
          {
            socket.close();
          }
          catch (IOException e)
          {
          }
          return;
        }
        connections.addElement(socket);
      }
      Thread thread = new Thread("SessionServer-connection")
      {
        public void run()
        {
          serve(socket);
        }
      };
      thread.setDaemon(true);
      thread.start();
    }
  }

  // one connection: a stream of packets in, their answers out; the session lives as long as the connection
  private void serve(Socket socket)
  {
    String session = null;
    try
    {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      while (!closed)
      {
        PacketBundle request = new PacketBundle();
        request.readFrom(in);
        PacketBundle answer = answer(request, session);
        if (answer.packetId == 200)
          session = answer.getString((short)1);
        out.write(answer.toBytes());
        out.flush();
      }
    }
    catch (Throwable e)
    {
      // end of stream, a bad packet or a dropped connection: the connection ends
    }
    finally
    {
      connections.removeElement(socket);
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    int httpPort = Integer.parseInt(args[0]);
    int socketPort = Integer.parseInt(args[1]);
    new SessionServer(httpPort, socketPort, args[2]);
    System.out.println("SessionServer: session at http://127.0.0.1:" + httpPort + SESSION_PATH
        + (socketPort > 0 ? " and socket://127.0.0.1:" + socketPort : "")
        + ", files of " + new File(args[2]).getCanonicalPath() + " at http://127.0.0.1:" + httpPort + "/");
    Object forever = new Object();
    synchronized (forever)
    {
      while (true)
        forever.wait();
    }
  }
}
