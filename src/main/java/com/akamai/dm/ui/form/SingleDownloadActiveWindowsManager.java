package com.akamai.dm.ui.form;

import com.akamai.dm.ui.applet.DMApplet;
import com.akamai.dm.util.Log;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Holds all information about active SingleDownload windows.
 */
public abstract class SingleDownloadActiveWindowsManager {
   // hashtable of src -> SingleDownloadActiveWindow
   private static Hashtable activeWindows = new Hashtable();

   /**
    * Determines whether a window exists for this URL.
    * Note that this does not have any applet-specificity.
    */
   public static boolean hasActiveWindow(String url) {
      // Keyed by URL only, so a window registered by one applet is found from every applet.
      if (activeWindows.get(url) != null)
         return true;
      else
         return false;
   }

   /**
    * @param url  Source of the download that is showing
    * @param applet  Applet in which the download was called
    * @param frame  Frame which serves as the popup form. If null, the download is showing inside the applet and is closed through it.
    * @param wrapper  Wrapper of the Frame, for easier operations on it
    */
   public static void registerWindow(String url, DMApplet applet, JFrame frame, WindowWrapper wrapper) {
      // Replaces any earlier entry for the same URL without closing that entry's window.
      activeWindows.put(url, new SingleDownloadActiveWindow(applet, frame, wrapper));
   }

   /**
    * Removes the entry only when the given applet owns it; another applet's window for the URL
    * stays registered.
    */
   public static void unregisterWindow(String url, DMApplet applet) {
      SingleDownloadActiveWindow window = (SingleDownloadActiveWindow) activeWindows.get(url);
      if (window != null && window.applet == applet) {
         activeWindows.remove(url);
      }
   }

   /**
    * From some URL, get the DMApplet in which the download is currently displaying its window.
    * @return DMApplet
    */
   public static DMApplet getApplet(String url) {
      SingleDownloadActiveWindow window = (SingleDownloadActiveWindow) activeWindows.get(url);
      if (window != null)
         return window.applet;
      return null;
   }

   /**
    * Sends to back the active window for some download.
    */
   public static void toBack(String url) {
      SingleDownloadActiveWindow window = (SingleDownloadActiveWindow) activeWindows.get(url);
	  if (window != null && window.frame != null) {
		  window.frame.toBack();
		  window.frame.hide();
	  }
   }

   /**
    * Brings to front the active window for some download.
    */
   public static void toFront(String url) {
      SingleDownloadActiveWindow window = (SingleDownloadActiveWindow) activeWindows.get(url);
	  if (window != null) {
         System.out.println("in toFront for url: " + url);
		  if (window.frame != null) {
			  // toBack hides the frame
			  window.frame.setVisible(true);
			  window.frame.toFront();
		  }
	  } else {
           System.out.println("! toFront: window was null!");
      }
   }
   
   static Class cachedClass;

   /**
    * Closes a window identified by url.  If the window has a frame, the frame is shut down;
    * otherwise, its applet is closed.
    */
   public static void close(String url) {
      Class cls = cachedClass;
      if (cls == null)
      	  cls = cachedClass= SingleDownloadActiveWindowsManager.class;

      Log.info( cls ,"Closing Single Window " + url);

      // close itself never removes the entry; a later lookup still finds it until unregisterWindow
      // runs.
      SingleDownloadActiveWindow window = (SingleDownloadActiveWindow) activeWindows.get(url);
      if (window != null) {
         if (window.frame != null) {
            // The closing listener runs before the frame is hidden and disposed, so its cleanup
            // still sees a live frame.
            window.wrapper.notifyFrameWindowClosing();
            window.frame.setVisible(false);
            window.frame.dispose();
         } else {
            window.applet.close();
         }
      }
   }

   
}
