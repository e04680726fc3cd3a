package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class HttpDownloadTest
{
   static Path home;
   static Server server;
   static byte[] data;

   @BeforeAll
   static void setUp() throws Exception
   {
      home = TestSupport.freshHome();
      data = TestSupport.randomFile(home.resolve("www"), "data.bin", 3 * 1024 * 1024 + 123);
      server = TestSupport.serve(home.resolve("www"), null);
   }

   @AfterAll
   static void tearDown() throws Exception
   {
      server.stop();
   }

   @Test
   void downloadsSeveralBlocksToAutoTarget() throws Exception
   {
      DownloadRequestParams req = new DownloadRequestParams(TestSupport.base(server) + "data.bin", true);
      req.setTarget("Auto");
      req.setMaximumConnections("4");
      req.setRequestSize("256");
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      assertTrue(dlm.startDownload(req, true, null));
      TestSupport.waitFor("finished", 60000, () -> req.getDownloadStatus() == 0);
      assertTrue(req.getTargetView().endsWith(".bin"), req.getTargetView());
      assertArrayEquals(data, TestSupport.read(req.getTargetView()));
   }
}
