package com.akamai.dm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

/** Shared fixtures: a fresh user home, local servers and files to serve. */
public final class TestSupport
{
   private TestSupport()
   {
   }

   /** Points user.home (and the temp dir) at a fresh folder; call before the code's classes load. */
   public static Path freshHome() throws Exception
   {
      Path home = Files.createTempDirectory("dmhome");
      System.setProperty("user.home", home.toString());
      Path tmp = Files.createDirectories(home.resolve("tmp"));
      System.setProperty("java.io.tmpdir", tmp.toString());
      return home;
   }

   public static byte[] randomFile(Path dir, String name, int size) throws Exception
   {
      byte[] data = new byte[size];
      new Random(size).nextBytes(data);
      Files.createDirectories(dir);
      Files.write(dir.resolve(name), data);
      return data;
   }

   /** A Jetty server on a free loopback port serving dir uncached (HEAD and byte ranges); wrap may add a handler in front. */
   public static Server serve(Path dir, Handler.Wrapper wrap) throws Exception
   {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      ResourceHandler files = new ResourceHandler()
      {
         // no cache, so that a file changed on disk is served changed at once
         protected org.eclipse.jetty.http.content.HttpContent.Factory newHttpContentFactory(org.eclipse.jetty.io.ByteBufferPool.Sized pool)
         {
            return new org.eclipse.jetty.http.content.ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
         }
      };
      files.setBaseResource(ResourceFactory.of(files).newResource(dir));
      if (wrap != null)
      {
         wrap.setHandler(files);
         server.setHandler(wrap);
      }
      else
         server.setHandler(files);
      server.start();
      return server;
   }

   public static String base(Server server)
   {
      return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
   }

   public static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception
   {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out waiting for " + what);
         Thread.sleep(50);
      }
   }

   /** name=value pairs (split at the first '=') as applet parameters. */
   public static Map<String, String> params(String... pairs)
   {
      Map<String, String> params = new HashMap<>();
      for (String pair : pairs)
         params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      return params;
   }

   /** A browser to launch with: a script that records in home/launched.txt the url it opens. */
   public static Path browser(Path home) throws Exception
   {
      Path browser = home.resolve("browser");
      Files.writeString(browser, "#!/bin/sh\necho \"$1\" >> " + home.resolve("launched.txt") + "\n");
      browser.toFile().setExecutable(true);
      return browser;
   }

   /** What the browser of browser(home) was asked to open so far. */
   public static String launched(Path home)
   {
      try
      {
         return Files.readString(home.resolve("launched.txt"));
      }
      catch (java.io.IOException e)
      {
         return "";
      }
   }

   /** Starts a page on a thread of its own, for an applet whose init waits while a dialog asks. */
   public static void launchLater(String appletClass, java.util.Map<String, String> params)
   {
      new Thread(() -> {
         try
         {
            host.AppletLauncher.launch(appletClass, params);
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      }).start();
   }

   /** The file chooser of a showing dialog, or null. */
   public static javax.swing.JFileChooser fileChooser()
   {
      for (Window w : Window.getWindows())
         if (w.isShowing() && w instanceof JDialog)
         {
            javax.swing.JFileChooser fc = find((JDialog) w, javax.swing.JFileChooser.class, null);
            if (fc != null)
               return fc;
         }
      return null;
   }

   /** Waits for a file chooser and approves file in it. */
   public static void chooseFile(File file) throws Exception
   {
      waitFor("a file chooser", 20000, () -> fileChooser() != null);
      SwingUtilities.invokeLater(() -> {
         javax.swing.JFileChooser fc = fileChooser();
         fc.setSelectedFile(file);
         fc.approveSelection();
      });
   }

   public static byte[] read(String path) throws Exception
   {
      return Files.readAllBytes(new File(path).toPath());
   }

   /**
    * Records the method, path and headers of every request before handing it on; can slow GETs
    * down, answer the next requests of busyMethod 503 with Retry-After, cut the next body that runs
    * past cutAfter bytes, or send the body of latePath a moment after its headers.
    */
   public static class Recorder extends Handler.Wrapper
   {
      public final List<String> lines = new CopyOnWriteArrayList<>();
      public final List<HttpFields> headers = new CopyOnWriteArrayList<>();
      public volatile long delayMillis = 0;
      /** When set, only GETs whose Range starts so are slowed down. */
      public volatile String slowRange = null;
      public final AtomicInteger busy = new AtomicInteger();
      public volatile String busyMethod = "GET";
      public volatile long cutAfter = 0;
      public volatile String latePath = null;

      public boolean handle(Request request, Response response, Callback callback) throws Exception
      {
         lines.add(request.getMethod() + " " + request.getHttpURI().getPathQuery());
         headers.add(request.getHeaders().asImmutable());
         if (busyMethod.equals(request.getMethod()) && busy.getAndDecrement() > 0)
         {
            response.setStatus(503);
            response.getHeaders().put("Retry-After", "1");
            callback.succeeded();
            return true;
         }
         Response out = cutAfter > 0 && "GET".equals(request.getMethod()) ? new Cut(request, response)
               : request.getHttpURI().getPath().equals(latePath) ? new Late(request, response) : response;
         String range = request.getHeaders().get("Range");
         if (delayMillis > 0 && "GET".equals(request.getMethod())
               && (slowRange == null || range != null && range.startsWith(slowRange)))
         {
            // waits on a thread of its own, so that the server's other connections go on
            long delay = delayMillis;
            new Thread(() -> {
               try
               {
                  Thread.sleep(delay);
                  Recorder.super.handle(request, out, callback);
               }
               catch (Exception e)
               {
                  callback.failed(e);
               }
            }).start();
            return true;
         }
         return super.handle(request, out, callback);
      }

      /** Sends cutAfter bytes of a longer body, then drops the connection and clears cutAfter. */
      class Cut extends Response.Wrapper
      {
         long sent;

         Cut(Request request, Response response)
         {
            super(request, response);
         }

         public void write(boolean last, java.nio.ByteBuffer content, Callback callback)
         {
            long cut = cutAfter;
            if (cut == 0 || sent + content.remaining() <= cut)
            {
               sent += content.remaining();
               super.write(last, content, callback);
               return;
            }
            cutAfter = 0;
            content.limit(content.position() + (int) (cut - sent));
            super.write(false, content, Callback.from(() -> callback.failed(new java.io.IOException("cut")), callback::failed));
         }
      }

      class Late extends Response.Wrapper
      {
         boolean headersSent;

         Late(Request request, Response response)
         {
            super(request, response);
         }

         public void write(boolean last, java.nio.ByteBuffer content, Callback callback)
         {
            if (headersSent)
            {
               super.write(last, content, callback);
               return;
            }
            headersSent = true;
            super.write(false, java.nio.ByteBuffer.allocate(0), Callback.from(() -> {
               try
               {
                  Thread.sleep(500);
               }
               catch (InterruptedException e)
               {
               }
               super.write(last, content, callback);
            }, callback::failed));
         }
      }

      public boolean sawHeader(String name, String value)
      {
         return headers.stream().anyMatch(h -> value.equals(h.get(name)));
      }
   }

   /** The first component under root of the given type whose text (label or button) is text, or null. */
   public static <T extends Component> T find(Container root, Class<T> type, String text)
   {
      for (Component c : root.getComponents())
      {
         if (type.isInstance(c) && (text == null || text.equals(textOf(c))))
            return type.cast(c);
         if (c instanceof Container)
         {
            T found = find((Container) c, type, text);
            if (found != null)
               return found;
         }
      }
      return null;
   }

   /** Waits for an enabled button under root with the given text and returns it. */
   public static JButton button(Container root, String text) throws Exception
   {
      JButton[] found = new JButton[1];
      waitFor("button " + text, 20000, () -> {
         found[0] = find(root, JButton.class, text);
         return found[0] != null && found[0].isEnabled();
      });
      return found[0];
   }

   private static String textOf(Component c)
   {
      if (c instanceof JLabel)
         return ((JLabel) c).getText();
      if (c instanceof AbstractButton)
         return ((AbstractButton) c).getText();
      return null;
   }

   /** Waits for a showing dialog that holds text (or any dialog when null) and returns it. */
   public static JDialog dialog(String text) throws Exception
   {
      JDialog[] found = new JDialog[1];
      waitFor("a dialog with " + text, 20000, () -> {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()
                  && (text == null || find((JDialog) w, JLabel.class, null) != null && containsText((JDialog) w, text)))
            {
               found[0] = (JDialog) w;
               return true;
            }
         return false;
      });
      // a JOptionPane clears its value when its shown event is handled, which the thread showing
      // it posts just after the dialog turns visible: a button clicked before that reads as closed
      Thread.sleep(200);
      SwingUtilities.invokeAndWait(() -> {});
      return found[0];
   }

   private static boolean containsText(Container root, String text)
   {
      for (Component c : root.getComponents())
      {
         String t = textOf(c);
         if (t != null && t.contains(text))
            return true;
         if (c instanceof Container && containsText((Container) c, text))
            return true;
      }
      return false;
   }

   /** Waits for a dialog that holds text and clicks its button named answer. */
   public static void answer(String text, String answer) throws Exception
   {
      JDialog d = dialog(text);
      click(find(d, AbstractButton.class, answer));
      // the dialog must be gone before the next one is looked for
      waitFor("the dialog closed", 10000, () -> !d.isShowing());
   }

   public static void click(AbstractButton button) throws Exception
   {
      if (button == null)
         throw new AssertionError("no such button");
      SwingUtilities.invokeLater(button::doClick);
   }
}
