/*
 * Stand-in for the local peer-to-peer download client (the code's "swoosh" client), another
 * program that can't be had here. Like it, it answers on 127.0.0.1:9421 and serves
 * http://127.0.0.1:9421/host[:port]/path by fetching http://host[:port]/path: it forwards HEAD and
 * ranged GET with the request's headers and returns the origin's status, headers and exact bytes.
 * It fetches everything from the origin; there are no peers.
 *
 * Start: java -cp target/classes swoosh.PeerClient
 */
package swoosh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request runs on a cached thread pool. forward rebuilds the origin URL from the raw path and
 * query, and copies the request headers except Host and Connection, first value only. It returns
 * just the five listed response headers plus the origin's length, and a bare "/" gets an empty
 * 200.
 */
public class PeerClient
{
   public static final int PORT = 9421;
   private static final String[] RESPONSE_HEADERS =
      {"Last-Modified", "Content-Range", "Content-MD5", "Accept-Ranges", "Retry-After"};

   private final HttpServer server;
   private final ExecutorService threads = Executors.newCachedThreadPool();

   public static void main(String[] args) throws IOException
   {
      start();
   }

   public static PeerClient start() throws IOException
   {
      return new PeerClient();
   }

   private PeerClient() throws IOException
   {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
      server.createContext("/", this::forward);
      server.setExecutor(threads);
      server.start();
   }

   public void stop()
   {
      server.stop(0);
      threads.shutdownNow();
   }

   private void forward(HttpExchange exchange) throws IOException
   {
      try
      {
         String target = exchange.getRequestURI().getRawPath();
         if (target.length() <= 1)
         {
            // the download manager's probe: the client is there
            exchange.sendResponseHeaders(200, -1);
            return;
         }
         String query = exchange.getRequestURI().getRawQuery();
         URL origin = new URL("http:/" + target + (query == null ? "" : "?" + query));
         HttpURLConnection connection = (HttpURLConnection) origin.openConnection();
         connection.setRequestMethod(exchange.getRequestMethod());
         connection.setUseCaches(false);
         for (Iterator it = exchange.getRequestHeaders().entrySet().iterator(); it.hasNext();)
         {
            Map.Entry header = (Map.Entry) it.next();
            String name = (String) header.getKey();
            if (!"Host".equalsIgnoreCase(name) && !"Connection".equalsIgnoreCase(name))
               connection.setRequestProperty(name, (String) ((List) header.getValue()).get(0));
         }
         connection.setRequestProperty("X-Forwarded-For", exchange.getRemoteAddress().getAddress().getHostAddress());
         int status = connection.getResponseCode();
         for (int i = 0; i < RESPONSE_HEADERS.length; i++)
         {
            String value = connection.getHeaderField(RESPONSE_HEADERS[i]);
            if (value != null)
               exchange.getResponseHeaders().set(RESPONSE_HEADERS[i], value);
         }
         long length = connection.getContentLengthLong();
         InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
         if ("HEAD".equals(exchange.getRequestMethod()) || in == null)
         {
            if (length >= 0)
               exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
         }
         else
         {
            exchange.sendResponseHeaders(status, length <= 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody())
            {
               in.transferTo(out);
            }
         }
         if (in != null)
            in.close();
      }
      finally
      {
         exchange.close();
      }
   }
}
