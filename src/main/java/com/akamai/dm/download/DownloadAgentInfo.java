package com.akamai.dm.download;

import com.akamai.dm.util.DMCodes;

/**
 * This class aggregates information about a download agent.
 */
public class DownloadAgentInfo{

    /** identifier of the download agent (0 - n)*/
    private int agentId;

    /** download agent object */
    private DownloadAgent agent;

    /** Status of the associated download agent */
    private int agentStatus;

    /** the number of times a region was retried */
    private int retries = 0;

    /** constructor */
    public DownloadAgentInfo(int agentId, DownloadAgent agent){
        this.agentId = agentId;
        this.agent = agent;
        // Every agent starts with status 5 and zero retries.
        agentStatus = DMCodes.AGENT_PRE;
    }

    public int getAgentId(){
        return agentId;
    }
    
    public int getAgentStatus(){
        return agentStatus;
    }
    
    public DownloadAgent getAgent(){
        return agent;
    }
    
    public void setAgentStatus(int agentStatus){
        this.agentStatus = agentStatus;
    }
    
    public int getRetries(){
        return retries;
    }

    /** increment retries kept in agent info */
    public void incrementRetries(){
        // Nothing here resets the count, so it grows for the lifetime of this object.
        retries++;
    }
    
}
