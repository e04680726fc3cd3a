/*
 * Drives the single-download window of pages opened with initialView=single on 1 MB files. It
 * covers pause, resume and Open, and the three answers to Exit on an unfinished download. It also
 * brings a registered window back to the front and covers the Close when done and launch options.
 * Each test starts with a 200 ms serving delay so downloads are still running when buttons are
 * clicked, and tests drop it to 0 to let them finish. status gives -1 for a url the manager does
 * not hold.
 */
package com.akamai.dm.ui.form;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;

import host.AppletLauncher;

import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The single-download window of a page with initialView=single, driven through its buttons. */
public class SingleDownloadWindowTest extends ServedTest
{
   static DownloadListManager dlm;

   @BeforeAll
   static void setUp() throws Exception
   {
      dlm = DownloadListManager.getDownloadListManager("en");
   }

   @BeforeEach
   void slow()
   {
      recorder.delayMillis = 200;
   }

   static AppletLauncher open(String name, String... more) throws Exception
   {
      // Appends initialView=single after the caller's parameters, so open("launch.bin",
      // "launch=yes") passes launch=yes and then initialView=single.
      String[] params = Arrays.copyOf(more, more.length + 1);
      params[more.length] = "initialView=single";
      return openPage(name, 1024 * 1024, params);
   }

   static int status(String name)
   {
      // Gives -1 when the manager does not hold the url, so callers can wait on a download that
      // has gone.
      return dlm.getDownload(url(name)) == null ? -1 : dlm.getDownload(url(name)).getDownloadStatus();
   }

   static void waitClosed(AppletLauncher page) throws Exception
   {
      // A closed window is recognised by the label the applet shows afterwards.
      TestSupport.waitFor("the window closed", 30000,
            () -> TestSupport.find(page.getApplet(), JLabel.class, "This Download Manager may be closed") != null);
   }

   @Test
   void pauseResumeAndLaunchButton() throws Exception
   {
      AppletLauncher page = open("p.bin");
      TestSupport.click(TestSupport.button(page.getApplet(), "Pause"));
      waitStatus("p.bin", 1);
      TestSupport.click(TestSupport.button(page.getApplet(), "Resume"));
      recorder.delayMillis = 0;
      waitStatus("p.bin", 0);
      TestSupport.click(TestSupport.button(page.getApplet(), "Open"));
      String target = dlm.getDownload(url("p.bin")).getTargetView();
      TestSupport.waitFor("the browser", 10000, () -> TestSupport.launched(home).contains("file://" + target));
      page.close();
   }

   @Test
   void exitOnAnUnfinishedDownloadAsks() throws Exception
   {
      AppletLauncher stays = open("stay.bin");
      TestSupport.click(TestSupport.button(stays.getApplet(), "Exit"));
      TestSupport.answer("The download is not finished", "Cancel");
      Thread.sleep(300);
      // Cancel keeps the download going, and either status 2 or 5 is accepted while it runs.
      assertTrue(status("stay.bin") == 2 || status("stay.bin") == 5, "the download goes on");

      AppletLauncher pauses = open("yes.bin");
      TestSupport.click(TestSupport.button(pauses.getApplet(), "Exit"));
      // Yes closes the window and leaves the download paused with status 1.
      TestSupport.answer("The download is not finished", "Yes");
      waitClosed(pauses);
      waitStatus("yes.bin", 1);

      AppletLauncher cancels = open("no.bin");
      TestSupport.click(TestSupport.button(cancels.getApplet(), "Exit"));
      TestSupport.answer("The download is not finished", "No");
      waitClosed(cancels);
      // No closes the window and cancels; either status 8 or a download no longer held by the
      // manager passes.
      TestSupport.waitFor("no.bin cancelled", 30000, () -> status("no.bin") == 8 || status("no.bin") == -1);
      // Only stays is closed here, since the other two pages already show the closing label.
      stays.close();
   }

   @Test
   void windowSentBackComesToTheFrontAgain() throws Exception
   {
      javax.swing.JFrame frame = new javax.swing.JFrame();
      javax.swing.SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
      // The frame is registered under a made-up url with null for the other arguments, so no
      // download is involved.
      SingleDownloadActiveWindowsManager.registerWindow("http://h/back.bin", null, frame, null);
      SingleDownloadActiveWindowsManager.toBack("http://h/back.bin");
      SingleDownloadActiveWindowsManager.toFront("http://h/back.bin");
      // After toBack and then toFront the frame must still be visible.
      assertTrue(frame.isVisible());
      // Unregistering removes this url from the manager before later tests run.
      SingleDownloadActiveWindowsManager.unregisterWindow("http://h/back.bin", null);
      frame.dispose();
   }

   @Test
   void closeWhenDoneAndLaunchWhenDone() throws Exception
   {
      AppletLauncher closes = open("close.bin");
      JCheckBox close = TestSupport.find(closes.getApplet(), JCheckBox.class, "Close when done");
      // The checkbox is clicked only once it has become enabled.
      TestSupport.waitFor("the checkbox", 10000, close::isEnabled);
      TestSupport.click(close);
      // With the delay lifted the download finishes, and the ticked box closes the window.
      recorder.delayMillis = 0;
      waitClosed(closes);

      AppletLauncher launches = open("launch.bin", "launch=yes");
      recorder.delayMillis = 0;
      TestSupport.answer("Open the downloaded file : launch.bin", "OK");
      String target = dlm.getDownload(url("launch.bin")).getTargetView();
      TestSupport.waitFor("the browser", 20000, () -> TestSupport.launched(home).contains("file://" + target));
      launches.close();
   }
}
