/*
 * Drives the download list window through its buttons and table header against served files, with
 * one page per test opened by openPage. closePage resets the delay and closes that page on the
 * event thread after each test. select and rowOf find rows by the url in column 4, and request
 * builds extra downloads. clickHeader sends a synthetic click to a header cell, and detailsFrame
 * finds the showing frame that holds a SingleDownloadPanel. The recorder delay slows serving so
 * that unfinished states can be caught, and resetting it here keeps a failed test from slowing the
 * next one.
 */
package com.akamai.dm.ui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;

import host.AppletLauncher;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The download list window, driven through its own buttons under Xvfb. */
public class DownloadListWindowTest extends ServedTest
{
   /**
    * The manager the tests start downloads with and read statuses from.
    */
   static DownloadListManager dlm;
   /**
    * The current test's page; closePage closes it if one was opened.
    */
   AppletLauncher page;

   @BeforeAll
   static void setUp() throws Exception
   {
      dlm = DownloadListManager.getDownloadListManager("en");
   }

   @AfterEach
   void closePage() throws Exception
   {
      recorder.delayMillis = 0;
      // page is null when a test fails before opening its page.
      if (page != null)
         SwingUtilities.invokeAndWait(page::close);
   }

   static void select(DownloadListTable table, String name) throws Exception
   {
      // Waits for the row first, because downloads started with invokeLater may not be listed yet;
      // rowOf runs again on the event thread because rows can move in between.
      TestSupport.waitFor("row of " + name, 20000, () -> rowOf(table, name) >= 0);
      SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(rowOf(table, name), rowOf(table, name)));
   }

   /**
    * A linear scan of column 4 by url; the -1 for an absent row is what the row-gone waits test
    * for.
    */
   static int rowOf(DownloadListTable table, String name)
   {
      for (int row = 0; row < table.getRowCount(); row++)
         if (url(name).equals(table.getValueAt(row, 4)))
            return row;
      return -1;
   }

   @Test
   void pauseResumeLaunchCancelAndRemove() throws Exception
   {
      // 200 ms per request keeps a.bin running long enough for Pause to catch it.
      recorder.delayMillis = 200;
      page = openPage("a.bin", 1024 * 1024);
      DownloadListTable table = TestSupport.find(page.getApplet(), DownloadListTable.class, null);
      TestSupport.click(TestSupport.button(page.getApplet(), "Pause"));
      waitStatus("a.bin", 1);
      TestSupport.click(TestSupport.button(page.getApplet(), "Resume"));
      recorder.delayMillis = 0;
      waitStatus("a.bin", 0);
      // a.bin has finished here, and opening it is checked through the launches recorded under the
      // home directory.
      TestSupport.click(TestSupport.button(page.getApplet(), "Open"));
      String target = dlm.getDownload(url("a.bin")).getTargetView();
      TestSupport.waitFor("the browser", 10000, () -> TestSupport.launched(home).contains("file://" + target));

      recorder.delayMillis = 300;
      TestSupport.randomFile(www, "b.bin", 1024 * 1024);
      // The applet is passed as the third argument; invokeLater returns at once and select then
      // waits for the row.
      SwingUtilities.invokeLater(() -> dlm.startDownload(request("b.bin"), true, page.getApplet()));
      select(table, "b.bin");
      waitStatus("b.bin", 2);
      TestSupport.click(TestSupport.button(page.getApplet(), "Cancel"));
      // Answering No must keep the row; the sleep gives a wrongly handled answer time to remove it
      // before the check.
      TestSupport.answer("cancel this download", "No");
      Thread.sleep(300);
      assertTrue(rowOf(table, "b.bin") >= 0);
      TestSupport.click(TestSupport.button(page.getApplet(), "Cancel"));
      TestSupport.answer("cancel this download", "Yes");
      TestSupport.waitFor("b.bin's row gone", 20000, () -> rowOf(table, "b.bin") < 0);
      // After the selected row is removed, a remaining row must be selected.
      assertTrue(table.getSelectedRow() >= 0, "a remaining row is selected");

      select(table, "a.bin");
      TestSupport.click(TestSupport.button(page.getApplet(), "Remove"));
      TestSupport.waitFor("a.bin's row gone", 20000, () -> rowOf(table, "a.bin") < 0);
      // Remove takes the finished download off the list, but its file must stay on disk.
      assertTrue(new File(target).exists(), "a finished file stays on disk");
   }

   /**
    * Builds a request for a served file with an Auto target, two connections and request and flush
    * sizes of 16; the caller starts it.
    */
   static DownloadRequestParams request(String name)
   {
      DownloadRequestParams req = new DownloadRequestParams(url(name), true);
      req.setTarget("Auto");
      req.setMaximumConnections("2");
      req.setRequestSize("16");
      req.setFlushSize("16");
      return req;
   }

   @Test
   void headerClickSortsAndAgainReverses() throws Exception
   {
      // m.bin is 30 KB, z.bin 10 KB and c.bin 20 KB, so the url order (c, m, z) differs from the
      // column-2 order asserted below (z, c, m, the ascending sizes), and the clicks can be told
      // apart.
      page = openPage("m.bin", 30 * 1024);
      DownloadListTable table = TestSupport.find(page.getApplet(), DownloadListTable.class, null);
      waitStatus("m.bin", 0);
      TestSupport.randomFile(www, "z.bin", 10 * 1024);
      TestSupport.randomFile(www, "c.bin", 20 * 1024);
      for (String name : new String[] {"z.bin", "c.bin"})
      {
         // Each download must finish before the loop starts the next one.
         SwingUtilities.invokeLater(() -> dlm.startDownload(request(name), true, page.getApplet()));
         waitStatus(name, 0);
      }
      TestSupport.waitFor("three rows", 10000, () -> rowOf(table, "z.bin") >= 0 && rowOf(table, "c.bin") >= 0);
      // The first click on column 4 sorts ascending by url, c before m before z, and a second
      // click on the same column reverses it.
      clickHeader(table, 4);
      assertTrue(rowOf(table, "c.bin") < rowOf(table, "m.bin") && rowOf(table, "m.bin") < rowOf(table, "z.bin"));
      clickHeader(table, 4);
      assertTrue(rowOf(table, "z.bin") < rowOf(table, "m.bin") && rowOf(table, "m.bin") < rowOf(table, "c.bin"));
      // Switching to another column sorts ascending again instead of keeping the reversed order.
      clickHeader(table, 2);
      assertTrue(rowOf(table, "z.bin") < rowOf(table, "c.bin") && rowOf(table, "c.bin") < rowOf(table, "m.bin"));
   }

   static void clickHeader(DownloadListTable table, int column) throws Exception
   {
      SwingUtilities.invokeAndWait(() -> {
         JTableHeader header = table.getTableHeader();
         // The header cell is found by its view index, so the click lands at the centre of the
         // right cell even if columns were moved.
         Rectangle r = header.getHeaderRect(table.convertColumnIndexToView(column));
         // A single MOUSE_CLICKED event is dispatched straight to the header on the event thread,
         // with no real mouse involved.
         header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
               r.x + r.width / 2, r.y + r.height / 2, 1, false));
      });
   }

   static JFrame detailsFrame()
   {
      // getFrames can also return frames that are no longer shown, so only a showing JFrame that
      // contains a SingleDownloadPanel counts; null means none is open.
      for (Frame f : Frame.getFrames())
         if (f.isShowing() && f instanceof JFrame && TestSupport.find((JFrame) f, SingleDownloadPanel.class, null) != null)
            return (JFrame) f;
      return null;
   }

   @Test
   void detailsOpensItsOwnFrameThatCloseAndTheTitleBarClose() throws Exception
   {
      page = openPage("d.bin", 50 * 1024);
      waitStatus("d.bin", 0);
      TestSupport.click(TestSupport.button(page.getApplet(), "Details"));
      TestSupport.waitFor("the details frame", 10000, () -> detailsFrame() != null);
      JFrame first = detailsFrame();
      TestSupport.click(TestSupport.button(first, "Close"));
      TestSupport.waitFor("the details frame closed", 10000, () -> detailsFrame() == null);
      // Closing the frame must also unregister its url from SingleDownloadActiveWindowsManager.
      assertFalse(SingleDownloadActiveWindowsManager.hasActiveWindow(url("d.bin")));

      TestSupport.click(TestSupport.button(page.getApplet(), "Details"));
      // The second Details click must produce a new frame object, not the closed one.
      TestSupport.waitFor("a fresh details frame", 10000, () -> detailsFrame() != null && detailsFrame() != first);
      JFrame second = detailsFrame();
      // WINDOW_CLOSING is the event a title-bar close sends to the frame.
      SwingUtilities.invokeLater(() -> second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING)));
      TestSupport.waitFor("closed by the title bar", 10000, () -> detailsFrame() == null);
      assertFalse(SingleDownloadActiveWindowsManager.hasActiveWindow(url("d.bin")));
   }

   @Test
   void exitAsksAboutUnfinishedDownloads() throws Exception
   {
      recorder.delayMillis = 300;
      page = openPage("e.bin", 1024 * 1024);
      // The 300 ms delay keeps e.bin unfinished, and the test waits for status 2 before pressing
      // Exit.
      waitStatus("e.bin", 2);
      TestSupport.click(TestSupport.button(page.getApplet(), "Exit"));
      TestSupport.answer("Downloads are in progress", "No");
      // After No the list must still be shown; the sleep gives a wrongly handled answer time to
      // close it.
      Thread.sleep(300);
      assertNotNull(TestSupport.find(page.getApplet(), DownloadListTable.class, null));
      TestSupport.click(TestSupport.button(page.getApplet(), "Exit"));
      TestSupport.answer("Downloads are in progress", "Yes");
      // Yes closes the list, and the applet then shows the closing label.
      TestSupport.waitFor("the closing label", 10000,
            () -> TestSupport.find(page.getApplet(), JLabel.class, "This Download Manager may be closed") != null);
   }
}
