/*
 * Launches DMApplet through AppletLauncher with page parameters and checks its views. It covers an
 * unsigned run in a child JVM under a security manager, the list and single views, hand-over
 * between two pages, and page cookies. setUp serves three random files. start turns "key=value"
 * strings into the parameter map, and finished polls the shared manager until a url reaches status
 * 0. The ordered tests share one manager and one server, so each later test sees what earlier ones
 * left: the row counts in order 3 and the query added to c.bin in order 4 depend on this.
 */
package com.akamai.dm.ui.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.ui.form.DownloadListTable;

import host.AppletLauncher;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The applet starts of a page, through the host stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DMAppletTest extends ServedTest
{
   /**
    * Bytes of a.bin, kept for the content check in the single-view test.
    */
   static byte[] data;

   @BeforeAll
   static void setUp() throws Exception
   {
      data = TestSupport.randomFile(www, "a.bin", 700 * 1024);
      TestSupport.randomFile(www, "b.bin", 300 * 1024);
      TestSupport.randomFile(www, "c.bin", 200 * 1024);
   }

   /**
    * Each pair is split at its first '=', so a value may itself contain '=';
    * "document.cookie=session=abc123" gives the key document.cookie and the value session=abc123.
    */
   static AppletLauncher start(String... pairs) throws Exception
   {
      Map<String, String> params = new HashMap<>();
      for (String pair : pairs)
         params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      return AppletLauncher.launch(DMApplet.class.getName(), params);
   }

   /**
    * Polls for up to 60 seconds because the download runs on other threads; a null entry is
    * allowed until the request is registered.
    */
   static DownloadRequestParams finished(String url) throws Exception
   {
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      TestSupport.waitFor(url + " finished", 60000,
            () -> dlm.getDownload(url) != null && dlm.getDownload(url).getDownloadStatus() == 0);
      return dlm.getDownload(url);
   }

   /** Started in a child JVM under the security manager; prints the class of the applet's panel. */
   public static class Unsigned
   {
      public static void main(String[] args) throws Exception
      {
         AppletLauncher page = AppletLauncher.launch(DMApplet.class.getName(), new HashMap<>());
         // The child prints the simple class name of the content pane's first component on stdout
         // for the parent to read, then exits.
         System.out.println("panel=" + ((javax.swing.JApplet) page.getApplet()).getContentPane().getComponent(0).getClass().getSimpleName());
         System.exit(0);
      }
   }

   @Test
   void unsignedAppletShowsTheCertificateRejection() throws Exception
   {
      // The child runs with the default security manager and the policy under stubs, and loads
      // classes only from the build output directories.
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.security.manager", "-Djava.security.policy=stubs/host.policy", "-Duser.home=" + home,
            "--limit-modules", "java.se", "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
            Unsigned.class.getName()).redirectErrorStream(true).start();
      // The output is read to the end before waitFor, so a full pipe cannot stall the child;
      // redirectErrorStream merges stderr into it.
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      // Passing the whole output as the message shows any stack trace when the panel check fails.
      assertTrue(out.contains("panel=CertificateRejectionPanel"), out);
   }

   @Test
   @Order(1)
   void listPageWithoutUrlOpensTheList() throws Exception
   {
      // With no url parameter at all the page must still show a DownloadListTable.
      AppletLauncher page = start();
      assertNotNull(TestSupport.find(page.getApplet(), DownloadListTable.class, null));
      page.close();
   }

   @Test
   @Order(2)
   void singleViewDownloadsToTheEnd() throws Exception
   {
      String url = TestSupport.base(server) + "a.bin";
      // With target=Auto the file's location is read back through getTargetView rather than fixed
      // by the test.
      AppletLauncher page = start("url=" + url, "initialView=single", "target=Auto");
      DownloadRequestParams req = finished(url);
      assertArrayEquals(data, TestSupport.read(req.getTargetView()));
      // The Finished label is checked with its own wait, separately from the request status
      // reaching 0.
      TestSupport.waitFor("status Finished", 10000,
            () -> TestSupport.find(page.getApplet(), JLabel.class, "Finished") != null);
      page.close();
   }

   @Test
   @Order(3)
   void listViewShowsTheRowAndASecondListPageHandsOver() throws Exception
   {
      String first = TestSupport.base(server) + "b.bin";
      String second = TestSupport.base(server) + "c.bin";
      AppletLauncher page = start("url=" + first, "target=Auto");
      DownloadListTable table = TestSupport.find(page.getApplet(), DownloadListTable.class, null);
      finished(first);
      // Column 4 of the table holds the url.
      TestSupport.waitFor("row of b.bin", 10000, () -> table.getRowCount() == 1 && first.equals(table.getValueAt(0, 4)));
      // A second page for another url adds its download to the first page's list, and its own
      // applet turns out to be a dummy delegating one, as the final assertion shows.
      AppletLauncher other = start("url=" + second, "target=Auto");
      finished(second);
      TestSupport.waitFor("row of c.bin in the first list", 10000, () -> table.getRowCount() == 2);
      assertTrue(((DMApplet) other.getApplet()).isDummyDelegatingApplet());
      other.close();
      page.close();
   }

   @Test
   @Order(5)
   void secondSingleViewPageForTheSameUrlHandsOverToTheFirst() throws Exception
   {
      TestSupport.randomFile(www, "slow.bin", 1024 * 1024);
      String url = TestSupport.base(server) + "slow.bin";
      // A 300 ms delay keeps slow.bin running while the second page opens; it is lifted once the
      // dialog is answered.
      recorder.delayMillis = 300;
      AppletLauncher first = start("url=" + url, "initialView=single", "target=Auto", "requestSize=16", "flushSize=16");
      TestSupport.waitFor("running", 20000, () -> DownloadListManager.getDownloadListManager("en").getDownload(url) != null);
      // the second page's init waits while the first shows its dialog, as a browser's would
      Map<String, String> params = new HashMap<>();
      params.put("url", url);
      params.put("initialView", "single");
      params.put("target", "Auto");
      // launchLater leaves the test thread free to answer the "already being downloaded" dialog
      // that the second page raises.
      TestSupport.launchLater(DMApplet.class.getName(), params);
      TestSupport.answer("already being downloaded", "OK");
      recorder.delayMillis = 0;
      finished(url);
      // Exactly one HEAD request for slow.bin shows that the second page did not start its own
      // download.
      assertEquals(1, recorder.lines.stream().filter(("HEAD /slow.bin")::equals).count());
      first.close();
   }

   @Test
   @Order(4)
   void pageCookieIsSentWithCookiesAuto() throws Exception
   {
      // The query makes this url differ from the c.bin fetched in order 3, so a new download is
      // made.
      String url = TestSupport.base(server) + "c.bin?x=1";
      // document.cookie carries the page's cookie, which with cookies=auto must reach the server
      // as a Cookie header.
      AppletLauncher page = start("url=" + url, "initialView=single", "target=Auto", "cookies=auto",
            "document.cookie=session=abc123");
      finished(url);
      assertTrue(recorder.sawHeader("Cookie", "session=abc123"));
      page.close();
   }
}
