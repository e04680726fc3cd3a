/*
 * Drives real HTTP downloads against the served folder www and the recorder that ServedTest
 * supplies. Each request is started on the Swing event thread through one shared
 * DownloadListManager, and its status is then polled from the test thread. The recorder both logs
 * request lines and headers and switches server behaviour: a delay, a busy reply, a cut body or a
 * late MD5 answer. reset puts the switches this class uses back before each test, so a test sets
 * only the ones it needs. The helpers request, start and assertFinishedExact form the usual
 * sequence: write a random source file, build and start its request, wait, then compare bytes.
 */
package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HTTP downloads through DownloadListManager and SingleDownload, as the applet joins them. */
public class HttpDownloadTest extends ServedTest
{
   /**
    * Obtained once for the whole class in setUp; tests pause, resume and look up downloads through
    * it by their source URL.
    */
   static DownloadListManager dlm;

   @BeforeAll
   static void setUp() throws Exception
   {
      dlm = DownloadListManager.getDownloadListManager("en");
   }

   /**
    * Runs before each test so a switch set by one test, such as the delay or the cut length,
    * cannot carry into the next; busyMethod returns to GET because
    * timePausedIsNotCountedWhenAnErrorFollows sets it to HEAD.
    */
   @BeforeEach
   void reset()
   {
      recorder.delayMillis = 0;
      recorder.busy.set(0);
      recorder.slowRange = null;
      recorder.cutAfter = 0;
      recorder.busyMethod = "GET";
      recorder.latePath = null;
   }

   /** A request for a new file of the given size; settings are name=value applet parameters. */
   static DownloadRequestParams request(String name, int size, String... settings) throws Exception
   {
      // Writes the source file first, so its bytes are on the server before the request URL is
      // built from the server's base.
      TestSupport.randomFile(www, name, size);
      DownloadRequestParams req = new DownloadRequestParams(TestSupport.base(server) + name, true);
      // Auto is the default target; a target= setting overrides it, and an empty value sets null,
      // which withoutTargetTheSaveDialogAsks uses to get the save dialog.
      req.setTarget("Auto");
      for (String s : settings)
      {
         // Splits at the first '=' only, so a value may itself hold '=': cookies=a=1; b=2 gives
         // key cookies and value a=1; b=2. A setting with no '=' makes indexOf return -1, and
         // substring then throws.
         String key = s.substring(0, s.indexOf('=')), value = s.substring(s.indexOf('=') + 1);
         switch (key)
         {
            case "target": req.setTarget(value.isEmpty() ? null : value); break;
            case "maxConn": req.setMaximumConnections(value); break;
            case "requestSize": req.setRequestSize(value); break;
            case "flushSize": req.setFlushSize(value); break;
            case "md5": req.setMD5(value); break;
            case "useMD5": req.setUseMD5(value); break;
            case "md5QueryUrl": req.setMD5QueryUrl(value); break;
            case "useStateReporting": req.setUseStateReporting(value); break;
            case "stateReportingVersion": req.setStateReportingVersion(value); break;
            case "referer": req.setReferer(value); break;
            case "cookies": req.setCookies(value); break;
            // Unknown keys fail at once rather than being ignored, so a mistyped setting cannot
            // silently drop out of a test.
            default: throw new IllegalArgumentException(key);
         }
      }
      return req;
   }

   static void start(DownloadRequestParams req)
   {
      // The manager is called on the event dispatch thread, as from the applet's user interface;
      // invokeLater returns at once, so callers must poll the status afterwards.
      SwingUtilities.invokeLater(() -> dlm.startDownload(req, true, null));
   }

   static void assertFinishedExact(DownloadRequestParams req, String name) throws Exception
   {
      // Stops waiting on status 9 or 6 as well as 0, so a download that ends another way fails the
      // next assert at once instead of running out the 60 seconds.
      TestSupport.waitFor(name + " finished", 60000, () -> req.getDownloadStatus() == 0 || req.getDownloadStatus() == 9 || req.getDownloadStatus() == 6);
      assertEquals(0, req.getDownloadStatus());
      // Compares the whole served file with the file at the target view, so a byte missing,
      // doubled or misplaced at a block seam fails the test.
      assertArrayEquals(Files.readAllBytes(www.resolve(name)), TestSupport.read(req.getTargetView()));
   }

   static String md5(String name) throws Exception
   {
      // Gives the digest in Base64, not hex, which is the form the md5 setting and the md5 query
      // files carry in these tests.
      return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(www.resolve(name))));
   }

   @Test
   void downloadsManyBlocksWithOneAndWithSeveralConnections() throws Exception
   {
      // 2 MiB plus 77 bytes leaves a short last block, so the file's end is not on a block
      // boundary; the small flushSize makes data reach disk often.
      DownloadRequestParams one = request("one.bin", 2 * 1024 * 1024 + 77, "maxConn=1", "flushSize=16");
      start(one);
      assertFinishedExact(one, "one.bin");
      assertTrue(one.getTargetView().endsWith(".bin"), one.getTargetView());
      DownloadRequestParams four = request("four.bin", 3 * 1024 * 1024 + 123, "maxConn=4", "requestSize=256", "flushSize=16");
      start(four);
      assertFinishedExact(four, "four.bin");
      // More than four GETs for one file with at most four connections shows the file was fetched
      // as many range requests, not one per connection.
      assertTrue(recorder.lines.stream().filter(l -> l.startsWith("GET /four.bin")).count() > 4);
   }

   @Test
   void pausedDownloadResumesFromTheBlocksOnDisk() throws Exception
   {
      // the first half comes slowly, the second half (the file's tail) at once: paused, the block
      // table has its tail done and a gap before it
      recorder.delayMillis = 5000;
      recorder.slowRange = "bytes=1-";
      DownloadRequestParams req = request("pause.bin", 2 * 1024 * 1024, "maxConn=2", "requestSize=1024", "flushSize=16");
      start(req);
      // Pauses only once the block table has reached the awaited tail state, so the pause finds
      // the gap described above.
      TestSupport.waitFor("the tail", 30000, () -> req.getBlocksTableMetadata().endsWith("F126T"));
      dlm.pauseDownload(req.getSource());
      TestSupport.waitFor("paused", 30000, () -> req.getDownloadStatus() == 1);
      // Marks where the log stood at the pause, so only requests made after resuming are checked.
      int requestsBefore = recorder.lines.size();
      recorder.delayMillis = 0;
      SwingUtilities.invokeLater(() -> dlm.resumeDownload(req.getSource()));
      assertFinishedExact(req, "pause.bin");
      // Every Range header after the pause is checked, because a resume that took the gap's bounds
      // wrongly could ask for an end before its start.
      assertTrue(recorder.headers.subList(requestsBefore, recorder.headers.size()).stream()
            .noneMatch(h -> emptyRange(h.get("Range"))), "an empty range was asked for");
   }

   static boolean emptyRange(String range)
   {
      // A request without a Range header counts as not empty.
      if (range == null)
         return false;
      // Expects both ends, as in bytes=100-199, and returns true when the end is below the start,
      // as for bytes=100-99.
      String[] ends = range.substring("bytes=".length()).split("-");
      return Long.parseLong(ends[1]) < Long.parseLong(ends[0]);
   }

   @Test
   void changedFileOnTheServerIsDownloadedAgainWhenAsked() throws Exception
   {
      // Three seconds per reply keep the download open long enough to pause it after the agent's
      // request.
      recorder.delayMillis = 3000;
      DownloadRequestParams req = request("changed.bin", 1024 * 1024, "maxConn=1", "flushSize=16");
      start(req);
      // the first byte, then the agent's range
      TestSupport.waitFor("the agent's request", 20000, () -> recorder.lines.stream().filter(l -> l.equals("GET /changed.bin")).count() == 2);
      dlm.pauseDownload(req.getSource());
      TestSupport.waitFor("paused", 30000, () -> req.getDownloadStatus() == 1);
      // the pause is carried out once the delayed answer came: its threads end
      TestSupport.waitFor("the pause carried out", 30000, () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t instanceof SingleDownload || t instanceof DownloadAgent));
      recorder.delayMillis = 0;
      // The source grows by one byte while paused, so on resume its size no longer matches and the
      // manager asks whether to download again; Yes is given to the dialog containing different
      // size.
      TestSupport.randomFile(www, "changed.bin", 1024 * 1024 + 1);
      SwingUtilities.invokeLater(() -> dlm.resumeDownload(req.getSource()));
      TestSupport.answer("different size", "Yes");
      // Reads the status through dlm.getDownload rather than req, as the restarted download may be
      // another request object for the same source.
      TestSupport.waitFor("downloaded again", 30000, () -> dlm.getDownload(req.getSource()).getDownloadStatus() == 0);
      assertArrayEquals(Files.readAllBytes(www.resolve("changed.bin")), TestSupport.read(dlm.getDownload(req.getSource()).getTargetView()));
   }

   @Test
   void bodyCutShortIsFetchedAgain() throws Exception
   {
      // The recorder cuts one reply's body after 20000 of the 40000 bytes; the final assert that
      // cutAfter is back to 0 shows the cut really happened.
      recorder.cutAfter = 20000;
      // No settings beyond the Auto target, so the manager's defaults for connections and sizes
      // apply.
      DownloadRequestParams req = request("cut.bin", 40000);
      start(req);
      assertFinishedExact(req, "cut.bin");
      assertEquals(0, recorder.cutAfter, "no body was cut");
   }

   @Test
   void md5CheckPassesOnTheRightValueAndFailsOnAWrongOne() throws Exception
   {
      DownloadRequestParams good = request("md5.bin", 600 * 1024, "useMD5=true");
      // The right digest can only be computed here, after request has written the file.
      good.setMD5(md5("md5.bin"));
      start(good);
      assertFinishedExact(good, "md5.bin");

      // md5.txt holds the Base64 digest of md5.bin, and md5q.bin is then made a copy of md5.bin so
      // the queried digest fits it; request writes md5q.bin with size 0 before the copy replaces
      // it.
      Files.writeString(www.resolve("md5.txt"), md5("md5.bin"));
      DownloadRequestParams queried = request("md5q.bin", 0, "useMD5=true");
      Files.copy(www.resolve("md5.bin"), www.resolve("md5q.bin"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      queried.setMD5QueryUrl(TestSupport.base(server) + "md5.txt");
      start(queried);
      assertFinishedExact(queried, "md5q.bin");

      // A fixed value that does not match the file's digest; answering No to the integrity dialog
      // must end in status 9.
      DownloadRequestParams bad = request("md5bad.bin", 600 * 1024, "useMD5=true", "md5=AAAAAAAAAAAAAAAAAAAAAA==");
      start(bad);
      TestSupport.answer("failed the integrity check", "No");
      TestSupport.waitFor("fatal", 30000, () -> bad.getDownloadStatus() == 9);

      // a wrong value that comes after the reply's headers
      Files.writeString(www.resolve("md5late.txt"), "AAAAAAAAAAAAAAAAAAAAAA==");
      // The late answer must still be caught, with the same dialog and status 9 as the direct case
      // above.
      recorder.latePath = "/md5late.txt";
      DownloadRequestParams late = request("md5late.bin", 100 * 1024, "useMD5=true", "md5QueryUrl=" + TestSupport.base(server) + "md5late.txt");
      start(late);
      TestSupport.answer("failed the integrity check", "No");
      TestSupport.waitFor("fatal", 30000, () -> late.getDownloadStatus() == 9);
   }

   @Test
   void stateReportsReachTheHostInEachVersion() throws Exception
   {
      for (String version : new String[] {"1", "2", "3"})
      {
         // The three versions run one after another over the same recorder; from marks where each
         // version's requests begin.
         int from = recorder.headers.size();
         DownloadRequestParams req = request("report" + version + ".bin", 300 * 1024,
               "useStateReporting=true", "stateReportingVersion=" + version);
         start(req);
         assertFinishedExact(req, "report" + version + ".bin");
         // State reports reach the server as requests carrying a DlmState cookie, and at least two
         // per version are required; String.valueOf turns a missing Cookie header into "null",
         // which does not match.
         TestSupport.waitFor("state reports of version " + version, 10000,
               () -> recorder.headers.subList(from, recorder.headers.size()).stream()
                     .filter(h -> String.valueOf(h.get("Cookie")).startsWith("DlmState=")).count() >= 2);
      }
   }

   @Test
   void refererAndCookiesAreSent() throws Exception
   {
      // The cookies value holds '=' and ';', and request passes it through whole because it splits
      // only at the first '='.
      DownloadRequestParams req = request("headers.bin", 100 * 1024, "referer=http://page.example/dl.html", "cookies=a=1; b=2");
      start(req);
      assertFinishedExact(req, "headers.bin");
      assertTrue(recorder.sawHeader("Referer", "http://page.example/dl.html"));
      assertTrue(recorder.sawHeader("Cookie", "a=1; b=2"));
   }

   @Test
   void desktopTargetIsTheHomeFolderOnUnix() throws Exception
   {
      DownloadRequestParams req = request("desk.bin", 100 * 1024, "target=desktop");
      start(req);
      assertFinishedExact(req, "desk.bin");
      assertEquals(home.resolve("desk.bin").toFile().getCanonicalPath(), req.getTargetView());
   }

   @Test
   void existingTargetAsksToOverwriteOrForANewTarget() throws Exception
   {
      // An old file already sits where the desktop target saves, so starting raises the overwrite
      // question.
      Files.writeString(home.resolve("exists.bin"), "old");
      DownloadRequestParams yes = request("exists.bin", 100 * 1024, "target=desktop");
      start(yes);
      TestSupport.answer("exists.bin already exists", "Yes");
      // the restart runs a copy of the request
      TestSupport.waitFor("overwritten", 30000, () -> dlm.getDownload(yes.getSource()).getDownloadStatus() == 0);
      // The old three-byte text must be fully replaced by the served file.
      assertArrayEquals(Files.readAllBytes(www.resolve("exists.bin")), Files.readAllBytes(home.resolve("exists.bin")));

      Files.writeString(home.resolve("kept.bin"), "old");
      DownloadRequestParams no = request("kept.bin", 100 * 1024, "target=desktop");
      start(no);
      TestSupport.answer("kept.bin already exists", "No");
      // After No, a file chooser asks for a new target; chosen must reach the full 100 KiB while
      // kept.bin keeps its old text.
      File chosen = home.resolve("other.bin").toFile();
      TestSupport.chooseFile(chosen);
      TestSupport.waitFor("saved elsewhere", 30000, () -> chosen.exists() && chosen.length() == 100 * 1024);
      assertEquals("old", Files.readString(home.resolve("kept.bin")));
   }

   @Test
   void withoutTargetTheSaveDialogAsks() throws Exception
   {
      // An empty target value makes request set a null target, so the manager must ask through the
      // save dialog.
      DownloadRequestParams req = request("ask.bin", 100 * 1024, "target=");
      start(req);
      File chosen = home.resolve("chosen.bin").toFile();
      TestSupport.chooseFile(chosen);
      assertFinishedExact(req, "ask.bin");
      assertEquals(chosen.getCanonicalPath(), req.getTargetView());
   }

   @Test
   void busyServerIsRetriedAfterItsDelay() throws Exception
   {
      // the first GET comes after the target file was made, so the retry resumes it
      recorder.busy.set(1);
      // With one busy reply the download must pass through status 13, the state the wait calls
      // retry after, and still finish with the exact bytes.
      DownloadRequestParams req = request("busy.bin", 200 * 1024);
      start(req);
      TestSupport.waitFor("retry after", 20000, () -> req.getDownloadStatus() == 13);
      assertFinishedExact(req, "busy.bin");
   }

   /** The elapsed seconds of the first state report of the given event after from. */
   static double elapsed(int from, String event)
   {
      // Splits each Cookie at '+', takes field 4 as the event and field 3 as the number; returns
      // -1 when no report of that event has come yet, which the waits below read as not yet.
      return recorder.headers.subList(from, recorder.headers.size()).stream()
            .map(h -> String.valueOf(h.get("Cookie")).split("\\+"))
            .filter(r -> r.length > 4 && r[4].equals(event)).mapToDouble(r -> Double.parseDouble(r[3])).findFirst().orElse(-1);
   }

   @Test
   void timePausedIsNotCountedWhenAnErrorFollows() throws Exception
   {
      // One-second replies keep the single connection busy long enough to pause.
      recorder.delayMillis = 1000;
      int from = recorder.headers.size();
      DownloadRequestParams req = request("elapsed.bin", 200 * 1024, "maxConn=1", "useStateReporting=true");
      start(req);
      TestSupport.waitFor("the agent's request", 20000, () -> recorder.lines.stream().filter(l -> l.equals("GET /elapsed.bin")).count() == 2);
      dlm.pauseDownload(req.getSource());
      // Waits for both the paused status and the end of every SingleDownload and DownloadAgent
      // thread, so the pause is fully in effect before the paused time starts.
      TestSupport.waitFor("the pause carried out", 30000, () -> req.getDownloadStatus() == 1 && Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t instanceof SingleDownload || t instanceof DownloadAgent));
      // 1.5 seconds paused: if that time were counted, the error report would come at least 1.5
      // seconds after the pause report.
      Thread.sleep(1500);
      recorder.delayMillis = 0;
      // The next HEAD gets a busy reply, so resuming first produces an error report.
      recorder.busyMethod = "HEAD";
      recorder.busy.set(1);
      SwingUtilities.invokeLater(() -> dlm.resumeDownload(req.getSource()));
      TestSupport.waitFor("an error report", 20000, () -> elapsed(from, "Error") >= 0);
      // Error minus Pause below one second shows the 1.5 seconds paused were left out; the message
      // shows both values otherwise.
      assertTrue(elapsed(from, "Error") - elapsed(from, "Pause") < 1, elapsed(from, "Pause") + " then " + elapsed(from, "Error"));
      assertFinishedExact(req, "elapsed.bin");
   }
}
