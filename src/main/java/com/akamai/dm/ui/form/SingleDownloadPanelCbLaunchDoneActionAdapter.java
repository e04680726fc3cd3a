/*
 * Passes each action event it receives, unchanged, to the cbLaunchDoneActionPerformed method of
 * the SingleDownloadPanel given at construction.
 */
package com.akamai.dm.ui.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SingleDownloadPanelCbLaunchDoneActionAdapter implements ActionListener
{
   SingleDownloadPanel adaptee;

   SingleDownloadPanelCbLaunchDoneActionAdapter(SingleDownloadPanel adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.cbLaunchDoneActionPerformed(e);
   }
}
