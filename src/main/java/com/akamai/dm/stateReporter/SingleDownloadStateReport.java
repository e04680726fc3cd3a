/*
 * Reports a single download's state: the download object, byte counters, integrity-check result,
 * expected and actual MD5 strings, and the request URL. The type code comes from the constructor
 * through StateReport.
 */
package com.akamai.dm.stateReporter;

import com.akamai.dm.download.SingleDownload;

import java.net.URL;

public class SingleDownloadStateReport extends StateReport 
{
	SingleDownload singleDownload = null;
	long downloadedBytes = 0;
	long currentByte =0;
	/**
	 * The check result and both MD5 values are set independently; nothing here compares them or
	 * derives the result from them.
	 */
	private String integrityCheckResult;
	private String expectedMD5Value;
	private String actualMD5Value;
	/**
	 * Stays null unless setRequstURL is called.
	 */
	private URL requstURL;
	public SingleDownloadStateReport(SingleDownload singleDownload, int type) {
		this.singleDownload = singleDownload;
		this.type = type;
	}
	public SingleDownload getSingleDownload() {
		return singleDownload;
	}
	public void setSingleDownload(SingleDownload singleDownload) {
		this.singleDownload = singleDownload;
	}
	public long getDownloadedBytes() {
		return downloadedBytes;
	}
	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}
	public long getCurrentByte() {
		return currentByte;
	}
	public void setCurrentByte(long currentByte) {
		this.currentByte = currentByte;
	}
	public String getIntegrityCheckResult() {
		return integrityCheckResult;
	}
	public void setIntegrityCheckResult(String integrityCheckResult) {
		this.integrityCheckResult = integrityCheckResult;
	}
	public String getExpectedMD5Value() {
		return expectedMD5Value;
	}
	public String getActualMD5Value() {
		return actualMD5Value;
	}
	public void setActualMD5Value(String actualMD5Value) {
		this.actualMD5Value = actualMD5Value;
	}
	public void setExpectedMD5Value(String expectedMD5Value) {
		this.expectedMD5Value = expectedMD5Value;
	}
	public URL getRequstURL() {
		return requstURL;
	}
	public void setRequstURL(URL requstURL) {
		this.requstURL = requstURL;
	}
}
