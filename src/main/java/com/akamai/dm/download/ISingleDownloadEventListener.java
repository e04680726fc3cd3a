package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.queue.DownloadRequestParams;

import java.awt.Component;

public interface ISingleDownloadEventListener {

	/**
	 * May throw DMException; selectTarget below is for when the user did not say whether the
	 * target is a file or a directory.
	 */
	public void handleSingleDownloadEvent(SingleDownloadEvent downloadEvent) throws DMException;
	
	/**
	 * Invoked by the SingleDownload object when the type of the local target
	 * file wasn't specified by the user: Can be a filename or directory
	 * the user then decides on the real filename by himself....
	 */
	public void selectTarget(DownloadRequestParams drParams, Component uiParent);
}
