/*
 * Calls the FTP agent's private LIST-line parsers by reflection and checks the size and date each
 * stores in a ServerFileInfo. The agent is built for a fixed url. Unix and DOS lines are parsed. A
 * non-numeric size, a total line and a directory entry must each raise DMException.
 */
package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.akamai.dm.exception.DMException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.jupiter.api.Test;

/** The FTP agent's parsers of a LIST line, which give the file's size and date. */
public class FtpListingTest
{
   static ServerFileInfo parse(String parser, String line) throws Throwable
   {
      URL url = new URL("ftp://u:p@example.org/pub/f.zip");
      DownloadAgentFTP agent = new DownloadAgentFTP(url, url, 1);
      Method m = DownloadAgentFTP.class.getDeclaredMethod(parser, String.class, ServerFileInfo.class);
      m.setAccessible(true);
      ServerFileInfo info = new ServerFileInfo();
      try
      {
         m.invoke(agent, line, info);
      }
      catch (InvocationTargetException e)
      {
         // Unwraps the reflection wrapper so that assertThrows sees the parser's own DMException.
         throw e.getCause();
      }
      return info;
   }

   @Test
   void unixLineGivesSizeAndDate() throws Throwable
   {
      ServerFileInfo info = parse("parseUnixFileProperties", "-rw-r--r--   1 ftp  ftp   1048576 Mar  5 12:30 f.zip\r\n");
      assertEquals(1048576, info.getSize());
      // The date is the three fields after the size, Mar, 5 and 12:30, joined by single spaces;
      // the double space before 5 is dropped.
      assertEquals("Mar 5 12:30", info.getLastModificationDate());
      assertThrows(DMException.class, () -> parse("parseUnixFileProperties", "-rw-r--r-- 1 ftp ftp big Mar 5 12:30 f.zip"));
      assertThrows(DMException.class, () -> parse("parseUnixFileProperties", "total 0"));
   }

   @Test
   void dosLineGivesSizeAndDate() throws Throwable
   {
      ServerFileInfo info = parse("parseWinFileProperties", "03-05-24  12:30PM              2048 f.zip\r\n");
      assertEquals(2048, info.getSize());
      // Date and time are joined by one space, though the line has two between them.
      assertEquals("03-05-24 12:30PM", info.getLastModificationDate());
      assertThrows(DMException.class, () -> parse("parseWinFileProperties", "03-05-24  12:30PM  <DIR>  pub"));
   }
}
