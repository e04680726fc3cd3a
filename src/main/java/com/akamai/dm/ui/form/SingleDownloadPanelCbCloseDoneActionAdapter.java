/*
 * Passes each action event it receives, unchanged, to the cbCloseDoneActionPerformed method of the
 * SingleDownloadPanel given at construction.
 */
package com.akamai.dm.ui.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SingleDownloadPanelCbCloseDoneActionAdapter implements ActionListener
{
   SingleDownloadPanel adaptee;

   SingleDownloadPanelCbCloseDoneActionAdapter(SingleDownloadPanel adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.cbCloseDoneActionPerformed(e);
   }
}
