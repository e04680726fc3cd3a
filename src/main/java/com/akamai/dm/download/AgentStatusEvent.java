/*
 * Carries one agent's status change to its listener: the agent id, an event type code and, for
 * failures, the DMException. DownloadAgent builds these for its working, completed, paused and
 * failed reports.
 */
package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;

public class AgentStatusEvent {
    private DMException exception;
    private int eventType;
    private int id;

    public AgentStatusEvent(int id, int eventType) {
        this.id=id;
        this.eventType = eventType;
    }

    public AgentStatusEvent(int id, int eventType, DMException exception) {
        this.id=id;
        this.exception = exception;
        this.eventType = eventType;
    }

    public DMException getException() {
        return exception;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Leaves out the id; the exception text is appended only when the three-argument constructor
     * received a non-null one.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(" Event Type: ");
        buf.append(this.eventType);
        if (this.exception != null) {
            buf.append(" Exception: ");
            buf.append(this.exception);
        }

        return buf.toString();
    }

    public int getId() {
        return id;
    }
}
