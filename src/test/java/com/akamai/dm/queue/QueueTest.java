/*
 * Fills the shared manager for en with slow downloads to check its queue and list limits. The
 * tests run in a fixed order, and the second starts from whatever the first left in the list,
 * adding downloads until isDownloadLimitReached. startSlow starts each request with invokeAndWait,
 * so each start has been handled when it returns and a status can be read directly.
 */
package com.akamai.dm.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.ui.applet.DMApplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** More than 15 downloads at once: the rest wait in the queue; 100 in the list is the limit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class QueueTest extends ServedTest
{
   static List<DownloadRequestParams> startSlow(String prefix, int count) throws Exception
   {
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      List<DownloadRequestParams> all = new ArrayList<>();
      for (int i = 0; i < count; i++)
      {
         // 20 KiB files; the slowness comes from the recorder's delay, which the caller sets.
         TestSupport.randomFile(www, prefix + i + ".bin", 20 * 1024);
         DownloadRequestParams req = new DownloadRequestParams(TestSupport.base(server) + prefix + i + ".bin", true);
         req.setTarget("Auto");
         all.add(req);
         SwingUtilities.invokeAndWait(() -> dlm.startDownload(req, true, null));
      }
      return all;
   }

   @Test
   @Order(1)
   void extraDownloadsQueueAndEachStartsOnceAsOthersEnd() throws Exception
   {
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      recorder.delayMillis = 3000;
      List<DownloadRequestParams> all = startSlow("q", 17);
      // Exactly two of the 17 must be in status 15, the state the test then picks as queued.
      assertEquals(2, all.stream().filter(r -> r.getDownloadStatus() == 15).count());
      // two paused leave room: a queued download resumed (as the single window's button does) starts
      for (int i = 0; i < 2; i++)
         dlm.pauseDownload(all.get(i).getSource());
      TestSupport.waitFor("two paused", 20000, () -> all.get(0).getDownloadStatus() == 1 && all.get(1).getDownloadStatus() == 1);
      DownloadRequestParams queued = all.stream().filter(r -> r.getDownloadStatus() == 15).findFirst().get();
      // invokeAndWait lets the resume complete on the event thread before its status is checked.
      SwingUtilities.invokeAndWait(() -> dlm.resumeDownload(queued.getSource()));
      assertTrue(queued.getDownloadStatus() != 15);
      recorder.delayMillis = 0;
      // All but the two paused must finish, including both that were queued.
      TestSupport.waitFor("the others finished", 60000, () -> all.subList(2, 17).stream().allMatch(r -> r.getDownloadStatus() == 0));
      // A second's wait lets late requests reach the recorder before counting.
      Thread.sleep(1000);
      for (int i = 2; i < 17; i++)
      {
         String head = "HEAD /q" + i + ".bin";
         // Exactly one HEAD per file shows that each download, queued or not, was started only
         // once.
         assertEquals(1, recorder.lines.stream().filter(head::equals).count(), head);
      }
   }

   @Test
   @Order(2)
   void hundredDownloadsInTheListIsTheLimit() throws Exception
   {
      DownloadListManager dlm = DownloadListManager.getDownloadListManager("en");
      recorder.delayMillis = 3000;
      int count = 0;
      // Starts one slow download at a time, with prefixes l0_, l1_ and so on, until the manager
      // reports the limit.
      while (!dlm.isDownloadLimitReached())
         startSlow("l" + count++ + "_", 1);
      TestSupport.randomFile(www, "over.bin", 1024);
      Map<String, String> params = new HashMap<>();
      params.put("url", TestSupport.base(server) + "over.bin");
      params.put("target", "Auto");
      // An applet launch for one more file must be refused with the limit dialog and never reach
      // the server.
      TestSupport.launchLater(DMApplet.class.getName(), params);
      TestSupport.answer("Maximum download limit reached.", "OK");
      // Half a second for any stray request to show up before counting.
      Thread.sleep(500);
      recorder.delayMillis = 0;
      assertEquals(0, recorder.lines.stream().filter(l -> l.contains("over.bin")).count());
   }
}
