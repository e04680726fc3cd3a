/*
 * Carries error details for a single download: the download object, byte counters, and fatal and
 * extra information strings. The type is fixed through StateReport by the constructor.
 */
package com.akamai.dm.stateReporter;

import com.akamai.dm.download.SingleDownload;

public class ErrorStateReport extends StateReport 
{
	SingleDownload singleDownload = null;
	/**
	 * Counters start at 0 and the strings at null until their setters run.
	 */
	long downloadedBytes = 0;
	long currentByte =0;
	String fatalInfo = null;
	String additionalInfo = null;
	/**
	 * String labels declared here. No method in this class reads them or checks fatalInfo against
	 * them.
	 */
	public static final String FATAL="fatal";
	public static final String NONFATAL="nonfatal";
	
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	public long getCurrentByte() {
		return currentByte;
	}
	public void setCurrentByte(long currentByte) {
		this.currentByte = currentByte;
	}
	public long getDownloadedBytes() {
		return downloadedBytes;
	}
	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}
	public String getFatalInfo() {
		return fatalInfo;
	}
	public void setFatalInfo(String fatalInfo) {
		this.fatalInfo = fatalInfo;
	}
	public ErrorStateReport(SingleDownload singleDownload, int type) {
		this.singleDownload = singleDownload;
		this.type = type;
	}
	public SingleDownload getSingleDownload() {
		return singleDownload;
	}
	public void setSingleDownload(SingleDownload singleDownload) {
		this.singleDownload = singleDownload;
	}

	
}
