/*
 * Loads an image resource into an ImageIcon, and returns null with a log message when the resource
 * is missing, unreadable or empty. The resource is looked up through the DMApplet class, so a path
 * starting with '/' is taken from the classpath root and any other path is relative to that
 * class's package. The bytes are gathered in memory and handed to the default Toolkit. The Class
 * objects used for the lookup and for log messages are found by name the first time they are
 * needed and kept in static fields.
 */
package com.akamai.dm.util;

import java.awt.Panel;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

public class ImageUtils extends Panel {

   static Class appletClassCache;
   static Class imageUtilsClassCache;

   public static ImageIcon createAppletImageIcon(String path, String description) {

       final int MAX_IMAGE_SIZE = 2048;
       int readBytes = 0;
       Class appletClass = appletClassCache;

       // A missing applet class is turned into NoClassDefFoundError, an Error, so callers never
       // get a null for that case.
       if (appletClass == null) {
          try {
             appletClass = Class.forName("com.akamai.dm.ui.applet.DMApplet");
          } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
          }
          appletClassCache = appletClass;
       }

       // getResourceAsStream gives null when nothing is found at the path, which leads to the
       // "Couldn't find file" branch below.
       InputStream resourceStream = appletClass.getResourceAsStream(path);
       BufferedInputStream imgStream = resourceStream == null ? null : new BufferedInputStream(resourceStream);
       if ( imgStream != null) {
	    	  // The stream is read to its end, MAX_IMAGE_SIZE (2048) bytes at a time.
	    	  byte buffer[] = new byte[MAX_IMAGE_SIZE];
	    	  ByteArrayOutputStream image = new ByteArrayOutputStream();

	          try {
	             // read returns -1 at the end of the stream, which ends the loop. A 5000-byte
	             // image arrives as 2048, 2048 and 904 bytes.
	             for (int n; (n = imgStream.read(buffer)) > 0; ) {
	                image.write(buffer, 0, n);
	             }
	             readBytes = image.size();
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
	             // Log.info writes nothing unless debug mode is on.
	             Log.info(imageUtilsClass, "Couldn't read stream from file: " + path + " " + ieo);
	          }
	          // The stream is closed even after a failed read. A failure to close is only logged
	          // and does not change the result.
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
	          // A failed read leaves readBytes at 0, as does an empty stream. Both return null.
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

              // The icon carries the caller's description text.
              return (new ImageIcon(Toolkit.getDefaultToolkit().createImage(image.toByteArray()), description));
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
