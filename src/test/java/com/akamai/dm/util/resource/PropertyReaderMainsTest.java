package com.akamai.dm.util.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The two property-reader mains read SECONDS from the file at their fixed (Windows) path. */
public class PropertyReaderMainsTest
{
   static final String FIXED_PATH = "C:\\akamai\\dlm\\src\\Java\\com\\akamai\\dm\\util\\resource\\messages_iw.properties";

   static String run(String main, byte[] file) throws Exception
   {
      Path dir = Files.createTempDirectory("mains");
      // on Linux the fixed path is one file name in the working directory
      Files.write(dir.resolve(FIXED_PATH), file);
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dfile.encoding=UTF-8", "-cp", Path.of("target/classes").toAbsolutePath().toString(), main).directory(dir.toFile()).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      p.waitFor();
      return out;
   }

   @Test
   void eachMainPrintsSecondsInItsEncoding() throws Exception
   {
      String text = "MINUTES=דקות\nSECONDS=שניות\n";
      assertEquals("שניות", run("com.akamai.dm.util.resource.multilang.Test", text.getBytes("UTF-16")));
      assertEquals("שניות", run("com.akamai.dm.util.resource.utf8.Test", text.getBytes(StandardCharsets.UTF_8)));
   }
}
