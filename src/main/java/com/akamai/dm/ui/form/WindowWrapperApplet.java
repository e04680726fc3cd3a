/*
 * Wraps an applet so that a panel shown inside it can be closed like a window. Closing hides every
 * component in the applet's content pane and shows a notice label in a larger font. It then fires
 * the closing listener and finally marks the applet to close; titles are ignored.
 */
package com.akamai.dm.ui.form;

import com.akamai.dm.ui.applet.DMApplet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

public class WindowWrapperApplet extends WindowWrapper
{
   private DMApplet applet;
	
   public WindowWrapperApplet(DMApplet applet, boolean jsCommEnabled)
   {
      this.applet = applet;
   }
	
   public Component getWrapperComponent()
   {
      return applet;
   }
	
   public void closeWindow()
   {
      JLabel exitLabel = new JLabel("This Download Manager may be closed");
      Font font = exitLabel.getFont();
      // Scales the default size by 1.3 and rounds down, so a 12-point font becomes 15.
      exitLabel.setFont(new Font(font.getName(), font.getStyle(), (int)Math.floor(font.getSize() * 1.3)));
      Component[] components = applet.getContentPane().getComponents();
      for (int i=0; i<components.length; i++)
         components[i].setVisible(false);	
			
      applet.getContentPane().add(exitLabel, BorderLayout.CENTER);
      applet.getContentPane().repaint();
      // The closing listener runs here, before setShouldClose marks the applet.
      notifyFrameWindowClosing();
			
      applet.setShouldClose(true);
   }
	
   public void setTitle(String title)
   {
      // nothing to do
   }
}
