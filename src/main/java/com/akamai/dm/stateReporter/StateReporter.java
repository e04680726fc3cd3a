/*
 * Tracks each active download as a DownloadStateInfo keyed by its source string, and turns
 * download life-cycle events into state reports sent through one shared StateReporterAgent.
 * addDownload creates or revives the entry. handleReport dispatches each incoming report by its
 * runtime class and type to a private handler. Each handler checks the entry's current state,
 * updates byte counts, timer and extra data, then sends the encoded report. Transient event states
 * such as started or resumed are set just long enough to send, then the entry moves to running.
 * The agent must exist before a handler sends, which in the normal flow the pre-starting report
 * ensures. Pause and error handlers copy the ID, elapsed time, byte position and error count back
 * onto the request so a later addDownload can continue the same report sequence.
 */
package com.akamai.dm.stateReporter;

import com.akamai.dm.download.SingleDownload;
import com.akamai.dm.exception.DMException;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main class for emitting state reports
 * 
 */
public class StateReporter extends Thread implements IStateReportsListener
{

    /**
     * Single shared instance, created on the first call to getStateReporter.
     */
    private  static StateReporter singleInstance = null;
    /**
     * Static and created only once, from the first host passed to setReportServerhost. Apart from
     * handleDLMCanceled, which can create it, every sending handler uses it as it finds it.
     */
    private static StateReporterAgent reporterAgent = null;

    /** Store the download state info for each active download. (DownloadStateInfo objects)*/
    private HashMap activeDownloads = new HashMap();
    
    /**
     * Private so instances only come from getStateReporter.
     */
    private StateReporter() {
    }
   
    /**
     * Synchronized so two threads racing on the first call cannot create two reporters.
     */
    public static synchronized StateReporter getStateReporter() {
        if (singleInstance == null) {
            singleInstance = new StateReporter();
        }
        return singleInstance;
    }
    
    /**
     * Set state reports server host.
     * @param reportHost
     */
    public static synchronized void setReportServerhost(String reportHost) {
        // Only the first call creates the agent. A later call with a different host, such as one
        // taken from another download's URL, leaves the existing agent and its host unchanged.
        if(reporterAgent==null){
            reporterAgent = new StateReporterAgent(reportHost);
        }
    }
    
    /**
     * Handle state report.
     * Route processing of state report based on real type of incoming state report
     * @param report
     * @throws DMException 
     */
    public void handleReport(StateReport report)throws DMException {
        
        // Agent reports are only logged. For the other three report classes the type must match
        // one of the constants listed for that class. A known class with an unlisted type is
        // logged and otherwise ignored, and a report of any other class falls through without
        // effect.
        if (report instanceof AgentStateReport) {
            Log.info(this, "FFU - agent report");
        }
        else if (report instanceof ErrorStateReport) {
            ErrorStateReport errorReport = (ErrorStateReport) report;
            int type = errorReport.getType();
            switch (type) {
                case StateReport.ERROR:
                    this.handleErrorReport(errorReport);
                    break;
                default:
                    Log.info(this, "Error in handleReport - errorStateReort - wrong type: " + type);
                    break;
            }
        }
        else if (report instanceof DLMStateReport) {
            DLMStateReport dlmReport = (DLMStateReport) report;
            int type = dlmReport.getType();
            switch (type) {
                case StateReport.DLM_DOWNLOAD_CANCEL_PARAMS:
                    this.handleDLMCanceledParams(dlmReport);
                    break;
                case StateReport.DLM_DOWNLOAD_CANCEL:
                    this.handleDLMCanceled(dlmReport);
                    break;
                default:
                    Log.info(this, "Error in handleReport - dlmStateReort - wrong type: " + type);
                    break;
            }
        }
        else if (report instanceof SingleDownloadStateReport) {
            SingleDownloadStateReport sdReport = (SingleDownloadStateReport) report;
            int type = sdReport.getType();
            switch (type) {
                case StateReport.SINGLE_DOWNLOAD_STARTING:
                    this.handleSingleDownloadStarting(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_PAUSING:
                    this.handleSingleDownloadPausing(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_COMPLETED:
                    this.handleSingleDownloadCompleted(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_CANCELED:
                    this.handleSingleDownloadCanceled(sdReport);
                    break;
                    
                case StateReport.SINGLE_DOWNLOAD_INTEGRITY_CHECK:
                    this.handleSingleDownloadIntegrityCheck(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_RESTARTING:
                    this.handleSingleDownloadRestarting(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_PRE_STARTING:
                    this.handleSingleDownloadPreStarting(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_DLCOMPLETED:
                    this.handleSingleDownloadDLCompleted(sdReport);
                    break;
                case StateReport.SINGLE_DOWNLOAD_RESUMING:
                    this.handleSingleDownloadResuming(sdReport);
                    break;
                default:
                    Log.info(this, "Error in handleReport - singleDownloadStateReort - wrong type: " + type);
                    break;
            }
        }
    }

    /**
     * Records an error against a running, paused or initializing download. Example: an entry with
     * no earlier errors gets a report whose fatal info is fatal and whose additional info is null.
     * The count becomes 1, the extra data reads 1_fatal_n-a, the timer stops, and the entry stays
     * in the error state, which addDownload later turns into paused.
     */
    private void handleErrorReport(ErrorStateReport report)throws DMException {
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadRequestParams request = report.getSingleDownload().getRequest();
       
        // The map key is the request's source string, the same key addDownload used.
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);

        int downloadState = -1;
        try
        {
            // A missing entry surfaces here as a NullPointerException, which ends the handler
            // without sending anything.
            downloadState = info.getDownloadState();
        }
        catch (NullPointerException e)
        {
            Log.info(this, "could not send state message due to NULL download state");
            return;
        }

        // Compared case-insensitively, so fatal info of FATAL or Fatal also counts as fatal.
        boolean isFatalError = "fatal".equalsIgnoreCase(report.getFatalInfo());
        
        // an error can hit a running, paused or initializing download
        if (downloadState == DownloadStateInfo.DOWNLOAD_RUNNING || 
                downloadState == DownloadStateInfo.DOWNLOAD_PAUSED || 
                downloadState == DownloadStateInfo.DOWNLOAD_INITIALIZING) 
        {
            // Show state report.
            info.incrementErrorCount();
            // Setting the error state also sets the event name to Error, which is what lets
            // getFormattedExtraInfo put the extra data into this report.
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_ERROR);
            if ("fatal".equalsIgnoreCase(report.getFatalInfo())) {
                // A fatal error closes the timed span. A non-fatal one only folds the span so far
                // into the total and keeps the timer running.
                info.stopTimeCounter();
            }
            else {
                info.updateElapsedTime();
            }
            // Clearing to empty first makes the error count the first item instead of being
            // appended to the default 0.
            info.setExtraInfo("");
            info.addExtraInfoData(info.getTotalNumberOfErrors());
            info.addExtraInfoData(report.getFatalInfo());
            info.addExtraInfoData(report.getAdditionalInfo());
            
            // The byte figures come from the report for a running download but from the request
            // for a paused one. An initializing download keeps whatever figures it already had.
            if (downloadState == DownloadStateInfo.DOWNLOAD_RUNNING) {
                info.setReceivedBytes(report.getDownloadedBytes());
                info.setCurrentByte(report.getCurrentByte());
            } else if (downloadState == DownloadStateInfo.DOWNLOAD_PAUSED) {
                // For a paused download grab the number of bytes downloaded
                // from the DownloadRequestParams.
                info.setReceivedBytes(
                                    request.getDownloadedBytes());
                info.setCurrentByte(request.getCurrentByte());
            }

            // Store the number of bytes downloaded, the duration and the
            // last state for resuming
            request.setStateReportUniqueID(info.getDownloadReportUniqueID());
            // The request receives elapsed milliseconds as a string, which setElapsedTime parses
            // back when addDownload restores the entry.
            request.setElapsedTime(info.getElapsedTimeMillis());
            request.setCurrentByte(info.getCurrentByte());
            request.setNumberOfErrors(info.getTotalNumberOfErrors());

            // The error event is sent once, whether fatal or not
            reporterAgent.send(info);

            // now, if it's *not* a fatal error, switch back to running
            if (!isFatalError) {
                // A non-fatal error returns the entry to running even if it was paused or
                // initializing before the error. Setting running also resets the event name to
                // N-A.
                info.setDownloadState(DownloadStateInfo.DOWNLOAD_RUNNING);
            }
        } 
        else 
        {
            Log.info(this, "unexpected state for the download while handling error reprort: " + 
                    downloadState + "error report not sent");
        }
    }

    /**
     * Drops the entry without sending any report. A later addDownload for the same source builds a
     * new entry, restoring saved figures only if the request carries a stored ID.
     */
    private void handleDLMCanceledParams(DLMStateReport report) {
        activeDownloads.remove(report.getSource());
    }

    /**
     * Turns a restarting or paused entry back into a running one after sending a Resume event. The
     * entry is read without a null check, so this report must only arrive for a source already
     * added. The timer is not touched here.
     */
    private void handleSingleDownloadRestarting(SingleDownloadStateReport report)throws DMException {
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);
        
        if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_RESTARTING || 
                info.getDownloadState() == DownloadStateInfo.DOWNLOAD_PAUSED) 
        {
            // Show stater report
            info.setReceivedBytes(report.getDownloadedBytes());
            info.setCurrentByte(report.getCurrentByte());
            // Resumed sets the event name the agent sends. Running is set right after so the next
            // report sees a running download.
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RESUMED);
            reporterAgent.send(info);
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RUNNING);
        }
        else
        {
            Log.info(this, "Error in handleSingleDownloadRestarting - unexpected state: " + info.getDownloadState());
        }
        
    }

    /**
     * Unlike the other handlers, this one looks up the entry by the report's selected URL, so that
     * string must equal the source key used by addDownload. Only a paused entry is reported and
     * removed. A missing entry is just logged.
     */
    private void handleDLMCanceled(DLMStateReport report)throws DMException {
        
        String source = report.getSelectedURL();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);
        
        if ((info != null) && (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_PAUSED))
        {
            
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_CANCELED);
            /**
             * If the request was canceled prior to a successful download
             * then we don't have the request URL that was used to construct the original report.
             * In this case it is constructed now
             */
            if (info.getRequestURL() == null)
            {
                try
                {
                    // The source is also the destination here. Its host creates the agent when no
                    // pre-starting report has done so.
                    URL reportURL = new URL(source);
                    if(reporterAgent == null){setReportServerhost(reportURL.getHost());}
                    // This overload takes the URL and the already encoded report string instead of
                    // the entry, together with the entry's reporting flag and version.
                    reporterAgent.send(new URL(source), info.getStateReport(), info.getUseReporting(), info.getStateReportingVersion());
                }
                catch (MalformedURLException e)
                {
                    Log.info(this, "Error while creating URL for sending the remove report. Report will no be sent.");
                }
            }
            else
            {
                reporterAgent.send(info);
            }
            // Removal happens in both branches, including when the URL could not be parsed and
            // nothing was sent.
            activeDownloads.remove(source);
        }
        else if ((info != null) && (info.getDownloadState() != DownloadStateInfo.DOWNLOAD_PAUSED)) {
            Log.info(this, "Error in handleDLMCanceled - unexpected state: " + info.getDownloadState());
        }
        else {
            Log.info(this, "handleDLMCanceled - cancelled: " + source);
        }
    }

    /**
     * Accepted only after the download-complete event. Stopping the timer here freezes elapsed
     * time. The later completed report's updateElapsedTime adds nothing to a stopped timer, so it
     * shows the same figure.
     */
    private void handleSingleDownloadIntegrityCheck(SingleDownloadStateReport report)throws DMException {
       
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);

        if (info == null)
        {
            Log.info(this, "DownloadStateInfo is null");
        }
        else if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_DLCOMPLETED)
        {
            info.stopTimeCounter();
            info.setReceivedBytes(report.getDownloadedBytes());
            info.setCurrentByte(report.getCurrentByte());
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_INTEGRITY_COMPLETED);
            info.setExtraInfo("");
            // Extra data becomes result_expected_actual. Any empty or null item after the first is
            // written as n-a.
            info.addExtraInfoData(report.getIntegrityCheckResult());
            info.addExtraInfoData(report.getExpectedMD5Value());
            info.addExtraInfoData( report.getActualMD5Value());
            reporterAgent.send(info);
        }
        else
        {
            Log.info(this, "Error in handleSingleDownloadIntegrityCheck - unexpected state: " + info.getDownloadState());
        }
    }

    /**
     * Cancels a running or paused download. The timer stops, the final elapsed time goes onto the
     * request, and a Cancel event is sent. The entry stays in the map. A missing entry is ignored
     * without logging.
     */
    private void handleSingleDownloadCanceled(SingleDownloadStateReport report)throws DMException {
       
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);

        if (info != null)
        {
            if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_RUNNING || 
                    info.getDownloadState() == DownloadStateInfo.DOWNLOAD_PAUSED) 
            {
                // Update state for DM.
                info.stopTimeCounter();
                report.getSingleDownload().getRequest().setElapsedTime(info.getElapsedTimeMillis());
    
                // Show stater report
                info.setReceivedBytes(report.getDownloadedBytes());
                info.setCurrentByte(report.getCurrentByte());
                info.setDownloadState(DownloadStateInfo.DOWNLOAD_CANCELED);
                reporterAgent.send(info);
            }
            else
            {
                Log.info(this, "Error in handleSingleDownloadCanceled - unexpected state: " + info.getDownloadState());
            }
        }
    }

    /**
     * Marks the end of the transfer itself. The timer keeps running, so time until the integrity
     * handler stops it is still counted.
     */
    private void handleSingleDownloadDLCompleted(SingleDownloadStateReport report)throws DMException {

        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);
        
        if (info == null)
        {
            Log.info(this, "DownloadStateInfo is null");
        }
        else if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_RUNNING)
        {
            info.updateElapsedTime();
            info.setReceivedBytes(report.getDownloadedBytes());
            info.setCurrentByte(report.getCurrentByte());
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_DLCOMPLETED);
            reporterAgent.send(info);
        }
        else
        {
            Log.info(this, "Error in handleSingleDownloadDLCompleted - unexpected state: " + info.getDownloadState());
        }
    }

    /**
     * Final event for a download. It accepts both the download-complete and the integrity-complete
     * state, so downloads with and without an integrity check end here. The extra data is only the
     * total error count, and the entry is removed afterwards.
     */
    private void handleSingleDownloadCompleted(SingleDownloadStateReport report)throws DMException {
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);
        
        if (info != null)
        {
            if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_DLCOMPLETED || 
                    info.getDownloadState() == DownloadStateInfo.DOWNLOAD_INTEGRITY_COMPLETED) 
            {
                info.updateElapsedTime();
                info.setReceivedBytes(report.getDownloadedBytes());
                info.setCurrentByte(report.getCurrentByte());
                info.setDownloadState(DownloadStateInfo.DOWNLOAD_COMPLETED);
                info.setExtraInfo("");
                info.addExtraInfoData(info.getTotalNumberOfErrors());
                reporterAgent.send(info);
                // Once removed, the next addDownload for this source builds a new entry through
                // the stored-ID branch, because the ID was written to the request when the entry
                // was created.
                activeDownloads.remove(source);
            }
            else
            {
                Log.info(this, "Error in handleSingleDownloadCompleted - unexpected state: " + info.getDownloadState());
            }
        }
    }

    /**
     * Only a running download can pause. The timer stops so paused time is not counted. The
     * request receives the ID, elapsed time, byte position, error count and session bytes, which
     * addDownload and handleSingleDownloadResuming read back later.
     */
    private void handleSingleDownloadPausing(SingleDownloadStateReport report)throws DMException {
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadRequestParams request = report.getSingleDownload().getRequest();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);

        if (info == null)
        {
            Log.info(this, "DownloadStateInfo is null");
        }
        else if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_RUNNING) {
            // Update state for DM.
            info.stopTimeCounter();
            // Let the user know what's the number of bytes downloaded
            info.setReceivedBytes(report.getDownloadedBytes());
            info.setCurrentByte(report.getCurrentByte());
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_PAUSED);

            // Store the bytes downloaded and the duration for resuming
            request.setStateReportUniqueID(info.getDownloadReportUniqueID());
            request.setElapsedTime(info.getElapsedTimeMillis());
            request.setCurrentByte(info.getCurrentByte());
            request.setNumberOfErrors(info.getTotalNumberOfErrors());

            // Number of bytes downloaded
            request.setDownloadedBytes(report.getDownloadedBytes());
            reporterAgent.send(info);
        }
        else
        {
            Log.info(this, "Error in handleSingleDownloadPausing - unexpected state: " + info.getDownloadState());
        }
    }
    /**
     * Handle state report sent before a download is started.
     * Cases:
     * 1) if download in uninitialized state - set url and move to initializing state
     * 2) if download in initializing or restarting state - just set url
     * 3) otherwise the state is unexpected and only logged
     * 
     * @param report
     */
    private void handleSingleDownloadPreStarting(SingleDownloadStateReport report)throws DMException {
        
        // The report's request URL supplies two things: the agent host, used only if no agent
        // exists yet, and the URL that handleDLMCanceled checks to tell whether the download got
        // this far.
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);
        
        if(info == null){
            Log.info(this, "DownloadStateInfo is null");
        }
        else if(info.getDownloadState() == DownloadStateInfo.DOWNLOAD_UNINITIALIZED){
            setReportServerhost(report.getRequstURL().getHost());
            info.setRequestURL(report.getRequstURL());
            // Only this branch advances the state, and initializing is what
            // handleSingleDownloadStarting needs before it sends Start.
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_INITIALIZING);
        }
        else if(info.getDownloadState() == DownloadStateInfo.DOWNLOAD_RESTARTING || 
                info.getDownloadState() == DownloadStateInfo.DOWNLOAD_INITIALIZING) {
            setReportServerhost(report.getRequstURL().getHost());
            info.setRequestURL(report.getRequstURL());
        }
        else{
            Log.info(this, "Error in handleSingleDownloadPreStarting - unexpected state: " + info.getDownloadState());
        }
    }
    
    /**
     * Byte figures are taken from the request rather than the report, because the request holds
     * what was saved when the download paused. An initializing entry sends nothing; it is only
     * moved to paused, so a starting report that arrives next takes the paused branch and sends
     * Resume.
     */
    private void handleSingleDownloadResuming(SingleDownloadStateReport report)throws DMException {
        // This is to start the elapsed time counter when a paused download resumes.
        // The "totalBytes" are set here too

        DownloadRequestParams request = report.getSingleDownload().getRequest();
        String source  = request.getSource();
        DownloadStateInfo info = (DownloadStateInfo) this.activeDownloads.get(source);
        
        if (info == null) {
            Log.info(this, "DownloadStateInfo is null");
            return;
        }

        // Let the user know what's the number of bytes downloaded .
        info.setReceivedBytes(request.getDownloadedBytes());
        info.setCurrentByte(request.getCurrentByte());

        // totalBytes is kept as a string because it is only ever concatenated into the report.
        info.setTotalBytes(new Long(request.getSourceFileSize()).toString());

        if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_PAUSED) {
            // Start time counting once download is resuming.
            info.startTimeCounter();

            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RESUMED);
            reporterAgent.send(info);
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RUNNING);
        }
        else if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_INITIALIZING) {
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_PAUSED);
        }
        else {
            Log.info(this, "Error in handleSingleDownloadResuming - unexpected state: " + info.getDownloadState());
        }
    }

    /**
     * Sends the first event of a run, chosen by how the entry got here: Start for a fresh
     * initializing entry, Resume for a paused one, Restart for a restarting one. The entry is read
     * without a null check, so addDownload must have run for this source first.
     */
    private void handleSingleDownloadStarting(SingleDownloadStateReport report)throws DMException {
        String source = report.getSingleDownload().getRequest().getSource();
        DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);

        if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_INITIALIZING) {
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_STARTED);
            info.setTotalBytes(new Long(report.getSingleDownload().getRequest().
                                        getSourceFileSize()).toString());
            reporterAgent.send(info);
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RUNNING);
        }
        else if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_PAUSED) {
            // Start time counting once download is resuming.
            info.startTimeCounter();
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RESUMED);
            reporterAgent.send(info);
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RUNNING);
        }
        else if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_RESTARTING) {
            // Zeroes the elapsed total and moves the start mark to now, without changing whether
            // the timer counts. The state is still restarting at send time, so the event name is
            // Restart.
            info.resetReportParameters();
            info.setTotalBytes(new Long(report.getSingleDownload().getRequest().
                                        getSourceFileSize()).toString());
            reporterAgent.send(info);
            info.setDownloadState(DownloadStateInfo.DOWNLOAD_RUNNING);
        }
        else {
            Log.info(this, "Error in handleSingleDownloadStarting - unexpected state: " + info.getDownloadState());
        }
    }

    /**
    * This method is called on initial request and each time a download is resumed 
    * from a pause or retry state
    * It represents every event up to the point of download starting
    * @param singleDownload
    */
   public void addDownload(SingleDownload singleDownload) {
       // Key for the entry. Every later report for this download must carry the same source
       // string.
       String source = singleDownload.getRequest().getSource();
       DownloadStateInfo info = (DownloadStateInfo) activeDownloads.get(source);

       // Check whether the download request was already added to the list of active downloads.
       if (info == null) {
           // Check whether there is stored information about this download (for resuming)
           String ID = singleDownload.getRequest().getStateReportUniqueID();
           // A null ID means nothing was saved for this request, so a new ID is generated and
           // written back to the request. A non-null ID means the request was paused or failed
           // earlier, and its saved figures are restored.
           if (ID == null) {
               // Starting a fresh download
               UniqueID uniqueId = new UniqueID();
               info = new DownloadStateInfo(uniqueId);
               info.setUseReporting(
                   singleDownload.getRequest().getUseStateReporting());
               info.setStateReportingVersion(
                   singleDownload.getRequest().getStateReportingVersion());            
               // initial state is uninitialized
               info.setElapsedTime("0");
               // Fresh entries start counting immediately, from the moment the request is added.
               info.startTimeCounter();
               // store generated unique id for resuming event
               singleDownload.getRequest().setStateReportUniqueID(uniqueId.getUniqueID());
               activeDownloads.put(source, info);
           }
           else {
               // Resuming download.
               
               UniqueID uniqueId = new UniqueID(ID);
               info = new DownloadStateInfo(uniqueId);
               info.setUseReporting(
                   singleDownload.getRequest().getUseStateReporting());
               info.setStateReportingVersion(
                   singleDownload.getRequest().getStateReportingVersion());
               // Restored entries do not start the timer here. It starts when the resuming or
               // starting handler sees the paused state.
               info.setElapsedTime(singleDownload.getRequest().getElapsedTime());
               // The saved count must be a decimal integer string. Otherwise Integer.parseInt
               // throws NumberFormatException, which leaves addDownload before the entry is
               // stored.
               info.setTotalNumberOfErrors(singleDownload.getRequest().getNumberOfErrors());

               // Stored download statuses 7 and 14 are resumed as restarting
               int downloadStatus = singleDownload.getRequest().getDownloadStatus();
               // Any other stored status leaves the entry uninitialized, so it passes through
               // pre-starting and initializing like a fresh one.
               if (downloadStatus == DMCodes.SD_PRE
                       || downloadStatus == DMCodes.SD_RESTARTING) 
               {
                   info.setDownloadState(DownloadStateInfo.DOWNLOAD_RESTARTING);
               }
               activeDownloads.put(source, info);
           }
       }
       else {
           // For an existing entry only these two cases change anything; any other call leaves the
           // entry as it is.
           if (info.getDownloadState() == DownloadStateInfo.DOWNLOAD_ERROR) {
               // Recovering from an error state
               Log.info(this, "addDownload - recovering from error state");
               info.setDownloadState(DownloadStateInfo.DOWNLOAD_PAUSED);
           }
           else if(singleDownload.getRequest().getDownloadStatus() ==
                   DMCodes.SD_QUEUED &&
                   singleDownload.getRequest().getDownloadedBytes() == 0)
           {
               // A queued download with zero bytes downloaded gets its timer restarted
               Log.info(this, "Starting the timer of the Queued Download");
               // Zeroes elapsed time and restarts counting, so everything accumulated before this
               // point is dropped from the report.
               info.resetReportParameters();
               info.startTimeCounter();
           }
       }
   }

    /**
     * Goal of this inside representation class is to encapsulate responsibility 
     * for mapping real status code into download status reported to Alert. 
     * 
     */
    class DownloadStateInfo {
        
        /**
         * Holds one download's state, byte counts, timer and extra data, and encodes them into the
         * report string. This is a non-static inner class, so entries are created through the
         * reporter instance. The event-name constants below fill the fifth report field.
         */
        private static final String EVENT_UNINITIALIZED = "N-A";
        private static final String EVENT_START = "Start";
        private static final String EVENT_PAUSE = "Pause";
        private static final String EVENT_RESUME = "Resume";
        private static final String EVENT_CANCEL = "Cancel";
        private static final String EVENT_COMPLETE = "Complete";
        private static final String EVENT_DLCOMPLETE = "DLComplete";
        private static final String EVENT_INTEGRITY = "Integrity";
        private static final String EVENT_ERROR = "Error";
        private static final String EVENT_RESTART = "Restart";
        
        /**
         * Separates report fields. Extra data items are joined with _ instead, so they stay within
         * one field.
         */
        private static final String DELIMITER = "+";
        
        // Download states
        public static final int DOWNLOAD_UNINITIALIZED = 0;
        /**
         * Only some states carry their own event name in setDownloadState. Uninitialized,
         * initializing and running all map to N-A.
         */
        public static final int DOWNLOAD_INITIALIZING = 1;
        public static final int DOWNLOAD_STARTED = 2;
        public static final int DOWNLOAD_RUNNING = 3;
        public static final int DOWNLOAD_RESUMED = 4;
        public static final int DOWNLOAD_PAUSED = 5;
        public static final int DOWNLOAD_COMPLETED = 6;
        public static final int DOWNLOAD_CANCELED = 7;
        public static final int DOWNLOAD_INTEGRITY_COMPLETED = 8;
        public static final int DOWNLOAD_RESTARTING = 9;
        public static final int DOWNLOAD_ERROR = 10;
        public static final int DOWNLOAD_DLCOMPLETED = 11;

        
        // Download state.
        private int downloadState = DOWNLOAD_UNINITIALIZED;
       
        //Report parameters.
        private UniqueID uniqueID = null;
        /**
         * Neither format version is assigned anywhere else in this class, so every report begins
         * 1+1+.
         */
        private String formatMajorVersion = "1";
        private String formatMinorVerson = "1";
        private String eventName = EVENT_UNINITIALIZED;
        private String totalBytes = "0";
        private String extraInfo = "0";

        // Timer parameters
        private boolean timerStarted = false;
        /**
         * Milliseconds accumulated over closed spans. While timerStarted is true,
         * startRunTimeMillis marks where the open span began.
         */
        private long elapsedTimeMillis = 0;
        private long startRunTimeMillis = 0;

        private long receivedBytes = 0;
        private long currentByte = 0;
        // the requestURL is used for sending the "removed from the download manager" report
        private URL requestURL;
        /**
         * Kept as an int but exchanged with the request as a decimal string.
         */
        private int totalNuberOfErrors = 0;
        private boolean useReporting = false;
        /**
         * Default used until addDownload copies in the request's version.
         */
        private String stateReportingVersion = "1";
        
        /**
         * This is called every time there is an event and the entire state is encoded for sending to the StateReporterAgent
         * @return
         */
        public String getStateReport() {
            /*
                Need to send string in the following format.

                formatMajorVersion + formatMinorVersion + uniqueId + Elapsed time in secs 
                + eventName + currentByte + receivedBytes 
                + totalBytes + extraInfo
            */
            String report = formatMajorVersion + DELIMITER + formatMinorVerson + DELIMITER +
                                        uniqueID.getUniqueID() + DELIMITER + getElapsedTime() + DELIMITER +
                                        eventName + DELIMITER + currentByte + DELIMITER + receivedBytes + DELIMITER + totalBytes +
                                        DELIMITER + getFormattedExtraInfo();
            // Example: ID abc, 1500 ms elapsed, event Pause, current byte 4096, received 2048,
            // total 8192 gives 1+1+abc+1.50+Pause+4096+2048+8192+ with an empty last field,
            // because Pause carries no extra data.
            return report;
        }
      
        /**
         * Enables state reporting when the value is "true"
         * @param useStateReporting
         */
        public void setUseReporting(String useStateReporting)
        {
            // Any value other than a case-insensitive true, including null, turns reporting off.
            if("true".equalsIgnoreCase(useStateReporting))
            {
                useReporting = true;
            }
            else
            {
                useReporting = false;
            }
        }
        
        /**
         * Supply the unique ID for the download report.  This is used to store the download ID
         * when resuming later on. It is stored in the DownloadRequestParam object.
         * @return
         */
        public String getDownloadReportUniqueID() {
            // The pause and error handlers write this string back to the request. addDownload
            // wraps it in a new UniqueID on resume, so the report sequence keeps the same ID.
            return uniqueID.getUniqueID();
        }
       
        /**
         * This method is called when there is a download error
         */
        public void  incrementErrorCount() {
            // Called only from the error handler, before the count is added to that error's extra
            // data.
            totalNuberOfErrors++;
        }
       
        /**
         * Number of download errors, supplied by DM when resuming a download later
         * @param numberOfErrors
         */
        public void  setTotalNumberOfErrors(String numberOfErrors){
            // Throws NumberFormatException for null or non-numeric text, leaving the count
            // unchanged.
            totalNuberOfErrors = Integer.parseInt(numberOfErrors);                                                          
        }
       
        public String  getTotalNumberOfErrors(){
            return Integer.toString(totalNuberOfErrors);
        }
        
        /**
         * Parses through Float, so both 12345 and 12345.0 give 12345 ms. Null or unparseable text
         * resets the total to 0.
         */
        public void setElapsedTime(String elapsedTime){
            try{
                elapsedTimeMillis = Float.valueOf(elapsedTime).longValue();
            }catch(NumberFormatException e){
                elapsedTimeMillis = 0;
            }
            catch(NullPointerException e){
                elapsedTimeMillis = 0;
            }
        }
       
        public void setRequestURL(URL requestURL){
            this.requestURL = requestURL;
        }
       
        /**
         * Get ExtraInfo only in case of EVENT_INTEGRITY, EVENT_COMPLETE or EVENT_ERROR events
         * @return
         */
        private String getFormattedExtraInfo(){
            String res = "";
            
            // Compares references. This matches because eventName is only ever assigned these
            // constants. Other events get an empty last field.
            if(eventName == EVENT_INTEGRITY ||
                    eventName == EVENT_COMPLETE ||
                    eventName == EVENT_ERROR){
                res = extraInfo;
            }
            return res;
        }
       
        /**
         * Format is seconds.xx, 6534879 milliseconds = 6534.88
         * @return
         */
        private  String getElapsedTime(){
            // Locale.US fixes the decimal point, and grouping is off. So 12345678 ms gives
            // 12345.68 rather than a locale-dependent 12,345.68.
            double elapsedTimeSecs = elapsedTimeMillis / 1000d;
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setGroupingUsed(false);
            nf.setMaximumFractionDigits(2); 
            nf.setMinimumFractionDigits(2); 
            return nf.format(elapsedTimeSecs);
        }

        private  String getElapsedTimeMillis(){
            // Raw milliseconds as text, the form the request stores and setElapsedTime reads back.
            return String.valueOf(this.elapsedTimeMillis);
        }
       
        /**
         * Null counts as empty. The first item replaces an empty buffer, and later items are
         * joined with _, with empty ones written as n-a. So items 3, null and x after
         * setExtraInfo("") give 3_n-a_x.
         */
        public void addExtraInfoData(String data){
            
            if(data == null){
                data = ""; 
            }
            if (this.extraInfo.length() == 0)
            {
                this.extraInfo = data;
            }
            else
            {
                // make sure that the info item is not empty.. replace it with n-a
                if(data.length() == 0){
                    data = "n-a";
                }
                this.extraInfo = this.extraInfo + "_" + data;
            }
        }
       
        public void updateElapsedTime(){
            long currentTime = System.currentTimeMillis();
            // This adds only the span since the last start or update and then moves the mark
            // forward. A following update or stop therefore never counts the same span twice. A
            // stopped or never started timer adds nothing.
            if(timerStarted == true){
                elapsedTimeMillis += (currentTime - startRunTimeMillis);
                startRunTimeMillis = currentTime;
            }
        }
        
        /**
         * The sum of the number of bytes already downloaded and the ones downloaded during this session
         * @param currentByte
         */
        public void  setCurrentByte(long currentByte){
            this.currentByte = currentByte;
        }
       
        /**
         * This is the number of bytes downloaded during this session
         * @param receivedBytes
         */
        public void setReceivedBytes(long receivedBytes) {
            this.receivedBytes = receivedBytes;
        }
       
        /**
         * Closes the open span into the total. Calling it again, or before any start, adds
         * nothing.
         */
        public void stopTimeCounter(){
            if(timerStarted == true){
                elapsedTimeMillis += (System.currentTimeMillis() - startRunTimeMillis);
                timerStarted = false;
            }
        }
       
        /**
         * This is to start the elapsed time counter.
         */
        public void startTimeCounter(){
            // Starts a new span without touching the total, so counting continues on top of what
            // was restored or accumulated.
            startRunTimeMillis = System.currentTimeMillis();
            timerStarted = true;
        }
       
        /**
         * Zeroes the total and moves the mark to now but leaves timerStarted as it was. A running
         * timer then counts from this moment, and a stopped one stays stopped.
         */
        public void resetReportParameters(){
            startRunTimeMillis = System.currentTimeMillis();
            elapsedTimeMillis = 0;
        }
       
       
        /**
        * @param uniqueID used as parameter in state reports
        */
        public DownloadStateInfo(UniqueID uniqueID) {
           // The ID is fixed for the life of the entry; all other fields start at their defaults.
           this.uniqueID = uniqueID;
        }
       
       
        public int getDownloadState() {
           return downloadState;
        }

        /**
         * Every state change is logged. This is the only place the event name changes, so it
         * always follows the state.
         */
        public void setDownloadState(int downloadState) {
            Log.info(this, "setDownloadState from " + this.downloadState+ "to " + downloadState);
            this.downloadState = downloadState;

            switch(downloadState){
                case DOWNLOAD_STARTED:
                    eventName = EVENT_START;
                    break;
                case DOWNLOAD_RESUMED:
                    eventName = EVENT_RESUME;
                    break;
                case DOWNLOAD_PAUSED:
                    eventName = EVENT_PAUSE;
                    break;
                case DOWNLOAD_COMPLETED:
                    eventName = EVENT_COMPLETE;
                    break;
                case DOWNLOAD_CANCELED:
                    eventName = EVENT_CANCEL;
                    break;
                case DOWNLOAD_INTEGRITY_COMPLETED:
                    eventName = EVENT_INTEGRITY;
                    break;
                case DOWNLOAD_ERROR:
                    eventName = EVENT_ERROR;
                    break;
                case DOWNLOAD_RESTARTING:
                    eventName = EVENT_RESTART;
                    break;
                case DOWNLOAD_DLCOMPLETED:
                    eventName = EVENT_DLCOMPLETE;
                    break;
                default: 
                    eventName = EVENT_UNINITIALIZED;
                    Log.info(this, "setDownloadState to EVENT_UNINITIALIZED");
                    break;
            }
        }

        public String getTotalBytes() {
            return totalBytes;
        }

        /**
         * Stored as given. The handlers pass the source file size as a decimal string.
         */
        public void setTotalBytes(String totalBytes) {
            this.totalBytes = totalBytes;
        }
       
        /**
         * Handlers pass an empty string before adding items, so the default 0 is not kept as a
         * prefix.
         */
        public void setExtraInfo(String extraInfo){
            this.extraInfo = extraInfo;
        }
        
        public URL getRequestURL(){
            return this.requestURL;
        }
        
        public long getCurrentByte() {
            return currentByte;
        }
        
        public boolean getUseReporting()
        {
            return this.useReporting;
        }
        public void setStateReportingVersion(String version){
            this.stateReportingVersion = version;
        }
        public String getStateReportingVersion(){
            return this.stateReportingVersion;
        }

    }
}
