// Stand-in for the ad network's servers (www.adserver.example, www.adservice.example,
// www.tracking.example), which can't be reached here: a plain HTTP server on 127.0.0.1:80 that
// answers what the SDK asks, computed from the request and the files in stubs/adserver/files.
// stubs/hosts points those names at this machine. Run it by hand with
//   java stubs/adserver/adserver/AdServer.java
package adserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer implements Runnable
{
  static final String base = "http://www.adserver.example/clients/";
  static final String[] buttons = { "info", "buy", "replay", "continue" };

  File files;
  ServerSocket server;
  final Set<Socket> connections = ConcurrentHashMap.newKeySet();
  /** Each request as "METHOD path", a new line and the body. */
  public final List<String> requests = Collections.synchronizedList (new ArrayList<String>());
  /** When set, the tracking server refuses virtual currency rewards; else a watched ad's reward
      goes through the bank. */
  public volatile boolean vc_refused;
  /** When set, tracking posts whose body holds this text are answered with a server error. */
  public volatile String refused;

  public AdServer (File files) throws IOException
  {
    this.files = files;
    server = new ServerSocket();
    server.setReuseAddress (true);
    server.bind (new InetSocketAddress (InetAddress.getByName ("127.0.0.1"), 80));
  }

  public static AdServer start() throws IOException
  {
    AdServer ad_server = new AdServer (new File ("stubs/adserver/files"));
    Thread thread = new Thread (ad_server, "ad server");
    thread.setDaemon (true);
    thread.start();
    return ad_server;
  }

  /** Stops listening and closes the connections still open. */
  public void stop() throws IOException
  {
    server.close();
    for (Socket socket : connections)
      socket.close();
  }

  public static void main (String[] args) throws IOException
  {
    new AdServer (new File (args.length > 0 ? args[0] : "stubs/adserver/files")).run();
  }

  public void run()
  {
    while (! server.isClosed())
    {
      try
      {
        final Socket socket = server.accept();
        connections.add (socket);
        Thread thread = new Thread (() -> serve (socket));
        thread.setDaemon (true);
        thread.start();
      }
      catch (IOException e) { }
    }
  }

  /** Answers the requests on one connection, keeping it open as HTTP/1.1 does until the client
      asks to close it, closes it, or leaves it idle for 20 seconds. */
  void serve (Socket socket)
  {
    try (Socket s = socket)
    {
      socket.setSoTimeout (20000);
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      for (boolean close = false; ! close; )
      {
        String line = readLine (in);
        if (line.isEmpty())
          return;
        String[] request_line = line.split (" ");
        int length = 0;
        // In this stub only a body sized by Content-Length is read; a chunked request body is left
        // in the stream, unlike an HTTP/1.1 server, which must decode chunked transfer coding.
        for (String header = readLine (in).toLowerCase(); header.length() > 0; header = readLine (in).toLowerCase())
        {
          if (header.startsWith ("content-length:"))
            length = Integer.parseInt (header.substring (15).trim());
          // In this stub the connection stays open unless the client sends Connection: close, even
          // for an HTTP/1.0 request, which an HTTP/1.1 server closes after answering unless the
          // client asked for keep-alive.
          close |= header.replace (" ", "").equals ("connection:close");
        }
        String body = new String (in.readNBytes (length));
        String method = request_line[0], path = request_line[1];
        requests.add (method + " " + path + "\n" + body);
        respond (out, method, path, body);
      }
    }
    catch (SocketTimeoutException e) { }
    catch (Exception e)
    {
      if (! server.isClosed())
        System.err.println ("ad server: " + e);
    }
    finally
    {
      connections.remove (socket);
    }
  }

  void respond (OutputStream out, String method, String path, String text) throws Exception
  {
    if (method.equals ("POST"))
    {
      if (refused != null && text.contains (refused))
      {
        answer (out, "500 Internal Server Error", "text/plain", "Error".getBytes());
        return;
      }
      String answer;
      if (path.contains ("action=appTrack"))
        answer = "success";
      else if (path.contains ("action=quvyImpressionTrack") && text.contains ("_VIRTUALCURRENCY"))
        answer = "Success{|V4VC|}" + (vc_refused ? "vc_failure" : base + "bank.php") + "{|V4VC|}";
      else
        answer = "Success";
      answer (out, "200 OK", "text/plain", answer.getBytes());
    }
    else if (path.startsWith ("/clients/skins/resource_json.json"))
      answer (out, "200 OK", "application/json", resources().getBytes());
    else if (path.contains ("action=adConfig"))
      answer (out, "200 OK", "application/json", zone (parameter (path, "zid")).getBytes());
    else if (path.startsWith ("/clients/bank.php"))
      answer (out, "200 OK", "text/plain", "vc_success".getBytes());
    else
    {
      String name = path.split ("\\?")[0];
      File file = new File (files, name.substring (name.lastIndexOf ('/') + 1));
      if (file.isFile())
        answer (out, "200 OK", "application/octet-stream", Files.readAllBytes (file.toPath()));
      else
        answer (out, "404 Not Found", "text/plain", "Not found".getBytes());
    }
  }

  static String readLine (InputStream in) throws IOException
  {
    StringBuilder line = new StringBuilder();
    for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read())
      if (ch != '\r')
        line.append ((char) ch);
    return line.toString();
  }

  static void answer (OutputStream out, String status, String type, byte[] body) throws IOException
  {
    out.write (("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes());
    out.write (body);
    out.flush();
  }

  static String parameter (String path, String name)
  {
    for (String pair : path.substring (path.indexOf ('?') + 1).split ("&"))
      if (pair.startsWith (name + "="))
        return pair.substring (name.length() + 1);
    return "";
  }

  String resources()
  {
    StringBuilder json = new StringBuilder ("{\"resources\":[");
    for (String button : buttons)
      for (String state : new String[] { "normal", "pushed" })
      {
        String key = button + "-icon-" + state;
        if (json.charAt (json.length() - 1) == '}')
          json.append (',');
        json.append ("{\"key\":\"" + key + "\",\"location\":\"" + base + "skins/" + key + ".png\"}");
      }
    return json.append ("]}").toString();
  }

  /** A banner zone for a zone id that starts with "banner", else a video zone with one video. */
  String zone (String zid) throws Exception
  {
    if (zid.startsWith ("banner"))
      return "[{\"zone\":\"" + zid + "\",\"active\":\"YES\",\"type\":\"stable-banner\",\"display-url\":\""
        + base + "banner.html\",\"reload-period\":\"30\"}]";
    return "[{\"zone\":\"" + zid + "\",\"active\":\"YES\",\"type\":\"fullscreen-video\","
      + "\"uses_virtual_currency\":\"YES\",\"vc_playcap\":\"3\",\"vc_reward_name\":\"Coins\",\"vc_reward_amount\":\"25\","
      + "\"data\":{\"frequency\":\"100\",\"interval\":\"1\",\"campaign\":[[[{"
      + "\"url\":\"" + base + "videos/ad.mp4\",\"image\":\"" + base + "images/endcard.png\","
      + "\"vidhash\":\"" + sha1 ("ad.mp4") + "\",\"imghash\":\"" + sha1 ("endcard.png") + "\","
      + "\"sponserpage\":\"" + base + "info.html\",\"appstorelink\":\"market://details?id=com.example.game\","
      + "\"adid\":\"ad1\",\"videoid\":\"ad1X0\"}]]]}}]";
  }

  String sha1 (String name) throws Exception
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance ("SHA1").digest (Files.readAllBytes (new File (files, name).toPath())))
      hex.append (String.format ("%02x", b));
    return hex.toString();
  }
}
