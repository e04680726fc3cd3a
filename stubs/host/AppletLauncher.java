/*
 * Stand-in for the browser's Java plug-in, which a web page used to start the applets and which
 * no browser here has. It does the host's part and no more: it creates the applet, hands it the
 * page's parameters through an AppletStub and an AppletContext, puts it in a frame and calls
 * init() and start(); closing the frame calls stop() and destroy().
 *
 * Start: java --limit-modules java.se -cp target/classes host.AppletLauncher <applet class> name=value ...
 * The pair document.cookie=... is the page's cookie (what the page's JavaScript would see), not an
 * applet parameter. Under a security manager the applet's classes are loaded as an unsigned
 * applet's: in a sandbox with no rights beyond those the policy gives all code.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletLauncher implements AppletStub, AppletContext
{
   private static final Map cookies = Collections.synchronizedMap(new HashMap());
   private static ClassLoader sandbox;

   private final Map parameters;
   private final URL documentBase;
   private Applet applet;
   private JFrame frame;
   private boolean active = false;

   public static void main(String[] args) throws Exception
   {
      Map params = new HashMap();
      for (int i = 1; i < args.length; i++)
      {
         int eq = args[i].indexOf('=');
         params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      final AppletLauncher launcher = launch(args[0], params);
      launcher.frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosed(WindowEvent e)
         {
            System.exit(0);
         }
      });
   }

   /**
    * Starts the applet as a page with these parameters would; returns once init() and start()
    * have run.
    */
   public static AppletLauncher launch(String className, Map params) throws Exception
   {
      AppletLauncher launcher = new AppletLauncher(params);
      launcher.start(className);
      return launcher;
   }

   private AppletLauncher(Map params) throws MalformedURLException
   {
      parameters = new HashMap(params);
      documentBase = new File(System.getProperty("user.dir")).toURI().toURL();
   }

   private void start(String className) throws Exception
   {
      applet = (Applet) loadAppletClass(className).getDeclaredConstructor().newInstance();
      String cookie = (String) parameters.remove("document.cookie");
      cookies.put(applet, cookie == null ? "" : cookie);
      applet.setStub(this);
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            frame = new JFrame(String.valueOf(parameters.get("title")));
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.getContentPane().add(applet, BorderLayout.CENTER);
            frame.setSize(size("width", 640), size("height", 320));
            frame.addWindowListener(new WindowAdapter()
            {
               public void windowClosing(WindowEvent e)
               {
                  close();
               }
            });
         }
      });
      // the plug-in calls init and start on its own thread, not on the event thread
      applet.init();
      active = true;
      applet.start();
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            frame.validate();
            frame.setVisible(true);
         }
      });
   }

   /** Closes the page: stop(), destroy(), then the frame goes. */
   public void close()
   {
      active = false;
      applet.stop();
      applet.destroy();
      cookies.remove(applet);
      frame.dispose();
   }

   public Applet getApplet()
   {
      return applet;
   }

   public JFrame getFrame()
   {
      return frame;
   }

   public static String getDocumentCookie(Applet applet)
   {
      return (String) cookies.get(applet);
   }

   private int size(String name, int fallback)
   {
      Object value = parameters.get(name);
      return value == null ? fallback : Integer.parseInt(value.toString());
   }

   private static synchronized Class loadAppletClass(String className) throws Exception
   {
      if (System.getSecurityManager() == null)
         return Class.forName(className);
      if (sandbox == null)
         sandbox = new SandboxLoader(AppletLauncher.class.getClassLoader());
      return sandbox.loadClass(className);
   }

   /**
    * Loads the applet's own classes (all but this host's and the platform's) into a protection
    * domain of their own code base, so that the policy's grants to the host do not reach them.
    */
   static class SandboxLoader extends ClassLoader
   {
      private final ProtectionDomain domain;
      private final ClassLoader platform = ClassLoader.getPlatformClassLoader();

      SandboxLoader(ClassLoader parent) throws MalformedURLException
      {
         super(parent);
         CodeSource source = new CodeSource(new URL("http://localhost/applet/"), (Certificate[]) null);
         domain = new ProtectionDomain(source, null, this, null);
      }

      protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
         Class c = findLoadedClass(name);
         String file = name.replace('.', '/') + ".class";
         if (c == null && (name.startsWith("host.") || name.startsWith("netscape.")
               || getResource(file) == null || find(platform, file) != null))
            return super.loadClass(name, resolve);
         if (c == null)
         {
            try (InputStream in = getResourceAsStream(file))
            {
               byte[] bytes = in.readAllBytes();
               c = defineClass(name, bytes, 0, bytes.length, domain);
            }
            catch (IOException e)
            {
               throw new ClassNotFoundException(name, e);
            }
         }
         if (resolve)
            resolveClass(c);
         return c;
      }

      public URL getResource(String name)
      {
         return find(getParent(), name);
      }

      private static URL find(final ClassLoader loader, final String name)
      {
         return (URL) AccessController.doPrivileged(new PrivilegedAction()
         {
            public Object run()
            {
               return loader.getResource(name);
            }
         });
      }

      /** The applet may read its own resources, as the plug-in let it. */
      public InputStream getResourceAsStream(final String name)
      {
         return (InputStream) AccessController.doPrivileged(new PrivilegedAction()
         {
            public Object run()
            {
               return getParent().getResourceAsStream(name);
            }
         });
      }
   }

   // AppletStub

   public boolean isActive()
   {
      return active;
   }

   public URL getDocumentBase()
   {
      return documentBase;
   }

   public URL getCodeBase()
   {
      return documentBase;
   }

   public String getParameter(String name)
   {
      return (String) parameters.get(name);
   }

   public AppletContext getAppletContext()
   {
      return this;
   }

   public void appletResize(int width, int height)
   {
   }

   // AppletContext: the page holds this one applet

   public AudioClip getAudioClip(URL url)
   {
      return null;
   }

   public Image getImage(URL url)
   {
      return null;
   }

   public Applet getApplet(String name)
   {
      return null;
   }

   public Enumeration getApplets()
   {
      Vector v = new Vector();
      v.add(applet);
      return v.elements();
   }

   public void showDocument(URL url)
   {
   }

   public void showDocument(URL url, String target)
   {
   }

   public void showStatus(String status)
   {
   }

   public void setStream(String key, InputStream stream)
   {
   }

   public InputStream getStream(String key)
   {
      return null;
   }

   public Iterator getStreamKeys()
   {
      return Collections.emptyIterator();
   }
}
