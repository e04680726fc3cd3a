/*
 * Holds what is known about a remote file: its size, last-modification string, MD5 string, server
 * type and an optional first byte, each read and written through a plain getter and setter with no
 * checks.
 */
package com.akamai.dm.download;

import com.akamai.dm.util.DMCodes;

public class ServerFileInfo {

	private long size;
	private String lastModificationDate;
    private String MD5;
    private int serverType;

    private Byte firstByteData = null;
    
	public int getServerType() {
		return serverType;
	}
	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
	/**
	 * @hidden
	 */
	public ServerFileInfo() {
		// Size starts at -1 and the server type at DMCodes.SRV_MULTY_CONNECTIONS until a setter
		// replaces them, while the date, MD5 and first byte stay null until set.
		this.size = -1;
		this.serverType = DMCodes.SRV_MULTY_CONNECTIONS;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	public String getLastModificationDate() {
		return lastModificationDate;
	}
	public Byte getFirstByteData() {
		return firstByteData;
	}
	public void setLastModificationDate(String lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}
	public void setFirstByteData(Byte firstByteData) {
		this.firstByteData = firstByteData;
	}
/**
 * Returns the MD5
 * @return
 */
	public String getMD5() {
		return MD5;
	}
/**
 * Sets MD5 
 * @hidden
 */
	public void setMD5(String md5) {
		this.MD5 = md5;
	}

}
