package com.akamai.dm.util;

/**
 * Constants shared across the download manager. String and primitive constants set from literals
 * are copied into the classes that use them when those classes compile, so a change here takes
 * effect only after they are recompiled. IS_IN_DEBUG_MODE and LINE_SEP are not such constants:
 * they are computed once, when this class loads.
 */
public class DMConfig {

	//
	//	These are configurable internal parameters for DM
	//


	/**
	* If set to true : Display log messages, append to Log file
	* If set to false: Dont do that.
	*/
	public static final boolean IS_IN_DEBUG_MODE =
	"debug".equalsIgnoreCase(DMUtils.getLogLevel());


	/**
	* If set to true It will create the target filename using the host name of the URL
	* If set to false It will create the target filename using the ip address of the URL
	*/
	public static final boolean IS_HOSTNAME_AS_IP = false;

	/**
	* Maximum Number of Agents allowed by the DM
	*/
	public static final int MAX_AGENTS = 10;

	/**
	* Maximum Number of Downloads allowed by the DM to run in parallel at any given point in time.
	*/
	public static final int MAX_ACTIVE_DOWNLOADS = 15;
	/**
	 * Kept apart from MAX_ACTIVE_DOWNLOADS. At 100 against 15, it lies above the cap on downloads
	 * running in parallel.
	 */
	public static final int MAX_DOWNLOADS_LIMIT = 100;


	/**
	* Recommended size that an agent requests at one time.
	*/
	public static final long RECOMENDED_BYTES_REQUEST_SIZE_PER_AGENT =  1024L * 512L;

	/**
	* Minimum size that each agent must request at one time.
	*/
	public static final long MINIMUM_BYTES_PER_AGENT_FOR_REQUEST =   1024L * 0L;

	/**
	* Maximum size that each agent must request at one time.
	*/
	public static final long MAXIMUM_BYTES_PER_AGENT_FOR_REQUEST =  Long.MAX_VALUE;


	/**
	* Recommended size that an agent flushes to the hard disk at one time.
	*	@see DMConfig.RECOMENDED_BYTES_REQUEST_SIZE_PER_AGENT
	*/
	public static final long RECOMENDED_BYTES_FLUSH_SIZE_PER_AGENT =   1024L * 50L;

	/**
	* Minimum bytes to buffer at one time in the memory, before appending to the disk.
	*/
	public static final long MINIMUM_BYTES_PER_AGENT_FOR_HARDDISK =   1024L * 0L;

	/**
	* Maximum bytes to buffer at one time in the memory, before appending to the disk.
	*/
	public static final long MAXIMUM_BYTES_PER_AGENT_FOR_HARDDISK =   Long.MAX_VALUE;



	/**
	* Size of the read buffer.
	*/
	public static final int FAST_READ_BUFFER_SIZE =   1024 * 4;

	/**
	* The interval in millisecs at which the status of each agent should be displayed in the conole
	*/
	public static final long AGENT_STATUS_REPORT_INTERVAL =   1000L;


	/**
	* The interval in millisecs at which single download window is updated.
	*/
	public static final long SINGLE_DWNLD_REPORT_INTERVAL =   1000L;


	/**
	* The size in kilo bytes at which the files should be appended to the agent's uding one round trip.
	*/
	public static final int AGENT_DOWNLOAD_CHUNK_SIZE = 200;

	/**
	* Number of retries an agent makes.
	*/
	public static final int AGENT_RETRIES = 3;

	/**
	* File name that stores URL list of similar targets and current download status
	*/
	public static final String QUEUE_FILE_NAME = ".DMQueue";


	/**
	* Name of the file containing the list of downloads.
	*/
	public static final String DOWNLOAD_LIST_FILE_NAME = "DownloadManagerList.dmc";
	
	
	public static final String DLM_LOG_FILE_NAME = "DownloadManager.log";
	/**
	* marker for the start/end of list of downloads in the persistence file
	*/
	public static final String DLM_RECOVERY_INFO_MARKER = "[DLM Recovery Info]";
	public static final String STATE_REPORT_MARKER = "[State Report]";

	/**
	* Conatins the last target forlder used for Download saves
	*/
	public static final String LAST_TARGET_FOLDER_TAG = "LAST_TARGET_FOLDER=";


	/**
	* Tag telling whether the persistence format has been upgraded
	*/
	public static final String IS_PERSISTENCE_FORMAT_UPGRADED = "IS_PERSISTENCE_FORMAT_UPGRADED=";
	/**
	* Contains the name of the folder used to contain the download queue.
	*/
	public static final String QUEUE_FILE_DIR = ".DownloadManager";


	/**
	* Contains the name of the folder used to contain the download list.
	*/
	public static final String DOWNLOAD_LIST_APP_DIR = "Download Manager";

	// the script file which runs the download manager
	public static final String UNIX_SCRIPT_ACTIVATOR_NAME = "activator.sh";

	/**
	* The download manager writes it's file using it's intermediate suffix.
	* to the destination folder.
	* when the downlod is complete, the file is renamed back to the original name
	* Note: wwill be appended to the original filename as an extension.
	*/
	public static final String INTERMIDIATE_FILE_SUFFIX = ".dlm";

	//
	// Image names for the buttons
	//
	public static final String PAUSE_ICON_NAME = "/com/akamai/dm/images/Pause.gif";
	public static final String RESUME_ICON_NAME = "/com/akamai/dm/images/Resume.gif";
	public static final String REMOVE_ICON_NAME = "/com/akamai/dm/images/Remove.gif";
	public static final String DETAILS_ICON_NAME = "/com/akamai/dm/images/Details.gif";
	public static final String EXIT_ICON_NAME = "/com/akamai/dm/images/Close.gif";
	/**
	 * The hide button uses the same image as the exit button.
	 */
	public static final String HIDE_ICON_NAME = "/com/akamai/dm/images/Close.gif";
	public static final String LAUNCH_ICON_NAME = "/com/akamai/dm/images/Launch.gif";
	public static final String DM_ICON_NAME = "/com/akamai/dm/images/DirectDownload.gif";

	//
	// Various Input Parameters
	//
	public static final String VERSION_KEY = "version";
	/**
	 * Names of the input parameters. Callers must supply the values, not the field names, so
	 * changing a value changes the accepted parameter name.
	 */
	public static final String URL_KEY = "url";
	public static final String TARGET_KEY = "target";
	public static final String USE_MD5_KEY = "useMD5";
	public static final String USE_STATE_REPORTING_KEY = "useStateReporting";
	public static final String MD5_KEY = "md5";
	public static final String MD5_QUERY_URL = "md5QueryUrl";
	public static final String LOGO_URL_KEY = "logoURL";
	public static final String JSCOMM_KEY = "jscomm";
	public static final String PROVIDER_NAME_KEY = "providerName";
	public static final String BUNDLE_LAUNCH_EXTENSION = "bundleLaunchExt";
	public static final String REFERER_KEY = "referer";
	public static final String INITIAL_VIEW_KEY = "initialView";
	public static final String LAUNCH_KEY = "launch";
	public static final String CLOSE_WHEN_DONE_KEY = "closeWhenDone";
	public static final String RESUMEABLE_KEY = "resumeable";
	public static final String DISREGARD_QUERY_KEY = "disregardQryStr";
	public static final String MAX_CONNECTIONS_KEY = "maxConn";
	public static final String BLOCK_FLUSH_SIZE_KEY = "flushSize";
	public static final String BLOCK_REQUEST_SIZE_KEY = "requestSize";
	public static final String IS_RECOVERY_KEY = "recovery";
	public static final String RECOVERY_URL_KEY = "recoveryUrl";
	public static final String USERAGENT_KEY = "userAgent";
	public static final String COOKIES_KEY = "cookies";
	public static final String LANGUAGE_KEY = "language";

	public static final String INPUT_INITIAL_VIEW_SUMMARY = "summary";
	public static final String INPUT_INITIAL_VIEW_SINGLE = "single";

	/**
	 * Defined through INPUT_INITIAL_VIEW_SUMMARY, so the default follows that value if it changes.
	 */
	public static final String INPUT_INITIAL_VIEW_DEFAULT = INPUT_INITIAL_VIEW_SUMMARY;

	public static final String INPUT_TRUE = "true";
	public static final String INPUT_FALSE = "false";

	/**
	 * Resumeability is given as "1" or "0", not as INPUT_TRUE or INPUT_FALSE.
	 */
	public static final String INPUT_RESUMEABLE = "1";
	public static final String INPUT_NOT_RESUMEABLE = "0";

	public static final String INPUT_AUTO_TARGET_FLAG = "Auto";
	public static final String INPUT_DESKTOP_TARGET_FLAG = "desktop";

	public static final String INPUT_OPTION_WHEN_DONE_Y = "yes";	/* Launch */
	public static final String INPUT_OPTION_WHEN_DONE_YD = "yesdis";

	public static final String INPUT_OPTION_WHEN_DONE_N = "no";	/* Do Nothing */
	public static final String INPUT_OPTION_WHEN_DONE_ND = "nodis";

	/**
	 * The default is the "nodis" variant of the no-launch option, not plain "no".
	 */
	public static final String INPUT_OPTION_WHEN_DONE_DEFAULT = INPUT_OPTION_WHEN_DONE_ND;

	public static final String TEMP_FILE_PREFIX = "tmp";
	/**
	 * Matches the ending of DOWNLOAD_LIST_FILE_NAME.
	 */
	public static final String PERSISTENCE_FILE_EXTN = ".dmc";

	public static final String BUNDLE_ENABLED = "bundleEnabled";
	public static final String BUNDLED_ON = "on";
	public static final String BUNDLED_OFF = "off";
	/**
	 * The section separator "||" contains the attribute separator "|". A bundled URL string must
	 * therefore be split into sections before the sections are split into attributes. The other
	 * order would leave empty attributes at every section boundary.
	 */
	public static final String BUNDLED_URL_SECTION_SEPARATOR = "||";
	public static final String BUNDLED_URL_ATTRIBUTE_SEPARATOR = "|";

	public static final String BUNDLE_DETAILS = "bundleDetails";
	public static final String BUNDLE_ORDERED = "bundleOrdered";
	public static final String BUNDLE_ORDERED_ON = "on";
	public static final String BUNDLE_ORDERED_OFF = "off";

	public static final String BUNDLED_URL_NO_LAUNCH = "nolaunch";

	public static final String BUNDLE_LAUNCH_WITHOUT_ORDERING = "bundleLaunchWithoutOrdering";
	public static final String BUNDLE_LAUNCH_WITHOUT_ORDERING_ON = "on";
	public static final String BUNDLE_LAUNCH_WITHOUT_ORDERING_OFF = "off";
	/**
	 * Besides on and off, this option also takes "first" or "last".
	 */
	public static final String BUNDLE_LAUNCH_WITHOUT_ORDERING_FIRST = "first";
	public static final String BUNDLE_LAUNCH_WITHOUT_ORDERING_LAST = "last";

	public static final String NO_ORDER_ONLY = "noorderonly";

	/**
	 * Read from the system property when the class loads, so it is the platform's separator, for
	 * example "\r\n" on Windows and "\n" elsewhere.
	 */
	public static final String LINE_SEP = System.getProperty("line.separator");

	public static final String SWOOSH_ENABLED = "swooshEnabled";
	public static final String SWOOSH_INSTALL = "swooshInstall";
	public static final String SWOOSH_CLIENT_DOWNLOAD_URL = "http://www.redswoosh.net/install/RSInstaller.exe";
	public static final String SILENT_INSTALLATION_SWITCH = "/S";
	/**
	 * Points at the loopback interface, so any URL built on this prefix addresses a process on the
	 * local machine.
	 */
	public static final String SWOOSH_PREFIX_URL = "http://127.0.0.1:9421/";

	/**
	 * A zero time, kept in its text form.
	 */
	public static final String UNKNOWN_LAST_MODIFIED_TIME = "0";

	public static final String STATE_REPORTING_VERSION_KEY = "stateReportingVersion";

	// signature states
	public static final int STATE_REPORT_HEAD_NO_QUERY = 1;
	/**
	 * The three signature states must stay distinct: HEAD without a query, HEAD with a query, GET
	 * with a query.
	 */
	public static final int STATE_REPORT_HEAD_WITH_QUERY = 2;
	public static final int STATE_REPORT_GET_WITH_QUERY = 3;

}
