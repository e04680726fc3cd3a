/*
 * Holds a snapshot of a download agent's progress: the byte count, whether it completed or failed,
 * an optional exception and the reporting agent. Each field is set once in a constructor and only
 * read afterwards.
 */
package com.akamai.dm.download;

public class AgentStatusUpdateEvent {
    private long bytesDownloaded;
    private Exception exception;
    private boolean isCompleted;
    private boolean isError;
    private DownloadAgent source;
    /**
     * Leaves exception null, so getException returns null for events built through this
     * constructor.
     */
    public AgentStatusUpdateEvent(DownloadAgent src, long bytesDownloaded, boolean isCompleted, boolean isError) {
        this.bytesDownloaded = bytesDownloaded;
        this.isCompleted = isCompleted;
        this.isError = isError;
        this.source = src;
    }
    public AgentStatusUpdateEvent(DownloadAgent src, long bytesDownloaded, boolean isCompleted, boolean isError, Exception exception) {
        this.bytesDownloaded = bytesDownloaded;
        this.isCompleted = isCompleted;
        this.isError = isError;
        this.exception = exception;
        this.source = src;
    }
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isCompleted() {
        return isCompleted;
    }
    
    public boolean isError() {
        return isError;
    }
    
    public DownloadAgent getSource() {
        return this.source;
    }
}
