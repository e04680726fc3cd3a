package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.queue.DownloadRequestParams;

public class SingleDownloadEvent {

	private int id;
	
	private DownloadRequestParams downloadRequest;
	
	private int eventType;
	
	private DMException exception;
	
	/**
	 * The exception stays null here, so events built this way never count as failures.
	 */
	public SingleDownloadEvent(int id, DownloadRequestParams request, int eventType)
	{
		this.id = id;
		this.eventType = eventType;
		this.downloadRequest = request;
	}
	
	/**
	 * A non-null exception marks the event as a failure for listeners that check getException.
	 */
	public SingleDownloadEvent(int id, DownloadRequestParams request, int eventType, DMException exception)
	{
		this.id = id;
		this.eventType = eventType;
		this.exception = exception;
		this.downloadRequest = request;
	}
	
	/**
	 * Reads the source and connection count from the request, so the request must not be null when
	 * the event is printed.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(" Event Type: ");
		buf.append(eventType);
		if (exception != null)
		{
			buf.append(" Exception: ");
			buf.append(exception);
		}
		buf.append(" Source: ");
		buf.append(downloadRequest.getSource());
		buf.append(" Connections: ");
		buf.append(downloadRequest.getNumberOfConnections());
		
		return buf.toString();
	}
	
	/**
	 * Returns the download requests for which the event occured
	 * @return
	 */
	public DownloadRequestParams getDownloadRequest() {
		return downloadRequest;
	}
	
	/**
	 * Returns the exception, if not null the even should be consider as failure 
	 * @return
	 */
	public DMException getException()
	{
		return exception;
	}
	
	/**
	 * returns the event type
	 * @return
	 */
	public int getEventType()
	{
		return eventType;
	}
	
	/**
	 * Returns the single download id
	 * @return
	 */
	public int getId()
	{
		return id;
	}
	
	
}
