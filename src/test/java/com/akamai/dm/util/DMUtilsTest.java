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
      assertEquals("01:00:05 hours", DMUtils.formatTime(3605, codes));
      assertEquals("01:01:05 hours", DMUtils.formatTime(3665, codes));
      assertEquals("02:05 minutes", DMUtils.formatTime(125, codes));
      assertEquals("07 seconds", DMUtils.formatTime(7, codes));
   }

   @Test
   void unknownLanguageFallsBackToEnglishWithTheManifestFont()
   {
      DMCodes codes = new DMCodes();
      codes.init("xx");
      assertEquals("Pause", codes.DM_BTN_PAUSE);
      assertEquals("Resume Downloads.html", codes.DM_LIST_ACTIVATION_HTML_NAME);
      java.awt.Font font = codes.getFontForLanguage("xx");
      assertEquals("Dialog", font.getName());
      assertEquals(12, font.getSize());
   }
}
