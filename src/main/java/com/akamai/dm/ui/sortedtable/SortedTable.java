/*
 * Sorts a download table by header clicks. A mouse listener on the header maps the click's x
 * position to a model column and asks the model to re-sort by it. The order flips only when the
 * same column is clicked again. The last column and direction are kept in two fields shared across
 * clicks.
 */
package com.akamai.dm.ui.sortedtable;

import com.akamai.dm.ui.model.DownloadListModel;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * A table of downloads that sorts its rows by the clicked column header; a second click on the
 * same column reverses the order.
 */
public class SortedTable extends JTable
{
   private int sortedColumn = -1;
   private boolean isAcending = TableSorter.ACENDING_SORT;

   public SortedTable(final DownloadListModel model, Font font)
   {
      super(model);
      if (font != null)
      {
         setFont(font);
         getTableHeader().setFont(font);
         setRowHeight(Math.max(getRowHeight(), getFontMetrics(font).getHeight()));
      }
      getTableHeader().addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            int viewColumn = getColumnModel().getColumnIndexAtX(e.getX());
            // A click past the last column gives -1 and is ignored.
            if (viewColumn < 0)
               return;
            // The view order can differ from the model's once columns are moved, so the model
            // index is what gets sorted.
            int column = convertColumnIndexToModel(viewColumn);
            // A new column always starts ascending; clicking column 2 twice gives ascending, then
            // descending.
            isAcending = column == sortedColumn ? !isAcending : TableSorter.ACENDING_SORT;
            sortedColumn = column;
            model.sortByColumn(column, isAcending);
         }
      });
   }
}
