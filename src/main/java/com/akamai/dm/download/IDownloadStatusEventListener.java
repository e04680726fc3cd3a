package com.akamai.dm.download;

/**
 * Interface for receiving notifications for a specific file being downloaded
 */
public interface IDownloadStatusEventListener {
	
	/**
	 * Called with progress updates for the one file this listener watches.
	 */
	public void handleDownloadStatusEvent(DownloadStatusEvent downloadStatus);
}
