/*
 * Checks that DMUtils.formatTime gives the expected English strings and that
 * ImageUtils.createAppletImageIcon reads an image resource larger than one read in full. It also
 * checks that an unknown language falls back to the English texts and a Dialog font of size 12.
 */
package com.akamai.dm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class DMUtilsTest
{
   @Test
   void timeLeftShowsHoursMinutesAndSeconds()
   {
      DMCodes codes = new DMCodes();
      codes.init("en");
      // 3605 seconds is 1 hour, 0 minutes and 5 seconds, shown with hours; 125 seconds is 2
      // minutes and 5 seconds, shown with minutes; 7 seconds is shown alone; each part has two
      // digits.
      assertEquals("01:00:05 hours", DMUtils.formatTime(3605, codes));
      assertEquals("01:01:05 hours", DMUtils.formatTime(3665, codes));
      assertEquals("02:05 minutes", DMUtils.formatTime(125, codes));
      assertEquals("07 seconds", DMUtils.formatTime(7, codes));
   }

   @Test
   void iconLargerThanOneReadIsReadWhole() throws Exception
   {
      // noise does not compress: the image file is far larger than 2 KB
      java.awt.image.BufferedImage noise = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
      // A fixed seed makes the noise the same on every run.
      java.util.Random random = new java.util.Random(1);
      for (int x = 0; x < 64; x++)
         for (int y = 0; y < 64; y++)
            noise.setRGB(x, y, random.nextInt());
      // The PNG is written into the test class-path root so the loader finds it as /noise.png, and
      // it is deleted once loaded.
      java.io.File file = new java.io.File(DMUtilsTest.class.getResource("/").toURI()).toPath().resolve("noise.png").toFile();
      javax.imageio.ImageIO.write(noise, "png", file);
      javax.swing.ImageIcon icon = ImageUtils.createAppletImageIcon("/noise.png", "noise");
      file.delete();
      java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
      shown.getGraphics().drawImage(icon.getImage(), 0, 0, null);
      // The bottom-right pixel comes from the end of the image data, so it matches only when the
      // whole file was read.
      assertEquals(noise.getRGB(63, 63), shown.getRGB(63, 63));
   }

   @Test
   void unknownLanguageFallsBackToEnglishWithTheManifestFont()
   {
      DMCodes codes = new DMCodes();
      // xx is not a known language code, so the English texts are expected.
      codes.init("xx");
      assertEquals("Pause", codes.DM_BTN_PAUSE);
      assertEquals("Resume Downloads.html", codes.DM_LIST_ACTIVATION_HTML_NAME);
      java.awt.Font font = codes.getFontForLanguage("xx");
      assertEquals("Dialog", font.getName());
      assertEquals(12, font.getSize());
   }
}
