package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class implements a Thread for downloading a range of blocks of a file
 * from a url into a download file.
 * <p>
 * Note: the constructor takes a threadName field that is used to name the thread
 * for showing in debug
 */

/*
 * The "run" method executes the "agentTask" method till the task finishes normally, a 
 "stop" interruption arrives or retries are stopped. Following are the task aspects of "Agent" object:

1. creating a connection to the file download object
2. creation of the input stream
3. download file loop

Each of these steps may encounter an error condition or interrupt while being called. 
All these exceptions are collected and processed by the "agentTask" method. In case of error 
the agent fires its "Error" event to the listener and tries again. On normal completion 
a "Completed" event is fired to the manager who takes care of the surrounding DM. 
In case of "stop" requests the agent will "fireAgentStoppedEvent()" and stop retrying.
 *
 */

public abstract class DownloadAgent extends Thread {

    protected long notFlashedBytes; // the number of bytes read to the memory buffer
    // and are not flashed to disk yet.
    protected long fromByte; // the first byte to get from source URL
    protected long toByte; // the ending offset of the last block to get from source URL
    protected URL sourceUrl; // the URL of the downloadable file
    protected URL sourceUrlIP; // the URL of the downloadable file with IP address as host(without host redirection- if ever)
    protected URLConnection connection; // the open connection object to be used with the HTTP comands
    protected long timeStamp; // last time a status update was reported (comes from current System time) 
    protected IAgentStatusListener agentListener;
    protected InputStream in;

    /**
     * stop makes the next checkLifeCycle throw code 100; stopRetries is read only at the top of
     * the retry loop, so a running attempt continues.
     */
    private volatile boolean stop = false,stopRetries=false;
    protected int id;


    protected DownloadFile downloadFile;
    protected long fromBlock;
    protected long firstBlockToDownload;
    protected long firstByteToDownload;
    protected long toBlock;
    protected long flushSize;


    protected Byte firstByteData = null;

    /**
     * The constructor to be called by all the derived classes
     */
    public DownloadAgent(URL url, URL urlIP, String threadName,int id) {
        super(threadName);
        this.sourceUrlIP = urlIP;
        this.sourceUrl = url;
        this.id = id;
    }

    /**
     * This method creates the plain URLConnection
     */
    public abstract void createConnection() throws DMException;

    /**
     * This method closes the plain URLConnection
     */

    public abstract void closeConnection();

    /**
     * This method creates the Plain Input Stream
     */
    public abstract InputStream getInputStream() throws DMException;

    public abstract ServerFileInfo collectServerFileInfo() throws DMException;
    public abstract void getFileFirstByte(ServerFileInfo bean) throws DMException;


    /**
     * Represents all agent specific initializations.
     */
    public void init(long fromBlock, long toBlock, long flushSize, DownloadFile downloadFile, Byte firstByteData){
        this.fromBlock = fromBlock;
        // firstBlockToDownload and firstByteToDownload keep the original start, while fromBlock
        // and fromByte advance as blocks are written.
        this.firstBlockToDownload = fromBlock;
        this.toBlock = toBlock;
        this.flushSize = flushSize;
        this.fromByte = downloadFile.blockBeginingOffset(fromBlock);
        this.firstByteToDownload = fromByte;
        this.toByte = downloadFile.blockEndingOffset(toBlock);
        this.downloadFile = downloadFile;
        // The prefetched byte belongs at file offset 0, so it is kept only when this range starts
        // at block 0.
        if (fromBlock==0)
        this.firstByteData = firstByteData;
    }

    /**
     * Logs the start of the agent and runs its download task.
     */
    public void run() {
        Log.info(this, "Agent " + this.getName() + " started");
        agentTask();
    }

    /**
     * Retries have no count limit and no delay. Each pass reopens the connection and stream, and
     * reading restarts at fromBlock, so blocks already written are not read again.
     */
    public void agentTask() {
        int y=0;
        while (!stopRetries) {
            y++;
            try {
                this.createConnection();
                checkLifeCycle(); // place check for external interruption (stop command)
                this.in = getInputStream();
                checkLifeCycle(); // place check for external interruption (stop command)
                this.readTheSourceFile(this.in);
                fireAgentCompletedEvent();
                break;
            } catch (DMException dmx) {
                Log.info(this, "Thread " + this.getName() + " caught exception " + dmx);
                    // Only code 100, the stop signal, ends the loop; any other DMException fires
                    // an error event and then retries.
                    if (shouldHalt(dmx)) {
                        break; //don't attempt again
                    }
            }
        }
    }

    /**
     * Listener failures are logged and swallowed. If firing the stopped event throws, halt stays
     * false and the loop retries, and the set stop flag throws again at the next checkLifeCycle.
     */
    private boolean shouldHalt(DMException ex){
        //must be returned in stopping scenario only
        boolean halt = false;

        try {
            if (ex.getExcpetionCode() == DMCodes.DWNLD_STOP_REQUEST) {
                Log.info(this, "Agent "+this.getName()+ " is stopped ");
                fireAgentStoppedEvent();
                halt = true;
            } else {
                fireAgentErrorEvent(ex);
            }
        } catch (DMException e){
            Log.info(this, "Agent "+this.getName()+ " failed during error handling : "+e);
        }
        return halt;
    }

    /**
     * This method downloads the source file from the current block into the download file,
     * one block at a time. While reading, it periodically fires status update events and
     * throws a stop exception if a STOP command arrived during the loop execution.
     */
    private void readTheSourceFile(InputStream in) throws DMException {
        this.timeStamp = System.currentTimeMillis();
        // the data buffer holds one block (flushSize bytes)
        byte[] block = new byte[(int) flushSize];
        int blockIndex = 0;
        int bytesRead = 0;
        boolean firstByteUsed = false;
        this.notFlashedBytes = 0;
        // The byte passed to init fills slot 0 and counts as read. It is cleared so it is used
        // only once.
        if ((firstByteData!=null) && (this.fromBlock==0)){
          block[blockIndex] = firstByteData.byteValue();
          firstByteData = null;
          firstByteUsed = true;
          blockIndex++;
          bytesRead++;
          this.notFlashedBytes++;
        }

        int bytesToRead = 0;
        long currentBlockIndex = fromBlock;

        // This loop reads the rest of the file data. To be more precise, it 
        // reads "flushSize" amount of data in chunks of at most 200 bytes,
        // then flushes the block into the download file.
        while (currentBlockIndex<=toBlock){

            checkLifeCycle(); // place check for external interruption (stop command)
            while (bytesRead > -1 && blockIndex<flushSize) { // Read and flush.   
                checkLifeCycle(); // place check for external interruption (stop command)

                // Example: with flushSize 1000 and blockIndex 900, the read asks for 100 bytes.
                bytesToRead = (int) Math.min(DMConfig.AGENT_DOWNLOAD_CHUNK_SIZE, flushSize-blockIndex);
                if (firstByteUsed){
                  firstByteUsed=false;
                  // After the prefetched byte the first read asks for 199 bytes, so 1 + 199 keeps
                  // chunk ends on multiples of 200.
                  if (bytesToRead==DMConfig.AGENT_DOWNLOAD_CHUNK_SIZE) bytesToRead--;
                }
                try {
                    bytesRead = in.read(block, blockIndex, bytesToRead);
                }
                catch (IOException e) {
                    Log.info(this, "Thread " + this.getName() + " handling exception " + e);
                    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, e);
                }
                if (bytesRead == -1) {
                    // EOF before the block's real length (shorter for the last block) is an error,
                    // so the retry fetches the rest.
                    if (blockIndex < downloadFile.blockEndingOffset(currentBlockIndex) - downloadFile.blockBeginingOffset(currentBlockIndex) + 1) {
                        throw new DMException(DMCodes.DOWNLOAD_EOF_ERROR,DMCodes.TYPE_ERROR,"EOF encounterd");
                    }
                }
                // A read of 0 bytes makes no progress and loops again.
                if (bytesRead > 0){
                    blockIndex += bytesRead;
                    notFlashedBytes += bytesRead;
                    handleIntervalReports();
                }
            }
            Log.info(this, "flushing block size= " + blockIndex + " block Index= " + currentBlockIndex);
            // Only blockIndex bytes are written, so a short final block is written at its real
            // length.
            downloadFile.write(currentBlockIndex, block, blockIndex);
            this.notFlashedBytes = 0;
            currentBlockIndex ++;
            // Advancing here makes a retry resume at the first block not yet written.
            fromBlock = currentBlockIndex;
            fromByte = downloadFile.blockBeginingOffset(fromBlock);
            blockIndex = 0;
        }
    }

    /**
     * This method fires an Agent Status Event when more than 1000 milli seconds
     * have passed since the last report. Its purpose is to collect data for
     * bandwith utilization and other usage statistics reports
     */

    private void handleIntervalReports() throws DMException {
        // Report every once in a while the status
        if (System.currentTimeMillis() - timeStamp > DMConfig.AGENT_STATUS_REPORT_INTERVAL){
            timeStamp = System.currentTimeMillis();
            fireAgentStatusUpdateEvent();
        }
    }

    /**
     * This event is fired whenever a progress report is needed to be shown
     * their is a minimum in use since even minimal statistics data can cause a
     * problem in busy high bandwidth systems!
     */
    private void fireAgentStatusUpdateEvent() throws DMException {
        // Carries only the id and type; progress is available through getNotFlashedBytes.
        AgentStatusEvent agtStatusEvt = new AgentStatusEvent(this.id, DMCodes.AGENT_WORKING);
        agentListener.hanldeAgentStatusEvent(agtStatusEvt);
    }

    /**
     * This event is fired whenever the Manager needs to be informed that this
     * Agent has completed the last step of its download.
     */
    private void fireAgentCompletedEvent() throws DMException {
        // The connection is closed before the listener is notified, and the same holds for the
        // stopped and error events.
        closeConnection();
        AgentStatusEvent agtStatusEvt = new AgentStatusEvent(this.id, DMCodes.AGENT_COMPLETED_OK);
        agentListener.hanldeAgentStatusEvent(agtStatusEvt);
    }

    /**
     * This event is fired whenever the Manager needs to be informed that this
     * Agent has stopped to work on the download.
     */
    private void fireAgentStoppedEvent() throws DMException {
        closeConnection();
        AgentStatusEvent agtStatusEvt = new AgentStatusEvent(this.id, DMCodes.AGENT_PAUSED);
        agentListener.hanldeAgentStatusEvent(agtStatusEvt);
    }

    /**
     * This event is fired whenever the Manager needs to be informed that this
     * Agent has encountered a problem.
     */
    private void fireAgentErrorEvent(DMException e) throws DMException {
        Log.info(this, "The " + this.getName() + " exception: " + e.toString());
        closeConnection();
        AgentStatusEvent agtStatusEvt = new AgentStatusEvent(this.id, DMCodes.AGENT_FAILED, e);
        agentListener.hanldeAgentStatusEvent(agtStatusEvt);
    }

    /**
     * Method: This methos allows the maanger to register itself to agent events
     */
    public void register(IAgentStatusListener mgr) {
        // Must be called before start. The fire methods use agentListener without a null check,
        // and agentTask catches only DMException.
        agentListener = mgr;
    }

    /**
     * This method is to allow external components to stop the download
     */
    public void stopDownload(){
        // Takes effect only at the next checkLifeCycle, so a read that is blocking delays the
        // stop.
        this.stop = true;
    }

    /**
     * This method throws a stop exception if a stop command came from outside
     */
    public void checkLifeCycle() throws DMException {
        if (stop){
            Log.info(this, "Thread " + this.getName() + " is about to stop");
            throw (new DMException(DMCodes.DWNLD_STOP_REQUEST));
        }
    }

    public int getId_2() {
        return this.id;
    }

    public void stopRetries(){
        Log.info(this, " stopRetries");
        stopRetries = true;
    }

    /**
     * Bytes in the current block not yet written. The count resets when each attempt starts and
     * after each write.
     */
    public long getNotFlashedBytes(){
        return this.notFlashedBytes ;
    }

    public URL getSourceUrlIP() {
        return sourceUrlIP;
    }

    public URL getSourceUrl(){
        return this.sourceUrl;
    }


    /**
     * Reports use the IP-based URL rather than sourceUrl.
     */
    protected URL getStateReportingURL(){
        return getSourceUrlIP();
    }
}
