package com.akamai.dm;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** A test class that has a fresh user home and a local HTTP server serving home/www. */
public abstract class ServedTest
{
   protected static Path home;
   protected static Path www;
   protected static Server server;
   protected static TestSupport.Recorder recorder = new TestSupport.Recorder();

   @BeforeAll
   static void startServer() throws Exception
   {
      home = TestSupport.freshHome();
      www = home.resolve("www");
      server = TestSupport.serve(www, recorder);
   }

   @AfterAll
   static void stopServer() throws Exception
   {
      server.stop();
   }
}
