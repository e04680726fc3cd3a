/*
 * Launches the applet with a slow list download and watches Resume Downloads.html in the home
 * folder: it must appear while the download runs, contain recoveryUrl as a URL= entry, and be
 * removed once the download ends.
 */
package com.akamai.dm.queue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.ServedTest;
import com.akamai.dm.TestSupport;
import com.akamai.dm.ui.applet.DMApplet;

import host.AppletLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** An unfinished list download keeps a page in the home folder that leads back to recoveryUrl. */
public class ActivationPageTest extends ServedTest
{
   @Test
   void listDownloadWritesTheActivationPageUntilDone() throws Exception
   {
      TestSupport.randomFile(www, "act.bin", 1024 * 1024);
      // 300 ms per reply with 64-size requests keeps the download running long enough to see the
      // page before it finishes.
      recorder.delayMillis = 300;
      Map<String, String> params = new HashMap<>();
      params.put("url", TestSupport.base(server) + "act.bin");
      params.put("target", "Auto");
      params.put("requestSize", "64");
      params.put("recoveryUrl", "http://shop.example/downloads.html");
      AppletLauncher page = AppletLauncher.launch(DMApplet.class.getName(), params);
      File activation = home.resolve("Resume Downloads.html").toFile();
      TestSupport.waitFor("the activation page", 20000, activation::exists);
      assertTrue(Files.readString(activation.toPath()).contains("URL=http://shop.example/downloads.html"));
      // The delay is cleared so the rest finishes and the page's removal can be awaited.
      recorder.delayMillis = 0;
      TestSupport.waitFor("the page removed when done", 60000, () -> !activation.exists());
      page.close();
   }
}
