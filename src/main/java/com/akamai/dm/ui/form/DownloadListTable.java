/*
 * Sorted table for the download list. After construction it sets the first six columns' preferred
 * widths as fractions of the table's preferred width, and selects the first row when the model has
 * any rows.
 */
package com.akamai.dm.ui.form;

import com.akamai.dm.ui.model.DownloadListModel;
import com.akamai.dm.ui.sortedtable.SortedTable;

import java.awt.Font;

public class DownloadListTable extends SortedTable
{
   // set visual column widths
   public static final float[] VISUAL_COLUMN_WIDTH =
   {0.6f, 0.3f, 0.4f, 0.6f, 0.8f, 0.8f};

   public DownloadListTable(DownloadListModel model, Font font)
   {
      super(model, font);
      getColumnModel();
      int totalWidth = getPreferredSize().width;
      int i = 0;
      while (i < VISUAL_COLUMN_WIDTH.length)
      {
         // The width is truncated to int: with a total width of 500, column 0 gets 300 and column
         // 1 gets 150.
         getColumnModel().getColumn(i).setPreferredWidth((int)(totalWidth * VISUAL_COLUMN_WIDTH[i]));
         i++;
      }
      if (model.getRowCount() > 0)
         setRowSelectionInterval(0, 0);
   }
}
