package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;

/**
 * Anyone who wishes to be notified on status update events of
 * a download manager agent (such as: agent registration to 
 * download list manager, or agent un-registration from download
 * list manager) should register himself as a listener by implementing
 * this interface.
 */
public interface IAgentStatusListener {
	
	/**
	 * Implementations may throw DMException to report a failure while handling the event.
	 */
	public void hanldeAgentStatusEvent(AgentStatusEvent e) throws DMException;
}
