/*
 * Passes each action event it receives, unchanged, to the btnCloseExitActionPerformed method of
 * the SingleDownloadPanel given at construction.
 */
package com.akamai.dm.ui.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SingleDownloadPanelBtnCloseExitActionAdapter implements ActionListener
{
   SingleDownloadPanel adaptee;

   SingleDownloadPanelBtnCloseExitActionAdapter(SingleDownloadPanel adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.btnCloseExitActionPerformed(e);
   }
}
