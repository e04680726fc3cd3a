/*
 * Stand-in for the browser plug-in's JavaScript bridge (netscape.javascript.JSObject), which only
 * a browser has. It answers "document.cookie" with the page's cookie that the host stand-in
 * (host.AppletLauncher) was given; nothing else of the page is modelled.
 */
package netscape.javascript;

import host.AppletLauncher;

import java.applet.Applet;

public class JSObject
{
   private final Applet applet;

   private JSObject(Applet applet)
   {
      this.applet = applet;
   }

   public static JSObject getWindow(Applet applet)
   {
      return new JSObject(applet);
   }

   public Object eval(String script)
   {
      if ("document.cookie".equals(script))
         return AppletLauncher.getDocumentCookie(applet);
      return null;
   }
}
