/*
 * Launches the applet with bundle details listing several URLs joined by || and checks where the
 * files are saved and which are opened. page starts the applet on its own thread because init
 * blocks while dialogs ask. The test thread then answers those dialogs through TestSupport and
 * polls the target folder until each file exists and matches the served bytes.
 */
package com.akamai.dm.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.ui.applet.DMApplet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/** Bundle pages: several files in one download, into the home folder (target=desktop on Unix). */
public class BundleTest extends ServedTest
{
   /** Starts a bundle page on its own thread: the applet's init waits while dialogs ask. */
   static void page(String details, String... more) throws Exception
   {
      // browser is passed as the applet's user agent; settings given in more are added afterwards,
      // so they override these defaults.
      Map<String, String> params = TestSupport.params("url=" + TestSupport.base(server) + "page.bin", "target=desktop",
            "bundleEnabled=true", "bundleDetails=" + details, "userAgent=" + browser);
      params.putAll(TestSupport.params(more));
      TestSupport.launchLater(DMApplet.class.getName(), params);
   }

   static String newFileUrl(String name) throws Exception
   {
      // Adding the name's length makes sizes differ between files, e.g. a1.bin is 300 * 1024 + 6
      // bytes.
      TestSupport.randomFile(www, name, 300 * 1024 + name.length());
      return TestSupport.base(server) + name;
   }

   static void assertSaved(Path folder, String... names) throws Exception
   {
      for (String name : names)
      {
         // Existence and completeness are awaited separately, as a file can appear before all its
         // bytes are written.
         TestSupport.waitFor(name + " saved", 60000, () -> Files.exists(folder.resolve(name)));
         TestSupport.waitFor(name + " complete", 20000, () -> same(folder, name));
      }
   }

   static boolean same(Path folder, String name)
   {
      try
      {
         return java.util.Arrays.equals(Files.readAllBytes(www.resolve(name)), Files.readAllBytes(folder.resolve(name)));
      }
      catch (java.io.IOException e)
      {
         // A read failure, such as a file still being created, counts as not the same, so the wait
         // keeps polling.
         return false;
      }
   }

   @Test
   void allFilesComeAndTheLaunchLastOneStartsByItself() throws Exception
   {
      // a2.bin carries nolaunch and bundleLaunchExt=zip points at a3.zip; exactly one launch may
      // be recorded.
      page(newFileUrl("a1.bin") + "||" + newFileUrl("a2.bin") + "|nolaunch||" + newFileUrl("a3.zip"), "bundleLaunchExt=zip", "launch=yes");
      TestSupport.answer("Open the downloaded file : a3.zip", "OK");
      assertSaved(home, "a1.bin", "a2.bin", "a3.zip");
      TestSupport.waitFor("a3.zip opened", 20000, () -> TestSupport.launched(home).contains("a3.zip"));
      assertEquals(1, TestSupport.launched(home).split("\n").length);
   }

   /** Answers the existing-files dialog with the radio button named choice. */
   static void choose(String choice) throws Exception
   {
      JDialog dialog = TestSupport.dialog("Some files of this download already exist.");
      TestSupport.click(TestSupport.find(dialog, JRadioButton.class, choice));
      // Lets the radio button's selection settle before OK is pressed.
      Thread.sleep(200);
      TestSupport.click(TestSupport.find(dialog, javax.swing.JButton.class, "OK"));
   }

   @Test
   void existingFilesAreKeptOverwrittenOrSavedElsewhere() throws Exception
   {
      Files.writeString(home.resolve("k1.bin"), "old");
      page(newFileUrl("k1.bin") + "||" + newFileUrl("k2.bin"));
      choose("Keep the existing files");
      assertSaved(home, "k2.bin");
      // Keep saves only the missing file and leaves k1.bin with its old text.
      assertEquals("old", Files.readString(home.resolve("k1.bin")));

      Files.writeString(home.resolve("o1.bin"), "old");
      page(newFileUrl("o1.bin") + "||" + newFileUrl("o2.bin"));
      choose("Overwrite the existing files");
      assertSaved(home, "o1.bin", "o2.bin");

      Files.writeString(home.resolve("c1.bin"), "old");
      Path elsewhere = Files.createDirectories(home.resolve("elsewhere"));
      page(newFileUrl("c1.bin") + "||" + newFileUrl("c2.bin"));
      choose("Choose another location");
      // The chooser is answered with a folder; both files must land there while the old c1.bin in
      // the home folder stays untouched.
      TestSupport.chooseFile(elsewhere.toFile());
      assertSaved(elsewhere, "c1.bin", "c2.bin");
      assertEquals("old", Files.readString(home.resolve("c1.bin")));
   }

}
