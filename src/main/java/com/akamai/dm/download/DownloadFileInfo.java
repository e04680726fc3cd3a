package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMFileBlocksRange;
import com.akamai.dm.util.DMFileBlocksRangeComparator;
import com.akamai.dm.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class contains information about which sections of
 * the target file were already downloaded (so they will not be
 * downloaded again)
 * 
 * The information is actually represented as a collection of
 * DMFileBlocksRange objects, where each DMFileBlocksRange defines
 * a range of blocks from which the downloaded file consists 
 */
public class DownloadFileInfo {
	
	/**
	 * Actually a SortedSet implemented via a TreeSet
	 */
	private SortedSet syncBlocksSet;
	
	/**
	 * The size of a block and the number of regular blocks of the file
	 */
	private long flushSize, regularBlocks;
	
	/**
	 * Ranges are inclusive [from..to] block indices kept sorted by DMFileBlocksRangeComparator;
	 * every access locks the synchronized set.
	 */
	public DownloadFileInfo(long regularBlocks, long flushSize) {
		this.regularBlocks = regularBlocks;
		this.flushSize = flushSize;
		this.syncBlocksSet = Collections.synchronizedSortedSet(new TreeSet(new DMFileBlocksRangeComparator()));
	}
	
	/**
	 * Initialize the sorted set from a byte array
	 */
	public void fromByteArray(byte buf[]) throws DMException {
		// Binary format: "DMMetaData" as 10 two-byte chars (20 bytes), then pairs of longs (from,
		// to) of 16 bytes each.
		ByteArrayInputStream by = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(by);
		synchronized (syncBlocksSet) {
			syncBlocksSet.clear();
			String token;
			char[] b = new char["DMMetaData".length()];
			try {
				for (int i = 0; i < "DMMetaData".length(); i++)
					b[i] = dis.readChar();
			} catch (IOException x) {
				throw new DMException(DMCodes.BLOCKS_TABLE_ERROR,
						DMCodes.TYPE_ERROR, x);
			}
			token = new String(b);
			Log.info(this, "fromByteArray. token=" + token + " sign=" + "DMMetaData");
			if (!token.equals("DMMetaData"))
				throw new DMException(DMCodes.BLOCKS_TABLE_ERROR,
						DMCodes.TYPE_ERROR, "Blocks table error");
			boolean flag = true;
			try {
				while (true) {
					// If the EOF isn't returned exactly on read it will be one
					// round to late so, work with try/catch and the flag
					// as if it will occur somewhere else an exception is
					// neccessary anyhow.
					long fromTmp = dis.readLong();
					// EOF between pairs is the normal end; EOF after a from but before its to
					// means a truncated pair and fails.
					flag = false;
					DMFileBlocksRange range = new DMFileBlocksRange(fromTmp,
							dis.readLong());
					flag = true;
					syncBlocksSet.add(range);
				}
			} catch (EOFException x) {
				// everything ok, length of blocks table
				if (!flag)
					throw new DMException(DMCodes.BLOCKS_TABLE_ERROR,
							DMCodes.TYPE_ERROR, x);
			} catch (IOException x) {
				throw new DMException(DMCodes.BLOCKS_TABLE_ERROR,
						DMCodes.TYPE_ERROR, x);
			}
		}
		Log.info(this, " fromByteArray: " + toString());
	}
	
	/**
	 * Initialize the sorted set with a String  object
	 */
	public void fromByteArray(String byteArray) throws DMException
	{
		// Text format is "fromFtoT" repeated, e.g. "0F4T7F9T" gives [0..4] and [7..9]; null or
		// empty leaves the current set unchanged.
		if(byteArray == null ||"".equals(byteArray))
			return;
		synchronized (syncBlocksSet) {
			syncBlocksSet.clear();
			int prevIdx=0, postIdx=0;
			for(;prevIdx < byteArray.length();) {
				postIdx=byteArray.indexOf("F", prevIdx);
				long fromTmp = Long.parseLong(byteArray.substring(prevIdx, postIdx));
				prevIdx = postIdx + "F".length();
				postIdx = byteArray.indexOf("T", postIdx);
				
				DMFileBlocksRange range = new DMFileBlocksRange(fromTmp, Long.parseLong(byteArray.substring(prevIdx, postIdx)));
				syncBlocksSet.add(range);
				prevIdx = postIdx + "T".length();
			}
		}
		Log.info(this, " fromByteArray: " + toString());
	}
	
	/**
	 * return the first missing section starting from param: startingBlock.
	 * If the startingBlock falls within a range that was already downloaded, then
	 * the starting point is moved up to the first block that follows that range.
	 */
	public DMFileBlocksRange getMissingSection(long startingBlock) {
		// Returns the inclusive block range still missing at or after startingBlock; with no
		// recorded ranges it runs up to regularBlocks - 1.
		DMFileBlocksRange lastBlock = null;
		DMFileBlocksRange range;
		long nextMissing=0;
		
		synchronized(syncBlocksSet) {
			if(syncBlocksSet.isEmpty()) {
				return new DMFileBlocksRange(startingBlock, regularBlocks - 1);
			}
			long newPos = rePositionStartingBlock(startingBlock);
			if(newPos != -1)
				startingBlock = newPos;
			// Check head first
			range = (DMFileBlocksRange) syncBlocksSet.first();
			if(range.fromBlock > startingBlock) {
				// For example, with the first range starting at block 3 and a start of 0, the
				// result is [0..2].
				return new DMFileBlocksRange(startingBlock, range.fromBlock - 1);
			}
			else {
				range = (DMFileBlocksRange) syncBlocksSet.last();
				// Special case - last block wasn't downloaded yet
				if(range.toBlock < startingBlock) {
					return new DMFileBlocksRange(startingBlock, regularBlocks - 1);
				}
				// The probe splits the set at startingBlock; both tailSet and headSet must be
				// non-empty here, or first()/last() throw NoSuchElementException.
				DMFileBlocksRange tmp = new DMFileBlocksRange(startingBlock, -1);
				SortedSet tmpSet = syncBlocksSet.tailSet(tmp);
				DMFileBlocksRange end = (DMFileBlocksRange) tmpSet.first();
				tmpSet = syncBlocksSet.headSet(tmp);
				DMFileBlocksRange before = (DMFileBlocksRange) tmpSet.last();
				nextMissing = Math.max(startingBlock, before.toBlock);
				lastBlock = end; 
			}
		}
		
		DMFileBlocksRange br = new DMFileBlocksRange(nextMissing, lastBlock.fromBlock - 1);
		return br;
	}
	
	public boolean firstBlockWasDownloaded() {
		synchronized(syncBlocksSet) {
			if(syncBlocksSet.isEmpty()) {
				return false;
			}
			DMFileBlocksRange range = (DMFileBlocksRange) syncBlocksSet.first();
			return (range != null && range.fromBlock == 0);
		} 
	}
	
	/**
	 * If the startingBlock falls within any of the existing ranges- then the
	 * first missing block is the first block that follows that range.
	 * Returns -1 if the startingBlock is not within any range.
	 */
	private long rePositionStartingBlock(long startingBlock) {
		// Linear scan; the caller already holds the set lock.
		Iterator i1 = syncBlocksSet.iterator();
		while(i1.hasNext()) {
			DMFileBlocksRange r = (DMFileBlocksRange) i1.next();
			if(r.inRange(startingBlock)) {
				return (r.toBlock + 1);
			}
		}
		return -1;
	}
	
	/**
	 * return the number of regular blocks of the file
	 */
	public long getRegularBlocks() {
		return regularBlocks;
	}

	/**
	 * @return A string representation of all the downloaded sections within the 
	 * target file. Each section consists of all the fragments in the range
	 * [from..to]
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		synchronized (syncBlocksSet) {
			Iterator i1 = syncBlocksSet.iterator();
			while (i1.hasNext()) {
				DMFileBlocksRange range = (DMFileBlocksRange) i1.next();

				buf.append(range.toString() + " ");
			}
		}
		return buf.toString();
	}
	
	/**
	 * Determine the number of blocks that are still needed (haven't been downloaded)
	 * from the target file
	 */
	public long getNeededBlocks() {
		long alreadyDownloaded = 0;
		synchronized (syncBlocksSet) {
			Iterator i1 = syncBlocksSet.iterator();
			while (i1.hasNext()) {
				DMFileBlocksRange range = (DMFileBlocksRange) i1.next();
				alreadyDownloaded += range.size();
			}
		}
		return regularBlocks - alreadyDownloaded;
	}
	
	/**
	 * Determine the number of bytes that were already downloaded from 
	 * the target file
	 */
	public long getPreviusllyDownloadedBytes() {
		long previuslyDownloaded = 0;
		synchronized (syncBlocksSet) {
			Iterator i1 = syncBlocksSet.iterator();
			while (i1.hasNext()) {
				DMFileBlocksRange range = (DMFileBlocksRange) i1.next();
				// For example, ranges totalling 5 blocks with flushSize 4 give 20 bytes.
				previuslyDownloaded += range.size() * flushSize;
			}
		}
		return previuslyDownloaded;
	}
	
	
	/**
	 * returns a string representation of the sorted set
	 */
	public synchronized String toByteArray() throws DMException {
		// Output matches the text format read by fromByteArray(String); a range starting before
		// the previous one ends makes the process exit after logging.
		StringBuffer sbf=new StringBuffer();
		DMFileBlocksRange prevRange=null;
		synchronized (syncBlocksSet) {
			for(Iterator i=syncBlocksSet.iterator(); i.hasNext();) {
				DMFileBlocksRange range = (DMFileBlocksRange) i.next();
				if((prevRange != null) && range.fromBlock < prevRange.toBlock) {
					Log.info(this, " Error in ranges!!! prevRange=" + prevRange + " range=" + range);
					System.exit(0);
				}
				sbf.append(range.fromBlock);
				sbf.append("F");
				sbf.append(range.toBlock);
				sbf.append("T");
				prevRange=range;
			}
		}
		return sbf.toString();
	}
	
	/**
	 *  This method should be invoked when a block with the given index was downloaded.<BR>
	 * This will change the state of the download-file-info object so that the 
	 * list of missing and downloaded blocks will be recalculated.
	 */
	public synchronized void markDownloadedBlock(long blockIndex) throws DMException {
		// Locate the range that the block with the given index belongs to.
		boolean foundit = false;
		DMFileBlocksRange newRange = new DMFileBlocksRange(blockIndex,
				blockIndex);
		/*
		 * By adding the new range to the set, we know that the range will
		 * appear right next to it's preceding range
		 * 
		 * The add operation can cause the number of ranges to decrese because:
		 * the newRange may combine between two previous ranges - so that:  [..from..to1].....[from2..to]
		 * becomes:  [..from..to ...]. Also if the new range is prepended to or 
		 * appended to an existing range. 
		 */
		synchronized (syncBlocksSet) {
			StringBuffer buf = new StringBuffer();
			// The single-block range is added first, then at most two neighbour merges follow.
			syncBlocksSet.add(newRange);
			Iterator i1 = syncBlocksSet.iterator();
			// next() cannot fail here because the set was just added to.
			DMFileBlocksRange prevRange = (DMFileBlocksRange) i1.next();
			// Go over all ranges and see it's enough to combine related ranges
			// Find the first match
			while (i1.hasNext()) {
				DMFileBlocksRange range = (DMFileBlocksRange) i1.next();
				// Because we know this is a sorted set we need to check only the
				// connection between neighbors.
				// That will make the appendAble() much simpler 
				if (prevRange.appendAble(range)) {
					prevRange.appendRanges(range);
					i1.remove();
					foundit=true;
					break;
				}
				prevRange = range;
			}
			if(foundit) {
				// A second pass covers a block that bridges two ranges: [0..2], [3..3], [4..6]
				// become [0..6].
				i1 = syncBlocksSet.iterator();
				prevRange = (DMFileBlocksRange) i1.next();
				while (i1.hasNext()) {
					DMFileBlocksRange range = (DMFileBlocksRange) i1.next();
					if(prevRange.appendAble(range)) {
						prevRange.appendRanges(range);
						i1.remove();
						break;
					}
					prevRange = range;
				}
			}
			buf= new StringBuffer();
			prevRange=null;
			// Consistency check after merging; overlapping ranges make the process exit after
			// logging.
			for(i1 = syncBlocksSet.iterator(); i1.hasNext();) {
				DMFileBlocksRange range = (DMFileBlocksRange) i1.next();
				buf.append(range.toString() + " ");
				if((prevRange != null) && range.fromBlock < prevRange.toBlock) {
					Log.info(this, "markDownloadedBlock: Error in ranges!!! after adding: " + blockIndex + " prevRange=" + prevRange + " range=" + range);
					Log.info(this, buf.toString());
					System.exit(0);
				}
				prevRange=range;
			}
		}
	}

}
