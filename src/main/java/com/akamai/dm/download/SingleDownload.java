/*
 * Runs one download request on its own thread: a butler agent probes the server for file
 * information, the target file is created or located, and then rounds of download agents each
 * fetch part of the missing blocks while this thread waits on a shared lock. Agents report back
 * through hanldeAgentStatusEvent, which lowers activeAgents and wakes the waiter. After the last
 * round the butler fetches the final block, the file's length and optional MD5 are checked, and
 * the file is renamed to its target. Progress reaches the listener as SingleDownloadEvent objects,
 * from the fire methods and from a periodic timer, and state reports go to the registered
 * reporter. Stopping goes through the request's stop command, which checkStopCommand polls between
 * steps.
 */
package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.queue.DownloadListFile;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.stateReporter.ErrorStateReport;
import com.akamai.dm.stateReporter.IStateReportsListener;
import com.akamai.dm.stateReporter.SingleDownloadStateReport;
import com.akamai.dm.stateReporter.StateReport;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMEncoderDecoderUtil;
import com.akamai.dm.util.DMFileBlocksRange;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <code>SingleDownload</code> is the controller class for all the download
 * agents working for a same download request. This class has unique ID and
 * corresponds to a <code>DownloadRequestParams</code> object.
 * 
 * <code>SingleDownload</code> extends <code>Thread</code> to run in its own
 * thread.
 * 
 */

public class SingleDownload extends Thread implements IAgentStatusListener {
	/**
	 * Taken from the request's source at construction and handed to the butler agent; regular
	 * agents use the butler's resolved URL instead.
	 */
	private String sourceURL;

	public String getSourceUrl() {
		return sourceURL;
	}

	/**
	 * Shared with the caller: the stop command, status, sizes, byte counts and MD5 read and
	 * written here all live on this object.
	 */
	DownloadRequestParams request;
	private DownloadFile downloadFile;
	/**
	 * Maps an Integer agent id to its DownloadAgentInfo, including the butler under BUTLER_ID once
	 * the last block starts; it is a raw map, so every get needs a cast.
	 */
	private HashMap agentsGroup;
	private ISingleDownloadEventListener listener;
	private IStateReportsListener reporter;
    private DMCodes m_dmCodes = new DMCodes();

    /**
     * Zero until verifySourceFileInfo copies the server-reported size; target file creation and
     * fireConnectedEvent both run after that.
     */
    private long sourceSize;
	private int SingleDownloadId;
	/**
	 * Created by createButler; it collects server file information, fetches the first byte and
	 * downloads the last block.
	 */
	private DownloadAgent butlerAgent;
	/**
	 * Set only after the server probe, so computeTransferRate measures from the start of the
	 * transfer.
	 */
	private long startTime = 0;
	/**
	 * Counts agents that are assigned but have not yet reported completion, a pause or a fatal
	 * failure; waitForAgents blocks while it is above zero.
	 */
	private int activeAgents = 0;
	/**
	 * Written by every agent event and by isFatalFailure; waitForAgents throws when no agent is
	 * left and this holds AGENT_FATAL_ERROR.
	 */
	private int lastReportedAgentStatus;
	/**
	 * The exception of the agent that used up its retries; waitForAgents rethrows it.
	 */
	private DMException lastFailedAgentException = null;
	/**
	 * True creates a new target file; false locates the paused download's file, or creates one if
	 * none was allocated.
	 */
	private boolean isNewDownload = true;
	/**
	 * Chooses RESUMING over RESTARTING or STARTING in the state reports.
	 */
	private boolean isResume = false;
	
	/**
	 * Monitor that waitForAgents waits on and that the agent event handlers and stopDownload
	 * notify.
	 */
	private Object lock = new Object();

	/**
	 * Map key and factory id of the butler, kept apart from the regular agent ids.
	 */
	private static final int BUTLER_ID = -1;
	/**
	 * Created in initializeReporting and cancelled on completion, pause, cancel, error or an exit
	 * stop.
	 */
	private Timer timer;
	/**
	 * SD_* status carried by every event; once it is SD_EXITING the timer and most fire methods
	 * send nothing.
	 */
	private int reportingStatus;

	/**
	 * Cap on concurrent agents, replaced in the constructor by the request's maximum connections
	 * and lowered to 1 for single-connection servers.
	 */
	private int maximumAgents = DMConfig.MAX_AGENTS;
	/**
	 * Guarded by this object's monitor through the two synchronized accessors at the end of the
	 * class.
	 */
	private boolean resumeRequested = false;

	public SingleDownload(DownloadRequestParams request, String fileTarget,
			ISingleDownloadEventListener listener, int SingleDownloadId,
			boolean isNewDownload, boolean isResume) {
		this.request = request;
		sourceURL = request.getSource();
		downloadFile = new DownloadFile(fileTarget, request);
		agentsGroup = new HashMap();
		this.listener = listener;
		this.SingleDownloadId = SingleDownloadId;
		this.isNewDownload = isNewDownload;
		// A queued request never counts as a resume: with status SD_QUEUED the flag is false even
		// when true is passed.
		this.isResume = request.getDownloadStatus() == DMCodes.SD_QUEUED ? false : isResume;
		this.maximumAgents = request.getMaximumConnections();

		// Loads the codes for the request's language before any event or report is built.
		getDmCodes().init(request.getLanguage());
	}
    
	/**
	 * Forwarded to the download file, which owns the list file from here on.
	 */
	public void setDownloadListFile(DownloadListFile downloadListFile){
    	this.downloadFile.setDownloadListFile(downloadListFile);
    }
	
	public void register(IStateReportsListener reporter) {
		this.reporter = reporter;
	}

	public DownloadRequestParams getRequest() {
		return request;
	}
	
 	/**
 	 * Renames the download file to the request target; when that fails it reports the error,
 	 * clears the target, asks the listener for a new one and calls itself again, so it returns
 	 * only after a rename succeeds or an exception escapes.
 	 */
 	private void removeDlmExt()throws DMException{
		
    	boolean isRenameOk = true;
		try{
			downloadFile.rename(getRequest().getTarget());
		}catch(DMException ex){
			isRenameOk = false;
			fireErrorEvent(ex);
		}
		if(!isRenameOk){
		    Log.info(this, "Select another file name ");
			getRequest().clearTarget();
			listener.selectTarget(getRequest(), null);
		    removeDlmExt();
		}
		return;
	}
	
	/**
	 * Starts running  <code>SingleDownload</code>.
	 */	
	public void run() {
		// Any exception from these steps ends up in the catch below, so completion and launching
		// happen only when every earlier step returned normally.
		try {			
			fireInitializingEvent();

			setName("SingleDownload(" + super.getName() + ")");

			// Must run before startDownload, since the completed, paused and canceled events
			// cancel the timer without a null check.
			initializeReporting();

			startDownload();
			
			// The completed event is sent only after the file carries its final name.
			removeDlmExt();
			fireCompletedEvent();

			// Blocks this thread until the request is marked done, then may open the file.
			handleLaunchWhenDone();
		} catch (Exception ex) {
			ex.printStackTrace();
			DMException dx;
			// A stop-request exception is the normal way out of a pause or cancel;
			// checkStopCommand has already sent the matching event, so it is only logged.
			if (ex instanceof DMException && ((DMException)ex).getExcpetionCode() == DMCodes.DWNLD_STOP_REQUEST) {
                Log.info(this, "SingleDownload is stopped ");
			} else {
				// Any other exception is wrapped as a fatal internal error, so the code below
				// handles a single type.
				if(!(ex instanceof DMException)){
				    if(DMConfig.IS_IN_DEBUG_MODE){
					    Log.info(this, "SingleDownload exception: " + ex);
					    ex.printStackTrace();
				    }
					dx = new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, ex);
				}else{
					dx = (DMException)ex;
				}
				try {
					// Only fatal errors halt an ordered bundle and send a completed state report;
					// non-fatal ones only raise the error event.
					if(dx.getExcpetionSevirity()== DMCodes.TYPE_FATAL){
						// in an ordered bundle, stop all the following requests
						if (request.isBundleEnabled() && 
							!DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_OFF.equals(request.getBundleLaunchWithoutOrdering())) {
							// Walks the getNext chain, so if request A fails and B and C follow
							// it, both B and C get a pause command.
							DownloadRequestParams nextRequest = request;
							while ((nextRequest = nextRequest.getNext()) != null) {
								nextRequest.setStopCommand(DMCodes.PAUSE_COMMAND);
							}
						}
						reportCompleteState();
					}
					// Fatal and non-fatal errors both reach the listener here, which also sets the
					// retry status for network-type errors.
					fireErrorEvent(dx);
				} catch (DMException e) {
					Log.info(this, "SingleDownload is failed during exception handling : " + e + " " + ex);
				} catch (Exception e) {
					Log.info(this, "SingleDownload is failed during exception handling : " + e + " " + ex);
				}
			}
		}
	}

	/**
	 * Download the passed file
	 * 
	 * @throws DMException
	 */
	public void startDownload() throws DMException {
		// Stays true while assignAgents reports that the agent cap was reached, meaning blocks may
		// remain for another round.
		boolean moreBlocksToDownload = true;
		Log.info(this, "*** START DOWNLOAD ***");

		// The butler must exist before the pre-start report, which takes its reporting URL.
		createButler();
		checkStopCommand();

		reportPreStartState();

		// The probe result drives the agent cap, the size checks and the first-byte data given to
		// every agent.
		ServerFileInfo fileProperties = butlerAgent.collectServerFileInfo();
		computeMaximumAgents(fileProperties);

		startTime = System.currentTimeMillis();

		// Sets sourceSize, which the target creation and fireConnectedEvent below depend on.
		verifySourceFileInfo(fileProperties);

		reportStartState();

		//create/locate the target file
		fireConnectedEvent();
		checkStopCommand();
		// A new download creates the target with the request's delete-on-exit flag; a paused one
		// reuses an allocated target, else creates one with that flag off.
		if(isNewDownload){
    		Log.info(this, "NEW DOWNLOAD");
			// Storing the outcome in the request lets a later run know whether a target exists to
			// locate.
			request.setTargetAllocated(downloadFile.createTargetFileIntruptable(this, sourceSize, request.getDeleteTargetOnExit()));
		}else{ // paused download
    		Log.info(this, "PAUSED DOWNLOAD");
			if(request.isTargetAllocated()) {
				downloadFile.locateTargetFile(sourceSize);
				reportRestartingState();
			} else {
				request.setTargetAllocated(downloadFile.createTargetFileIntruptable(this, sourceSize, false));
			}
			
		}
	    Log.info(this, "After finding the target: request " + request.isTargetAllocated());
		fireTargetLocatedEvent();
		reportingStatus = DMCodes.SD_WORKING;
		checkStopCommand();
		// The butler fetches the first byte only while the first block is still missing; otherwise
		// a fixed placeholder value is set and nothing is fetched.
		if(!downloadFile.firstBlockWasDownloaded()){
		   butlerAgent.getFileFirstByte(fileProperties);
		}else{
		   fileProperties.setFirstByteData(new Byte((byte)127));
		}
		// Each round assigns agents up to the cap, starts them, waits until each has reported, and
		// checks for a stop; the loop ends when assignAgents finds no more regular blocks.
		while (moreBlocksToDownload) {
			moreBlocksToDownload = assignAgents(fileProperties);
			// the agents are started before a stop is handled: waiting for agents that never ran
			// would hang the pause
			startAgents();
			checkStopCommand();
			waitForAgents();
			checkStopCommand();
			checkStopCommand();
		}
		// The final block is left out of the agent rounds and fetched by the butler alone.
		handleLastBlock(fileProperties.getFirstByteData());
		// DLCOMPLETED is reported before the integrity check, and COMPLETED only after it passes.
		reportDLCompleteState();
		fireVerifyEvent();
		verifyDownloadedFileIntegrity();
		reportCompleteState();

	    Log.info(this, "download ended  ");
	}

	
	/**
	 * Used only when a paused download finds its allocated target; isResume picks RESUMING,
	 * otherwise RESTARTING.
	 */
	private void reportRestartingState()throws DMException{
		
		SingleDownloadStateReport restartEvent= null;
		if(isResume){
		    restartEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_RESUMING);
		}else{
			restartEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_RESTARTING);
		}
		restartEvent.setCurrentByte(getCurrentByte());
		restartEvent.setDownloadedBytes(getReceivedBytes());
	    reporter.handleReport(restartEvent);
	}
	private void reportPreStartState()throws DMException{
		SingleDownloadStateReport  startEvent = new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_PRE_STARTING);
		startEvent.setRequstURL(butlerAgent.getStateReportingURL());
	    reporter.handleReport(startEvent);
	}
	/**
	 * Picks RESUMING for resumes, RESTARTING when the request status is SD_RESTARTING, else
	 * STARTING, and attaches the current byte and the flushed byte count.
	 */
	private void reportStartState()throws DMException{
		SingleDownloadStateReport startEvent= null;
		if(isResume){
		    startEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_RESUMING);
		}else{
			int status = request.getDownloadStatus() == DMCodes.SD_RESTARTING ?
					 							StateReport.SINGLE_DOWNLOAD_RESTARTING : StateReport.SINGLE_DOWNLOAD_STARTING;
		    startEvent= new SingleDownloadStateReport(this, status);
		}
		startEvent.setCurrentByte(getCurrentByte());
		startEvent.setDownloadedBytes(getReceivedBytes());
	    reporter.handleReport(startEvent);
	}
	private void reportCancelState()throws DMException{
		SingleDownloadStateReport startEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_CANCELED);
		startEvent.setDownloadedBytes(getReceivedBytes());
	    startEvent.setCurrentByte(getCurrentByte());
	    reporter.handleReport(startEvent);
	}

	private void reportPauseState()throws DMException{
		SingleDownloadStateReport startEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_PAUSING);
		startEvent.setDownloadedBytes(getReceivedBytes());
	    startEvent.setCurrentByte(getCurrentByte());
	    reporter.handleReport(startEvent);
	}
	/**
	 * Without an agent id the position is the start of the first missing block; with one, it is
	 * that agent's own position.
	 */
	private void reportErrorState(boolean isFatal, String additionalInfo)throws DMException{
	    reportErrorState(getCurrentByte(), isFatal, additionalInfo);
	}
	private void reportErrorState(int agentId, boolean isFatal, String additionalInfo)throws DMException{
	    reportErrorState(getCurrentByte(agentId), isFatal, additionalInfo);
	}

	/**
	 * The agent's fromByte plus the bytes it holds unflushed, e.g. 1,000 plus 200 gives 1,200; the
	 * id must already be a key in agentsGroup.
	 */
	private long getCurrentByte(int agentId){
		DownloadAgentInfo info = (DownloadAgentInfo) agentsGroup.get(new Integer(agentId));
		return info.getAgent().fromByte + info.getAgent().getNotFlashedBytes();
	}

	/**
	 * The fatal flag is sent as the text "fatal" or "nonfatal" next to the exception's reporting
	 * message.
	 */
	private void reportErrorState(long currentByte, boolean isFatal, String additionalInfo)throws DMException{
		
		ErrorStateReport errorEvent= new ErrorStateReport(this, StateReport.ERROR);
		errorEvent.setDownloadedBytes(getReceivedBytes());
		errorEvent.setCurrentByte(currentByte);
		if(isFatal){
		    errorEvent.setFatalInfo("fatal");
		}else{
		    errorEvent.setFatalInfo("nonfatal");
		}
		errorEvent.setAdditionalInfo(additionalInfo);
	    reporter.handleReport(errorEvent);
	}
	/**
	 * Both byte fields carry the flushed byte count, as the whole file is on disk by this point.
	 */
	private void reportIntegrityState(String res, String expectedMD5,String actualMD5)throws DMException{
		SingleDownloadStateReport integrityEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_INTEGRITY_CHECK);
		integrityEvent.setDownloadedBytes(getReceivedBytes());
		integrityEvent.setCurrentByte(getReceivedBytes());
		integrityEvent.setIntegrityCheckResult(res);
		integrityEvent.setExpectedMD5Value(expectedMD5);
		integrityEvent.setActualMD5Value(actualMD5);
	    reporter.handleReport(integrityEvent);
	}
	
	private void reportDLCompleteState()throws DMException{
		SingleDownloadStateReport startEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_DLCOMPLETED);
		startEvent.setDownloadedBytes(getReceivedBytes());
	    startEvent.setCurrentByte(getReceivedBytes());
	    reporter.handleReport(startEvent);
	}

	private void reportCompleteState()throws DMException{
		SingleDownloadStateReport startEvent= new SingleDownloadStateReport(this, StateReport.SINGLE_DOWNLOAD_COMPLETED);
		startEvent.setDownloadedBytes(getReceivedBytes());
	    startEvent.setCurrentByte(getReceivedBytes());
	    reporter.handleReport(startEvent);
	}
	
	
	// the last block is
	// downloaded by the ButlerAgent
	private void handleLastBlock(Byte firstByteData) throws DMException {
		long lastBlock = downloadFile.getTotalBlocks() - 1;

		butlerAgent.init(lastBlock, lastBlock, request.getFlushSize(),
				downloadFile, firstByteData);

		DownloadAgentInfo butlerInfo = new DownloadAgentInfo(BUTLER_ID,
				butlerAgent);
		agentsGroup.put(new Integer(BUTLER_ID), butlerInfo);
		activeAgents = 1;

		butlerAgent.start();
		waitForAgents();
		downloadFile.removeBlocksTable();
		downloadFile.close();
	}

	/**
	 * Splits the missing blocks into ranges for new agents until the cap is reached; returns true
	 * when the cap stopped it, false when no regular blocks remain to assign.
	 */
	private boolean assignAgents(ServerFileInfo fileProperties) throws DMException {
		Byte firstByteData =  fileProperties.getFirstByteData();
		long startPoint = 0;
		long endPoint = 0;
		long missingSectionEndPoint = 0;
		long neededBlocks = downloadFile.getDownloadInfo().getNeededBlocks();
		if (neededBlocks == 0) {
			return false;
		}
		long maximumBytesPerAgent;
		// With one agent allowed, a single agent is sized from the whole file, the file size minus
		// 2 bytes.
		if(maximumAgents == 1) {
			maximumBytesPerAgent = fileProperties.getSize() - 2;
		} else {
			maximumBytesPerAgent = request.getRequestSize();
		}
	    Log.info(this, "assignAgents: maximumBytesPerAgent: " + maximumBytesPerAgent);
		
		// Converts bytes per agent into blocks, rounding up: a request size of 1,050,000 with a
		// flush size of 100,000 gives 11 blocks.
		long maximumBlocksPerAgent = (long) Math.ceil((float) maximumBytesPerAgent /(float) request.getFlushSize());
		while (activeAgents < maximumAgents) {
			// Once the scan passes the regular blocks, agents created this round still run, but
			// startDownload's loop ends after them.
			if (startPoint >= downloadFile.getDownloadInfo().getRegularBlocks()) {
				return false;
			}
			// Finds the next missing range at or after startPoint; an empty range means everything
			// is already on disk.
			DMFileBlocksRange range = downloadFile.getDownloadInfo().getMissingSection(startPoint);
			long rangeSize = range.size();
			if (rangeSize <= 0) {
				return false;
			}
	        startPoint = range.fromBlock;
	        missingSectionEndPoint = range.toBlock;
		    Log.info(this, "assignAgents for range: " + range.toString() + " size=" + rangeSize);
		    Log.info(this, "assignAgents for range: " + " startPoint=" + startPoint + " missingSectionEndPoint=" + missingSectionEndPoint);
			
			// With cap 4, no active agents, a 25-block range and 10 blocks per agent, this is
			// min(4, ceil(2.5)) = 3 agents.
			int numberOfAgentsPerSection = (int) Math.min(maximumAgents - activeAgents,
					  Math.ceil((float) rangeSize / (float) maximumBlocksPerAgent));
			
	        // Every agent but the last takes a full chunk; in the example above they get blocks
	        // 0-9 and 10-19.
	        for (int i = 0; i < numberOfAgentsPerSection - 1; i++) {
	            endPoint = (startPoint + maximumBlocksPerAgent) - 1;
	        	assignOneAgent(startPoint, endPoint, firstByteData);
	            startPoint = endPoint + 1;
	        }
	        
	        // The last agent is clipped to the section end: min(20+9, 24) gives blocks 20-24, and
	        // the scan resumes at 25.
	        endPoint = Math.min(startPoint + maximumBlocksPerAgent-1,
	                missingSectionEndPoint);
	        assignOneAgent(startPoint, endPoint, firstByteData);
            startPoint = endPoint + 1;
		}
	    Log.info(this, "total agents: " + agentsGroup.size());
		return true;
	}

	private void assignOneAgent(long startPoint, long endPoint,
			Byte firstByteData) throws DMException {

		// Regular agents reuse the butler's resolved URL and IP, with activeAgents + 1 passed as
		// the id for the factory.
		DownloadAgent agent = DownloadAgentFactory.getDownloadAgent(
				butlerAgent.getSourceUrl(), butlerAgent.getSourceUrlIP(),
				 request.getReferer(), request.getCookies(), activeAgents + 1);
		DownloadAgentInfo agentInfo = new DownloadAgentInfo(agent.getId_2(), agent);

		// The map is keyed by the id the agent reports, so its status events can find this entry.
		agentsGroup.put(new Integer(agent.getId_2()), agentInfo);
		agent.register(this);
		// The agent is registered and counted before init, so a status event it sends is matched
		// to an entry and a counted agent.
		activeAgents++;
		agent.init(startPoint, endPoint, request.getFlushSize(), downloadFile,
				firstByteData);
	    Log.info(this, "Create Agent range: " + startPoint + " " + endPoint);
	}

	// starts the agents that are initialized and not yet running
	private void startAgents() {
	    Log.info(this, "startAgents: " + activeAgents);
		if (activeAgents > 0) {
			for (Iterator iter = agentsGroup.keySet().iterator(); iter
					.hasNext();) {
				Integer key = (Integer) iter.next();
				DownloadAgentInfo info = (DownloadAgentInfo) agentsGroup
						.get(key);
				if (info.getAgentStatus() == DMCodes.AGENT_PRE) {
					info.getAgent().start();
				}
			}
		}
	}

	/**
	 * Waits until every counted agent has reported or a stop command appears; agent events and
	 * stopDownload both notify the lock, and an interrupt is logged while the wait goes on.
	 */
	private void waitForAgents() throws DMException {
	    Log.info(this, "waitForAgents: " + activeAgents);
		synchronized (lock) {
			while (activeAgents > 0 && request.getStopCommand() == DMCodes.GO_ON_COMMAND) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Log.info(this, "Download operation interrupted");
				}
			}
			// If the last agent gone ended with a fatal failure, its stored exception is thrown
			// and aborts the download.
			if (activeAgents == 0
					&& lastReportedAgentStatus == DMCodes.AGENT_FATAL_ERROR) {
				throw lastFailedAgentException;
			}
		}
	}

	/*
	 * create the butler agent and check connectivity
	 */
	private void createButler() throws DMException {
		// The connecting event goes out before the butler is built, and the butler's connectivity
		// check is requested only when swoosh is enabled and DMUtils forces the check.
		fireConnectingEvent();
		butlerAgent = DownloadAgentFactory.getDownloadAgent(sourceURL,
				request.getReferer(), request.getCookies(), BUTLER_ID, 
				(request.isSwooshEnabled() && DMUtils.forceSwooshClientConnectivityCheck()));
		butlerAgent.setName("ButlerAgent");
		butlerAgent.register(this);
	}

	/**
	 * Called from another thread; it only sets the command and wakes the waiter, and the download
	 * thread does the stopping in checkStopCommand.
	 */
	public void stopDownload(int stopReason) {
	    Log.info(this, "Stop Download for: " + stopReason);
		// a cancel not yet carried out is not turned into a pause (closing the window pauses)
		if (request.getStopCommand() != DMCodes.CANCEL_COMMAND)
			request.setStopCommand(stopReason);

		// Pause and cancel show a stopping status; any other reason is an exit, which cancels the
		// timer and silences later events.
		if (stopReason == DMCodes.PAUSE_COMMAND
				|| stopReason == DMCodes.CANCEL_COMMAND) {
			reportingStatus = DMCodes.SD_STOPPING;
		} else {
			timer.cancel();
			reportingStatus = DMCodes.SD_EXITING;
		}
		// Wakes waitForAgents so it sees the new command and returns to the caller, which then
		// calls checkStopCommand.
		synchronized (lock) {
			lock.notify();
		}
	}
	
	/**
	 * This method checks if download was stoped or canceled.
	 * 
	 * @return true download was canceled or stoped false otherwise.
	 */
	public boolean cancelRequested() {
		// Any command other than GO_ON counts, so a pause also returns true.
		if (request.getStopCommand() != DMCodes.GO_ON_COMMAND) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing while the command is GO_ON; otherwise it stops the agents, waits for them,
	 * closes the file, sends the event and always throws a stop-request exception.
	 */
	private void checkStopCommand() throws DMException {
		if (request.getStopCommand() == DMCodes.GO_ON_COMMAND) {
			return;
		}
		int originalStopReason = request.getStopCommand();
		// Resetting to GO_ON first makes the following waitForAgents block until the stopped
		// agents report, since its loop ends on any stop command.
		request.setStopCommand(DMCodes.GO_ON_COMMAND);

	    Log.info(this, "checkStopCommand: Stopping  " );
		
		for (Iterator iter = agentsGroup.keySet().iterator(); iter.hasNext();) {
			Integer key = (Integer) iter.next();
			DownloadAgentInfo info = (DownloadAgentInfo) agentsGroup.get(key);
			
			// Agents in the initialize, pre, failed or working state are told to stop; agents that
			// completed or paused are skipped.
			if( info.getAgentStatus() == DMCodes.AGENT_INITIALIZE ||
				info.getAgentStatus() == DMCodes.AGENT_PRE  ||
				info.getAgentStatus() == DMCodes.AGENT_FAILED  ||
				info.getAgentStatus() == DMCodes.AGENT_WORKING ){
			     info.getAgent().stopDownload();
			}
		}
		waitForAgents();
	    Log.info(this, "checkStopCommand: All agents finished");
		downloadFile.close();
		
		if (originalStopReason == DMCodes.PAUSE_COMMAND) {
			firePausedEvent();
		} else if (originalStopReason == DMCodes.CANCEL_COMMAND) {
			fireCanceledEvent();
		} else {
		    // An exit reason sends neither the paused nor the canceled event; the exception below
		    // still ends the download.
		    Log.info(this, "Unexpected originalStopReason: " + originalStopReason);
		}	    
		Log.info(this, "SingleDownload is about to stop");
		
		throw new DMException(DMCodes.DWNLD_STOP_REQUEST);
	}

	// this method is for status reporting

	private void fireInitializingEvent() throws DMException {
		// Skipped once exiting; otherwise it sets the status and copies the agent count into the
		// request before notifying the listener.
		if (reportingStatus == DMCodes.SD_EXITING) {
			return;
		}
		reportingStatus = DMCodes.SD_INITIALIZE;
		request.setNumberOfConnections(activeAgents);

		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId,
				request, reportingStatus);
		listener.handleSingleDownloadEvent(event);
	}
	private void fireConnectingEvent() throws DMException {
		if (reportingStatus == DMCodes.SD_EXITING) {
			return;
		}
		reportingStatus = DMCodes.SD_CONNECTING;
		request.setNumberOfConnections(activeAgents);

		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId,
				request, reportingStatus);
		listener.handleSingleDownloadEvent(event);
	}

	private void fireConnectedEvent() throws DMException {
		if (reportingStatus == DMCodes.SD_EXITING) {
			return;
		}
		reportingStatus = DMCodes.SD_INITIALIZE;
		request.setNumberOfConnections(activeAgents);
		// The source size is copied into the request here, after verifySourceFileInfo has set it.
		request.setSourceFileSize(sourceSize);

		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId,
				request, reportingStatus);
		listener.handleSingleDownloadEvent(event);
	}

    private void fireTargetLocatedEvent() throws DMException {
    	Log.info(this, "fireTargetLocatedEvent");
 		if(reportingStatus == DMCodes.SD_EXITING) {
			return;
		}
		reportingStatus = DMCodes.SD_CONNECTED;
		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId, request, reportingStatus);
		listener.handleSingleDownloadEvent(event);
	}

    private void fireVerifyEvent() throws DMException {
		if(reportingStatus == DMCodes.SD_EXITING) {
			return;
		}
		reportingStatus = DMCodes.SD_INTEG_CHECK;
		request.setNumberOfConnections(activeAgents);
		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId, request, reportingStatus);
		listener.handleSingleDownloadEvent(event);
	}

    private void fireCompletedEvent()throws DMException {
		if(reportingStatus == DMCodes.SD_EXITING) {
			return;
		}
		reportingStatus = DMCodes.SD_COMPLETED_OK;
		request.setNumberOfConnections(activeAgents);
		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId, request, reportingStatus);		
		// Marking the request done is what releases the wait in handleLaunchWhenDone.
		request.setIsDone(true);
		timer.cancel();		
		listener.handleSingleDownloadEvent(event);
	}

	/**
	 * Unlike the earlier events, this one and the canceled event are sent even after an exit has
	 * set SD_EXITING.
	 */
	private void firePausedEvent()throws DMException {
		reportingStatus = DMCodes.SD_PAUSED;
		request.setNumberOfConnections(activeAgents);
		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId, request, reportingStatus);
		timer.cancel();
		reportPauseState();
		listener.handleSingleDownloadEvent(event);
	}

	private void fireCanceledEvent()throws DMException {
		reportingStatus = DMCodes.SD_CANCELLED;
		request.setNumberOfConnections(activeAgents);
		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId, request, reportingStatus);
		timer.cancel();
		reportCancelState();
		listener.handleSingleDownloadEvent(event);
	}

	/**
	 * Fatal severity gives SD_FATAL and a fatal error report; other severities give SD_FAILED, and
	 * only TYPE_ERROR adds a non-fatal report.
	 */
	private void fireErrorEvent(DMException exception) throws DMException {
		if(DMConfig.IS_IN_DEBUG_MODE){
			Log.info(this, "The " + this.getName() + " exception: " + exception.toString());
			exception.printStackTrace();
		}
		int sevirity = exception.getExcpetionSevirity();
		if (sevirity == DMCodes.TYPE_FATAL) {
			reportingStatus = DMCodes.SD_FATAL;
		    reportErrorState(true,exception.getStateReportingMsg());
		} else {
			reportingStatus = DMCodes.SD_FAILED;
			if(sevirity == DMCodes.TYPE_ERROR){
			     reportErrorState(false,exception.getStateReportingMsg());
			}
		}
		request.setNumberOfConnections(activeAgents);
		// Network, end-of-file, connection and busy-server errors of TYPE_ERROR severity become
		// SD_RETRY_AFTER in both the request and the event.
		if(sevirity == DMCodes.TYPE_ERROR && (exception.getExcpetionCode() == DMCodes.DOWNLOAD_BAD_NETWORK 
				|| exception.getExcpetionCode() == DMCodes.DOWNLOAD_EOF_ERROR 
				|| exception.getExcpetionCode() == DMCodes.DOWNLOAD_CONN_ERROR 
				|| exception.getExcpetionCode() == DMCodes.DOWNLOAD_SERVER_TOO_BUSY)) {
			request.setDownloadStatus(DMCodes.SD_RETRY_AFTER);
			reportingStatus = DMCodes.SD_RETRY_AFTER;
		}
		SingleDownloadEvent event = new SingleDownloadEvent(SingleDownloadId, request, reportingStatus, exception);
		// The timer can still be null here when fireInitializingEvent throws before
		// initializeReporting runs.
		if(timer != null) {
			timer.cancel();
		}
		downloadFile.close();
		listener.handleSingleDownloadEvent(event);
	}

	/**
	 * Registers object to receive <code>SingleDownloadEvent</code>.
	 * 
	 * @param listener The object that want to receive <code>SingleDownloadEvent</code>.
	 */
	public void register(ISingleDownloadEventListener listener) {
		this.listener = listener;
	}

	/*
	 * The following part of the code is to handle download controller events:
	 * agent completed the download agent stoped (resume required) agent failed
	 * (resume required) exception (lmp missmatch, file size mismatch, etc)
	 */
	
	
	public synchronized void hanldeAgentStatusEvent(AgentStatusEvent event) throws DMException {
	    lastReportedAgentStatus = event.getEventType();
		request.setDownloadedBytes(computeDownloadedBytes());
		request.setTransferRate(computeTransferRate());
		switch (event.getEventType()) {
		case DMCodes.AGENT_COMPLETED_OK:
			agentCompleted(event);
			break;
		case DMCodes.AGENT_FAILED:
			agentFailed(event);
			break;
		case DMCodes.AGENT_PAUSED:
			agentStoped(event);
			break;
			
		case DMCodes.AGENT_WORKING:
			//no need to do anything, just report the download status
			break;
			
		default:
		    Log.info(this, "Unknown AgentStatusEvent type: " + event.getEventType());
		}
	}

	/**
	 * A paused agent no longer counts as active, so the waiter can finish once the rest report.
	 */
	private void agentStoped(AgentStatusEvent event) throws DMException {
		synchronized (lock) {
			updateAgentStatus(event.getId(), DMCodes.AGENT_PAUSED);
			activeAgents--;
		    Log.info(this, "Agent stopped event"  );
			lock.notify();
		}
	}

	/**
	 * A failure ends the agent's count only when isFatalFailure finds its retries used up;
	 * otherwise the agent stays counted and only an error report is sent, when its severity is
	 * fatal or error.
	 */
	private void agentFailed(AgentStatusEvent event) throws DMException {
		synchronized (lock) {
			DownloadAgentInfo info = updateAgentStatus(event.getId(),
					DMCodes.AGENT_FAILED);
			if (isFatalFailure(info, event)) {
				activeAgents--;
			    Log.info(this, "Agent failed event" );
				reportErrorState(info.getAgentId(),true,event.getException().getStateReportingMsg());
				lock.notify();			
			}else{  // not a fatal error
				int sevirity = event.getException().getExcpetionSevirity();
				if(sevirity == DMCodes.TYPE_FATAL || 
				   sevirity == DMCodes.TYPE_ERROR){
				      reportErrorState(info.getAgentId(),false,event.getException().getStateReportingMsg());
				}
			}
		}
	}

	private void agentCompleted(AgentStatusEvent event) throws DMException {
		synchronized (lock) {

			updateAgentStatus(event.getId(), DMCodes.AGENT_COMPLETED_OK);
			activeAgents--;
		    Log.info(this, "Agent completed event"  );
			lock.notify();
		}
	}

	/**
	 * The length is checked first; the MD5 comparison runs only when the value is exactly 24
	 * characters long and the request's MD5 option is "true".
	 */
	private void verifyDownloadedFileIntegrity() throws DMException {
		String md5QueryUrl = null;
	    Log.info(this, "verify the downloaded file integrity");
		downloadFile.verifyDownloadedFileLength();
		String md5Value = request.getMD5();
		
		md5QueryUrl = request.getMD5QueryUrl();
		//if there is MD5 Server url change the MD5 value
		if (md5QueryUrl != null && !"".equalsIgnoreCase(md5QueryUrl)) {
			String md5ServerValue = getMD5FromServer(md5QueryUrl);
			if (md5ServerValue != null){
				md5Value = md5ServerValue;
			}
		}
		//do MD5 check only if it is set for this download
		if((md5Value != null) && (md5Value.length() == 24) && ("true".equalsIgnoreCase(request.getUseMD5()))){
			
		    Log.info(this, "verify the downloaded file integrity:  MD5=" + md5Value + "***");
			String currentMD5 = downloadFile.verifyMD5(md5Value);
			// A mismatch is reported as a failed integrity check and then raised as a fatal error.
			if (!currentMD5.equals(md5Value)) {
				reportIntegrityState("fail", md5Value,currentMD5);
				throw new DMException(DMCodes.MD5_MISMATCH,DMCodes.TYPE_FATAL,"md5 failed");

			}
			reportIntegrityState("pass", md5Value,currentMD5);
		    Log.info(this, "verify the downloaded file integrity ended ok");
			
			
		}
		
	}

	/**
	 * Returns the whole response body as text in the platform default charset, untrimmed, or null
	 * if any step throws; the connection is disconnected in every case.
	 */
	private String getMD5FromServer (String _md5QueryURL) {
		
		URLConnection urlConn = null;
		InputStream is = null;
		String md5=null;
		try {
			_md5QueryURL = DMEncoderDecoderUtil.encodeBlanks(_md5QueryURL);
		    Log.info(this, "fetching md5 from md5 server: " + _md5QueryURL);
			URL md5Url = new URL(_md5QueryURL);
			String host = md5Url.getHost();
			// Resolving the host first sends an unknown host straight to the catch, which returns
			// null.
			InetAddress.getByName(host);
			urlConn = md5Url.openConnection();
			
			((HttpURLConnection)urlConn).setRequestMethod("GET");
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);
			
			urlConn.setRequestProperty("Host",host);
			urlConn.setRequestProperty("User-Agent","AkamaiDLM");
			urlConn.setRequestProperty("Accept", "*/*");

			urlConn.connect();
			is = urlConn.getInputStream();
			BufferedInputStream bf = new BufferedInputStream(is);
			// read to the end: the reply may arrive in several parts
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Reads to end of stream, so a body that arrives in several reads is kept whole.
			for (int b; (b = bf.read()) != -1; ) {
				data.write(b);
			}
			md5 = new String (data.toByteArray());
			
		    Log.info(this, "MD5 value fetched successfully from server: " + md5);
			
			bf.close();			
			is.close();
			
		} catch (Exception ex) {
		    Log.info(this, "Exception in: SingleDownload:getMD5FromServer()");
		} finally {
			if (urlConn != null) {
				((HttpURLConnection)urlConn).disconnect();
				urlConn = null;
			}
		}
		return md5;
	}
	
	
	/**
	 * The agent id must be a key in agentsGroup.
	 */
	private DownloadAgentInfo updateAgentStatus(int agentId, int newStatus) throws DMException {		
		DownloadAgentInfo info = (DownloadAgentInfo) agentsGroup
				.get(new Integer(agentId));
		info.setAgentStatus(newStatus);	
		return info;
	}

	/**
	 * A failure is fatal once the retry count has reached AGENT_RETRIES: if that were 3, failures
	 * seen at counts 0, 1 and 2 only increment it, and the next one is fatal and stops the agent's
	 * retries.
	 */
	private boolean isFatalFailure(DownloadAgentInfo info, AgentStatusEvent event) {

		boolean fatalError = false;
		if (info.getRetries() >= DMConfig.AGENT_RETRIES) {
			info.setAgentStatus(DMCodes.AGENT_FATAL_ERROR);
			lastReportedAgentStatus = DMCodes.AGENT_FATAL_ERROR;
			lastFailedAgentException = event.getException();
		    Log.info(this, "!!!!!!!!!!!!!!!!!!!! Agent: " + info.getAgentId() + " AGENT_FATAL_ERROR ");			
			info.getAgent().stopRetries();
			fatalError = true;
		} else {
			info.incrementRetries();
		    Log.info(this, " Agent: " + info.getAgentId() + " try " + info.getRetries());		
		}
		return fatalError;
	}

	/*
	 * Makes sure size and MoifiedTime remain the same between downloads
	 */
	private void verifySourceFileInfo(ServerFileInfo fileProperties) throws DMException {

		//verify the source file length hasn't change
		if (!isNewDownload) {
			if ((request.getSourceFileSize() != -1) && (request.getSourceFileSize() != fileProperties.getSize())) {
				
				throw new DMException(DMCodes.FILESIZE_MISMATCH, DMCodes.TYPE_ERROR, "filesize mismatch");
			} 
		}
		
		sourceSize = fileProperties.getSize();
	    Log.info(this, " Size: " + sourceSize);
		request.setSourceFileSize(sourceSize);
		
		//verify the modification time for resumed downloads
		if(!isNewDownload){
			// A changed modification time is an error only when neither value is "0"; with a "0"
			// it is logged and the new value is stored.
			if(request.getLastModificationDate()!=null&&!request.getLastModificationDate().equals(fileProperties.getLastModificationDate())){
				if(!"0".equals(request.getLastModificationDate()) && !"0".equals(fileProperties.getLastModificationDate())){
					throw new DMException(DMCodes.LMT_MISMATCH,DMCodes.TYPE_ERROR,"LMT Mismatch");
				}
				Log.info(SingleDownload.class, "Last Modified Time mismatch encountered");
			}
		}
		
		request.setLastModificationDate(fileProperties.getLastModificationDate());
		
		// A resume fails if both MD5 values are set and differ; a new download adopts the server's
		// MD5 when one is given.
		if(!isNewDownload){		    
			// verify the MD5 value between resume operations only if the MD5 is set		   
			if(request.getMD5() != null && fileProperties.getMD5() != null && !request.getMD5().equals(fileProperties.getMD5())){
				throw new DMException(DMCodes.MD5_MISMATCH_RESUME,DMCodes.TYPE_ERROR,"MD5 Mismatch resume");
			}
		}else{
			if(fileProperties.getMD5() != null){
			    request.setMD5(fileProperties.getMD5());
			}
		}
	}

	/**
	 * For the Y and YD options it polls every 10 ms until the request is done, then opens the
	 * target view with the lowercased user agent.
	 */
	private void handleLaunchWhenDone() throws DMException {
		String launch = request.getLaunchWhenDone();
		if (DMConfig.INPUT_OPTION_WHEN_DONE_Y.equals(launch) || DMConfig.INPUT_OPTION_WHEN_DONE_YD.equals(launch)) {
			while (!request.isDone()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			DMUtils.launchFile(request.getTargetView(),request.getUserAgent().toLowerCase());
		}

	}
	
	public String toString(){		
		return "SingleDownloadId=" + SingleDownloadId + " sourceUrlIP=" + butlerAgent.getSourceUrlIP();
	}
	
	
	// flushed bytes plus the bytes the agents still hold in memory
	private long computeDownloadedBytes() {
		long bytes = downloadFile.getAlreadyDownloadedBytes();
		for (Iterator iter = agentsGroup.keySet().iterator(); iter
				.hasNext();) {
			Integer key = (Integer) iter.next();
			DownloadAgentInfo info = (DownloadAgentInfo) agentsGroup
					.get(key);
			bytes += info.getAgent().getNotFlashedBytes();
		}
		return bytes;
	}
	/**
	 * Bytes since the resume divided by whole elapsed seconds: 3,000,000 bytes over 12 seconds
	 * gives 250,000; under one second the rate is 0.
	 */
	private long computeTransferRate() {
		long rate = 0;
		long workingSeconds = (System.currentTimeMillis() - startTime) / 1000;
		if(workingSeconds == 0){
			rate = 0; // to avoid / by zero
		}else{
			rate = downloadFile.getDownloadedBytesSinceResume() / workingSeconds;
		}  
		return rate;
	}
	/**
	 * Single-connection servers cut the cap to 1; any other server type leaves it unchanged.
	 */
	private void computeMaximumAgents(ServerFileInfo fileProperties) {
		int serverType = fileProperties.getServerType();
		int allowedAgents = maximumAgents;
		if(serverType == DMCodes.SRV_SINGLE_CONNECTION){
            allowedAgents = 1;
		}
		maximumAgents = Math.min(maximumAgents, allowedAgents);
	}
	
	/**
	 * A daemon timer cannot keep the JVM alive; its first report runs at once, then at every
	 * SINGLE_DWNLD_REPORT_INTERVAL.
	 */
	private void initializeReporting() {
		timer = new Timer(true);

		timer.schedule(new ReportsHandler(this), 0, DMConfig.SINGLE_DWNLD_REPORT_INTERVAL);
	}

	public void setDmCodes(DMCodes m_dmCodes) {
		this.m_dmCodes = m_dmCodes;
	}

	public DMCodes getDmCodes() {
		return m_dmCodes;
	}

	/**
	 * Runs on the timer thread and sends the current status unless exiting; the one-second sleep
	 * holds up that thread, so with fixed-delay scheduling each gap grows by about a second.
	 */
	static class ReportsHandler extends TimerTask {

		final SingleDownload singleDownload;

		ReportsHandler(SingleDownload download) {
			singleDownload = download;
		}

		public void run() {
			if (singleDownload.reportingStatus != DMCodes.SD_EXITING) {

				singleDownload.request.setNumberOfConnections(
						singleDownload.activeAgents);
				SingleDownloadEvent event = new SingleDownloadEvent(
						singleDownload.SingleDownloadId,
						singleDownload.request,
						singleDownload.reportingStatus);
				try {
					singleDownload.listener.handleSingleDownloadEvent(event);
				} catch (DMException e) {
				    Log.info(this, "Problems during download status reporting: " + e);
				}				
			}
			try {
				SingleDownload.sleep(1000);
			} catch (InterruptedException e) {
				Log.info(this, "Interrupted during download status reporting");
			}
		}
	};
	/**
	 * Counts only bytes flushed to the file, not bytes the agents still hold in memory.
	 */
	public long getReceivedBytes() {
		return downloadFile.getAlreadyDownloadedBytes();
	}

	public long getCurrentByte() {
		long nextByte = getNextByte();

		return nextByte;
	}

	/**
	 * Computes the byte offset from the first missing block.
	 *   
	 * The function returns the logical next byte as 0, in case the 
	 * downloadInfo is null.
	 * 
	 */
	public long getNextByte() {
		// With the first missing block at 5 and a flush size of 100,000 the result is (5-1) ×
		// 100,000 = 400,000; a first missing block of 0 gives 0.
		long currentByte = 0;

		if (downloadFile.getDownloadInfo() != null){
			long nextBlock = downloadFile.getDownloadInfo().getMissingSection(0).fromBlock;
			if(nextBlock > 0){
				currentByte = (nextBlock - 1) * request.getFlushSize();
			}
		}
		return currentByte;
	}
	
	public boolean isResume() {
		return isResume;
	}

	/**
	 * Synchronized on this object, the same monitor as hanldeAgentStatusEvent, not on lock.
	 */
	public synchronized boolean isResumeRequestInitiated() {
		return resumeRequested;
	}

	public synchronized void setResumeRequestInitiated(boolean resumeRequestInitiated) {
		this.resumeRequested = resumeRequestInitiated;
	}

}
