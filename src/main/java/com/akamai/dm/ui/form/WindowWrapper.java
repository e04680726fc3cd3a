/*
 * Base for the containers a panel is shown in, such as a frame or the applet itself. Subclasses
 * supply the component, closing and title; the base keeps a single closing listener.
 */
package com.akamai.dm.ui.form;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class WindowWrapper
{
   private ActionListener actionFrameWindowClosing = null;
	
   public abstract Component getWrapperComponent();
   
   public abstract void closeWindow();
   
   public abstract void setTitle(String title);   
	
   public WindowWrapper()
   {
   }
	
   /**
    * Replaces any listener set before; only one is kept.
    */
   public void setFrameWindowClosingListener(ActionListener al)
   {
      actionFrameWindowClosing = al;
   }
	
   /**
    * Sends the listener an action event with command FrameWindowClosing and the wrapped component
    * as its source; does nothing when no listener is set.
    */
   public void notifyFrameWindowClosing()
   {
      if (actionFrameWindowClosing != null)
         actionFrameWindowClosing.actionPerformed(new ActionEvent(this.getWrapperComponent(),
						0,
						"FrameWindowClosing"));
   }
	

}
