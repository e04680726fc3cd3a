/*
 * Checks that downloads survive a process restart. setUp runs FirstRun in a separate JVM that
 * shares this test's home directory. That run starts keep.bin in French and lost.bin in English,
 * lets each write some blocks, pauses it and exits. The tests then pick up that saved list in this
 * JVM. One resumes keep.bin from the list, compares its bytes and uses the Open button. The other
 * deletes lost.bin's partial file, answers Yes to the damaged-file question and checks the
 * complete fresh download.
 */
package com.akamai.dm.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.ui.applet.DMApplet;
import com.akamai.dm.ui.form.DownloadListTable;

import host.AppletLauncher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Downloads outlive the process: a first run pauses them, this run finds them on disk. */
public class RecoveryTest extends ServedTest
{
   /** The first run, in its own JVM: starts each url (md5 or -, language), pauses it, ends. */
   public static class FirstRun
   {
      /**
       * Arguments come in triples of url, md5 or "-", and language; the six arguments from setUp
       * give two downloads, with i taking the values 0 and 3.
       */
      public static void main(String[] args) throws Exception
      {
         DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
         for (int i = 0; i < args.length; i += 3)
         {
            DownloadRequestParams req = new DownloadRequestParams(args[i], true);
            // a temporary (Auto) target is deleted when the process ends; the desktop one stays
            req.setTarget("desktop");
            // These sizes and the recorder delay set in setUp keep each 1 MB download running long
            // enough to pause it after its first blocks.
            req.setMaximumConnections("2");
            req.setRequestSize("16");
            req.setFlushSize("16");
            req.setLanguage(args[i + 2]);
            req.setUserAgent(System.getProperty("user.home") + "/browser");
            // A "-" means no checksum; any other value turns MD5 checking on with that digest.
            if (!"-".equals(args[i + 1]))
            {
               req.setUseMD5("true");
               req.setMD5(args[i + 1]);
            }
            // invokeAndWait blocks until startDownload has run on the event thread, so the waits
            // below see a request that has already been started.
            SwingUtilities.invokeAndWait(() -> dlm.startDownload(req, true, null));
            // Pausing only once blocks metadata exists leaves partial state to be saved; the
            // paused wait then expects status 1.
            TestSupport.waitFor("some blocks", 30000, () -> !req.getBlocksTableMetadata().isEmpty());
            dlm.pauseDownload(req.getSource());
            TestSupport.waitFor("paused", 30000, () -> req.getDownloadStatus() == 1);
         }
         // The explicit exit gives the exit code 0 that setUp asserts, and the desktop targets
         // stay on disk.
         System.exit(0);
      }
   }

   @BeforeAll
   static void setUp() throws Exception
   {
      // Each file is 1 MB of random bytes, so the byte-for-byte comparisons catch any misplaced
      // block.
      TestSupport.randomFile(www, "keep.bin", 1024 * 1024);
      TestSupport.randomFile(www, "lost.bin", 1024 * 1024);
      // The recorder delay keeps the first run's downloads unfinished when it pauses them; it is
      // reset to 0 after the child ends so these tests run unslowed.
      recorder.delayMillis = 100;
      // The child gets the same java binary, class path, user.home and tmpdir, so it writes its
      // list where this JVM later reads it; --limit-modules restricts it to the java.se modules.
      Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home, "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
            "--limit-modules", "java.se", "-cp", System.getProperty("java.class.path"), FirstRun.class.getName(),
            TestSupport.base(server) + "keep.bin", "-", "fr",
            TestSupport.base(server) + "lost.bin", "-", "en")
         .inheritIO().start();
      // waitFor returns false when the 60 second limit passes, which fails the assertion instead
      // of hanging.
      assertTrue(first.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, first.exitValue());
      recorder.delayMillis = 0;
   }

   @Test
   void pausedDownloadIsListedAgainAndResumesExact() throws Exception
   {
      // The list file written by the first run must exist before the applet starts, because the
      // rows come from disk.
      assertTrue(Files.exists(home.resolve(".DownloadManager/DownloadManagerList.dmc")));
      String url = TestSupport.base(server) + "keep.bin";
      Map<String, String> params = new HashMap<>();
      AppletLauncher page = AppletLauncher.launch(DMApplet.class.getName(), params);
      DownloadListTable table = TestSupport.find(page.getApplet(), DownloadListTable.class, null);
      // The order of the two recovered rows is not fixed, so keep.bin's url may be in column 4 of
      // either the first or the second row.
      TestSupport.waitFor("the row from disk", 10000, () -> url.equals(table.getValueAt(0, 4)) || url.equals(table.getValueAt(1, 4)));
      DownloadRequestParams req = DownloadListManager.getDownloadListManager("en").getDownload(url);
      // The recovered request keeps the paused status 1 and the language fr that the first run
      // gave it, even though the manager was looked up with en.
      assertEquals(1, req.getDownloadStatus());
      assertEquals("fr", req.getLanguage());
      // invokeLater returns at once; the wait that follows polls for status 0 for up to 60
      // seconds.
      SwingUtilities.invokeLater(() -> DownloadListManager.getDownloadListManager("en").resumeDownload(url));
      TestSupport.waitFor("finished", 60000, () -> req.getDownloadStatus() == 0);
      assertArrayEquals(Files.readAllBytes(www.resolve("keep.bin")), TestSupport.read(req.getTargetView()));
      // the page gave no launch value: the finished download can still be opened
      int row = url.equals(table.getValueAt(0, 4)) ? 0 : 1;
      SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
      TestSupport.click(TestSupport.button(page.getApplet(), "Open"));
      TestSupport.waitFor("the browser", 10000, () -> TestSupport.launched(home).contains("file://" + req.getTargetView()));
      page.close();
   }

   @Test
   void recoveredDownloadRestartsWhenAnErrorOffersIt() throws Exception
   {
      String url = TestSupport.base(server) + "lost.bin";
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      DownloadRequestParams req = dlm.getDownload(url);
      // Deleting the partial file makes the resume find the download damaged; the assertion also
      // fails if the first run left no file there.
      assertTrue(new File(req.getTarget()).delete());
      SwingUtilities.invokeLater(() -> dlm.resumeDownload(url));
      // Answering Yes to the damaged-file question restarts the download from scratch.
      TestSupport.answer("partly downloaded file is damaged", "Yes");
      // Each poll looks the download up again and allows null, rather than relying on the req
      // fetched before the restart.
      TestSupport.waitFor("downloaded again", 60000, () -> dlm.getDownload(url) != null && dlm.getDownload(url).getDownloadStatus() == 0);
      assertArrayEquals(Files.readAllBytes(www.resolve("lost.bin")), TestSupport.read(dlm.getDownload(url).getTargetView()));
   }
}
