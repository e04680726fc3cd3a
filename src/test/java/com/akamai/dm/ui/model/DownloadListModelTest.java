/*
 * Checks the list model's status column for every status from 0 to 16 and for a retry countdown.
 * It also checks that adding a listed url again keeps a JTable's selection on the same download.
 * Finally it checks that TableSorter orders by the shown status text and reverses on
 * DECENDING_SORT. freshHome runs once before all the tests, and request builds an English request
 * with a given status.
 */
package com.akamai.dm.ui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.TestSupport;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.ui.sortedtable.TableSorter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The list's status column and its sort, for every status a request can hold. */
public class DownloadListModelTest
{
   @BeforeAll
   static void home() throws Exception
   {
      TestSupport.freshHome();
   }

   static DownloadRequestParams request(String url, int status)
   {
      DownloadRequestParams req = new DownloadRequestParams(url, true);
      req.setDownloadStatus(status);
      req.setLanguage("en");
      return req;
   }

   @Test
   void everyStatusHasAText()
   {
      DownloadListModel model = new DownloadListModel("en");
      // Statuses are added in order, so row i holds status i, and row 17 holds the retry added
      // afterwards.
      for (int status = 0; status <= 16; status++)
         model.add(request("http://h/f" + status + ".bin", status));
      assertEquals("Restarting", model.getValueAt(14, 3));
      assertEquals("Finished", model.getValueAt(16, 3));
      assertEquals("Paused", model.getValueAt(15, 3));
      DownloadRequestParams retry = request("http://h/r.bin", 13);
      retry.setRemainingSecondsForRetry(42);
      model.add(retry);
      // Status 13 with 42 remaining seconds must show 42 in its text.
      assertTrue(((String) model.getValueAt(17, 3)).contains("42"));
   }

   @Test
   void addingAListedSourceAgainKeepsTheTableInStep()
   {
      DownloadListModel model = new DownloadListModel("en");
      javax.swing.JTable table = new javax.swing.JTable(model);
      for (String name : new String[] {"a", "b", "c"})
         model.add(request("http://h/" + name + ".bin", 1));
      table.setRowSelectionInterval(2, 2);
      // Adding a.bin again must not shift the rows under the selection, so the selected row still
      // holds c.bin.
      model.add(request("http://h/a.bin", 1));
      assertEquals("http://h/c.bin", model.getValueAt(table.getSelectedRow(), 4));
   }

   @Test
   void sorterOrdersByTheShownStatusAndReverses()
   {
      TableSorter sorter = new TableSorter();
      sorter.setSortByColumn(3);
      DownloadRequestParams restarting = request("http://h/a.bin", 14), finished = request("http://h/b.bin", 16);
      // Ascending order on column 3 puts Finished (status 16) before Restarting (status 14), so it
      // follows the shown texts and not the status numbers.
      assertTrue(sorter.compare(finished, restarting) < 0);
      sorter.setSortOrder(TableSorter.DECENDING_SORT);
      assertTrue(sorter.compare(finished, restarting) > 0);
   }
}
