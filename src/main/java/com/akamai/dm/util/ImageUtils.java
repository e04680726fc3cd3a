package com.akamai.dm.util;

import java.awt.Panel;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

public class ImageUtils extends Panel {

   static Class appletClassCache;
   static Class imageUtilsClassCache;

   /**
    * Reads the image as a resource relative to DMApplet, so absolute paths like those in DMConfig
    * resolve from the class path root. Returns null when nothing was read.
    */
   public static ImageIcon createAppletImageIcon(String path, String description) {

       final int MAX_IMAGE_SIZE = 2048;
       int readBytes = 0;
       Class appletClass = appletClassCache;

       // Looked up by name once and cached in a static field. A missing class becomes
       // NoClassDefFoundError.
       if (appletClass == null) {
          try {
             appletClass = Class.forName("com.akamai.dm.ui.applet.DMApplet");
          } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
          }
          appletClassCache = appletClass;
       }

       BufferedInputStream imgStream = new BufferedInputStream(appletClass.getResourceAsStream(path));
       if ( imgStream != null) {
	    	  // A single read call fills this buffer, so at most MAX_IMAGE_SIZE (2048) bytes reach
	    	  // the image.
	    	  byte buffer[] = new byte[MAX_IMAGE_SIZE];

	          try {
	             readBytes = imgStream.read(buffer);
	          } catch (IOException ieo) {

	             // ImageUtils is looked up and cached the same way, only to name the log source.
	             Class imageUtilsClass = imageUtilsClassCache;
	             if (imageUtilsClass ==  null) {
	                 try {
			            imageUtilsClass = Class.forName("com.akamai.dm.util.ImageUtils");
	                 }  catch (ClassNotFoundException cne) {
			            throw new NoClassDefFoundError(cne.getMessage());
	                 }
	                 imageUtilsClassCache = imageUtilsClass;
	             }
	             Log.info(imageUtilsClass, "Couldn't read stream from file: " + path + " " + ieo);
	          }
	          try {
                 imgStream.close();
	          } catch (IOException ieo) {

	             Class imageUtilsClass = imageUtilsClassCache;
	             if (imageUtilsClass ==  null) {
	                 try {
		                imageUtilsClass = Class.forName("com.akamai.dm.util.ImageUtils");
	                 }  catch (ClassNotFoundException cne) {
		                throw new NoClassDefFoundError(cne.getMessage());
	                 }
	                 imageUtilsClassCache = imageUtilsClass;
	             }
	             Log.info(imageUtilsClass, "Can't close file " + path);
	          }
	          // A failed read leaves readBytes at 0 and end of stream gives -1. Both return null.
	          if (readBytes <= 0) {

			     Class imageUtilsClass = imageUtilsClassCache;
			     if (imageUtilsClass ==  null) {
			         try {
				        imageUtilsClass = Class.forName("com.akamai.dm.util.ImageUtils");
			         }  catch (ClassNotFoundException cne) {
				        throw new NoClassDefFoundError(cne.getMessage());
			         }
			         imageUtilsClassCache = imageUtilsClass;
			     }
			     Log.info(imageUtilsClass, "Empty file: " + path);
	             return null;
	          }

              // The whole buffer is passed, unused trailing bytes included.
              return (new ImageIcon(Toolkit.getDefaultToolkit().createImage(buffer), description));
       } else {

          Class imageUtilsClass = imageUtilsClassCache;
          if (imageUtilsClass ==  null) {
              try {
	             imageUtilsClass = Class.forName("com.akamai.dm.util.ImageUtils");
              }  catch (ClassNotFoundException cne) {
	             throw new NoClassDefFoundError(cne.getMessage());
              }
              imageUtilsClassCache = imageUtilsClass;
          }
          Log.info(imageUtilsClass, "Couldn't find file: " + path);
       }

       return null;
	}
}
