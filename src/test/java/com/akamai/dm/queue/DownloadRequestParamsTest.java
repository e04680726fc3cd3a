/*
 * Tests DownloadRequestParams and the queue file without a server. The cases are automatic target
 * names, the download chain built from bundle details and how launch settings mark its members, a
 * saved request read back from properties, and the upgrade of an old queue file. A fresh home
 * folder is made once for the class, since the queue file is read and written under user.home.
 */
package com.akamai.dm.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DownloadRequestParamsTest
{
   @BeforeAll
   static void home() throws Exception
   {
      TestSupport.freshHome();
   }

   static String autoTarget(String url)
   {
      DownloadRequestParams req = new DownloadRequestParams(url, true);
      // Uses setTargetParameters rather than setTarget, and reads the resulting path through
      // getTargetView.
      req.setTargetParameters("Auto");
      return req.getTargetView();
   }

   @Test
   void autoTargetKeepsTheFileSuffix()
   {
      assertTrue(autoTarget("http://h/a.zip").endsWith(".zip"), autoTarget("http://h/a.zip"));
      assertTrue(autoTarget("http://h/docs/report.pdf").endsWith(".pdf"));
      // With no suffix in the path, the fileExt query parameter supplies it.
      assertTrue(autoTarget("http://h/get?id=3&fileExt=.iso").endsWith(".iso"));
      assertTrue(autoTarget("http://h/a.gz").endsWith(".gz"), autoTarget("http://h/a.gz"));
      // A name with no suffix still yields a path, placed under the temporary folder.
      assertTrue(autoTarget("http://h/README").startsWith(new java.io.File(System.getProperty("java.io.tmpdir")).getAbsolutePath()));
   }

   static String chain(String launch, String launchMode, String ordered, String ext)
   {
      DownloadRequestParams page = new DownloadRequestParams("http://h/page.bin", true);
      page.setBundleEnabled("true");
      page.setLaunchWhenDone(launch);
      page.setBundleLaunchWithoutOrdering(launchMode);
      page.setOrderingEnabled(ordered);
      if (ext != null)
         page.setBundleLaunchExt(ext);
      StringBuilder out = new StringBuilder();
      // setBundleDetails returns the head of a chain walked by getNext; each member prints its
      // file name, followed by + when it is marked to launch.
      for (DownloadRequestParams r = page.setBundleDetails("http://h/a.exe||http://h/b.txt|nolaunch||http://h/c.exe|noorderonly||http://h/d.txt");
           r != null; r = r.getNext())
         out.append(r.getSourceFileName()).append(r.isLaunchWhenDone() ? "+ " : " ");
      // trim drops the space left after the last name.
      return out.toString().trim();
   }

   @Test
   void bundleDetailsGiveTheChainAndItsLaunchFiles()
   {
      // launch=yes marks every file except b.txt, which carries nolaunch.
      assertEquals("a.exe+ b.txt c.exe+ d.txt+", chain("yes", null, null, null));
      assertEquals("a.exe b.txt c.exe d.txt", chain(null, null, null, null));
      assertEquals("a.exe+ b.txt c.exe+ d.txt+", chain(null, "on", null, null));
      assertEquals("a.exe b.txt c.exe d.txt", chain("yes", "off", null, null));
      // first and last mark only that end of the chain, a.exe or d.txt.
      assertEquals("a.exe+ b.txt c.exe d.txt", chain(null, "first", null, null));
      assertEquals("a.exe b.txt c.exe d.txt+", chain(null, "last", null, null));
      assertEquals("a.exe b.txt c.exe+ d.txt", chain("yes", null, null, "exe"));
      // With ordering on, c.exe, marked noorderonly, is left out of the chain.
      assertEquals("a.exe b.txt d.txt", chain(null, null, "on", null));
   }

   @Test
   void savedRequestReadsBackWithItsLanguage() throws Exception
   {
      DownloadRequestParams req = new DownloadRequestParams("http://h/docs/report.pdf", true);
      req.setTargetParameters("Auto");
      req.setLanguage("fr");
      req.setBlocksTableMetadata("0F3T");
      java.util.Properties saved = new java.util.Properties();
      // unmarshalData gives Properties text; loading it and building a new request from it is the
      // round trip that restores a saved request, which then reports isRecovery.
      saved.load(new java.io.StringReader(req.unmarshalData()));
      DownloadRequestParams back = new DownloadRequestParams(saved);
      assertEquals("fr", back.getLanguage());
      assertEquals(req.getTarget(), back.getTarget());
      assertEquals("0F3T", back.getBlocksTableMetadata());
      assertTrue(back.isRecovery());
   }

   @Test
   void oldQueueFileIsMarkedWhole() throws Exception
   {
      java.nio.file.Path home = java.nio.file.Paths.get(System.getProperty("user.home"));
      // Each old line must come back unchanged except for the upgrade marker appended to it.
      String sep = System.lineSeparator(), mark = ";IS_PERSISTENCE_FORMAT_UPGRADED=true";
      String one = ";DMURL=http://h/one.bin;DMFSZ=10;DMSTS=1;DMMXC=2;DMTRGT=" + home.resolve("caf\u00e9s \u00e0 la cr\u00e8me.bin.dlm");
      String two = ";DMURL=http://h/two.bin;DMFSZ=10;DMSTS=1;DMMXC=2;DMTRGT=" + home.resolve("two.bin.dlm");
      java.nio.file.Path queue = java.nio.file.Files.createDirectories(home.resolve(".DownloadManager")).resolve(".DMQueue");
      // Written and read back in ISO-8859-1, so the accented target name survives only if the
      // upgrade keeps that encoding.
      java.nio.file.Files.write(queue, (one + sep + two + sep).getBytes("ISO-8859-1"));
      // Constructing DownloadListFile upgrades the existing queue file as a side effect.
      new DownloadListFile();
      assertEquals(one + mark + sep + two + mark + sep, new String(java.nio.file.Files.readAllBytes(queue), "ISO-8859-1"));
      java.util.Properties saved = new java.util.Properties();
      // The upgrade also writes a persistence file per download, found through
      // getPersistenceFileName; its target must equal the DMTRGT value of the old line.
      saved.load(java.nio.file.Files.newInputStream(java.nio.file.Paths.get(com.akamai.dm.util.DMUtils.getPersistenceFileName("http://h/one.bin"))));
      assertEquals(one.substring(one.indexOf("DMTRGT=") + 7), saved.getProperty("target"));
   }
}
