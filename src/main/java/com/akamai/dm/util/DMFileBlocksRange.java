package com.akamai.dm.util;

/**
 * Both ends are inclusive. Nothing checks that fromBlock is not above toBlock.
 */
public class DMFileBlocksRange {
	public long fromBlock;
	public long toBlock;
	public DMFileBlocksRange(long from, long to) {
		fromBlock = from;
		toBlock = to;
	}

	public String toString() {
		return "From: " + fromBlock + " To: " + toBlock;
	}

	public boolean equals(Object other) {
		if (((DMFileBlocksRange)other).fromBlock == fromBlock && ((DMFileBlocksRange)other).toBlock == toBlock)
			return true;
		else
			return false;
	}

	public int hashCode() {
		return (int) (fromBlock * 31 + toBlock);
	}
	
	
/**
 * Function checks if the given range directly follows this one
 */
	public boolean appendAble(DMFileBlocksRange range) {
		 // Adjacent ranges only: [0,9] is followed by [10,19], but not by the overlapping [5,19].
		 if ((toBlock + 1L) == range.fromBlock)
			 return true;
		 else
			 return false;
	}

/**
 * Function appends two blocks
 *
 */
    public void appendRanges(DMFileBlocksRange range) {
		 // A range that does not follow directly leaves this one unchanged.
		 if (appendAble(range))
				toBlock = range.toBlock;
    }
/**
 * Function checks if point is in range
 *
 */
    public boolean inRange(long point) {
		if (point >= fromBlock && point <= toBlock)
	    	return true;
		else
    	    return false;
     }

	/**
	 * Number of blocks in the range, both ends included
	 *
	 */
	public long size(){
		 // [5,9] has size 5.
		 return (toBlock + 1L) - fromBlock;
	 }

/**
 * Function checks if point lies before the start of the range
 * 
 */
	 public boolean beforeStartOfRange(long point) {
		if (point < fromBlock)
		    return true;
		else
		    return false;
    }
	 
/**
 * Function checks if point lies after the start of the range
 * 
 */
	 public boolean afterStartOfRange(long point) {
		// Strict: the start itself gives false, and toBlock is not checked.
		if (fromBlock < point)
		    return true;
		else
		    return false;
    }
}
