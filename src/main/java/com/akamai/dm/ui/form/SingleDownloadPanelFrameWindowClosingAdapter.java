/*
 * Passes each action event it receives to the handleFrameWindowClosing method of the
 * SingleDownloadPanel given at construction; the event itself is not used.
 */
package com.akamai.dm.ui.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SingleDownloadPanelFrameWindowClosingAdapter implements ActionListener
{
   SingleDownloadPanel adaptee;

   SingleDownloadPanelFrameWindowClosingAdapter(SingleDownloadPanel adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.handleFrameWindowClosing();
   }
}
