/*
 * Fixed English texts for download and connection errors. DOWNLOAD_FILE_UNREACHABLE ends with a
 * trailing space, ready for text appended after it.
 */
package com.akamai.dm.util;

public class UserMessage {

	public static final String BLOCKS_TABLE_ERROR = "Download Blocks Table Corrupted";
	public static final String DOWNLOAD_FILE_CORRUPTED = "Download File is corrupted";
	public static final String DOWNLOAD_FILE_UNREACHABLE = "Cannot open or create the file ";

	public static final String URL_MALFORMATED = "URL Link is Malformed";
	public static final String COMM_ERROR = "Communication Error";

}
