package com.akamai.dm.stateReporter;

/**
 * A report for the state of an agent.
 * currently the only persisted VAR is the type of the state which is defined in
 * the parent abstract class
 */
public class AgentStateReport extends StateReport 
{
	public AgentStateReport(int type)
	{
		// type is stored as given, without checking it against the StateReport codes.
		this.type=type;
	}	
}
