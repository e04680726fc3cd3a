/*
 * Orders block ranges by start block alone, so two ranges with the same start compare equal
 * whatever their ends.
 */
package com.akamai.dm.util;

import java.util.Comparator;

public class DMFileBlocksRangeComparator implements Comparator{

	public int compare(Object o1, Object o2) {
		if (((DMFileBlocksRange)o1).fromBlock == ((DMFileBlocksRange)o2).fromBlock)
			return 0;
		if (((DMFileBlocksRange)o1).fromBlock < ((DMFileBlocksRange)o2).fromBlock)
			return -1;
		else
			return 1;
	}
}
