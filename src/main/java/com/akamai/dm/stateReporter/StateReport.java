/*
 * Base for all state reports, carrying one integer type code that subclasses set in their
 * constructors. The codes are grouped into ranges: 0 and 1 for general states, 10 to 18 for single
 * downloads, 30 and 31 for the download manager.
 */
package com.akamai.dm.stateReporter;

public abstract class StateReport
{
	public static final int UN_INITIALIZED							= 0; //default 
	public static final int ERROR									= 1;

	public static final int SINGLE_DOWNLOAD_STARTING				= 10;
	public static final int SINGLE_DOWNLOAD_PAUSING					= 11;
	public static final int SINGLE_DOWNLOAD_COMPLETED				= 12;
	public static final int SINGLE_DOWNLOAD_CANCELED 				= 13;
	public static final int SINGLE_DOWNLOAD_INTEGRITY_CHECK			= 14;
	public static final int SINGLE_DOWNLOAD_RESTARTING				= 15;
	public static final int SINGLE_DOWNLOAD_PRE_STARTING			= 16;
	public static final int SINGLE_DOWNLOAD_DLCOMPLETED				= 17;
	public static final int SINGLE_DOWNLOAD_RESUMING				= 18;

	public static final int DLM_DOWNLOAD_CANCEL_PARAMS				= 30;
	public static final int DLM_DOWNLOAD_CANCEL						= 31;

	/**
	 * Stays UN_INITIALIZED (0) until a subclass constructor or setType assigns a code; no range
	 * check is made.
	 */
	protected int type = UN_INITIALIZED;
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
}
