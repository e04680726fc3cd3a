/*
 * Passes each action event it receives, unchanged, to the btnPauseResumeLaunchActionPerformed
 * method of the SingleDownloadPanel given at construction.
 */
package com.akamai.dm.ui.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SingleDownloadPanelBtnPauseResumeLaunchActionAdapter implements ActionListener
{
   SingleDownloadPanel adaptee;

   SingleDownloadPanelBtnPauseResumeLaunchActionAdapter(SingleDownloadPanel adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.btnPauseResumeLaunchActionPerformed(e);
   }
}
