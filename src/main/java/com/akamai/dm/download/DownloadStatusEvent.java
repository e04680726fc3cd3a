/*
 * Carries one progress report for a download, its URL, total byte count and bytes downloaded so
 * far, as the argument to IDownloadStatusEventListener.handleDownloadStatusEvent; its fields are
 * final and are set only in the constructor.
 */
package com.akamai.dm.download;

import java.net.URL;

public class DownloadStatusEvent {

	private final URL url;
	
	private final long totalFileBytes;
	
	private final long bytesDownloaded;
	
	public DownloadStatusEvent(URL url, long totalFileBytes, long bytesDownloaded) {
		this.url = url;
		this.totalFileBytes = totalFileBytes;
		this.bytesDownloaded = bytesDownloaded;
	}
	
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	
	public long getTotalFileBytes() {
		return totalFileBytes;
	}
	
	public URL getURL() {
		return url;
	}
}
