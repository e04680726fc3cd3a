/*
 * Holds progress and identity data for a download-manager state report: URL, id, source, byte
 * counters, and elapsed time, total bytes and error count kept as strings. Only the getters and
 * setters touch these fields, and the type comes from StateReport.
 */
package com.akamai.dm.stateReporter;

public class DLMStateReport extends StateReport {

	/**
	 * Stays null until setSelectedURL is called. The other object fields have no default.
	 */
	private String selectedURL = null;
	private String uniqueID;
	private String source;
	private long currentByte;
	private long receivedBytes;
	private String elapsedTime;
	private String totalBytes;
	private String totalNumberOfErrors;
	
	public long getCurrentByte() {
		return currentByte;
	}
	public void setCurrentByte(long currentByte) {
		this.currentByte = currentByte;
	}
	public String getElapsedTime() {
		return elapsedTime;
	}
	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
	public long getReceivedBytes() {
		return receivedBytes;
	}
	public void setReceivedBytes(long receivedBytes) {
		this.receivedBytes = receivedBytes;
	}
	public String getTotalBytes() {
		return totalBytes;
	}
	public void setTotalBytes(String totalBytes) {
		this.totalBytes = totalBytes;
	}
	public String getTotalNumberOfErrors() {
		return totalNumberOfErrors;
	}
	public void setTotalNumberOfErrors(String totalNumberOfErrors) {
		this.totalNumberOfErrors = totalNumberOfErrors;
	}

	public DLMStateReport(int type) {
		this.type=type;
	}

	public void setSelectedURL(String selectedUrl) {
		this.selectedURL = selectedUrl;
		
	}

	/**
	 * Returns the same field as getUniqueID, so both getters always agree.
	 */
	public String getUniqueId() {
		return uniqueID;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getSelectedURL() {
		return selectedURL;
	}

	public String getSource() {
		return source;
	}

}
