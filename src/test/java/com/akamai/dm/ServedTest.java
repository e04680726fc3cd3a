package com.akamai.dm;

import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.ui.applet.DMApplet;

import host.AppletLauncher;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * A test class that has a fresh user home, a local HTTP server serving home/www, and the browser
 * of TestSupport.browser(home).
 */
public abstract class ServedTest
{
   protected static Path home;
   protected static Path www;
   protected static Path browser;
   protected static Server server;
   protected static TestSupport.Recorder recorder = new TestSupport.Recorder();

   @BeforeAll
   static void startServer() throws Exception
   {
      home = TestSupport.freshHome();
      www = home.resolve("www");
      browser = TestSupport.browser(home);
      server = TestSupport.serve(www, recorder);
   }

   @AfterAll
   static void stopServer() throws Exception
   {
      server.stop();
   }

   protected static String url(String name)
   {
      return TestSupport.base(server) + name;
   }

   /** Waits until the download of the served file name has the given status. */
   protected static void waitStatus(String name, int status) throws Exception
   {
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      TestSupport.waitFor(name + " in status " + status, 30000,
            () -> dlm.getDownload(url(name)) != null && dlm.getDownload(url(name)).getDownloadStatus() == status);
   }

   /**
    * Starts a page for a new file of the given size: Auto target, two connections, 16 KB requests
    * and blocks, the browser above, and more name=value parameters.
    */
   protected static AppletLauncher openPage(String name, int size, String... more) throws Exception
   {
      TestSupport.randomFile(www, name, size);
      Map<String, String> params = TestSupport.params("url=" + TestSupport.base(server) + name, "target=Auto",
            "maxConn=2", "requestSize=16", "flushSize=16", "userAgent=" + browser);
      params.putAll(TestSupport.params(more));
      return AppletLauncher.launch(DMApplet.class.getName(), params);
   }
}
