package com.akamai.dm.util;

import java.io.IOException;

/**
 * Opens a url in the browser named by the page's user agent (a command on the PATH, such as
 * "firefox").
 */
public class BrowserLauncher
{
   public static void openURL(String url, String userAgent) throws IOException
   {
      Log.info(BrowserLauncher.class, "opening " + url + " with " + userAgent);
      Runtime.getRuntime().exec(new String[] {userAgent, url});
   }
}
