package com.akamai.dm.queue;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMEncoderDecoderUtil;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class handles all the parameters required for downloading a single file from
 * URL.
 */
public class DownloadRequestParams implements Serializable {

    /**
     * Key to be found to set the source URL in the URL list
     */
    private static final transient String URL_TAG = ";DMURL=";
    /**
     * Key to be found to set the url status in the URL list
     */
    private static final transient String STATUS_TAG = ";DMSTS=";

    /**
     * Key to be found to set the target file name in the URL line
     */
    private static final transient String TARGET_TAG = ";DMTRGT=";

    /**
     * Key to be found to set the filesize in the URL list
     */
    private static final transient String FILESIZE_TAG = ";DMFSZ=";

    /**
     * Key to be found to set the md5 attribute in the URL line
     */
    private static final transient String MD5_TAG = ";DMMD5=";

    /**
     * Key to be found to set the useMD5 attribute in the URL line
     */
    private static final transient String USE_MD5_TAG = ";DMUSEMD5=";

    /**
     * This new key is to be used for State Reporting
     */
    private static final transient String USE_STATE_REPORTING_TAG = ";DMUSESTATEREPORTING=";

    /**
     * Key to be found to set the logo attribute in the URL line
     */
    private static final transient String LOGO_TAG = ";DMLOGO=";

    /**
     * Key to be found to set the provider name attribute in the URL line
     */
    private static final transient String PROVIDER_TAG = ";DMPROV=";
    /**
     * Key for the jscomm value; setJSComm ignores a blank value.
     */
    private static final transient String JSCOMM_TAG = ";DMJSCOMM=";

    /**
     * Key to be found to set the referer attribute in the URL line
     */
    private static final transient String REFERER_TAG = ";DMREFER=";

    /**
     * Key to be found to set the launch attribute in the URL line
     */
    private static final transient String LAUNCH_TAG = ";DMLAUNCH=";

    /*
     * Key to be found to set whether the file is resumable in the URL line
     */
    private static final transient String RESUME_TAG = ";DMRES=";

    /*
     * Key to be found to set whether the query string is disregarded in the URL line
     */
    private static final transient String DISREGARD_QRY_TAG = ";DMDRGDQRY=";

    /*
     * Key to be found to set the Last-Modification timestamp in the URL line
     */
    private static final transient String LMT_TAG = ";DMLMT=";

    /*
     * Key to be found to set the flag that indicates if a target file has been allocated
     * for this request
     */
    private static final transient String ALLOC_TAG = ";DMALC=";

    /*
     * Key to be found to set the maximum number of connections
     */
    private static final transient String MAXCON_TAG = ";DMMXC=";

    /*
     * Key to be found to set the flush buffer size
     */
    private static final transient String FLUSHSIZE_TAG = ";DMFLUSHSIZE=";

    /*
     * Key to be found to set the request block size
     */
    private static final transient String REQUESTSIZE_TAG = ";DMREQUESTSIZE=";

    /*
     * Key to be found to set the initial view (summary,single,none)
     */
    private static final transient String SINGLEVIEW_TAG = ";DMVIEW=";

    /*
     * Key to be found to set the user agent
     */
    private static final transient String USERAGENT_TAG = ";DMUSRAGNT=";
    /**
     * Key for the recovery flag. It is parsed with Boolean.valueOf, so only "true" sets
     * isRecovery.
     */
    private static final transient String RECOVERY_TAG = ";DMRCVRY=";

    /*
     * Key to be found to set the recovery url
     */
    private static final transient String RECOVERYURL_TAG = ";DMRCVRYURL=";

    /*
     * Key to be found to set the language
     */
    private static final transient String LANGUAGE_TAG = ";DMLANGUAGE=";


    /** Key to be found to set the report request id tag in the URL line */
    private static final transient String REPORT_RQUEST_ID_TAG = ";DMREPORTREQUESTID=";
    /** Key to be found to set the elapsed time tag in the URL line */
    private static final transient String ELAPSED_TIME_TAG = ";DMELAPSEDTIME=";
    /** Key to be found to set the number of errors tag in the URL line */
    private static final transient String NUMBER_OF_ERRORS_TAG = ";DMNUMBEROFERRORS=";

    /** Key to be found to set the current byte tag in the URL line */
    private static final transient String CURRENT_BYTE_TAG = ";CURRENTBYTE=";

    /** Key to be found to set the block table metadata , i.e. blocks info */
    private static final transient String BLOCKS_TABLE_METADATA_TAG = ";BLOCKS_TABLE_METADATA=";

    /** Key to set the bundle enabled flag */
    private static final transient String IS_BUNDLE_ENABLED = ";ISBUNDLEENABLED=";

    /**Key to set the bundle last file flag which is to launch without ordering.*/
    private static final transient String BUNDLE_LAUNCH_WITHOUT_ORDERING = ";BUNDLELAUNCHWITHOUTORDERING=";

    /**URl for next file to download in the Bundle.*/
    private static final transient String NEXT_IN_THE_BUNDLE = ";NEXTINTHEBUNDLE=";

    /**URl for previous file to download in the Bundle.*/
    private static final transient String PREV_IN_THE_BUNDLE = ";PREVINTHEBUNDLE=";

    /**Key to define whether the download is part of the bundle.*/
    private static final transient String BUNDLE_IDENTIFIER = ";BUNDLEIDENTIFIER=";

    /** tell map, true when Swoosh is enabled by target, false otherwise **/
    private boolean swooshEnabled = false;

    /** tell map, true when to be installed only by target, false otherwise */
    private boolean swooshInstall = false;
    
    /*
     * Keys to be found in the props file
     */
    private static final String URL_KEY = "url";
    private static final String FILESIZE_KEY = "filesize";
    private static final String TARGET_KEY = "target";
    private static final String STATUS_KEY = "dsState";
    private static final String LOGO_KEY = "logoURL";
    private static final String LANGUAGE_KEY = "language";
    private static final String PROVIDER_KEY = "providerName";
    private static final String JSCOMM_KEY = "jscomm";
    private static final String REFERER_KEY = "referer";
    private static final String LAUNCH_KEY = "launch";
    private static final String RESUME_KEY = "resumableCode";
    private static final String DISREGARD_QRY_KEY= "ignoreQuery";
    private static final String LMT_KEY = "lmt";
    private static final String MD5_KEY = "md5";
    private static final String USE_MD5_KEY = "useMD5";
    private static final String USE_STATE_REPORTING_KEY = "useStateReporting";
    private static final String USE_DESKTOP_ICON_KEY = "icon";

    private static final String ALLOC_KEY = "targetAllocated";
    private static final String MAXCON_KEY = "maxCon";
    private static final String FLUSHSIZE_KEY = "flushSize";
    private static final String REQUESTSIZE_KEY = "requestSize";
    private static final String SINGLEVIEW_KEY = "initialView";

    private static final String USERAGENT_KEY = "userAgent";
    private static final String RECOVERY_KEY = "recoverySupported";
    private static final String RECOVERYURL_KEY = "recoveryUrl";

    private static final String REPORT_RQUEST_ID_KEY = "dsRequestIdentifier";
    private static final String ELAPSED_TIME_KEY = "elapsedTime";
    private static final String NUMBER_OF_ERRORS_KEY = "dsErrorCount";
    private static final String CURRENT_BYTE_KEY = "dsCurrentByte";
    private static final String RECEIVED_BYTES_KEY = "dsReceivedBytes";
    private static final String BLOCKS_TABLE_METADATA_KEY = "blocksTableMetadata";
    
    /** attribute tag for swooshEnabled , internal use */
    private static final transient String SWOOSH_ENABLED_TAG_KEY= "swooshEnabled";
    
    /* attribute tag for swooshInstall, internal use */
    private static final transient String SWOOSH_INSTALL_TAG_KEY = "swooshInstall";

    private static final String IS_BUNDLE_ENABLED_KEY = "bundleEnabled";
    private static final String BUNDLE_IDENTIFIER_KEY = "bundleIdentifier";
    private static final String BUNDLE_LAUNCH_WITHOUT_ORDERING_KEY = "bundleLaunchWithoutOrdering";
    private static final String NEXT_IN_THE_BUNDLE_KEY = "nextURLIdentifier";
    private static final String PREV_IN_THE_BUNDLE_KEY = "prevURLIdentifier";

    /*
     * Key to be found to set whether the file can be overwritten in the props file
     */
    private static final String OVERWRITE_KEY = "downloadOverwrite";

    /** Bundle Last File Launch Extension */
    private String bundleLaunchExt = "";

    //     general arguments of the request

    /**
     *  URL of the file to download
     */
    private String source;

    /**
     * location where downloaded conetent is to be stored
     */
    private String target;

    /**
     * Flag, if === true, calulates MD5 of the file, and use it to verify the downloaded file
     */
    private String useMD5;

    /**
     * Flag, if === true, use state reporting to send downlod state              
     */
    private String useStateReporting;


    /**
     * Flag, if === true, use DesktopIcon
     */
    private String useDesktopIcon;

    /**
     * The MD5 signature as passed from the caller, for verification of the downloaded file
     */
    private String MD5;
    /**
     * Set only through setMD5QueryUrl, which ignores blank values, and copied into every bundle
     * entry.
     */
    private String MD5QueryUrl;

    /**
     * The Image url passed by calling script.
     * This will be used during the error processing as well as to display the image in success page.
     */
    private String logoURL;

    /**
     * The Provider Name which is to be displayed on the success page.
     */
    private String providerName;
    private String jscomm;

    /**
     * The referer to be send in the HTTP Header of the download request
     */
    private String referer;

    /**
     * if == yes DM shall launch the view after completion of a view.
     */
    private String launchWhenDone;
    /**
     * Stored exactly as given. isCloseWhenDone treats only "yes" and "yesdis" as true.
     */
    private String closeWhenDone;

    /**
     * The raw code as received; only "0" turns resumable off.
     */
    private String resumableCode;

    /**
     * if == true DM shall ignore the query string in the url to download. If design false then it shall consider query string while downloading.
     */
    private boolean disregardQuery;

    /**
     * Provides the useragent name
     */
    private String userAgent;

    /**
     * if == true then this is a recovery request
     */
    private boolean isRecovery;

    /**
     * provides the url an alternative dormant request should be sent
     * in case of recovery
     */
    private String recoveryUrl;
    private String language;

    /**
     * size of the file
     */
    private long sourceFileSize = -1;

    /**
     * last modification time of the file: passed by calling funcion
     */
    private String lastModificationDate;

    /**
     * maximum number of connections that this download can use
     */
    private int maximumConnections = DMConfig.MAX_AGENTS;

    /**
     * flag: if == true, the target has been reserved for use by this download
     */
    private boolean isTargetAllocated = false;

    /**
     * indicates the view to be popped up on completion of the download
     */
    private String initialView;

    /**
     * If true single view is to be popped up
     * if false, summary view will be popped up
     * by default summary view will be popped up
     */
    private boolean isSingleView = false;

    /**
     * name of the file (not including any path) as taken from the URL
     */
    private String sourceFileName;

    /**
     * the name of the file (not including any path_) that is allocated on the target location
     * (if isTargetAllocated == true).
     * This name deos not changes as the file is downloaded, nor if it is finally renamed on completion.
     * It is usefull for built-in OS commands (like open file or remove fiel etc) on the file.
     */
    private String targetFileName;

    /**
     * the full-path name of the file (the name of the target file as perceived by the operating system)
     */
    private String targetFileView;

    /**
     * number of bytes (offset) from the beginning of the file that have been downloaded so far
     */
    private long downloadedBytes = 0;

    /**
     * status of the download.
     */
    private int downloadStatus = DMCodes.SD_PRE;

    /**
     * flag: if == true, the download supports resuming
     */
    private boolean resumable = true;

    /**
     * flag: if == true, the target file is to be removed at the time of cancelling the download
     */
    private boolean deleteTargetOnExit = false;

    /**
     * number of active connections
     */
    private int numberOfConnections = 0;

    /**
     * maximum number of bytes to collect in buffers before flushing them to the disk
     */
    private long flushSize = DMConfig.RECOMENDED_BYTES_FLUSH_SIZE_PER_AGENT;			// flush every 50KB

    /**
     * the maximum number of bytes per block-request
     */
    private long requestSize = DMConfig.RECOMENDED_BYTES_REQUEST_SIZE_PER_AGENT;   // 512 KB

    /**
     * transfer rate of the download
     */
    private long transferRate = 0;

    /**
     * cookies to send in request
     */
    private String cookies = null;

    /**
     * Unique request id for the download
     */
    private String stateReportUniqueID;

    /** time elapsed when download pasued or stopped */
    private String elapsedTime = "0";

    /** number of errors occured for this url */
    private String numberOfErrors = "0";

    /**
     * Non Clearable
     */
    private long currentByte = 0;

    /**
     * N.B. This parameter is passed through on StopReporting call
     * SIS must parse it and send it back as is on StartReporting
     *
     * Identify blocks that make up this sparse file
     *
     * Blocks are identified by their FileOffset and BlockLength,
     * use delimeter to separate each block in the format
     * offset:length:offset:length....etc
     *
     * colon seperator is reserved for altering format in future and
     * allow feature of encrypting data
     *
     */
    private String blocksTableMetadata = "";

    /** keep track of retry attempts for this file, assume to be 8 max **/
    private int retryAttempts = 0;

    /**
     * The remaining seconds for this file to retry download.
     * When this varialbe is non-zero, this file is waiting to start
     * the download -- in other words, all other files should not change
     * retry variables.
     *
     * Preferences for sending requests:
     * 1- First Retry, then fresh requests.
     * 2- Shorter waiting time first.
     */
    private volatile int secondsRemaining = 0;

    /**
     * If true then the download url to which this parameters belong
     * forms a part of a bundle else this parameter will be false.
     */
    private boolean bundleEnabled = false;

    /**
     * Contains the details for the bundle download.
     */
    private String bundleDetails = null;

    /**
     * Written and read back only when bundleEnabled is true.
     */
    private int bundleIdentifier;
    
    /**
     * prev and next form the doubly linked chain built by setBundleDetails. setPrev and setNext
     * keep the identifier strings in step with them.
     */
    private DownloadRequestParams prev = null;
    
    

    /**
     *  The next urlid for the current UrlRequest parameters.
     */
    private DownloadRequestParams next = null;
    /**
     * The neighbours' source URLs as text. Unlike the object links, these are written by
     * unmarshalData and read back by both parsing constructors.
     */
    public String nextURLIdentifier = null;
    public String prevURLIdentifier = null;
    /**
     * One of first, last, on or off. Any value other than "off" makes isDone wait for earlier
     * entries.
     */
    private String bundleLaunchWithoutOrdering = DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_OFF;
    private boolean orderingEnabled = false;
    private boolean noOrderOnly = false;
    /**
     * setBundleDetails reads this to decide whether noorderonly entries are dropped.
     */
    private boolean orderingSupported = false;

    private boolean isSingleDownloadDone = false;

    /**
     * Corrsponding URL parameter will be downloaded only if toBeDownloaded parameter is set.
     */
    private boolean toBeDownloaded = true;

    /**
     * Set through setForceDownload, which keeps it false for a launch-last file until the rest of
     * the chain allows it.
     */
    private boolean forceDownload = false;
    
    /** Whether domain manager can overwrite this download or not **/
    private boolean canBeOverWrittenFlag = false;


    /** the immediate (stop or waitForEver or not used) command to execute for this download */
    private int stopCommand = DMCodes.GO_ON_COMMAND;

    private boolean dummyBundleParameter = false;

    /** request parameter's state reporting version */
    private String stateReportingVersion = "1";

    //     constructors and basic setters and getters
    /**
     * empty constructor
     */
    public DownloadRequestParams() {
    }


    /**
     * Constructor that sets source and sourceName
     * @param source the source string to parse to create the whole request
     */
    public DownloadRequestParams(final String source, final boolean firstReq) {
    	
        // This overload takes a bare URL, while the single-String constructor parses a tagged
        // line. Only source and sourceFileName are set; everything else keeps its field default.
        this.source = source;
        sourceFileName = DMUtils.extractSourceFileName(this.source);
        
    }
    
     /**
     * Constructor sets source, target and other requestParameter.
     * @param prevRequest the request whose parameters are copied
     */
    public DownloadRequestParams(final DownloadRequestParams prevRequest) {

	    // Most values go through the setters, so their rules apply again, e.g. a null useMD5
	    // becomes "true". downloadStatus, sourceFileSize, downloadedBytes and lastModificationDate
	    // are not copied and keep their defaults.
	    source = prevRequest.getSource();
    	sourceFileName = prevRequest.getSourceFileName();
    	setTarget(prevRequest.getTarget());
    	targetFileName = prevRequest.getTargetFileName();    	

    	// set the intended file name after a possible rename failure...
    	targetFileView = prevRequest.getTargetView();		
    	
    	setMD5(prevRequest.getMD5());
    	setUseMD5(prevRequest.getUseMD5());
    	setUseStateReporting(prevRequest.getUseStateReporting());
    	setStateReportingVersion(prevRequest.getStateReportingVersion());
    	
    	setUseDesktopIcon(prevRequest.getUseDesktopIcon());
    	setMD5QueryUrl(prevRequest.getMD5QueryUrl());
    	setLogoURL(prevRequest.getLogoURL());
    	setLanguage(prevRequest.getLanguage());
    	setProviderName(prevRequest.getProviderName());
    	setJSComm(prevRequest.getJSComm());
    	setReferer(prevRequest.getReferer());
    	setLaunchWhenDone(prevRequest.getLaunchWhenDone());
    	setCloseWhenDone(prevRequest.getCloseWhenDone());
    	setResumableCode(prevRequest.getResumableCode());
    	setTargetAllocated(prevRequest.isTargetAllocated());
    	setMaximumConnections(prevRequest.getMaximumConnections());
    	setFlushSize(prevRequest.getFlushSize());
    	setRequestSize(prevRequest.getRequestSize());
    	setInitialView(prevRequest.getInitialView());
    	setUserAgent(prevRequest.getUserAgent());
    	setRecoveryUrl(prevRequest.getRecoveryUrl());

    	setStateReportUniqueID(prevRequest.getStateReportUniqueID());
    	setCurrentByte(prevRequest.getCurrentByte());
    	setBlocksTableMetadata(prevRequest.getBlocksTableMetadata());

    	setNumberOfErrors(prevRequest.getNumberOfErrors());
    	setElapsedTime(prevRequest.getElapsedTime());

    	isRecovery = prevRequest.isRecovery;
    	disregardQuery = prevRequest.disregardQuery;

    	bundleEnabled = prevRequest.bundleEnabled;
    	bundleDetails = prevRequest.bundleDetails;
    	bundleLaunchWithoutOrdering = prevRequest.bundleLaunchWithoutOrdering;
    	isSingleDownloadDone = prevRequest.isSingleDownloadDone;

    	// next and prev are shared references. The copy points at the same neighbours, but those
    	// neighbours still point at prevRequest.
    	next = prevRequest.next;
    	prev = prevRequest.prev;
    	prevURLIdentifier = prevRequest.prevURLIdentifier;
    	nextURLIdentifier = prevRequest.nextURLIdentifier;
    	bundleIdentifier = prevRequest.bundleIdentifier;
    	bundleLaunchExt = prevRequest.bundleLaunchExt;
    	canBeOverWrittenFlag = prevRequest.canBeOverWrittenFlag;

    	//SWOOSH data
    	swooshEnabled = prevRequest.swooshEnabled;
    	swooshInstall = prevRequest.swooshInstall;
    	stopCommand = prevRequest.stopCommand;
    }
    
    public void setCurrentByte(long currentByte) {
        this.currentByte = currentByte;
    }

    /**
     * Constructor that sets all the parameters of the DownloadReqeustParams
     * from a property file.
     *
     * @param dlmProperties property file created from the incoming command
     * @throws DMException incase of any error.
     */
    public DownloadRequestParams(final Properties dlmProperties) throws DMException {

        String tmp = "";

        source = dlmProperties.getProperty(URL_KEY, "");
        sourceFileName = DMUtils.extractSourceFileName(source);

        tmp = dlmProperties.getProperty(FILESIZE_KEY, "");
        try {
            // A missing or non-numeric filesize fails the whole request with DMException(14).
            // Flush and request sizes instead fall back to their defaults.
            final long len = new Long(tmp).longValue();
            setSourceFileSize(len);
        } catch (final Exception e) {
            Log.info(this, "Corrupted FILESIZE_KEY value: " + tmp);
            throw new DMException(DMCodes.INVALID_URL);
        }

        // Here the target is applied before bundleEnabled is read further down, so
        // setTargetParameters takes the single-file path in this constructor. Source must already
        // be set, because the desktop and Auto cases read it.
        tmp = dlmProperties.getProperty(TARGET_KEY, "");
        setTargetParameters(tmp);

        tmp = dlmProperties.getProperty(STATUS_KEY, "");
        try {
            int status = new Integer(tmp).intValue();
            // Any status other than 6 or 15 is stored as 1.
            if (status != DMCodes.SD_FAILED && status != DMCodes.SD_QUEUED) {
                status = DMCodes.SD_PAUSED;
            }
            setDownloadStatus(status);

        } catch (final Exception e) {
            Log.info(this, "Corrupted STATUS_KEY value: " + tmp);
            throw new DMException(DMCodes.INVALID_URL);
        }

        tmp = dlmProperties.getProperty(LOGO_KEY, "");
        setLogoURL(tmp);

        tmp = dlmProperties.getProperty(LANGUAGE_KEY, "");
        setLanguage(tmp);

        tmp = dlmProperties.getProperty(PROVIDER_KEY, "");
        setProviderName(tmp);

        tmp = dlmProperties.getProperty(JSCOMM_KEY, "");
        setJSComm(tmp);

        tmp = dlmProperties.getProperty(REFERER_KEY, "");
        setReferer(tmp);

        tmp = dlmProperties.getProperty(LAUNCH_KEY, "");
        setLaunchWhenDone(tmp);

        tmp = dlmProperties.getProperty("closeWhenDone", "");
        setCloseWhenDone(tmp);

        tmp = dlmProperties.getProperty(RESUME_KEY, "");
        setResumableCode(tmp);

        tmp = dlmProperties.getProperty(DISREGARD_QRY_KEY, "");
        // Boolean.valueOf is true only for "true" in any case. An empty, missing or "yes" value
        // gives false.
        setDisregardQuery((Boolean.valueOf(tmp)).booleanValue());

        tmp = dlmProperties.getProperty(LMT_KEY, "");
        setLastModificationDate(tmp);

        tmp = dlmProperties.getProperty(MD5_KEY, "");
        setMD5(tmp);

        tmp = dlmProperties.getProperty(USE_MD5_KEY, "");
        setUseMD5(tmp);

        tmp = dlmProperties.getProperty(USE_STATE_REPORTING_KEY, "");
        setUseStateReporting(tmp);

        // read SR version
        tmp = dlmProperties.getProperty("stateReportingVersion", "1");
        // Unlike the other keys, this one defaults to "1" when absent.
        setStateReportingVersion(tmp);

        tmp = dlmProperties.getProperty(USE_DESKTOP_ICON_KEY, "");
        setUseDesktopIcon(tmp);

        tmp = dlmProperties.getProperty(ALLOC_KEY, "");
        setTargetAllocated((Boolean.valueOf(tmp)).booleanValue());

        tmp = dlmProperties.getProperty(MAXCON_KEY, "");
        try {
            final int len = new Integer(tmp).intValue();
            setMaximumConnections(len);
        } catch (final Exception e) {
            Log.info(this, "Corrupted MAXCON_KEY value: " + tmp);
            throw new DMException(DMCodes.INVALID_URL);
        }

        tmp = dlmProperties.getProperty(FLUSHSIZE_KEY, "");
        try {
            // The property value is taken as bytes, not kilobytes as in setFlushSize(String). A
            // missing or non-int value is only logged, and the 51200 default stays.
            final int len = new Integer(tmp).intValue();
            setFlushSize(len);
        } catch (final Exception e) {
            Log.info(this, "no FLUSHSIZE_KEY value: " + tmp);
        }

        tmp = dlmProperties.getProperty(REQUESTSIZE_KEY, "");
        try {
            // Bytes as in the flush size; a missing or non-int value keeps the 524288 default.
            final int len = new Integer(tmp).intValue();
            setRequestSize(len);
        } catch (final Exception e) {
            Log.info(this, "no BLKSZREQ_KEY value: " + tmp);
        }

        tmp = dlmProperties.getProperty(SINGLEVIEW_KEY, "");
        setInitialView(tmp);

        tmp = dlmProperties.getProperty(USERAGENT_KEY, "");
        setUserAgent(tmp);

        tmp = dlmProperties.getProperty(RECOVERY_KEY, "");
        setIsRecovery((Boolean.valueOf(tmp)).booleanValue());

        tmp = dlmProperties.getProperty(RECOVERYURL_KEY, "");
        setRecoveryUrl(tmp);

        // State Reporting parameters
        tmp = dlmProperties.getProperty(REPORT_RQUEST_ID_KEY, "");
        setStateReportUniqueID(tmp);


        tmp = dlmProperties.getProperty(ELAPSED_TIME_KEY, "");
        setElapsedTime(tmp);

        tmp = dlmProperties.getProperty(NUMBER_OF_ERRORS_KEY, "");
        setNumberOfErrors(tmp);

        tmp = dlmProperties.getProperty(CURRENT_BYTE_KEY, "");
        try {
            // A missing or bad value resets the position to 0 rather than failing the request.
            final long val = java.lang.Long.valueOf(tmp).longValue();
            setCurrentByte(val);
        } catch (final Exception e) {
            Log.info(this, "no CURRENT_BYTE_KEY: " + tmp);
            setCurrentByte(0);
        }

        tmp = dlmProperties.getProperty(RECEIVED_BYTES_KEY, "");
        try {
            final long val = java.lang.Long.valueOf(tmp).longValue();
            // As with the current byte, a missing or bad count starts from 0.
            setDownloadedBytes(val);
        } catch (final Exception e) {
            Log.info(this, "no RECEIVED_BYTES_KEY: " + tmp);
            setDownloadedBytes(0);
        }

        tmp = dlmProperties.getProperty(BLOCKS_TABLE_METADATA_KEY, "");
        setBlocksTableMetadata(tmp);

        // SWOOSH related state reporting parameters
        tmp = dlmProperties.getProperty(SWOOSH_ENABLED_TAG_KEY, "");
        setSwooshEnabled(tmp);
        tmp = dlmProperties.getProperty(SWOOSH_INSTALL_TAG_KEY, "");
        setSwooshInstall(tmp);

        tmp = dlmProperties.getProperty(OVERWRITE_KEY, "");
        setCanBeOverWrittenFlag((Boolean.valueOf(tmp)).booleanValue());
        

        // Look for bundle parameters only if bundleEnabled is found.
        tmp = dlmProperties.getProperty(IS_BUNDLE_ENABLED_KEY, "");	
        // Bundle fields are read only when bundleEnabled is present and equals "true". A missing
        // or non-numeric bundleIdentifier then throws NumberFormatException from parseInt, not
        // DMException.
        if (tmp != null && !"".equals(tmp)) {
            setBundleEnabled(tmp);
            if (isBundleEnabled()) {
            	// setBundleLaunchExt also rewrites the launch flag read above. Launch is turned on
            	// if this source has the extension and off otherwise. Its walk through previous
            	// entries finds nothing here, because only the identifier strings are restored,
            	// not the object links.
            	tmp = dlmProperties.getProperty("bundleLaunchExt", "");                
                setBundleLaunchExt(tmp);
                tmp = dlmProperties.getProperty(BUNDLE_IDENTIFIER_KEY, "");
                setBundleIdentifier(Integer.parseInt(tmp));
                tmp = dlmProperties.getProperty(BUNDLE_LAUNCH_WITHOUT_ORDERING_KEY, "");
                bundleLaunchWithoutOrdering = tmp;
                tmp = dlmProperties.getProperty(NEXT_IN_THE_BUNDLE_KEY, "");
                nextURLIdentifier = tmp;
                tmp = dlmProperties.getProperty(PREV_IN_THE_BUNDLE_KEY, "");
                prevURLIdentifier = tmp;                
            }
        }
    }

    /**
     * Constructor that sets all the parameters of the DownloadReqeustParams
     * from a line of tagged values.
     *
     * @param fileLine line containing the tagged parameter values
     * @throws DMException incase of any error.
     */
    public DownloadRequestParams(final String fileLine) throws DMException {

        String tmp = parseNext(URL_TAG, fileLine);
        source = tmp;
        sourceFileName = DMUtils.extractSourceFileName(source);

        tmp = parseNext(FILESIZE_TAG, fileLine);
        try {
            final long len = new Long(tmp).longValue();
            setSourceFileSize(len);
        } catch (final Exception e) {
            Log.info(this, "Corrupted FILESIZE_TAG value: " + fileLine);
            throw new DMException(DMCodes.INVALID_URL);
        }

        tmp = parseNext(STATUS_TAG, fileLine);
        try {
            int status = new Integer(tmp).intValue();
            // Only 6 is kept here; any other parsed status is stored as 1.
            if (status != DMCodes.SD_FAILED) {
                status = DMCodes.SD_PAUSED;
            }
            setDownloadStatus(status);
        } catch (final Exception e) {
            Log.info(this, "Corrupted STATUS_TAG value: " + fileLine);
            throw new DMException(DMCodes.INVALID_URL);
        }

        tmp = parseNext(LOGO_TAG, fileLine);
        setLogoURL(tmp);

        tmp = parseNext(LANGUAGE_TAG, fileLine);
        setLanguage(tmp);

        tmp = parseNext(PROVIDER_TAG, fileLine);
        setProviderName(tmp);

        tmp = parseNext(JSCOMM_TAG, fileLine);
        setJSComm(tmp);

        tmp = parseNext(REFERER_TAG, fileLine);
        setReferer(tmp);

        tmp = parseNext(LAUNCH_TAG, fileLine);
        setLaunchWhenDone(tmp);


        tmp = parseNext(RESUME_TAG, fileLine);
        setResumableCode(tmp);

        tmp = parseNext(DISREGARD_QRY_TAG, fileLine);
        setDisregardQuery((Boolean.valueOf(tmp)).booleanValue());

        tmp = parseNext(LMT_TAG, fileLine);
        setLastModificationDate(tmp);

        tmp = parseNext(MD5_TAG, fileLine);
        setMD5(tmp);

        tmp = parseNext(USE_MD5_TAG, fileLine);
        setUseMD5(tmp);

        tmp = parseNext(USE_STATE_REPORTING_TAG, fileLine);
        setUseStateReporting(tmp);

        tmp = parseNext(ALLOC_TAG, fileLine);
        setTargetAllocated((Boolean.valueOf(tmp)).booleanValue());

        tmp = parseNext(MAXCON_TAG, fileLine);
        try {
            final int len = new Integer(tmp).intValue();
            setMaximumConnections(len);
        } catch (final Exception e) {
            Log.info(this, "Corrupted MAXCON_TAG value: " + fileLine);
            throw new DMException(DMCodes.INVALID_URL);
        }

        tmp = parseNext(FLUSHSIZE_TAG, fileLine);
        try {
            final int len = new Integer(tmp).intValue();
            setFlushSize(len);
        } catch (final Exception e) {
            Log.info(this, "no FLUSHSIZE_TAG value: " + fileLine);
        }

        tmp = parseNext(REQUESTSIZE_TAG, fileLine);
        try {
            final int len = new Integer(tmp).intValue();
            setRequestSize(len);
        } catch (final Exception e) {
            Log.info(this, "no BLKSZREQ_TAG value: " + fileLine);
        }

        tmp = parseNext(SINGLEVIEW_TAG, fileLine);
        setInitialView(tmp);

        tmp = parseNext(USERAGENT_TAG, fileLine);
        setUserAgent(tmp);

        tmp = parseNext(RECOVERY_TAG, fileLine);
        setIsRecovery((Boolean.valueOf(tmp)).booleanValue());

        tmp = parseNext(RECOVERYURL_TAG, fileLine);
        setRecoveryUrl(tmp);

        // State Reporting Parameters

        tmp = parseNext(REPORT_RQUEST_ID_TAG, fileLine);
        setStateReportUniqueID(tmp);


        tmp = parseNext(ELAPSED_TIME_TAG, fileLine);
        setElapsedTime(tmp);

        tmp = parseNext(NUMBER_OF_ERRORS_TAG, fileLine);
        setNumberOfErrors(tmp);

        tmp = parseNext(CURRENT_BYTE_TAG, fileLine);
        try {
            final long val = java.lang.Long.valueOf(tmp).longValue();
            setCurrentByte(val);
        } catch (final Exception e) {
            Log.info(this, "no CURRENT_BYTE_TAG: " + fileLine);
            setCurrentByte(0);
        }

        tmp = parseNext(BLOCKS_TABLE_METADATA_TAG, fileLine);
        setBlocksTableMetadata(tmp);

        tmp = parseNext(IS_BUNDLE_ENABLED, fileLine);
        if (tmp != null && !"".equals(tmp)) {
            setBundleEnabled(tmp);
            if (isBundleEnabled()) {
                // As in the Properties constructor, a missing or non-numeric identifier throws
                // NumberFormatException.
                tmp = parseNext(BUNDLE_IDENTIFIER, fileLine);
                setBundleIdentifier(Integer.parseInt(tmp));

                tmp = parseNext(BUNDLE_LAUNCH_WITHOUT_ORDERING, fileLine);
                bundleLaunchWithoutOrdering = tmp;

                tmp = parseNext(NEXT_IN_THE_BUNDLE, fileLine);
                nextURLIdentifier = tmp;

                tmp = parseNext(PREV_IN_THE_BUNDLE, fileLine);
                prevURLIdentifier = tmp;
            }
        }
        // The target is parsed last so that bundleEnabled is already known; setTargetParameters
        // then sends a bundle request through setBundleTargets. It also reads source, which is set
        // at the top of this constructor.
        tmp = parseNext(TARGET_TAG, fileLine);     
        setTargetParameters(tmp);

    }

    /**
     * function to get a particular PARAM-value in the download request.
     */
    private String parseNext(final String requiredTag, final String fileLine) throws DMException {

        String value = null;
        // Only the first occurrence of a tag counts. Every tag begins with ';' and ends with '=',
        // so ";DMURL=" is not found inside ";DMRCVRYURL=". A value runs up to the next ';' or the
        // end of the line, so it cannot contain ';'. A missing tag gives null, ";DMMD5=;" gives
        // "", and the text "null" in any case also gives null.
        int i = fileLine.indexOf(requiredTag);
        if (i < 0) {
            Log.info(this, "tag " + requiredTag + " was not found in url: " + fileLine);
        } else {
            i += requiredTag.length();
            int j = fileLine.indexOf(';', i);
            if (j < 0) {
                j = fileLine.length();
            }
            value = fileLine.substring(i, j);
            if (value.equalsIgnoreCase("null")) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Sets the source name
     */
    public void setSource(final String tmp) {
        this.source = tmp;
    }

    /**
     * Gets the target file name
     */
    public String getTarget() {
        return target;
    }

    /**
     * Gets the target file name
     */
    public String getTargetFileName() {
        return targetFileName;
    }

    /**
     * set target file name after a possible rename failure
     */
    public void setTargetNameAfterRenameFailure() {
        // After a failed rename the final file is the .dlm file itself. The view therefore takes
        // the target path, and the name gains ".dlm": "a.zip" becomes "a.zip.dlm".
        targetFileView = target; 
        String targetFileName = this.targetFileName;
        targetFileName = targetFileName + DMConfig.INTERMIDIATE_FILE_SUFFIX;
        this.targetFileName = targetFileName;
    }

    /**
     * Given a target file location and this being a bundle request,
     * assign the target files of every request in the bundle chain,
     * prefixed with a random temporary name for "Auto" targets.
     */
    private void setBundleTargets(final String newTarget) {
        
        final String targetFolder = DMUtils.chooseDirectory(newTarget);
        String tempPrefix = "";

        if (DMConfig.INPUT_AUTO_TARGET_FLAG.equalsIgnoreCase(newTarget)) {
            // Masking with 0xffff limits the number to 0..65535, giving a prefix such as
            // "tmp4660". The whole chain shares one prefix.
            tempPrefix = DMConfig.TEMP_FILE_PREFIX + (new Random().nextInt() & 0xffff);
        }

        for (DownloadRequestParams downloadRequestParams = this; downloadRequestParams != null; downloadRequestParams = downloadRequestParams.getNext()) {
            // Example: folder "C:\dl\", prefix "tmp4660" and source "a.zip" give name
            // "tmp4660a.zip", view "C:\dl\tmp4660a.zip" and target "C:\dl\tmp4660a.zip.dlm". Only
            // this entry and those after it are touched.
            downloadRequestParams.targetFileName = tempPrefix + downloadRequestParams.getSourceFileName();
            downloadRequestParams.targetFileView = targetFolder + downloadRequestParams.targetFileName;
            downloadRequestParams.setTarget(downloadRequestParams.targetFileView + DMConfig.INTERMIDIATE_FILE_SUFFIX);

        }
    }

    /**
     * Derives target (the working file ending in ".dlm"), targetFileView (the final full path) and
     * targetFileName (its last component) from one argument. "desktop" and "Auto" are special
     * values, any other value is taken as a path, and null or empty leaves all three fields
     * unchanged.
     */
    public void setTargetParameters(String newTarget) {
        
        //if newTarget is null or "" return
        if ((newTarget == null) || ("".equals(newTarget))) {
            return;
        }
        
        //Special Target treatment for Bundle
        if (isBundleEnabled()) {
            setBundleTargets(newTarget);
            return;
        }

        int i = -1;

        try {
            Log.info(this, "------------------------------------ Source file name: " + getSource());
            if (DMConfig.INPUT_DESKTOP_TARGET_FLAG.equalsIgnoreCase(newTarget)) {
                // "desktop" becomes the chosen directory, then the source file name, then ".dlm".
                // The directory is joined without adding a separator.
                final StringBuffer sbfTarget = new StringBuffer(DMUtils.chooseDirectory(newTarget));
                sbfTarget.append(getSourceFileName());
                sbfTarget.append(DMConfig.INTERMIDIATE_FILE_SUFFIX);
                newTarget = sbfTarget.toString();
                Log.info(this, "Desktop target file name: " + newTarget);

            } else if (DMConfig.INPUT_AUTO_TARGET_FLAG.equalsIgnoreCase(newTarget)) {
                // Works on the text after the last '/' of the source URL. A source without '/' is
                // used whole.
                i = getSource().lastIndexOf("/");
                String fileExtention = getSource().substring(i + 1, getSource().length());
                i = fileExtention.lastIndexOf("fileExt=");
                if (i != -1) {
                    i += "fileExt=".length();
                    int endIndex = fileExtention.indexOf("&", i + 1);
                    if (endIndex == -1) {
                        endIndex = fileExtention.length();
                    }
                    fileExtention = fileExtention.substring(i, endIndex);
                } else {
                    // up to three letters after the last '.', or none without a '.'
                    i = fileExtention.lastIndexOf(".");
                    fileExtention = i == -1 ? "" : fileExtention.substring(i, Math.min(i + 4, fileExtention.length()));
                }
                Log.info(this, "Extract File Extention: " + fileExtention);
                fileExtention = fileExtention.concat(DMConfig.INTERMIDIATE_FILE_SUFFIX);
                Log.info(this, "Extract File Extention: " + fileExtention);
                // createTempFile reserves a unique name in the temp directory. The file itself is
                // deleted at once, and only its canonical path is kept as the target.
                final File temp = File.createTempFile(DMConfig.TEMP_FILE_PREFIX, fileExtention);
                temp.delete();
                // Auto targets are flagged so the target file is removed if the download is
                // cancelled.
                deleteTargetOnExit = true;
                newTarget = temp.getCanonicalPath();
                Log.info(this, "temp target file name: " + newTarget);
            }
        } catch (final Exception e) {
            Log.info(this, "Failed to create temporary file");
        }

        target = newTarget;
        i = target.lastIndexOf(DMConfig.INTERMIDIATE_FILE_SUFFIX);
        // Drops the trailing ".dlm": "C:\dl\a.zip.dlm" gives "C:\dl\a.zip".
        targetFileView = target.substring(0, i);

        try {
            final File targetFile = new File(targetFileView);
            // On IOException the path that was not canonicalized is kept.
            targetFileView = targetFile.getCanonicalPath();
        } catch (final IOException ioe) {
        }

        // The name is the part after the last platform separator: "C:\dl\a.zip" gives "a.zip". A
        // path without a separator is used whole.
        i = targetFileView.lastIndexOf(File.separatorChar);
        if (i < 0) {
            targetFileName = targetFileView;
        } else {
            targetFileName = targetFileView.substring(i + 1, targetFileView.length());
        }
    }

    /**
     * Sets the target file name
     */
    public void setTarget(final String newTarget) {
        this.target = newTarget;
    }

    public boolean getDeleteTargetOnExit() {
        return deleteTargetOnExit;
    }

    /**
     * formats the download request for storage in a recovery file
     */
    public String unmarshalData() {
        /* should return a mreged string of the attributes */

        final StringBuffer buf = new StringBuffer(100);
        // The key names below match those read by the Properties constructor. Fields that are null
        // are written as the text "null".
        buf.append("[DLM Recovery Info]");
        buf.append(DMConfig.LINE_SEP);
        buf.append("url=" + source);
        buf.append(DMConfig.LINE_SEP);
        buf.append("target=" + target.replace('\\', '/'));
        buf.append(DMConfig.LINE_SEP);
        buf.append("md5=" + MD5);
        buf.append(DMConfig.LINE_SEP);
        buf.append("logoURL=" + logoURL);
        buf.append(DMConfig.LINE_SEP);
        buf.append("providerName=" + providerName);
        buf.append(DMConfig.LINE_SEP);
        buf.append("lmt=" + lastModificationDate);
        buf.append(DMConfig.LINE_SEP);
        buf.append("referer=" + ((referer == null) ? "" : referer));
        buf.append(DMConfig.LINE_SEP);
        buf.append("launch=" + ((launchWhenDone == null) ? "" : launchWhenDone));
        buf.append(DMConfig.LINE_SEP);
        buf.append("closeWhenDone=" + closeWhenDone);
        buf.append(DMConfig.LINE_SEP);
        buf.append("ignoreQuery=" + disregardQuery);
        buf.append(DMConfig.LINE_SEP);
        buf.append("maxCon=" + maximumConnections);
        buf.append(DMConfig.LINE_SEP);
        buf.append("useMD5=" + useMD5);
        buf.append(DMConfig.LINE_SEP);
        buf.append("useStateReporting=" + useStateReporting);
        buf.append(DMConfig.LINE_SEP);
        buf.append("stateReportingVersion=" + stateReportingVersion);
        buf.append(DMConfig.LINE_SEP);
        buf.append("icon=" + useDesktopIcon);
        buf.append(DMConfig.LINE_SEP);
        buf.append("filesize=" + sourceFileSize);
        buf.append(DMConfig.LINE_SEP);
        // Always written as true, so an object rebuilt from this text has isRecovery set.
        buf.append("recoverySupported=true");
        buf.append(DMConfig.LINE_SEP);
        buf.append("recoveryUrl=" + recoveryUrl);
        buf.append(DMConfig.LINE_SEP);
        buf.append("flushSize=" + flushSize);
        buf.append(DMConfig.LINE_SEP);
        buf.append("requestSize=" + requestSize);
        buf.append(DMConfig.LINE_SEP);
        buf.append("initialView=" + initialView);
        buf.append(DMConfig.LINE_SEP);
        buf.append("blocksTableMetadata=" + blocksTableMetadata);
        buf.append(DMConfig.LINE_SEP);
        buf.append("swooshEnabled=" + swooshEnabled);
        buf.append(DMConfig.LINE_SEP);
        buf.append("swooshInstall=" + swooshInstall);
        buf.append(DMConfig.LINE_SEP);
        buf.append("bundleEnabled=" + bundleEnabled);
        buf.append(DMConfig.LINE_SEP);
        buf.append("jscomm=" + jscomm);
        buf.append(DMConfig.LINE_SEP);
        buf.append("language=" + language);
        buf.append(DMConfig.LINE_SEP);
        buf.append("resumableCode=" + resumableCode);
        buf.append(DMConfig.LINE_SEP);
        buf.append("targetAllocated=" + isTargetAllocated);
        buf.append(DMConfig.LINE_SEP);
        buf.append("userAgent=" + userAgent);
        buf.append(DMConfig.LINE_SEP);
        buf.append("elapsedTime=" + elapsedTime);       
        buf.append(DMConfig.LINE_SEP);
        buf.append("downloadOverwrite=" + canBeOverWrittenFlag);
        buf.append(DMConfig.LINE_SEP);
        
        // Written only for bundles. This matches the Properties constructor, which reads these
        // keys only when bundleEnabled is "true".
        if (bundleEnabled) {
            buf.append("bundleIdentifier=" + getBundleIdentifier());
            buf.append(DMConfig.LINE_SEP);
            buf.append("bundleLaunchWithoutOrdering=" + bundleLaunchWithoutOrdering);
            buf.append(DMConfig.LINE_SEP);
            buf.append("nextURLIdentifier=" + nextURLIdentifier);
            buf.append(DMConfig.LINE_SEP);
            buf.append("prevURLIdentifier=" + prevURLIdentifier);
            buf.append(DMConfig.LINE_SEP);
            buf.append("bundleLaunchExt=" + bundleLaunchExt);
            buf.append(DMConfig.LINE_SEP);
        }

        // The state keys repeat the values the Properties constructor reads under dsState,
        // dsErrorCount, dsCurrentByte and dsReceivedBytes.
        buf.append("[State Report]");
        buf.append(DMConfig.LINE_SEP);
        buf.append("dsRequestIdentifier=" + stateReportUniqueID);
        buf.append(DMConfig.LINE_SEP);
        buf.append("dsState=" + downloadStatus);
        buf.append(DMConfig.LINE_SEP);
        buf.append("dsErrorCount=" + numberOfErrors);
        buf.append(DMConfig.LINE_SEP);
        buf.append("dsCurrentByte=" + String.valueOf(currentByte));
        buf.append(DMConfig.LINE_SEP);
        buf.append("dsReceivedBytes=" + String.valueOf(downloadedBytes));
        buf.append(DMConfig.LINE_SEP);        

        return buf.toString();
    }

    /**
     * to set the blocksTableMetaData of the download
     * while creating and updating the recovery files
     * @param metadata
     */
    public void setBlocksTableMetadata(String metadata) {
    	
        // Null is stored as "", so the metadata is never null after this call.
        if (metadata == null) {
            metadata = "";//rule out nulls
        }
        this.blocksTableMetadata = metadata;
    }

    /**
     * to get the blocksTableMetaData of the download
     * while creating and updating the recovery files
     */
    public String getBlocksTableMetadata() {
        return blocksTableMetadata;
    }

    //     getters and setters
    /**
     * gets the filesize
     */
    public long getSourceFileSize() {
        return sourceFileSize;
    }

    /**
     * sets the filesize
     * @param sourceFileSize size of the file
     */
    public void setSourceFileSize(final long sourceFileSize) {
        this.sourceFileSize = sourceFileSize;
    }

    /**
     * gets the downloaded bytes
     * @return downloadedBytes
     */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * sets the no of downloaded bytes
     * @param downloadedBytes size of the bytes downloaded
     */
    public void setDownloadedBytes(final long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * gets the download status
     */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * sets the download status
     * @param downloadStatus the status
     */
    public void setDownloadStatus(final int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * gets the source uel
     * @return the source url
     */
    public String getSource() {
        return source;
    }

    /**
     * sets the MD5 value
     * @param md5 the MD5 value as a string
     */
    public void setMD5(final String md5) {
    	
        // Null or blank text leaves the previous MD5 in place.
        if (md5 != null && md5.trim().length() != 0) {
            this.MD5 = md5;
        }
    }

    /**
     * sets the useMD5 value
     */
    public void setUseMD5(String useMd5) {
    	
        // Anything but "false" in any case, including null, yields "true", so MD5 checking is on
        // by default.
        if ((useMd5 != null) && ("false".equalsIgnoreCase(useMd5))) {
            this.useMD5 = "false";            
        } else {
            this.useMD5 = "true";
        }
    }

    /**
     * sets the useStateReporting value
     */
    public void setUseStateReporting(String useStateReporting) {
    	
        // Only "true" in any case enables it; null and any other text give "false".
        // setUseDesktopIcon follows the same rule.
        if ((useStateReporting != null) && ("true".equalsIgnoreCase(useStateReporting))) {
            this.useStateReporting = "true";    
        } else {
            this.useStateReporting = "false";
        }
    }

    /**
     * sets the useDesktopIcon value
     */
    public void setUseDesktopIcon(String useDesktopIcon) {
    	
        if ((useDesktopIcon != null) && ("true".equalsIgnoreCase(useDesktopIcon))) {
            this.useDesktopIcon = "true";
        } else {
            this.useDesktopIcon = "false";
        }
    }

    /**
     * sets the MD5 Query Url
     * @param _md5QueryUrl md5 query url
     */
    public void setMD5QueryUrl(String _md5QueryUrl) {
    	
        // Null or blank text leaves the previous query URL in place.
        if (_md5QueryUrl != null && _md5QueryUrl.trim().length() != 0) {
            this.MD5QueryUrl = _md5QueryUrl;
        }
    }

    /**
     * sets the initial view
     * @param initView the initial view
     */
    public void setInitialView(String initView) {

        // Anything but "single" in any case is stored as "summary".
        if (initView != null && initView.trim().length() != 0 && initView.equalsIgnoreCase(DMConfig.INPUT_INITIAL_VIEW_SINGLE)) {
            this.initialView = initView;
        } else {
            this.initialView = DMConfig.INPUT_INITIAL_VIEW_SUMMARY;
        }

        // This only switches isSingleView on, never off.
        if (this.initialView.equalsIgnoreCase(DMConfig.INPUT_INITIAL_VIEW_SINGLE)) {
            isSingleView = true;
        }
    }

    /**
     * sets the referer url
     * @param referer the referer url
     */
    public void setReferer(final String referer) {
        // Null or blank text stores "", so getReferer never returns null after this call.
        if (referer != null && referer.trim().length() != 0) {
            this.referer = referer;
        } else {
            this.referer = "";
        }
    }

    /**
     * sets the launch when done 
     * @param isLaunchWhenDone the flag to set  
     */
    public void setLaunchWhenDone(final boolean isLaunchWhenDone) {

        // Flips the flag while keeping the "dis" suffix: yes and no swap, as do yesdis and nodis.
        // With no previous value only "yes" or "no" is stored. Any other stored value is left
        // unchanged.
        if (launchWhenDone == null) {
            if (isLaunchWhenDone) {
                launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_Y;
            } else {
                launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_N;
            }
        } else if (isLaunchWhenDone) {
            if (launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_N)) {
                launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_Y;
            } else if (launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_ND)) {
                launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_YD;
            }
        } else if (launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_Y)) {
            launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_N;
        } else if (launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_YD)) {
            launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_ND;
        }
    }

    /**
     * sets the launch when done flag that determines whether the file is to be
     * launched on successful completion
     * @param launchWhenDone the flag : [yes, yesdis, no or nodis]
     */
    public void setLaunchWhenDone(final String launchWhenDone) {

        // Null or blank text is ignored and the current value kept. Any value other than yes,
        // yesdis, no or nodis (in any case) is stored as "nodis"; a valid value keeps its case as
        // given.
        if (launchWhenDone == null || launchWhenDone.trim().length() == 0) {
            return;
        }
        this.launchWhenDone = launchWhenDone;
        if (launchWhenDone == null || !launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_Y)
                && !launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_YD)
                && !launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_N)
                && !launchWhenDone.equalsIgnoreCase(DMConfig.INPUT_OPTION_WHEN_DONE_ND)) {
            this.launchWhenDone = DMConfig.INPUT_OPTION_WHEN_DONE_ND;
        }
    }

    /**
     * sets the resumable flag
     * @param resumableCode the resumable flag as a string
     */
    public void setResumableCode(final String resumableCode) {
    	
        if (resumableCode == null || resumableCode.trim().length() == 0) {
            return;
        }
        this.resumableCode = resumableCode;
        // Only "0" makes the download non-resumable. A blank code is ignored and resumable stays
        // as it was, which is true by default.
        this.resumable = !(this.resumableCode.equalsIgnoreCase("0"));
    }

    /**
     * sets the disregardQuery flag
     * @param disregardQuery the flag value
     */
    public void setDisregardQuery(final boolean disregardQuery) {
        this.disregardQuery = disregardQuery;
    }

    /**
     * sets the provider name
     * @param providerName the provider name as a string
     */
    public void setProviderName(final String providerName) {
    	
        // Null or blank text leaves the previous provider name.
        if (providerName != null && providerName.trim().length() != 0) {
            this.providerName = providerName;
        }
    }

    /**
     * sets the jscomm
     * @param jscomm the jscomm as a string
     */
    public void setJSComm(final String jscomm) {
    	
        if (jscomm != null && jscomm.trim().length() != 0) {
            this.jscomm = jscomm;
        }
    }

    /**
     * sets the logo url
     * @param logoURL the logo url
     */
    public void setLogoURL(final String logoURL) {

        if (logoURL != null && logoURL.trim().length() != 0) {

            // Blank values are ignored; other values are stored after
            // DMEncoderDecoderUtil.encodeBlanks. setLanguage follows the same rule.
            final String encodedURL = DMEncoderDecoderUtil.encodeBlanks(logoURL);
            this.logoURL = encodedURL;
        }
    }

    /**
     * sets the language
     * @param language the language
     */
    public void setLanguage(final String language) {
    	
        if (language != null && language.trim().length() != 0) {

            final String encodedLanguage = DMEncoderDecoderUtil.encodeBlanks(language);
            this.language = encodedLanguage;
        }
    }

    /**
     * sets the last modification date
     * @param lastModificationDate the last_modification date
     */
    public void setLastModificationDate(final String lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    
    /**
     * gets the md5 value
     */
    public String getMD5() {
        return MD5;
    }

    /**
     * gets the useMD5 value
     */
    public String getUseMD5() {
        return useMD5;
    }

    /**
     * gets the useStateReporting value
     */
    public String getUseStateReporting() {
        return useStateReporting;
    }

    /**
     * gets the useDesktopIcon value
     */
    public String getUseDesktopIcon() {
        return useDesktopIcon;
    }

    /**
     * gets the MD5 Query Url
     */
    public String getMD5QueryUrl() {
        return MD5QueryUrl;
    }

    /**
     * gets the initial View (summary or single)
     */
    public String getInitialView() {
        return initialView;
    }

    /**
     * gets the isSingleView
     */
    public boolean isSingleView() {
        return isSingleView;
    }

    /**
     * gets the logo url
     */
    public String getLogoURL() {
        return logoURL;
    }

    /**
     * gets the Language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * gets the jscomm
     */
    public String getJSComm() {
        return jscomm;
    }

    /**
     * gets the provider name
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * gets the referer url
     */
    public String getReferer() {
        return (referer == null) ? "" : referer;
    }

    /**
     * gets the last modification date
     */
    public String getLastModificationDate() {
        return lastModificationDate;
    }

    /**
     * gets launchWhenDone flag
     */
    public String getLaunchWhenDone() {
        return launchWhenDone;
    }

    /**
     * tells whether the close when done flag is set
     * @return the value of close when done
     */
    public boolean isCloseWhenDone() {
        // Only "yes" or "yesdis", in any case, count as true; null counts as false.
        if ((DMConfig.INPUT_OPTION_WHEN_DONE_Y.equalsIgnoreCase(closeWhenDone)) || (DMConfig.INPUT_OPTION_WHEN_DONE_YD.equalsIgnoreCase(closeWhenDone))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * tells whether the launch when done flag is set
     * @return the value of launch when done
     */
    public boolean isLaunchWhenDone() {
        // Same rule as isCloseWhenDone, applied to launchWhenDone.
        if ((DMConfig.INPUT_OPTION_WHEN_DONE_Y.equalsIgnoreCase(launchWhenDone)) || (DMConfig.INPUT_OPTION_WHEN_DONE_YD.equalsIgnoreCase(launchWhenDone))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * gets the close when done
     */
    public String getCloseWhenDone() {
        return closeWhenDone;
    }

    /**
     * sets the close when done
     * @param closeWhenDone flag to set
     */
    public void setCloseWhenDone(final String closeWhenDone) {
        this.closeWhenDone = closeWhenDone;
    }

    /**
     * tells whether this download is resumable or not
     */
    public boolean resumable() {
        return resumable;
    }

    /**
     * gets the no of download connections
     */
    public int getNumberOfConnections() {
        return numberOfConnections;
    }

    /**
     * sets the no of download connections
     * @param numberOfConnections no of download connections
     */
    public void setNumberOfConnections(final int numberOfConnections) {
        this.numberOfConnections = numberOfConnections;
    }

    /**
     * sets the flush size
     * @param flushSize the flush size
     */
    public void setFlushSize(final long flushSize) {
        // Negative sizes are clamped to 0.
        this.flushSize = Math.max(flushSize, 0);
        this.flushSize = Math.min(this.flushSize, Long.MAX_VALUE);
    }

    /**
     * set Request size
     * @param requestSize set the request size
     */
    public void setRequestSize(final long requestSize) {
        this.requestSize = Math.max(requestSize, 0);
        this.requestSize = Math.min(this.requestSize, Long.MAX_VALUE);
    }

    /**
     * gets the flush size
     */
    public long getFlushSize() {
        return flushSize;
    }

    /**
     * gets the request size
     */
    public long getRequestSize() {
        return requestSize;
    }

    /**
     * gets the last measured transfer rate of this download
     */
    public long getTransferRate() {
        return transferRate;
    }

    /**
     * sets the last measured transfer rate of this download
     * @param transferRate set the transfer rate
     */
    public void setTransferRate(final long transferRate) {
        this.transferRate = transferRate;
    }

    /**gets the target name as a view*/
    public String getTargetView() {
        return targetFileView;
    }

    /**get the resumable code*/
    public String getResumableCode() {
        return resumableCode;
    }

    /**get the disregardQuery value*/
    public boolean isDisregardQuery() {
        return disregardQuery;
    }

    /**
     * clear target, targetFileName, and targetFileView
     */
    public void clearTarget() {
        target = null;
        targetFileName = null;
        targetFileView = null;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(final String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    /**
     * sets the flag that indicated whether a target file for this download has
     * been allocated
     * This is used for crash recovery -- when the flag is true, we will not
     * rleloacate the target file when starting this download
     * @param targetAllocated the flag value
     */
    public void setTargetAllocated(final boolean targetAllocated) {
        this.isTargetAllocated = targetAllocated;
    }

    /**
     * get the status of whether a target file has been allocated for this
     * download or not.
     */
    public boolean isTargetAllocated() {
        return isTargetAllocated;
    }

    //     generic methods
    /**
     * return a String representation of the DownloadRequestParams object, that is
     * the recovery-file format produced by unmarshalData.
     */
    public String toString() {
        // Returns the full recovery text from unmarshalData, including source and target.
        return unmarshalData();
    }

    /**
     * gets the maximum no of possible connections

     */
    public int getMaximumConnections() {
        return maximumConnections;
    }

    /**
     * sets the maximum no of possible connections
     * @param maximumConnections the maximum no of connections
     */
    public void setMaximumConnections(final int maximumConnections) {
        // Only 1 to 9 are accepted. Zero, negatives and 10 or more leave the current value, which
        // starts at 10.
        if (maximumConnections > 0 && maximumConnections < DMConfig.MAX_AGENTS) {
            this.maximumConnections = maximumConnections;
        }
    }

    /**
     * sets the maximum no of possible connections
     * @param maxConnStr the string which contains the maximum no of connections
     */
    public void setMaximumConnections(final String maxConnStr) {

        if (maxConnStr == null || maxConnStr.trim().length() == 0) {
            return;
        }

        try {
            final int len = new Integer(maxConnStr.trim()).intValue();
            setMaximumConnections(len);
        } catch (final Exception e) {
            Log.info(this, "Corrupted maximum connections value: " + maxConnStr);
        }
    }

    /**
     * sets the size of the block requested in bytes
     * @param requestSizeStr the size of the block requested in kilobytes in string format
     */
    public void setRequestSize(final String requestSizeStr) {

        if (requestSizeStr == null || requestSizeStr.trim().length() == 0) {
            return;
        }

        try {
            final int len = new Integer(requestSizeStr.trim()).intValue();
            // The input is in kilobytes. Multiplying by 1024L does the product in long, so
            // "3000000" gives 3,072,000,000 bytes instead of wrapping in int arithmetic. Parsing
            // through Integer limits the input to int range; text that does not parse is logged
            // and the current size is kept.
            setRequestSize(len * 1024L);
        } catch (final Exception e) {
            Log.info(this, "Corrupted block size value: " + requestSizeStr);
        }
    }

    /**
     * sets the flush size

     * @param flushSizeStr the flush size in kilobytes to be set
     */
    public void setFlushSize(final String flushSizeStr) {

        if (flushSizeStr == null || flushSizeStr.trim().length() == 0) {
            return;
        }

        try {
            final int len = new Integer(flushSizeStr.trim()).intValue();
            // Same kilobyte rule as setRequestSize(String): "64" gives 65536 bytes. Text that does
            // not parse is logged and the current size is kept.
            setFlushSize(len * 1024L);
        } catch (final Exception e) {
            Log.info(this, "Corrupted block size value: " + flushSizeStr);
        }
    }

    /**
     * sets the user agent name
     * @param userAgent the user agent namme
     */
    public void setUserAgent(final String userAgent) {

        // An empty string also falls back to "firefox". A value of only spaces is kept, since only
        // its length is checked.
        if (userAgent == null || userAgent.length() <= 0) {
            this.userAgent = "firefox";
        } else {
            this.userAgent = userAgent;
        }
    }

    /**
     * gets the user agent name
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * sets the recovery flag
     * @param isRecovery the recovery flag
     */
    public void setIsRecovery(final boolean isRecovery) {
        this.isRecovery = isRecovery;
    }

    /**
     * gets the recovery flag
     */
    public boolean isRecovery() {
        return isRecovery;
    }

    /**
     * sets the recovery url to be reported
     * @param recoveryUrl the recovery url to be reported
     */
    public void setRecoveryUrl(final String recoveryUrl) {
        this.recoveryUrl = recoveryUrl;
    }

    /**
     * returns the recovery url to be reported
     */
    public String getRecoveryUrl() {
        return recoveryUrl;
    }

    /**
     * sets the cookies string with an already formatted HTTP cookie string
     * @param cookies the http cookies as a string
     */
    public void setCookies(final String cookies) {
        this.cookies = cookies;
    }

    /**
     * gets the http cookies as a string
     */
    public String getCookies() {
        return cookies;
    }

    /**
     * append query-string at the end of the source URL
     */
    public void addQueryString(final String queryString) {
        // The query string is appended verbatim, so the caller supplies any '?' or '&'.
        // sourceFileName is not derived again.
        source = source + queryString;
    }

    /**
     * sets the request parameter for the download process
     * @param newRequest the request parameters

     */
    public void UpdateParams(final DownloadRequestParams newRequest) {
        // Only these three values are taken. A null user agent becomes "firefox".
        setUserAgent(newRequest.getUserAgent());
        setIsRecovery(newRequest.isRecovery());
        setRecoveryUrl(newRequest.getRecoveryUrl());
    }

    /**
     * @return This will be the time for which the download has elapsed till that time.
     */
    public String getElapsedTime() {
        return elapsedTime;
    }

    /**
     * @param elapsedTime Set in stop / pause
     */
    public void setElapsedTime(final String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * @return Number of errors encountered in this download session
     */
    public String getNumberOfErrors() {
        return numberOfErrors;
    }

    /**
     * @param numberOfErrors number of errors encountered
     */
    public void setNumberOfErrors(final String numberOfErrors) {
        this.numberOfErrors = numberOfErrors;
    }

    /**
     * @return the unique request id of the download
     */
    public String getStateReportUniqueID() {
        return stateReportUniqueID;
    }

    /**
     * @param stateReportUniqueID the unique request id of the download
     */
    public void setStateReportUniqueID(final String stateReportUniqueID) {
        this.stateReportUniqueID = stateReportUniqueID;
    }

    /**
     * @return This will be the current location of file till that time.
     */
    public long getCurrentByte() {
        return currentByte;
    }

    /**
     * @return Returns whether the bundle is enabled or not.
     */
    public boolean isBundleEnabled() {
        return bundleEnabled;
    }

    /**
     * @param bundleIdentifier the bundle identifier
     */
    public void setBundleIdentifier(final int bundleIdentifier) {
        this.bundleIdentifier = bundleIdentifier;
    }

    /**
     * @return gets the bundle identifier
     */
    public int getBundleIdentifier() {
        return bundleIdentifier;
    }

    /**
     * @param bundleEnabled true or false for the bundle
     */
    public void setBundleEnabled(final String bundleEnabled) {
        // Only "true" in any case enables bundling; null gives false.
        this.bundleEnabled = (Boolean.valueOf(bundleEnabled)).booleanValue();
    }

    /**
     * @return Returns the details for the bundle consijting of urls belonging to this bundle.
     */
    public String getBundleDetails() {
        return bundleDetails;
    }

    /**
     * This is assumed to be called when the bundle is enabled and parses the bundle details
     * to extract the bundle parameters and stores the same in a chain of DownloadRequestParams
     * who are linked as a double linked list.
     * @param bundleDetails contains the details for the bundle: entries separated by "||",
     * each entry being a URL optionally followed by "|" and an attribute such as
     * noorderonly or nolaunch.
     * @return the DownloadRequestParams link of the bundle parameters.
     */
    public DownloadRequestParams setBundleDetails(final String bundleDetails) {

        this.bundleDetails = bundleDetails;
        int beginIndex = 0;
        int endIndex = 0;
        String individualDetails = "";
        DownloadRequestParams bundleParams = null;
        DownloadRequestParams firstBundleParameter = null;
        DownloadRequestParams temp = null;
        String strURL = "";
        setBundleEnabled("true");
        setBundleIdentifier(DMUtils.getBundleIdentifier(bundleDetails));
        while (beginIndex < bundleDetails.length()) {
            // endIndex is -1 once the last entry has been handled. This ends the loop even though
            // endIndex + 2 has moved beginIndex to 1.
            if (endIndex == -1) {
                break;
            }
            endIndex = bundleDetails.indexOf(DMConfig.BUNDLED_URL_SECTION_SEPARATOR, beginIndex);
            if (endIndex != -1) {
                individualDetails = bundleDetails.substring(beginIndex, endIndex);
            } else {
                individualDetails = bundleDetails.substring(beginIndex);
            }
            final StringTokenizer stkExtractDetails = new StringTokenizer(individualDetails, DMConfig.BUNDLED_URL_ATTRIBUTE_SEPARATOR);
            String attribute = null;
            if (stkExtractDetails.hasMoreTokens()) {
                strURL = stkExtractDetails.nextToken();
                // Each entry starts from a bare URL, and the settings shared with this request are
                // copied in below.
                bundleParams = new DownloadRequestParams(strURL, true);
                bundleParams.setBundleLaunchWithoutOrdering(bundleLaunchWithoutOrdering);
                // "off" clears launch, "on" sets it, and any other mode copies this request's
                // value. The first and last entries are adjusted separately.
                if (DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_OFF.equalsIgnoreCase(getBundleLaunchWithoutOrdering())) {
                    bundleParams.setLaunchWhenDone(false);//should be false for non launching file.
                } else if (DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_ON.equalsIgnoreCase(getBundleLaunchWithoutOrdering())) {
                    bundleParams.setLaunchWhenDone(true);
                } else {
                    bundleParams.setLaunchWhenDone(launchWhenDone);//Whether it is first or last it will be handled after parsing all the requests.
                }
                bundleParams.setMD5(MD5);
                if (stkExtractDetails.hasMoreTokens()) {
                    attribute = stkExtractDetails.nextToken();
                    if (attribute.equalsIgnoreCase("noorderonly")) {
                        if (isOrderingEnabled()) {
                            // A noorderonly entry is dropped only when ordering is on
                            // (bundleOrdered); otherwise it is kept like any other entry.
                            beginIndex = endIndex + 2;
                            continue;
                        }
                    } else if (attribute.equalsIgnoreCase(DMConfig.BUNDLED_URL_NO_LAUNCH)) {
                        bundleParams.setLaunchWhenDone(false);
                    }
                }
            }

            bundleParams.setBundleEnabled("true");
            bundleParams.setJSComm(jscomm);
            bundleParams.setTarget(target);
            bundleParams.setUseMD5(useMD5);
            bundleParams.setUseStateReporting(useStateReporting);
            bundleParams.setStateReportingVersion(stateReportingVersion);
            bundleParams.setUseDesktopIcon(useDesktopIcon);
            bundleParams.setMD5QueryUrl(MD5QueryUrl);
            bundleParams.setLogoURL(logoURL);
            bundleParams.setLanguage(language);
            bundleParams.setProviderName(providerName);
            bundleParams.setReferer(referer);
            bundleParams.setResumableCode(resumableCode);
            bundleParams.setDisregardQuery(disregardQuery);
            bundleParams.setMaximumConnections(maximumConnections);
            bundleParams.setFlushSize(flushSize);
            bundleParams.setRequestSize(requestSize);
            bundleParams.setCloseWhenDone(getCloseWhenDone());
            bundleParams.setInitialView(initialView);
            bundleParams.setCookies(cookies);
            bundleParams.setIsRecovery(isRecovery);
            bundleParams.setRecoveryUrl(recoveryUrl);
            bundleParams.setUserAgent(userAgent);
            bundleParams.setBundleIdentifier(getBundleIdentifier());
            bundleParams.swooshEnabled = this.swooshEnabled;
            bundleParams.swooshInstall = this.swooshInstall;

            if (firstBundleParameter == null) {

                firstBundleParameter = bundleParams;
                // If launch whenever is first, set the first file as the launch file
                if (DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_FIRST.equalsIgnoreCase(getBundleLaunchWithoutOrdering())) {
                    firstBundleParameter.setLaunchWhenDone(true);
                }
            } else {

                // temp is the previous entry. setNext and setPrev also record each neighbour's
                // source URL as its identifier.
                temp.setNext(bundleParams);
                bundleParams.setPrev(temp);
            }
            temp = bundleParams;
            // This runs after the prev link has been set. A file matching the launch extension
            // therefore clears the launch flag of every earlier entry, and the last matching file
            // ends up as the launch file. A file that does not match the extension clears the
            // entry's own launch flag.
            bundleParams.setBundleLaunchExt(bundleLaunchExt);
            beginIndex = endIndex + 2;
        }

        // If launch whenever is last, set the last file as the launch file
        if (DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_LAST.equalsIgnoreCase(getBundleLaunchWithoutOrdering())) {
            bundleParams.setLaunchWhenDone(true);
        }
        // Returns the head of the new chain; this request itself is not linked into it.
        return firstBundleParameter;
    }

    /**
     *@return true, if the ordering is enabled else false.
     */
    public boolean isOrderingEnabled() {
        return orderingEnabled;
    }

    /**
     * sets the ordering enabled parameter for the bundle.
     * @param strOrdering
     */
    public void setOrderingEnabled(final String strOrdering) {
        // Only "on" in any case enables ordering; null gives false.
        if (strOrdering != null && strOrdering.equalsIgnoreCase(DMConfig.BUNDLE_ORDERED_ON)) {
            orderingEnabled = true;
        } else {
            orderingEnabled = false;
        }
    }

    /**
     * this function sets whether the file has to be launched without ordering and where lauching has to take place in the bundle.
     * @param parameter possible values are first, last, on and off
     */
    public void setBundleLaunchWithoutOrdering(final String parameter) {
        bundleLaunchWithoutOrdering = parameter;
    }

    /**
     * @return the parameter that specifies whether the file has to be launched without ordering and where lauching has to take place in the bundle.
     */
    public String getBundleLaunchWithoutOrdering() {
        return bundleLaunchWithoutOrdering;
    }

    private boolean isOrderingSupported() {
        return orderingSupported;
    }

    /**
     * @return The next DownloadRequestParams in the bundle for the current instance.
     */
    public DownloadRequestParams getNext() {
        return next;
    }

    /**
     * @return The previous DownloadRequestParams in the bundle for the current instance.
     */
    public DownloadRequestParams getPrev() {
        return prev;
    }

    /**
     * @return true if this download is done and, for an ordered bundle, all the previous ones as well, else false.
     */
    public boolean isDone() {
        boolean blnCompleted = isSingleDownloadDone;
        if (isBundleEnabled()) {	
	        // For an ordered bundle this entry counts as done only when every earlier entry is
	        // done too. An ordered bundle has a launch mode other than "off", which includes null.
	        // With "off", or with no prev, only this entry's own flag counts.
	        if (!DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING_OFF.equalsIgnoreCase(bundleLaunchWithoutOrdering)	&& (prev != null)) {
	        	blnCompleted = prev.isDone() && isSingleDownloadDone;
	        }
        }
        return blnCompleted;
    }

    /**
     * This function is to inform this parameter that its respective download is done.
     * @param blnDone
     */
    public void setIsDone(final boolean blnDone) {
        isSingleDownloadDone = blnDone;
    }

    /**
     * sets the next urlparameter for the current instance.
     * @param next
     */
    public void setNext(final DownloadRequestParams next) {
        // Keeps nextURLIdentifier equal to the neighbour's source so the link can be written out
        // by unmarshalData. Passing null clears both.
        this.next = next;
        this.nextURLIdentifier = (next == null)? null : next.getSource() ;
    }

    /**
     * Sets the previous instance of the DownloadRequestParams.
     * @param prev
     */
    public void setPrev(final DownloadRequestParams prev) {
        this.prev = prev;
        // Same rule as setNext, for the previous entry.
        this.prevURLIdentifier = (prev == null) ? null : prev.getSource();
    }

    /**
     * @return true, if the current download request is completed.
     */
    public boolean isSingleDownloadCompleted() {
        return isSingleDownloadDone;
    }

    /**
     * @return true, if this parameter has to be downloaded
     */
    public boolean isToBeDownloaded() {
        return toBeDownloaded;
    }

    /**
     * sets whether this parameter has to be downloaded or not.
     * @param toBeDownloaded
     */
    public void setToBeDownloaded(final boolean toBeDownloaded) {
        this.toBeDownloaded = toBeDownloaded;
    }

    public void setCanBeOverWrittenFlag(final boolean canBeOverwritten) {
        this.canBeOverWrittenFlag = canBeOverwritten;
    }

    public boolean canBeOverWritten() {
        return this.canBeOverWrittenFlag;
    }

    /**
     * @return the cmd if stop command was issued
     */
    public int getStopCommand() {
        return this.stopCommand;
    }

    /**
     * @param stopCommand the stop command for this reqest
     */
    public void setStopCommand(int stopCommand) {
        this.stopCommand = stopCommand;
    }

    /**
     * Some dummy bundle parameter exits with default values to manipulate
     * next and previous pointers only. they will be have a refernce of the
     * corresponding DownloadRequestParams parent.
     * While download will be done only for the parent DownloadRequestParams.
     * @param dummyBundleParameter flag to indicate whether it is a dummy bundle parameter or not.
     */
    public void setDummyBundleParameter(final boolean dummyBundleParameter) {
        this.dummyBundleParameter = dummyBundleParameter;
    }

    /**
     * @return true if it is a dummy bundle parameter i.e. used only to manipulate next and previous pointers of the bundle
     * else returns false.
     */
    public boolean isDummyBundleParameter() {
        return this.dummyBundleParameter;
    }

    /**
     * @return true if SWOOSH is enabled by target
     *         false otherwise
     */
    public boolean isSwooshEnabled() {
        return this.swooshEnabled;
    }

    /**
     * set if SWOOSH is enabled
     * @param swooshEnabled
     *           true if SWOOSH is enabled
     */
    public void setSwooshEnabled(String swooshEnabled) {
        this.swooshEnabled = Boolean.valueOf(swooshEnabled).booleanValue();
    }

    /**
     * @return true if target tell map to install SWOOSH client;
     *         false otherwise
     */
    public boolean shouldInstallSwooshClient() {
        return this.swooshInstall;
    }

    /**
     * Set if map should only install SWOOSH when needed
     * @param swooshInstall
     */
    public void setSwooshInstall(String swooshInstall) {
        this.swooshInstall = Boolean.valueOf(swooshInstall).booleanValue();
    }

    /**
     * update download request parameter from Request Received
     * @param requestParameter
     *            the request just received
     */
    public void updateDownloadRequestParameters(
            final DownloadRequestParams requestParameter) {
        this.swooshEnabled = requestParameter.isSwooshEnabled();
        this.swooshInstall = requestParameter.shouldInstallSwooshClient();

        // Assigned directly rather than through setLogoURL. A null or blank logo from the new
        // request therefore replaces the current one, and no blank encoding is applied.
        this.logoURL = requestParameter.getLogoURL();
    }

    /**
     * Keep track of retry attempts for this file. Assuming max
     * is 8 attempts.
     *
     * Return the attempt count for this file before this increment.
     */
    public synchronized int tryRetryIncrement() {
        if (retryAttempts < 8) {
            // Post-increment returns the count from before this call. Successive calls return 0,
            // 1, ... 7, and then 8 on every further call, with the counter staying at 8.
            return retryAttempts++;
        }
        return retryAttempts;
    }

    /**
     * @return
     *         the remaining seconds to start the retry. When this number is
     *         non-zero, this file is waiting for another time to start download.
     *         -- in other words, disallow other items from changing their retry
     *         counters.
     */
    public int getRemainingSeconds() {
        return secondsRemaining;
    }

    /**
     * set the remaing seconds to start the first download retry
     * @param remainingSeconds
     */
    public void setRemainingSecondsForRetry(int remainingSeconds) {
        secondsRemaining = remainingSeconds;
    }

    public synchronized void resetRetryAttemps() {
        // Clears both counters in one synchronized step. secondsRemaining is volatile, so
        // getRemainingSeconds sees the reset without taking the lock.
        secondsRemaining = retryAttempts = 0;
    }

    /**
     * DownloadRequestParams that are associated with other bundled files will never
     * be started until all the previous files are downloaded.
     * This function return input for other DownloadRequestParams whether the previous
     * downloads are progressed or not.
     *
     * Note: performance wise - this is recursive through previous items thus O(n)
     * For typical bundles, 3 to 4 files, this must be good enough.
     *
     * @return
     *   true when all previous instances of DownloadRequestParams are complete.
     */
    public boolean arePrevDownloadsComplete() {
    	
        // This recurses back through prev, so it makes one call per earlier entry. A launch-last
        // file also waits for every later entry, so it counts as ready only when all other entries
        // in the chain are complete.
        boolean completeFlag = (prev == null) ? true : (prev.isSingleDownloadCompleted() && prev.arePrevDownloadsComplete());

        // if force the launch as the last item, wait for others.
        if (completeFlag && isBundleEnabled() && isForceDownloadLast()) {  	
      		for (DownloadRequestParams temp = getNext(); temp != null; temp = temp.getNext()) {                
                if (!temp.isSingleDownloadCompleted()) {
                    completeFlag = false;                    
                    break;
                }
            }
        }
        return completeFlag;
    }

    /**
     * Bundle last file specifies a launch extension e.g., doc, ppt.
     * The last file with that extension will be launched at the end.
     *
     * @param bundleLaunchFileExt
     */
    public synchronized void setBundleLaunchExt(final String bundleLaunchFileExt) {
    	
        // This also rewrites launchWhenDone through setLaunchWhenDone(boolean), which keeps any
        // "dis" suffix. The walk through getPrev only reaches entries that are already linked.
        this.bundleLaunchExt = bundleLaunchFileExt;

        // without an extension the launch flags set by the launch mode stay
        if (bundleLaunchFileExt == null || "".equals(bundleLaunchFileExt)) {
            return;
        }

        // if this file has the bundle launch extension, it becomes the launch file
        if (DMUtils.getFileExtension(sourceFileName).equals(bundleLaunchFileExt)) {
            	
        	// Set launch for this file and clear it for all the previous ones.
        	setLaunchWhenDone(true);
        	for (DownloadRequestParams temp = getPrev(); temp != null; temp = temp.getPrev()) {       		
            	temp.setLaunchWhenDone(DMConfig.INPUT_OPTION_WHEN_DONE_N);
        	}
        } else {
        	setLaunchWhenDone(false);
        }
    }

    public synchronized void resetBundlePointers() {
    	
        // Joins the neighbours to each other. This entry's own prev and next are left as they
        // were.
        if (getPrev() != null) {
            getPrev().setNext(getNext());
        }
        if (getNext() != null) {
            getNext().setPrev(getPrev());
        }
    }

    /**
     * @return  returns true is this file forces other files to be last from this one
     *          false otherwise
     */
    public synchronized boolean isForceDownloadLast() {
        if (bundleLaunchExt == null || "".equals(bundleLaunchExt)) {
            return false;
        } else {
            // Example: for the chain a.doc, b.ppt, c.doc with extension "doc", only c returns
            // true. A later .doc takes over from a, and b's own extension does not match.
            boolean forceDownloadLast = bundleLaunchExt.equals(DMUtils.getFileExtension(getSourceFileName()));

            // a later file with the same extension takes over as the last one.
            for (DownloadRequestParams temp = getNext(); temp != null; temp = temp.getNext()) {
                if (bundleLaunchExt.equals(DMUtils.getFileExtension(temp.getSourceFileName()))) {
                    forceDownloadLast = false;
                    break;
                }
            }
            return forceDownloadLast;
        }
    }

    public synchronized boolean isForceDownload() {
        return forceDownload;
    }

    /**
     * Indicate whether this item should be force-downloaded as
     * soon as possible. Item is competitive if isForceDownloadFlag is set,
     * but item is only downloadable when all other items in the same set
     * are complete; otherwise, it must wait others from launch -- only if
     * bundleLaunchExt set for the item.
     *
     * @param isForceDownloadFlag
     */
    public synchronized void setForceDownload(boolean isForceDownloadFlag) {
        // A file that is not launch-last takes the flag as passed. A launch-last file is only
        // forced once arePrevDownloadsComplete agrees. Example: in a chain a.doc, b.doc with
        // launch extension "doc", b is launch-last, so setForceDownload(true) leaves b false until
        // a is complete.
        forceDownload = isForceDownloadFlag && (!isForceDownloadLast() || arePrevDownloadsComplete());
    }

    /**
     * @return state reporting version for this request parameter
     */
    public synchronized String getStateReportingVersion() {
        return stateReportingVersion;
    }

    /**
     * @param stateReportingVersion the stateReportingVersion to set
     */
    public synchronized void setStateReportingVersion(String stateReportingVersion) {
        this.stateReportingVersion = stateReportingVersion;
    }
}
