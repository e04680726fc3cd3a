/*
 * Checks how downloads choose between direct HTTP and a local peer client. With the client running
 * and the feature enabled, requests reach the recorder through it; when the feature is off or the
 * client is stopped they go directly. download counts as relayed the requests carrying an
 * X-Forwarded-For header. The other tests check the DMUtils URL rewriting and that
 * DownloadAgentFactory picks an agent class by URL.
 */
package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.util.DMUtils;

import java.net.URL;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import swoosh.PeerClient;

/** Downloads through the local peer-to-peer client (its stand-in), and without it. */
public class SwooshDownloadTest extends ServedTest
{
   /** Downloads name and returns how many of its GETs came through the client. */
   static long download(String name, String swooshEnabled) throws Exception
   {
      // 900 KiB plus 3 bytes, with 128-size requests and three connections, gives several ranges,
      // so more than three relayed requests can occur.
      TestSupport.randomFile(www, name, 900 * 1024 + 3);
      int from = recorder.lines.size();
      DownloadRequestParams req = new DownloadRequestParams(TestSupport.base(server) + name, true);
      req.setTarget("Auto");
      req.setMaximumConnections("3");
      req.setRequestSize("128");
      req.setSwooshEnabled(swooshEnabled);
      SwingUtilities.invokeLater(() -> DownloadListManager.getDownloadListManager("en").startDownload(req, true, null));
      TestSupport.waitFor(name + " finished", 60000, () -> req.getDownloadStatus() == 0);
      assertArrayEquals(Files.readAllBytes(www.resolve(name)), TestSupport.read(req.getTargetView()));
      return recorder.headers.subList(from, recorder.headers.size()).stream()
            .filter(h -> h.get("X-Forwarded-For") != null).count();
   }

   @Test
   void downloadGoesThroughTheClientOnlyWhenEnabledAndThere() throws Exception
   {
      PeerClient client = PeerClient.start();
      try
      {
         // Order matters: the enabled download runs with the client up, then a null setting must
         // go direct even though the client still runs.
         assertTrue(download("through.bin", "true") > 3);
         assertEquals(0, download("direct.bin", null));
      }
      finally
      {
         client.stop();
      }
      // With the client stopped, an enabled download must still finish, wholly by direct requests.
      assertEquals(0, download("fallback.bin", "true"));
   }

   @Test
   void clientInstallerIsSavedWithItsSuffix() throws Exception
   {
      byte[] installer = TestSupport.randomFile(www, "installer.exe", 5000);
      // The returned path is where the file was saved; it must keep the exe suffix and hold
      // exactly the served bytes.
      String saved = DMUtils.downloadFileFromURL(TestSupport.base(server) + "installer.exe", "RedSwoosh", "exe", true);
      assertTrue(saved.endsWith(".exe"), saved);
      assertArrayEquals(installer, Files.readAllBytes(java.nio.file.Paths.get(saved)));
   }

   @Test
   void urlsAreRewrittenToTheClientAndBack() throws Exception
   {
      String swooshed = DMUtils.getSwooshURL("http://example.org:8080/a/b.zip?x=1");
      assertEquals("http://127.0.0.1:9421/example.org:8080/a/b.zip?x=1", swooshed);
      // Rewriting leaves an already rewritten URL unchanged, and getDirectURL turns it back into
      // the original URL.
      assertEquals(swooshed, DMUtils.getSwooshURL(swooshed));
      assertEquals("http://example.org:8080/a/b.zip?x=1", DMUtils.getDirectURL(swooshed));
      // A rewritten URL gets the peer agent and ftp the FTP agent; a plain http URL must give
      // exactly DownloadAgentHTTP, compared by class so a subclass would fail.
      assertTrue(DownloadAgentFactory.getDownloadAgent(swooshed, null, null, 1) instanceof DownloadAgentRedSwoosh);
      assertEquals(DownloadAgentHTTP.class,
            DownloadAgentFactory.getDownloadAgent("http://example.org/b.zip", null, null, 1).getClass());
      assertTrue(DownloadAgentFactory.getDownloadAgent(new URL("ftp://example.org/b.zip"), new URL("ftp://example.org/b.zip"),
            null, null, 1) instanceof DownloadAgentFTP);
   }
}
