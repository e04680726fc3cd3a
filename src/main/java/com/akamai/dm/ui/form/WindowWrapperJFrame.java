package com.akamai.dm.ui.form;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Wraps a JFrame; closing it, by closeWindow or by the title bar, notifies the closing listener
 * and then hides and disposes the frame.
 */
public class WindowWrapperJFrame extends WindowWrapper
{
   private JFrame frame;

   public WindowWrapperJFrame(JFrame frame)
   {
      this.frame = frame;
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            closeWindow();
         }
      });
   }

   public Component getWrapperComponent()
   {
      return frame;
   }

   public void closeWindow()
   {
      notifyFrameWindowClosing();
      frame.setVisible(false);
      frame.dispose();
   }

   public void setTitle(String title)
   {
      frame.setTitle(title);
   }
}
