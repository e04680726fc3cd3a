/*
 * Tests DownloadFileInfo's block table in several ways. It checks the text form and the merging of
 * newly marked blocks. It checks the search for missing sections, the binary form with its
 * signature and the size of the last block of a large file. In the text tables, each number pair
 * bounds a run of done blocks, inclusive.
 */
package com.akamai.dm.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.akamai.dm.exception.DMException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/** The block table that resume rests on. */
public class DownloadFileInfoTest
{
   @Test
   void blockTableTextRoundTripsAndMergesNeighbours() throws Exception
   {
      DownloadFileInfo info = new DownloadFileInfo(24, 16);
      info.fromByteArray("0F3T11F14T22F23T");
      assertEquals("0F3T11F14T22F23T", info.toByteArray());
      // Block 4 borders the run 0..3 and block 10 borders 11..14, so each widens its neighbour
      // rather than adding a pair.
      info.markDownloadedBlock(4);
      info.markDownloadedBlock(10);
      assertEquals("0F4T10F14T22F23T", info.toByteArray());
      // The done blocks are 0..4, 10..14 and 22..23, that is 5, 5 and 2 of the 24, which leaves 12
      // needed.
      assertEquals(24 - 5 - 5 - 2, info.getNeededBlocks());
   }

   @Test
   void lastBlockOfALargeFileIsNoLongerThanTheOthers() throws Exception
   {
      java.nio.file.Path target = java.nio.file.Files.createTempDirectory("large").resolve("large.bin");
      com.akamai.dm.queue.DownloadRequestParams req = new com.akamai.dm.queue.DownloadRequestParams("http://h/large.bin", true);
      req.setFlushSize("16");
      DownloadFile file = new DownloadFile(target.toString(), req);
      // one byte past 256 MB, a size that a float cannot hold
      file.createTargetFile((1L << 28) + 1, true);
      file.close();
      java.nio.file.Files.delete(target);
      // 2^28 bytes is exactly 16384 blocks of 16 KB, so the extra byte makes a last block of 1
      // byte.
      assertEquals(1, file.getLastBlockFlushSize());
   }

   @Test
   void missingSectionsSkipWhatIsDoneAndEndEmptyAfterADoneTail() throws Exception
   {
      DownloadFileInfo info = new DownloadFileInfo(24, 16);
      // With nothing done, the whole range 0..23 is missing.
      assertEquals("From: 0 To: 23", info.getMissingSection(0).toString());
      info.fromByteArray("0F3T11F14T22F23T");
      // The search starts at the given block. From 0, the first gap after 0..3 is 4..10. From 11,
      // it skips 11..14 and gives 15..21. From 22, only done blocks remain, so the section is
      // empty.
      assertEquals("From: 4 To: 10", info.getMissingSection(0).toString());
      assertEquals("From: 15 To: 21", info.getMissingSection(11).toString());
      assertEquals(0, info.getMissingSection(22).size());
   }

   @Test
   void binaryBlockTableNeedsItsSignatureAndWholePairs() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The binary form is the signature written as UTF-16 chars, then longs read in pairs; here
      // the pair gives the run 2..5.
      out.writeChars("DMMetaData");
      out.writeLong(2);
      out.writeLong(5);
      DownloadFileInfo info = new DownloadFileInfo(10, 16);
      info.fromByteArray(bytes.toByteArray());
      assertEquals("2F5T", info.toByteArray());
      // A third long leaves an odd count, and an empty array has no signature; both are rejected.
      out.writeLong(7);
      assertThrows(DMException.class, () -> info.fromByteArray(bytes.toByteArray()));
      assertThrows(DMException.class, () -> info.fromByteArray(new byte[0]));
   }
}
