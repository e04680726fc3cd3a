package com.akamai.dm.ui.form;

import com.akamai.dm.ui.applet.DMApplet;

import javax.swing.JFrame;

/**
 * This class represents a single-download window, currently active.
 * Single-download windows are owned by a DMApplet.
 */
class SingleDownloadActiveWindow
{
   /**
    * frame is null when the download is shown inside the applet itself; close then closes the
    * applet.
    */
   DMApplet    applet;
   JFrame    frame;
   WindowWrapper wrapper;

   public SingleDownloadActiveWindow(DMApplet applet, JFrame frame, WindowWrapper wrapper)
   {
      this.applet  = applet;
      this.frame   = frame;
      this.wrapper = wrapper;
   }
}
