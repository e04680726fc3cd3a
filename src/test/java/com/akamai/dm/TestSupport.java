package com.akamai.dm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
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

   /** A Jetty server on a free loopback port serving dir (HEAD and byte ranges); wrap may add a handler in front. */
   public static Server serve(Path dir, Handler.Wrapper wrap) throws Exception
   {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      ResourceHandler files = new ResourceHandler();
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

   public static byte[] read(String path) throws Exception
   {
      return Files.readAllBytes(new File(path).toPath());
   }
}
