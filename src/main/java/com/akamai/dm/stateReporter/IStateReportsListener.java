package com.akamai.dm.stateReporter;

import com.akamai.dm.exception.DMException;

/**
 * Receives every report through the base type. Implementations check getType and cast, and may
 * throw DMException to the caller.
 */
public interface IStateReportsListener
{
	abstract void handleReport(StateReport stateReport) throws DMException;  //report a state report (abstract super class for the detailed ones)
}
