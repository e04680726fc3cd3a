/*
 * Passes each action event it gets to the handleFrameWindowClosing method of the DownloadListPanel
 * given at construction; the event itself is not used.
 */
package com.akamai.dm.ui.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DownloadListPanelFrameWindowClosingAdapter implements ActionListener
{
   DownloadListPanel adaptee;

   DownloadListPanelFrameWindowClosingAdapter(DownloadListPanel adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.handleFrameWindowClosing();
   }
}
