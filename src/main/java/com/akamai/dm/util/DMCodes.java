/*
 * Holds the shared numeric codes for download status, dialogs, commands and table columns, plus
 * per-instance localized texts and the dialog kind tied to each message code. Constants and the
 * static status-to-button matrix are ready when the class loads, but every text field stays null
 * until init(language) runs. init swaps the static Messages source when the language changes,
 * refills every array and label through setMessages, and loads per-language fonts from manifest
 * attributes into a static map. getFontForLanguage then picks a font that can render the localized
 * pause-button text, falling back to a scan of installed fonts and, failing that, to English.
 * Message, status and column codes double as array indexes, so each array is sized one past its
 * largest code.
 */
package com.akamai.dm.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;
import java.util.Set;
import java.util.jar.Attributes;

import javax.swing.JOptionPane;

/** 
* DM User Interface Commands object
*/
public class DMCodes 
{
	// size units
	public static final long K = 1024;
	/**
	 * Three minutes in seconds: 3 * 60 = 180.
	 */
	public static final long MAX_SECONDS = 3 * 60;
	/**
	 * Because K is a long, these products use long arithmetic: M = 1,048,576 and G =
	 * 1,073,741,824.
	 */
	public static final long M = K * K;
	public static final long G = K * K * K;		
    // DOWNLOAD_MODE
    public final static int SRV_MULTY_CONNECTIONS = 0;
    /**
     * The two download-mode values are just 0 and 1, so a mode compares with == against these
     * constants.
     */
    public final static int SRV_SINGLE_CONNECTION = 1;
    
    /** Messages Related **/
	public static Messages messages; 

    //messages types
    public final static int TYPE_INFO = 0;
    /**
     * The four type codes run 0 to 3, matching the four message tables declared below, but nothing
     * in this class maps a type code to a table.
     */
    public final static int TYPE_WARNING = 1;
    public final static int TYPE_ERROR = 2;
    public final static int TYPE_FATAL = 3;
    
    /// INFO MESSAGES ///
    public final static int DWNLD_STOP_REQUEST = 100;
    /**
     * Information codes 1 to 9 index InformationMsgs and InformationMsgsTypes; DWNLD_STOP_REQUEST,
     * at 100, falls outside the 0..9 range of those arrays, so it is not a row of them.
     */
    public final static int DOWNLOAD_ALREADY_RUNNING = 1;
    public final static int DOWNLOAD_DONE = 2;
    public final static int DOWNLOAD_WAS_ERROR = 3;//error which can be continued
    public final static int DOWNLOAD_PARTIALLY_DONE = 4;
    public final static int DOWNLOAD_WAS_FATAL_ERROR = 5;//fatal - cannot continue
    public final static int ACTIVATION_FILE = 6;
    public final static int RENAME_FILE_FAIL = 7;
    public final static int RENAME_FILE_FAIL_FILE_EXISTS = 8;
    public final static int INSUFFICIENT_PRIVILEGES = 9;
    
    /**
     * NumberOfInformationMsgs is a compile-time constant, so it can be used here before its
     * declaration. Each row is {message type, option type}, and index 0 is never filled.
     */
    public int[][] InformationMsgsTypes = new int [ NumberOfInformationMsgs ][ 2 ];
    public String [] InformationMsgs = new String [ NumberOfInformationMsgs ];
    /**
     * 9 + 1 = 10 rows, indexes 0..9; a new information code placed after INSUFFICIENT_PRIVILEGES
     * must become the base of this count, or setMessages will throw ArrayIndexOutOfBoundsException
     * when it fills that row.
     */
    public final static int NumberOfInformationMsgs = INSUFFICIENT_PRIVILEGES + 1;

    /// WARNING MESSAGES  ///
    //user actions, ask user on what to do
    public final static int CLOSE_NON_ACTIVE_QUEUE_FORM_MAC_WIN    = 1;
    /**
     * Warning codes restart at 1, so the same number means something different in each table (1 is
     * also DOWNLOAD_ALREADY_RUNNING and DOWNLOAD_FILE_LOCKED); always pair a code with its own
     * table.
     */
    public final static int CLOSE_ACTIVE_QUEUE_FORM_MAC_WIN        = 2; 
    public final static int CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM    = 3;
    public final static int CLOSE_NON_ACTIVE_UNRESUMABLE_QUEUE_FORM= 4;
    public final static int CANCEL_CONFIRM                         = 5;
    public final static int TARGET_FILE_ALREADY_EXIST              = 6;
    public final static int TARGET_FILE_ALREADY_INUSE              = 7;
    public final static int CLOSE_ACTIVE_SINGLE_FORM               = 8;
    public final static int CLOSE_ACTIVE_QUEUE_FORM_UNIX    	   = 9;
    public final static int CLOSE_NON_ACTIVE_QUEUE_FORM_UNIX 	   = 10;
    public final static int REMOVE_CONFIRM                         = 11;
    public final static int TARGET_FILES_OF_BUNDLE_ALREADY_EXIST   = 12;
    public final static int LAUNCH_WHEN_DONE_WARNING			   = 13;
    
    /**
     * Sized by the count declared just after it; row 0 is never assigned, so it keeps a null text
     * and {0, 0} for its types.
     */
    public int[][] WarningMsgsTypes = new int [ NumberOfWarningMsgs ][ 2 ];
    public String [] WarningMsgs = new String [ NumberOfWarningMsgs ];
    /**
     * 13 + 1 = 14 rows, indexes 0..13.
     */
    public final static int NumberOfWarningMsgs = LAUNCH_WHEN_DONE_WARNING + 1;

    /// ERROR MESSAGES  ///
                                                 
    public final static int DOWNLOAD_FILE_LOCKED       = 1;
    /**
     * No constant uses 8 or 13, so rows 8 and 13 of the error tables are never assigned and keep
     * null texts and {0, 0} types.
     */
    public final static int BLOCKS_TABLE_ERROR         = 2;
    public final static int DOWNLOAD_FILE_CORRUPTED    = 3;
    public final static int DOWNLOAD_DISK_FULL         = 4;
    public final static int DOWNLOAD_INVALID_TARGET    = 5;
    public final static int DOWNLOAD_BAD_NETWORK       = 6;
    public final static int DOWNLOAD_CONN_ERROR        = 7;
    public final static int FILESIZE_MISMATCH          = 9;
    public final static int MD5_MISMATCH_RESUME        = 10;
    public final static int LMT_MISMATCH               = 11;		
    public final static int DOWNLOAD_CERT_EXPIRED		= 12;
    public final static int INVALID_URL              = 14;
    public final static int DOWNLOAD_GENERAL_IO_ERROR	= 15;
    public final static int DOWNLOAD_EOF_ERROR			= 16;
    public final static int DOWNLOAD_SERVER_TOO_BUSY	= 17;

    /**
     * Per error code, the dialog message type and option type that setMessages writes from
     * JOptionPane constants.
     */
    public int[][] ErrorMsgsTypes = new int [ NumberOfErrorMsgs ][ 2 ];
    /**
     * Column 0 is the main error text and column 1 the advice text; some entries use an empty
     * advice string instead of a lookup.
     */
    public String[][] ErrorMsgs = new String [ NumberOfErrorMsgs ][ 2 ];
    /**
     * 17 + 1 = 18 rows, indexes 0..17.
     */
    public final static int NumberOfErrorMsgs = DOWNLOAD_SERVER_TOO_BUSY + 1;
    
    ///  FATAL ERROR MESSAGES  ///
    public final static int MD5_MISMATCH  			= 1;
    /**
     * Fatal codes also run from 1, so MD5_MISMATCH (1) and MD5_MISMATCH_RESUME (10) live in
     * different tables with different numbering.
     */
    public final static int INTERNAL_ERROR  			= 2;
    public final static int CANNOT_CHECK_INTEGRITY   = 3;
    public final static int FINAL_FILESIZE_MISMATCH  = 4;
    public final static int DOWNLOAD_URL_BAD         = 5;
    public final static int DOWNLOAD_FILE_EMPTY      = 6;    
    public final static int FTP_BAD_USR_PASS         = 7;
    public final static int DOWNLOAD_URL_MISSING     = 8;
    public final static int DOWNLOAD_NOT_AUTHORIZED	= 9;
    

	/**
	 * Same layout as the error tables: one types row per fatal code and two text columns, main
	 * text then advice.
	 */
	public int[][] FatalErrorMsgsTypes = new int [ NumberOfFatalErrorMsgs ][ 2 ];
    public String[][] FatalErrorMsgs = new String [ NumberOfFatalErrorMsgs ][ 2 ];
    /**
     * 9 + 1 = 10 rows, indexes 0..9.
     */
    public final static int NumberOfFatalErrorMsgs = DOWNLOAD_NOT_AUTHORIZED + 1;
    
    ///BUTTONS TEXT///
	public String DM_MSG_TITLE;
	/**
	 * Every title and button label is filled by setMessages and stays null until init has run;
	 * DM_BTN_PAUSE also serves as the sample text that the font search must be able to render.
	 */
	public String DM_WRN_TITLE;
	public String DM_ERR_TITLE;
	public String DM_FTL_TITLE;
	public String DM_WINDOW_TITLE;
	public String DM_BTN_PAUSE;
	public String DM_BTN_RESUME;
	public String DM_BTN_REMOVE;
	public String DM_BTN_CANCEL;
	public String DM_BTN_CLOSE;
	public String DM_BTN_DETAILS;
	public String DM_BTN_EXIT;
	public String DM_BTN_HIDE;
	public String DM_BTN_ADV;
	public String DM_BTN_LAUNCH;
	public String DM_BTN_YES;
	public String DM_BTN_NO;
	public String DM_BTN_OK;
	public String DM_BTN_BUNDLE_OVERWRITE_EXISTING;
	public String DM_BTN_BUNDLE_KEEP_EXISTING;
	public String DM_BTN_BUNDLE_CHOOSE_DIFFERENT_LOCATION;
		
	/**
	 * Filled from the PAUSE_DOWNLOAD, RESUME_DOWNLOAD and other keys in setMessages; null before
	 * init.
	 */
	public String DM_TT_PAUSE;
	public String DM_TT_RESUME;
	public String DM_TT_REMOVE;
	public String DM_TT_CANCEL;
	public String DM_TT_CLOSE;
	public String DM_TT_DETAILS;
	public String DM_TT_EXIT;
	public String DM_TT_HIDE;
	public String DM_TT_LAUNCH;
	public String DM_TT_ADV;

/**
 * A request flag: true marks a new request and false a resumed one, so the two values cannot be
 * told apart from any other boolean by type alone.
 */
public final static boolean SD_NEW_REQUEST = true;
public final static boolean SD_RESUME_REQUEST = false;

/**
 * AGENT codes share numbers with SD codes only up to 3; from 4 on they differ (AGENT_FAILED is 4,
 * but SD 4 is SD_CONNECTING), so the two sets must not be mixed.
 */
public final static int AGENT_COMPLETED_OK = 0;
public final static int AGENT_PAUSED = 1;
public final static int AGENT_WORKING = 2;
public final static int AGENT_INITIALIZE = 3;
public final static int AGENT_FAILED = 4;
public final static int AGENT_PRE = 5;
public final static int AGENT_FATAL_ERROR = 6;

/**
 * SD status codes 0 to 16 index both DOWNLOAD_STATUS_NAME and the rows of ButtonsState.
 */
public final static int SD_COMPLETED_OK = 0;
public final static int SD_PAUSED = 1;
public final static int SD_WORKING = 2;
public final static int SD_INITIALIZE = 3;
public final static int SD_CONNECTING = 4;
public final static int SD_CONNECTED = 5;
public final static int SD_FAILED = 6;
public final static int SD_PRE = 7;
public final static int SD_CANCELLED = 8;
public final static int SD_FATAL = 9;
public final static int SD_INTEG_CHECK = 10;
public final static int SD_STOPPING = 11;
public final static int SD_EXITING = 12;
public final static int SD_RETRY_AFTER = 13;
public final static int SD_RESTARTING  = 14;
public final static int SD_QUEUED = 15;
public final static int SD_LAUNCH_WARNING_COMPLETED = 16;
/**
 * 16 + 1 = 17 status codes; a new status needs a new last code here so both the name array and the
 * button matrix grow.
 */
public final static int NumberOfStatusCodes = SD_LAUNCH_WARNING_COMPLETED + 1;
/**
 * Per instance and filled by setMessages; entry i is the display name for status code i.
 */
public String [] DOWNLOAD_STATUS_NAME = new String[NumberOfStatusCodes];

/**
 * Six table columns with indexes 0 to 5; VISUAL_COLUMN_NAME holds one localized header per index.
 */
public final static int COLUMNS_NUMBER = 6;
public final static int FILENAME_COL = 0;
public final static int PROGRESS_COL = 1;
public final static int SIZE_COL     = 2;
public final static int STATUS_COL   = 3;
public final static int URL_COL      = 4;
public final static int SAVEAS_COL   = 5;
public String [] VISUAL_COLUMN_NAME = new String[COLUMNS_NUMBER];

public final static String DOWNLOAD_META_DATA = "DMMetaData"; 
// static constants to extract the parts of the BLOCKS_DATA							
public final static String FROM_BLOCK_DELIMITER	=	"F";
public final static String TO_BLOCK_DELIMITER	=	"T";

// column indices of the ButtonsState matrix
public static int PRButton	=	0;
/**
 * These column indexes of ButtonsState are non-final statics; the static block reads them once at
 * class load, so changing them later moves later lookups but not the cells already filled.
 */
public static int PRButtonState	=	1;
public static int RCButton	=	2;
public static int RCButtonState	=	3;
public static int DetailsButtonState	=	4;
public static int CCButton	=	5;
public static int CCButtonState	=	6;

/**
 * The button values are boolean aliases: PAUSE, REMOVE, CLOSE and ENABLE are true, while RESUME,
 * CANCEL and DISABLE are false. A false cell therefore reads as RESUME, CANCEL or DISABLE
 * depending on its column. The matrix copies these values at class load, so reassigning the
 * non-final fields later does not alter it.
 */
public static boolean PAUSE = true;
public static boolean RESUME = false;
public static boolean REMOVE = true;
public static boolean CANCEL = false;
public static boolean ENABLE = true;		
public static boolean DISABLE = false;		
public static boolean CLOSE = true;		

/**
 * Command codes 0 to 3, with 0 meaning continue unchanged.
 */
public final static int GO_ON_COMMAND = 0; //do nothing
public final static int PAUSE_COMMAND = 1;
public final static int CANCEL_COMMAND = 2;
public final static int EXIT_COMMAND = 3;

// Initialize the Buttons state matrix
public static boolean ButtonsState[][] = new boolean[NumberOfStatusCodes][6+1];

 static{
	// Each status row holds seven cells: a label value and an enable flag for each of three
	// buttons, plus the details flag. SD_EXITING (12) and SD_LAUNCH_WARNING_COMPLETED (16) get no
	// assignments, so all their cells stay false, which reads as RESUME and CANCEL labels with
	// every button disabled.
	ButtonsState[SD_COMPLETED_OK][PRButton] = PAUSE;	
	ButtonsState[SD_COMPLETED_OK][PRButtonState] = ENABLE;
	ButtonsState[SD_COMPLETED_OK][RCButton] = REMOVE;
	ButtonsState[SD_COMPLETED_OK][RCButtonState] = ENABLE;		
	ButtonsState[SD_COMPLETED_OK][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_COMPLETED_OK][CCButton] = CLOSE;
	ButtonsState[SD_COMPLETED_OK][CCButtonState] = ENABLE;
	
	// Paused downloads show an enabled resume button and keep cancel available.
	ButtonsState[SD_PAUSED][PRButton] = RESUME;	
	ButtonsState[SD_PAUSED][PRButtonState] = ENABLE;
	ButtonsState[SD_PAUSED][RCButton] = CANCEL;
	ButtonsState[SD_PAUSED][RCButtonState] = ENABLE;		
	ButtonsState[SD_PAUSED][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_PAUSED][CCButton] = CLOSE;
	ButtonsState[SD_PAUSED][CCButtonState] = ENABLE;
	
	// While working, the third button carries CANCEL rather than CLOSE; because CANCEL is false,
	// it stores the same value a non-CLOSE button would.
	ButtonsState[SD_WORKING][PRButton] = PAUSE;	
	ButtonsState[SD_WORKING][PRButtonState] = ENABLE;
	ButtonsState[SD_WORKING][RCButton] = CANCEL;
	ButtonsState[SD_WORKING][RCButtonState] = ENABLE;		
	ButtonsState[SD_WORKING][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_WORKING][CCButton] = CANCEL;
	ButtonsState[SD_WORKING][CCButtonState] = ENABLE;
	
	// During initializing, connecting and connected, pause is shown but disabled, while cancel and
	// details stay enabled.
	ButtonsState[SD_INITIALIZE][PRButton] = PAUSE;	
	ButtonsState[SD_INITIALIZE][PRButtonState] = DISABLE;
	ButtonsState[SD_INITIALIZE][RCButton] = CANCEL;
	ButtonsState[SD_INITIALIZE][RCButtonState] = ENABLE;		
	ButtonsState[SD_INITIALIZE][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_INITIALIZE][CCButton] = CANCEL;
	ButtonsState[SD_INITIALIZE][CCButtonState] = ENABLE;
	
	ButtonsState[SD_CONNECTING][PRButton] = PAUSE;	
	ButtonsState[SD_CONNECTING][PRButtonState] = DISABLE;
	ButtonsState[SD_CONNECTING][RCButton] = CANCEL;
	ButtonsState[SD_CONNECTING][RCButtonState] = ENABLE;		
	ButtonsState[SD_CONNECTING][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_CONNECTING][CCButton] = CANCEL;
	ButtonsState[SD_CONNECTING][CCButtonState] = ENABLE;
	
	ButtonsState[SD_CONNECTED][PRButton] = PAUSE;	
	ButtonsState[SD_CONNECTED][PRButtonState] = DISABLE;
	ButtonsState[SD_CONNECTED][RCButton] = CANCEL;
	ButtonsState[SD_CONNECTED][RCButtonState] = ENABLE;		
	ButtonsState[SD_CONNECTED][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_CONNECTED][CCButton] = CANCEL;
	ButtonsState[SD_CONNECTED][CCButtonState] = ENABLE;
	
	// A failed download can be resumed or cancelled, but details are disabled.
	ButtonsState[SD_FAILED][PRButton] = RESUME;	
	ButtonsState[SD_FAILED][PRButtonState] = ENABLE;
	ButtonsState[SD_FAILED][RCButton] = CANCEL;
	ButtonsState[SD_FAILED][RCButtonState] = ENABLE;		
	ButtonsState[SD_FAILED][DetailsButtonState] = DISABLE;	
	ButtonsState[SD_FAILED][CCButton] = CLOSE;
	ButtonsState[SD_FAILED][CCButtonState] = ENABLE;
	
	// In SD_PRE only the third button is enabled.
	ButtonsState[SD_PRE][PRButton] = PAUSE;	
	ButtonsState[SD_PRE][PRButtonState] = DISABLE;
	ButtonsState[SD_PRE][RCButton] = CANCEL;
	ButtonsState[SD_PRE][RCButtonState] = DISABLE;		
	ButtonsState[SD_PRE][DetailsButtonState] = DISABLE;	
	ButtonsState[SD_PRE][CCButton] = CANCEL;
	ButtonsState[SD_PRE][CCButtonState] = ENABLE;
	
	// Once cancelled, the second button switches to REMOVE, and resume is shown but disabled.
	ButtonsState[SD_CANCELLED][PRButton] = RESUME;	
	ButtonsState[SD_CANCELLED][PRButtonState] = DISABLE;
	ButtonsState[SD_CANCELLED][RCButton] = REMOVE;
	ButtonsState[SD_CANCELLED][RCButtonState] = ENABLE;		
	ButtonsState[SD_CANCELLED][DetailsButtonState] = DISABLE;	
	ButtonsState[SD_CANCELLED][CCButton] = CLOSE;
	ButtonsState[SD_CANCELLED][CCButtonState] = ENABLE;
	
	// Restarting disables every button but the third.
	ButtonsState[SD_RESTARTING][PRButton] = PAUSE;	
	ButtonsState[SD_RESTARTING][PRButtonState] = DISABLE;
	ButtonsState[SD_RESTARTING][RCButton] = CANCEL;
	ButtonsState[SD_RESTARTING][RCButtonState] = DISABLE;		
	ButtonsState[SD_RESTARTING][DetailsButtonState] = DISABLE;	
	ButtonsState[SD_RESTARTING][CCButton] = CANCEL;
	ButtonsState[SD_RESTARTING][CCButtonState] = ENABLE;
	
	// A fatal download offers only remove and close.
	ButtonsState[SD_FATAL][PRButton] = PAUSE;	
	ButtonsState[SD_FATAL][PRButtonState] = DISABLE;
	ButtonsState[SD_FATAL][RCButton] = REMOVE;
	ButtonsState[SD_FATAL][RCButtonState] = ENABLE;		
	ButtonsState[SD_FATAL][DetailsButtonState] = DISABLE;	
	ButtonsState[SD_FATAL][CCButton] = CLOSE;
	ButtonsState[SD_FATAL][CCButtonState] = ENABLE;
	
	// The integrity check keeps pause enabled, unlike the connecting states.
	ButtonsState[SD_INTEG_CHECK][PRButton] = PAUSE;	
	ButtonsState[SD_INTEG_CHECK][PRButtonState] = ENABLE;
	ButtonsState[SD_INTEG_CHECK][RCButton] = CANCEL;
	ButtonsState[SD_INTEG_CHECK][RCButtonState] = ENABLE;		
	ButtonsState[SD_INTEG_CHECK][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_INTEG_CHECK][CCButton] = CANCEL;
	ButtonsState[SD_INTEG_CHECK][CCButtonState] = ENABLE;
	
	// While stopping, only the details button stays enabled.
	ButtonsState[SD_STOPPING][PRButton] = RESUME;	
	ButtonsState[SD_STOPPING][PRButtonState] = DISABLE;
	ButtonsState[SD_STOPPING][RCButton] = CANCEL;
	ButtonsState[SD_STOPPING][RCButtonState] = DISABLE;		
	ButtonsState[SD_STOPPING][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_STOPPING][CCButton] = CANCEL;
	ButtonsState[SD_STOPPING][CCButtonState] = DISABLE;
	
	// Retry-after and queued use the same settings: resume, cancel, details and close are all
	// enabled.
	ButtonsState[SD_RETRY_AFTER][PRButton] = RESUME;	
	ButtonsState[SD_RETRY_AFTER][PRButtonState] = ENABLE;
	ButtonsState[SD_RETRY_AFTER][RCButton] = CANCEL;
	ButtonsState[SD_RETRY_AFTER][RCButtonState] = ENABLE;
	ButtonsState[SD_RETRY_AFTER][DetailsButtonState] = ENABLE;
	ButtonsState[SD_RETRY_AFTER][CCButton] = CLOSE;
	ButtonsState[SD_RETRY_AFTER][CCButtonState] = ENABLE;

	// Queued entries share the retry-after settings.
	ButtonsState[SD_QUEUED][PRButton] = RESUME;	
	ButtonsState[SD_QUEUED][PRButtonState] = ENABLE;
	ButtonsState[SD_QUEUED][RCButton] = CANCEL;
	ButtonsState[SD_QUEUED][RCButtonState] = ENABLE;		
	ButtonsState[SD_QUEUED][DetailsButtonState] = ENABLE;	
	ButtonsState[SD_QUEUED][CCButton] = CLOSE;
	ButtonsState[SD_QUEUED][CCButtonState] = ENABLE;

}
	
public final static String ManifestFileName = "/META-INF/DLMManifest.mf";


/**
 * Installed fonts, read by init from the local graphics environment; null until the first init,
 * and searchFont and getFontForLanguage index into it.
 */
private static Font [] allfonts;
/**
 * Raw map from language code to Font, static so all instances share it, filled from "Font-"
 * manifest entries by init.
 */
private static HashMap language2FontMap = new HashMap();

/**
 * The language whose Messages object is currently loaded; static, so a language switch on one
 * instance changes the texts every later setMessages call reads.
 */
private static String currentLanguage = "";

/**
 * Durations messages
 */
public String UNKNOWEN_TIME ;
/**
 * Duration words and field labels, all filled by setMessages.
 */
public String HOURS ;
public String MINUTES ;
public String SECONDS ;
public String SECOND ;
public String LABEL_FILE;
public String LABEL_STATUS;
public String LABEL_PROGRESS ;
public String LABEL_DONE ;
public String LABEL_CONN ;
public String LABEL_RATE;
public String LABEL_TIME ;
public String LABLE_DONE;
public String LABEL_CLOSE_DONE;
public String LABEL_LAUNCH_DONE;

/**
 * The trailing space lets a file path be appended directly to form the command.
 */
public final static String chmodCMD = "chmod +x ";

/**
 * The list page name gets ".html" appended in setMessages, but the file page name is used exactly
 * as looked up.
 */
public String DM_LIST_ACTIVATION_HTML_NAME;
public String DM_FILE_ACTIVATION_HTML_NAME;

/**
 * Construct a DMCodes
 */
public DMCodes ()
    {
    // The constructor fills no texts; init(language) must run before any localized field or array
    // entry is read. Exceptions from jbInit are printed, not rethrown.
    try
	{
	jbInit();
	}
    catch ( Exception ex )
	{
		ex.printStackTrace();
	}
    }

/**
 * Empty, so construction never actually fails here.
 */
private void jbInit() throws Exception
{	
}

/**
 * A first call needs a non-null language so that messages exists before setMessages dereferences
 * it; later calls may pass null to keep the current language and just refill this instance's
 * texts.
 */
public void init(String language)

{
	if(language2FontMap.isEmpty())
	{
		// The condition is an empty font map, not a null array, so when the manifest provides no
		// font entries the installed fonts are re-read on every init call.
		allfonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
	}
	if(language != null)
	{
		// A new Messages object is built only when the language actually changes, so repeated init
		// calls with the same language reuse the loaded one.
		if(!currentLanguage.equals(language))
		{
			//avoid under-layer message creation - unless for language change.
			currentLanguage = language;
			messages = new Messages(language);
		}
	}
	// Texts must be filled before the font map is built, since font selection later tests fonts
	// against DM_BTN_PAUSE.
	setMessages();	

	// manifest entries "Font-<language>: <font name>, <size>"
	Attributes attrbsMain = DMUtils.getAttribute();
	// Keys of a manifest Attributes map are Attributes.Name objects, hence the toString call
	// below.
	Set font_set = attrbsMain.keySet();

	int   idx;
	// Manifest entries are scanned only when the main section has more than two attributes.
	if(font_set.size() > 2)
	{
		Object keys[] = font_set.toArray();
	
		for(int i = 0; i < keys.length; i++)
		{
			 String keyStr = keys[i].toString();
	
						
			if(keyStr.startsWith("Font-"))
			{
				// Everything after the five-character "Font-" prefix is the language code, so
				// "Font-fr" maps to "fr".
				String languageName = keyStr.substring(5, keyStr.length());
				String value = attrbsMain.getValue(keyStr);
				
				// For "SansSerif, 12", idx is 9, fontName is "SansSerif", and tmp becomes " 12",
				// trimmed to 12. A value without a comma gives idx -1 and substring throws
				// StringIndexOutOfBoundsException; a non-numeric size makes parseInt throw
				// NumberFormatException; either aborts init.
				idx = value.indexOf(',');
				String fontName = value.substring(0, idx);
				String tmp = value.substring(idx + 1, value.length());
				tmp = tmp.trim();	
				
				int fontSize = Integer.parseInt(tmp);
				
				Font languageFont = new Font(fontName, Font.PLAIN, fontSize);
				// A later entry for the same language replaces an earlier one, and entries persist
				// across init calls.
				language2FontMap.put(languageName, languageFont);
				
			}
		}
	}
}



/**
 * Returns the font mapped to the language, else the "en" font, else null when neither is mapped.
 */
private Font GetFontFromMap(String language)
{
	Font font = (Font) language2FontMap.get(language);
	if(font == null)
	{
		font = (Font) language2FontMap.get("en");
	}
	return font;
}

private Font searchFont()
{
	// Returns a 17-point plain copy of the first installed font whose name and family are
	// non-empty and which can render all of DM_BTN_PAUSE (canDisplayUpTo returns -1), or null if
	// none qualifies. Needs init first so that allfonts and DM_BTN_PAUSE are set.
	for(int j = 0; j < allfonts.length; j++)
	{
		if(allfonts[j].getFontName() != null && allfonts[j].getFamily() != null  && 
			allfonts[j].getFontName().length() > 0 && allfonts[j].getFamily().length() > 0 && allfonts[j].canDisplayUpTo(DM_BTN_PAUSE) == -1) 
		{
			Font font = new Font(allfonts[j].getFontName(), Font.PLAIN, 17);
			Log.info(this, "Font retruned from searchFont loop is: " + font.getFontName());
			return font;
		}
	}
	Log.info(this, "Font retruned from searchFont loop is null ");
	return null;
}

/**
 * Uses the mapped font when it renders the localized pause label, otherwise scans installed fonts,
 * then falls back to English. With language "ja", a mapped font that cannot render the pause text
 * leads to searchFont; if that also fails, init("en") reloads English texts and the call repeats
 * once with "en".
 */
public Font getFontForLanguage(String language)
{
	Font font = GetFontFromMap(language);
	if(font == null)
	{
		// With no mapped font at all, the result is whatever the scan finds, possibly null, with
		// no English fallback.
		return searchFont();
	}
	
	if(font.getFontName() == null || font.getFamily() == null  || 
			font.getFontName().length() == 0 || font.getFamily().length() == 0 || font.canDisplayUpTo(DM_BTN_PAUSE) != -1) 
	{
		Font resFont = searchFont();
		
		if(resFont == null && language != null && language.equalsIgnoreCase("en"))
		{
			// The English last resort takes the second installed font at 17 points, so at least
			// two fonts must be installed or this throws ArrayIndexOutOfBoundsException.
			resFont = new Font(allfonts[1].getFontName(), Font.PLAIN, 17);
		}
		else if(resFont == null)
		{
			Log.info(this, "switching to english");
			// This changes the shared messages and currentLanguage and overwrites this instance's
			// texts with English, so other instances see English after their next setMessages
			// call.
			init("en");
			// The nested call cannot recurse again: with "en" it either returns early or reaches
			// the allfonts[1] branch.
			resFont = getFontForLanguage("en");
		}
		
		return resFont;
	}
	else
	{
		Log.info(this, "Font retruned from getFontForLanguage is: " + font.getFontName());
		return font;
	}
}
    
/**
 * Fills every localized array and field from the static messages object; each Types row takes a
 * JOptionPane message type in column 0 and an option type in column 1. Row indexes are the codes
 * declared above, so a new code needs a new block here.
 */
private void setMessages()
    {
	//fill InformationMsgs
	InformationMsgs[ DOWNLOAD_ALREADY_RUNNING ] = messages.getString( "DOWNLOAD_ALREADY_RUNNING_MSG" );
	InformationMsgsTypes[ DOWNLOAD_ALREADY_RUNNING ][ 0 ] = JOptionPane.INFORMATION_MESSAGE;
	InformationMsgsTypes[ DOWNLOAD_ALREADY_RUNNING ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	InformationMsgs[ DOWNLOAD_DONE ] = messages.getString( "DOWNLOAD_DONE_MSG" );
	// Completion and error outcomes are shown as yes/no questions, while plain notices use an
	// information or warning dialog with only the default option.
	InformationMsgsTypes[ DOWNLOAD_DONE ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	InformationMsgsTypes[ DOWNLOAD_DONE ][ 1 ] = JOptionPane.YES_NO_OPTION;

	InformationMsgs[ DOWNLOAD_WAS_ERROR ] = messages.getString( "DOWNLOAD_WAS_ERROR_MSG" );
	InformationMsgsTypes[ DOWNLOAD_WAS_ERROR ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	InformationMsgsTypes[ DOWNLOAD_WAS_ERROR ][ 1 ] = JOptionPane.YES_NO_OPTION;

	InformationMsgs[ DOWNLOAD_PARTIALLY_DONE ] = messages.getString( "DOWNLOAD_PARTIALLY_DONE_MSG" );
	InformationMsgsTypes[ DOWNLOAD_PARTIALLY_DONE ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	InformationMsgsTypes[ DOWNLOAD_PARTIALLY_DONE ][ 1 ] = JOptionPane.YES_NO_OPTION;

	InformationMsgs[ DOWNLOAD_WAS_FATAL_ERROR ] = messages.getString( "DOWNLOAD_WAS_FATAL_ERROR_MSG" );
	InformationMsgsTypes[ DOWNLOAD_WAS_FATAL_ERROR ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	InformationMsgsTypes[ DOWNLOAD_WAS_FATAL_ERROR ][ 1 ] = JOptionPane.YES_NO_OPTION;

	InformationMsgs[ ACTIVATION_FILE ] = messages.getString( "ACTIVATION_FILE_MSG" );
	InformationMsgsTypes[ ACTIVATION_FILE ][ 0 ] = JOptionPane.INFORMATION_MESSAGE;
	InformationMsgsTypes[ ACTIVATION_FILE ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	InformationMsgs[ RENAME_FILE_FAIL] = messages.getString( "RENAME_FILE_FAIL_MSG" );
	InformationMsgsTypes[ RENAME_FILE_FAIL ][ 0 ] = JOptionPane.INFORMATION_MESSAGE;
	InformationMsgsTypes[ RENAME_FILE_FAIL ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	InformationMsgs[ RENAME_FILE_FAIL_FILE_EXISTS] = messages.getString( "RENAME_FILE_FAIL_FILE_EXISTS_MSG" );
	InformationMsgsTypes[ RENAME_FILE_FAIL_FILE_EXISTS ][ 0 ] = JOptionPane.WARNING_MESSAGE;
	InformationMsgsTypes[ RENAME_FILE_FAIL_FILE_EXISTS ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	InformationMsgs[ INSUFFICIENT_PRIVILEGES] = messages.getString("INSUFFICIENT_PRIVILEGES" );
	InformationMsgsTypes[ INSUFFICIENT_PRIVILEGES ][ 0 ] = JOptionPane.WARNING_MESSAGE;
	InformationMsgsTypes[ INSUFFICIENT_PRIVILEGES ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	//////////////////////////////////////////////
	

	//fill WarningMsgs
	WarningMsgs[ CLOSE_NON_ACTIVE_QUEUE_FORM_MAC_WIN ] = messages.getString("CLOSE_NON_ACTIVE_QUEUE_FORM_MAC_WIN_MSG");
	// Closing a window with queued or active downloads asks a yes/no question.
	WarningMsgsTypes[ CLOSE_NON_ACTIVE_QUEUE_FORM_MAC_WIN ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CLOSE_NON_ACTIVE_QUEUE_FORM_MAC_WIN ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[ CLOSE_ACTIVE_QUEUE_FORM_MAC_WIN ] = messages.getString("CLOSE_ACTIVE_QUEUE_FORM_MAC_WIN_MSG");
	WarningMsgsTypes[ CLOSE_ACTIVE_QUEUE_FORM_MAC_WIN ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CLOSE_ACTIVE_QUEUE_FORM_MAC_WIN ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[ CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM ] = messages.getString("CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM_MSG");
	WarningMsgsTypes[ CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CLOSE_ACTIVE_UNRESUMABLE_QUEUE_FORM ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[ CLOSE_NON_ACTIVE_UNRESUMABLE_QUEUE_FORM ] = messages.getString("CLOSE_NON_ACTIVE_UNRESUMABLE_QUEUE_FORM_MSG");
	WarningMsgsTypes[ CLOSE_NON_ACTIVE_UNRESUMABLE_QUEUE_FORM ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CLOSE_NON_ACTIVE_UNRESUMABLE_QUEUE_FORM ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[ CANCEL_CONFIRM ] = messages.getString("CANCEL_CONFIRM_MSG");
	WarningMsgsTypes[ CANCEL_CONFIRM ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CANCEL_CONFIRM ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[ TARGET_FILE_ALREADY_EXIST ] = messages.getString("TARGET_FILE_ALREADY_EXIST_MSG");
	WarningMsgsTypes[ TARGET_FILE_ALREADY_EXIST ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ TARGET_FILE_ALREADY_EXIST ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[ TARGET_FILE_ALREADY_INUSE ] = messages.getString("TARGET_FILE_ALREADY_INUSE_MSG");
	WarningMsgsTypes[ TARGET_FILE_ALREADY_INUSE ][ 0 ] = JOptionPane.WARNING_MESSAGE;
	WarningMsgsTypes[ TARGET_FILE_ALREADY_INUSE ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	WarningMsgs[ CLOSE_ACTIVE_SINGLE_FORM ] = messages.getString("CLOSE_ACTIVE_SINGLE_FORM_MSG");
	WarningMsgsTypes[ CLOSE_ACTIVE_SINGLE_FORM ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	// Closing an active single download offers three choices rather than two.
	WarningMsgsTypes[ CLOSE_ACTIVE_SINGLE_FORM ][ 1 ] = JOptionPane.YES_NO_CANCEL_OPTION;

	WarningMsgs[ CLOSE_ACTIVE_QUEUE_FORM_UNIX ] = messages.getString("CLOSE_ACTIVE_QUEUE_FORM_UNIX_MSG");
	WarningMsgsTypes[ CLOSE_ACTIVE_QUEUE_FORM_UNIX ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CLOSE_ACTIVE_QUEUE_FORM_UNIX ][ 1 ] = JOptionPane.YES_NO_OPTION;

	WarningMsgs[CLOSE_NON_ACTIVE_QUEUE_FORM_UNIX] = messages.getString("CLOSE_NON_ACTIVE_QUEUE_FORM_UNIX_MSG");
	WarningMsgsTypes[ CLOSE_NON_ACTIVE_QUEUE_FORM_UNIX ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	WarningMsgsTypes[ CLOSE_NON_ACTIVE_QUEUE_FORM_UNIX ][ 1 ] = JOptionPane.YES_NO_OPTION;
	
	WarningMsgs[ REMOVE_CONFIRM ] = messages.getString("REMOVE_CONFIRM_MSG");
	WarningMsgsTypes[ REMOVE_CONFIRM ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	// Removal also offers a three-way choice.
	WarningMsgsTypes[ REMOVE_CONFIRM ][ 1 ] = JOptionPane.YES_NO_CANCEL_OPTION;

	WarningMsgs[ LAUNCH_WHEN_DONE_WARNING ] = messages.getString("LAUNCH_WHEN_DONE_WARNING");
	WarningMsgsTypes[ LAUNCH_WHEN_DONE_WARNING ][ 0 ] = JOptionPane.WARNING_MESSAGE;
	// The first column of each *Types row is the dialog's JOptionPane message type and the second
	// its option type, set entry by entry.
	WarningMsgsTypes[ LAUNCH_WHEN_DONE_WARNING ][ 1 ] = JOptionPane.OK_CANCEL_OPTION;
	 
	WarningMsgs[ TARGET_FILES_OF_BUNDLE_ALREADY_EXIST ] = messages.getString("TARGET_FILES_OF_BUNDLE_ALREADY_EXIST");
	WarningMsgsTypes[ TARGET_FILES_OF_BUNDLE_ALREADY_EXIST ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	// The second column holds the code itself (12) here, unlike the JOptionPane option types of the
	// other entries.
	WarningMsgsTypes[ TARGET_FILES_OF_BUNDLE_ALREADY_EXIST ][ 1 ] = TARGET_FILES_OF_BUNDLE_ALREADY_EXIST;


	/////////////////////////////////////////////

	//fill ErrorMsgs
	ErrorMsgs[ DOWNLOAD_FILE_LOCKED ][0] = messages.getString("DOWNLOAD_FILE_ACCESS_MSG");
	// Each error entry pairs a message key with its advice key; DOWNLOAD_FILE_LOCKED reads the
	// DOWNLOAD_FILE_ACCESS pair.
	ErrorMsgs[ DOWNLOAD_FILE_LOCKED ][ 1 ] = messages.getString("DOWNLOAD_FILE_ACCESS_ADVICE");
	ErrorMsgsTypes[ DOWNLOAD_FILE_LOCKED ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_FILE_LOCKED ][ 1 ] = JOptionPane.DEFAULT_OPTION;
		
	ErrorMsgs[ BLOCKS_TABLE_ERROR ][ 0 ] = messages.getString("BLOCKS_TABLE_ERROR_MSG");
	ErrorMsgs[ BLOCKS_TABLE_ERROR ][ 1 ] = messages.getString("BLOCKS_TABLE_ERROR_ADVICE");		
	ErrorMsgsTypes[ BLOCKS_TABLE_ERROR ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ BLOCKS_TABLE_ERROR ][ 1 ] = JOptionPane.YES_NO_OPTION;
		
	ErrorMsgs[ DOWNLOAD_FILE_CORRUPTED ][ 0 ] = messages.getString("DOWNLOAD_FILE_CORRUPTED_MSG");
	ErrorMsgs[ DOWNLOAD_FILE_CORRUPTED ][ 1 ] = messages.getString("DOWNLOAD_FILE_CORRUPTED_ADVICE");		
	ErrorMsgsTypes[ DOWNLOAD_FILE_CORRUPTED ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_FILE_CORRUPTED ][ 1 ] = JOptionPane.YES_NO_OPTION;
		
	ErrorMsgs[ DOWNLOAD_DISK_FULL ][ 0 ] = messages.getString("DOWNLOAD_DISK_FULL_MSG");
	ErrorMsgs[ DOWNLOAD_DISK_FULL ][ 1 ] = messages.getString("DOWNLOAD_DISK_FULL_ADVICE");
	ErrorMsgsTypes[ DOWNLOAD_DISK_FULL ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_DISK_FULL ][ 1 ] = JOptionPane.DEFAULT_OPTION;		   
		
	ErrorMsgs[ DOWNLOAD_INVALID_TARGET ][ 0 ] = messages.getString("INVALID_TARGET_FILE_MSG");
	ErrorMsgs[ DOWNLOAD_INVALID_TARGET ][ 1 ] = messages.getString("INVALID_TARGET_FILE_ADVICE");		   
	ErrorMsgsTypes[ DOWNLOAD_INVALID_TARGET ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_INVALID_TARGET ][ 1 ] = JOptionPane.DEFAULT_OPTION;
	  
	ErrorMsgs[ DOWNLOAD_BAD_NETWORK ][ 0 ] = messages.getString("DOWNLOAD_BAD_NETWORK_MSG");
	ErrorMsgs[ DOWNLOAD_BAD_NETWORK ][ 1 ] = messages.getString("DOWNLOAD_BAD_NETWORK_ADVICE");
	ErrorMsgsTypes[ DOWNLOAD_BAD_NETWORK ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_BAD_NETWORK ][ 1 ] = JOptionPane.YES_NO_OPTION;		   
		
	ErrorMsgs[ DOWNLOAD_CONN_ERROR ][ 0 ] = messages.getString("DOWNLOAD_CONN_ERROR_MSG");
	ErrorMsgs[ DOWNLOAD_CONN_ERROR ][ 1 ] = messages.getString("DOWNLOAD_CONN_ERROR_ADVICE");		   
	ErrorMsgsTypes[ DOWNLOAD_CONN_ERROR ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_CONN_ERROR ][ 1 ] = JOptionPane.YES_NO_OPTION;

	ErrorMsgs[ DOWNLOAD_EOF_ERROR ][ 0 ] = messages.getString("DOWNLOAD_CONN_EOF_MSG");
	ErrorMsgs[ DOWNLOAD_EOF_ERROR ][ 1 ] = messages.getString("DOWNLOAD_CONN_EOF_ADVICE");		   
	ErrorMsgsTypes[ DOWNLOAD_EOF_ERROR ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_EOF_ERROR ][ 1 ] = JOptionPane.YES_NO_OPTION;

	ErrorMsgs[ DOWNLOAD_SERVER_TOO_BUSY ][ 0 ] = messages.getString("DOWNLOAD_SERVER_TOO_BUSY_MSG");
	ErrorMsgs[ DOWNLOAD_SERVER_TOO_BUSY ][ 1 ] = messages.getString("DOWNLOAD_SERVER_TOO_BUSY_ADVICE");
	ErrorMsgsTypes[ DOWNLOAD_SERVER_TOO_BUSY ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_SERVER_TOO_BUSY ][ 1 ] = JOptionPane.YES_NO_OPTION;
	
	ErrorMsgs[ FILESIZE_MISMATCH ][ 0 ] = messages.getString("FILESIZE_MISMATCH_MSG");
	// A size mismatch reuses the corrupted-file advice text.
	ErrorMsgs[ FILESIZE_MISMATCH ][ 1 ] = messages.getString("DOWNLOAD_FILE_CORRUPTED_ADVICE");
	ErrorMsgsTypes[ FILESIZE_MISMATCH ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ FILESIZE_MISMATCH ][ 1 ] = JOptionPane.YES_NO_OPTION;

	ErrorMsgs[ MD5_MISMATCH_RESUME ][ 0 ] = messages.getString("MD5_MISMATCH_RESUME_MSG");
	ErrorMsgs[ MD5_MISMATCH_RESUME ][ 1 ] = messages.getString("MD5_MISMATCH_RESUME_ADVICE");		   
	ErrorMsgsTypes[ MD5_MISMATCH_RESUME ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ MD5_MISMATCH_RESUME ][ 1 ] = JOptionPane.YES_NO_OPTION;
		
	ErrorMsgs[ LMT_MISMATCH ][ 0 ] = messages.getString("LMT_MISMATCH_MSG");
	ErrorMsgs[ LMT_MISMATCH ][ 1 ] = messages.getString("LMT_MISMATCH_ADVICE");		   
	ErrorMsgsTypes[ LMT_MISMATCH ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	ErrorMsgsTypes[ LMT_MISMATCH ][ 1 ] = JOptionPane.YES_NO_OPTION;
		
	ErrorMsgs[  DOWNLOAD_CERT_EXPIRED  ][ 0 ] = messages.getString("DOWNLOAD_CERT_EXPIRED_MSG");
	ErrorMsgs[ DOWNLOAD_CERT_EXPIRED   ][ 1 ] = messages.getString("DOWNLOAD_CERT_EXPIRED_ADVICE");
	ErrorMsgsTypes[ DOWNLOAD_CERT_EXPIRED  ][ 0 ] = JOptionPane.QUESTION_MESSAGE;//it's a fatal like when checksum is bad
	ErrorMsgsTypes[ DOWNLOAD_CERT_EXPIRED  ][ 1 ] = JOptionPane.YES_NO_OPTION;
		
	ErrorMsgs[ INVALID_URL ][ 0 ] = messages.getString("INVALID_URL_MSG");
	// No advice is shown for an invalid URL, so column 1 holds an empty string rather than null.
	ErrorMsgs[ INVALID_URL ][ 1 ] = "";
	ErrorMsgsTypes[ INVALID_URL ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	ErrorMsgsTypes[ INVALID_URL ][ 1 ] = JOptionPane.DEFAULT_OPTION;
		
	ErrorMsgs[ DOWNLOAD_GENERAL_IO_ERROR ][ 0 ] = messages.getString("DOWNLOAD_GENERAL_IO_ERROR");
	ErrorMsgs[ DOWNLOAD_GENERAL_IO_ERROR ][ 1 ] = messages.getString("DOWNLOAD_GENERAL_IO_ADVICE");
	ErrorMsgsTypes[ DOWNLOAD_GENERAL_IO_ERROR ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	ErrorMsgsTypes[ DOWNLOAD_GENERAL_IO_ERROR ][ 1 ] = JOptionPane.DEFAULT_OPTION;

				
	///////////////////////////////
	    

	//fill FatalErrorMsgs
	FatalErrorMsgs[ MD5_MISMATCH ][ 0 ] = messages.getString("MD5_MISMATCH_MSG");
	FatalErrorMsgs[ MD5_MISMATCH ][ 1 ] = messages.getString("MD5_MISMATCH_ADVICE");
	FatalErrorMsgsTypes[ MD5_MISMATCH ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	FatalErrorMsgsTypes[ MD5_MISMATCH ][ 1 ] = JOptionPane.YES_NO_OPTION;

	FatalErrorMsgs[ INTERNAL_ERROR ][ 0 ] = messages.getString("INTERNAL_ERROR_MSG");
	// Internal errors likewise carry an empty advice string.
	FatalErrorMsgs[ INTERNAL_ERROR ][ 1 ] = "";		
	FatalErrorMsgsTypes[ INTERNAL_ERROR ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[ INTERNAL_ERROR ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	FatalErrorMsgs[ CANNOT_CHECK_INTEGRITY  ][ 0 ] = messages.getString("CANNOT_CHECK_INTEGRITY_MSG");
	FatalErrorMsgs[ CANNOT_CHECK_INTEGRITY ][ 1 ] = messages.getString("CANNOT_CHECK_INTEGRITY_ADVICE");
	FatalErrorMsgsTypes[  CANNOT_CHECK_INTEGRITY  ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[  CANNOT_CHECK_INTEGRITY  ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	FatalErrorMsgs[ FINAL_FILESIZE_MISMATCH ][ 0 ] = messages.getString("FINAL_FILESIZE_MISMATCH_MSG");
	FatalErrorMsgs[ FINAL_FILESIZE_MISMATCH  ][ 1 ] = messages.getString("FINAL_FILESIZE_MISMATCH_ADVICE");
	FatalErrorMsgsTypes[  FINAL_FILESIZE_MISMATCH  ][ 0 ] = JOptionPane.QUESTION_MESSAGE;
	FatalErrorMsgsTypes[  FINAL_FILESIZE_MISMATCH  ][ 1 ] = JOptionPane.YES_NO_OPTION;
	
	FatalErrorMsgs[ DOWNLOAD_URL_BAD ][ 0 ] = messages.getString("DOWNLOAD_URL_BAD_MSG");
	FatalErrorMsgs[ DOWNLOAD_URL_BAD  ][ 1 ] = messages.getString("DOWNLOAD_URL_BAD_ADVICE");
	FatalErrorMsgsTypes[  DOWNLOAD_URL_BAD  ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[  DOWNLOAD_URL_BAD ][ 1 ] = JOptionPane.DEFAULT_OPTION;
		
	FatalErrorMsgs[ DOWNLOAD_FILE_EMPTY ][ 0 ] = messages.getString("DOWNLOAD_EMPTY_MSG");
	FatalErrorMsgs[ DOWNLOAD_FILE_EMPTY  ][ 1 ] = messages.getString("DOWNLOAD_EMPTY_ADVICE");
	FatalErrorMsgsTypes[  DOWNLOAD_FILE_EMPTY  ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[  DOWNLOAD_FILE_EMPTY  ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	FatalErrorMsgs[ FTP_BAD_USR_PASS ][ 0 ] = messages.getString("FTP_BAD_USR_PASS_MSG");
	FatalErrorMsgs[ FTP_BAD_USR_PASS ][ 1 ] = messages.getString("FTP_BAD_USR_PASS_ADVICE");
	FatalErrorMsgsTypes[  FTP_BAD_USR_PASS  ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[  FTP_BAD_USR_PASS  ][ 1 ] = JOptionPane.DEFAULT_OPTION;
		
	FatalErrorMsgs[ DOWNLOAD_URL_MISSING ][ 0 ] = messages.getString("DOWNLOAD_URL_MISSING_MSG");
	FatalErrorMsgs[ DOWNLOAD_URL_MISSING ][ 1 ] = messages.getString("DOWNLOAD_URL_MISSING_ADVICE");
	FatalErrorMsgsTypes[  DOWNLOAD_URL_MISSING  ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[  DOWNLOAD_URL_MISSING ][ 1 ] = JOptionPane.DEFAULT_OPTION;
	
	FatalErrorMsgs[ DOWNLOAD_NOT_AUTHORIZED ][ 0 ] = messages.getString("DOWNLOAD_REJECTED_MSG");
	FatalErrorMsgs[ DOWNLOAD_NOT_AUTHORIZED ][ 1 ] = messages.getString("DOWNLOAD_REJECTED_ADVICE");
	FatalErrorMsgsTypes[  DOWNLOAD_NOT_AUTHORIZED  ][ 0 ] = JOptionPane.ERROR_MESSAGE;
	FatalErrorMsgsTypes[  DOWNLOAD_NOT_AUTHORIZED ][ 1 ] = JOptionPane.DEFAULT_OPTION;

	///////////////////////////////		
		
	DOWNLOAD_STATUS_NAME[SD_COMPLETED_OK] = messages.getString("FINISHED");
	DOWNLOAD_STATUS_NAME[SD_PAUSED] = messages.getString("PAUSED");
	DOWNLOAD_STATUS_NAME[SD_WORKING] = messages.getString("DOWNLOADING");
	DOWNLOAD_STATUS_NAME[SD_INITIALIZE] = messages.getString("INITIALIZING");
	DOWNLOAD_STATUS_NAME[SD_CONNECTING] = messages.getString("CONNECTING");
	DOWNLOAD_STATUS_NAME[SD_CONNECTED] = messages.getString("CONNECTED");
	DOWNLOAD_STATUS_NAME[SD_FAILED] = messages.getString("ERROR");
	// SD_PRE gets an empty name rather than a lookup.
	DOWNLOAD_STATUS_NAME[SD_PRE] = "";
	DOWNLOAD_STATUS_NAME[SD_CANCELLED] = messages.getString("CANCELED");
	DOWNLOAD_STATUS_NAME[SD_FATAL] = messages.getString("FATAL_ERROR");
	DOWNLOAD_STATUS_NAME[SD_INTEG_CHECK] = messages.getString("INTEGRITY_CHECK");
	DOWNLOAD_STATUS_NAME[SD_STOPPING] = messages.getString("STOPPING");
	DOWNLOAD_STATUS_NAME[SD_EXITING] = messages.getString("EXITING");
	DOWNLOAD_STATUS_NAME[SD_RETRY_AFTER] = messages.getString("RETRY_AFTER");
	// When the retry-after text is null or empty, the connecting text is shown instead.
	if((DOWNLOAD_STATUS_NAME[SD_RETRY_AFTER] == null) || "".equals(DOWNLOAD_STATUS_NAME[SD_RETRY_AFTER]))
	{
		DOWNLOAD_STATUS_NAME[SD_RETRY_AFTER] = messages.getString("CONNECTING");
	}

	DOWNLOAD_STATUS_NAME[SD_RESTARTING] = messages.getString("RESTARTING");
	// Queued downloads are labelled with the same text as paused ones.
	DOWNLOAD_STATUS_NAME[SD_QUEUED] = messages.getString("PAUSED");
	// a finished download whose launch was asked about
	DOWNLOAD_STATUS_NAME[SD_LAUNCH_WARNING_COMPLETED] = messages.getString("FINISHED");
	

	VISUAL_COLUMN_NAME[FILENAME_COL] = messages.getString("FILENAME");
	VISUAL_COLUMN_NAME[PROGRESS_COL] = messages.getString("PROGRESS");
	VISUAL_COLUMN_NAME[SIZE_COL] = messages.getString("SIZE");
	VISUAL_COLUMN_NAME[STATUS_COL] = messages.getString("STATUS");
	VISUAL_COLUMN_NAME[URL_COL] = messages.getString("URL");		
	VISUAL_COLUMN_NAME[SAVEAS_COL] = messages.getString("SAVED_AS");
		

	UNKNOWEN_TIME = messages.getString("UNKNOWN");
	HOURS = messages.getString("HOURS");
	MINUTES = messages.getString("MINUTES");
	SECONDS = messages.getString("SECONDS");
	SECOND = messages.getString("SECOND");
	LABEL_FILE  = messages.getString("LABEL_FILE");
	LABEL_STATUS  = messages.getString("LABEL_STATUS");
	LABEL_PROGRESS  = messages.getString("LABEL_PROGRESS");
	LABEL_CONN  = messages.getString("LABEL_CONN");
	LABEL_RATE  = messages.getString("LABEL_RATE");
	LABEL_TIME  = messages.getString("LABEL_TIME");
	LABEL_DONE  = messages.getString("LABEL_DONE");
	LABEL_CLOSE_DONE  = messages.getString("LABEL_CLOSE_DONE");
	LABEL_LAUNCH_DONE = messages.getString("LABEL_LAUNCH_DONE");
		
	DM_MSG_TITLE = messages.getString("DM_MSG_TITLE");
	DM_WRN_TITLE = messages.getString("DM_WRN_TITLE");
	DM_ERR_TITLE = messages.getString("DM_ERR_TITLE");
	DM_FTL_TITLE = messages.getString("DM_FTL_TITLE");
	DM_WINDOW_TITLE = messages.getString("QUEUE_FORM_TITLE");

	DM_BTN_PAUSE = messages.getString("STATUS_PAUSED");
	DM_BTN_RESUME = messages.getString("STATUS_RESUME");
	DM_BTN_REMOVE = messages.getString("STATUS_REMOVE");
	DM_BTN_CANCEL = messages.getString("STATUS_CANCEL");
	DM_BTN_CLOSE = messages.getString("STATUS_CLOSE");
	DM_BTN_DETAILS = messages.getString("STATUS_DETAILS");
	DM_BTN_EXIT = messages.getString("STATUS_EXIT");
	// On a Mac the exit button uses the STATUS_QUIT text, but only when that lookup gives a
	// non-null value; otherwise STATUS_EXIT stays.
	if(DMUtils.isMac()) {
		String quit =  messages.getString("STATUS_QUIT");
		if(quit != null)
			DM_BTN_EXIT = quit;
	}
	DM_BTN_HIDE = messages.getString("STATUS_HIDE");
	DM_BTN_ADV = messages.getString("STATUS_ADVNC");
	DM_BTN_LAUNCH = messages.getString("LAUNCH");
	DM_BTN_YES = messages.getString("YES");
	DM_BTN_NO = messages.getString("NO");
	DM_BTN_OK = messages.getString("OK");
	DM_BTN_BUNDLE_OVERWRITE_EXISTING = messages.getString("OVERWRITE_EXISTING");
	DM_BTN_BUNDLE_KEEP_EXISTING = messages.getString("KEEP_EXISTING");
	DM_BTN_BUNDLE_CHOOSE_DIFFERENT_LOCATION = messages.getString("CHOOSE_DIFFERENT_LOCATION");

	DM_TT_PAUSE = messages.getString("PAUSE_DOWNLOAD");
	DM_TT_RESUME = messages.getString("RESUME_DOWNLOAD");
	DM_TT_REMOVE = messages.getString("REMOVE_LINE");
	DM_TT_CANCEL = messages.getString("CANCEL_DOWNLOAD");
	DM_TT_CLOSE = messages.getString("CLOSE_WINDOW");
	DM_TT_DETAILS = messages.getString("DOWNLOAD_DETAILS");
	DM_TT_EXIT = messages.getString("EXIT_DOWNLOAD");
	DM_TT_HIDE = messages.getString("HIDE_DOWNLOAD");
	DM_TT_LAUNCH = messages.getString("LAUNCH_DOWNLOAD");
	DM_TT_ADV = messages.getString("ADVNC_VIEW");

	/// Activations scripts ///
	DM_LIST_ACTIVATION_HTML_NAME = messages.getString("LIST_ACTIVATION_HTML_NAME") + ".html";
	DM_FILE_ACTIVATION_HTML_NAME = messages.getString("FILE_ACTIVATION_HTML_NAME");
}




// HTML page that redirects to the Download Manager
public static String resumptionHtmlCode_1 = "<html>\n" +
"<head>\n" +
"<title>Starting Download Manager</title>\n" +
"<meta http-equiv=\"Refresh\" content=\"0;URL=";
/**
 * Joining part 1, a target URL, part 2, the same URL again and part 3 gives a page that redirects
 * at once through a zero-delay meta refresh and also offers a link to the same target.
 */
public static String resumptionHtmlCode_2 = "\" />\n" +
"</head>\n" +
"<body>\n" +
"<h1>Starting Download Manager...</h1>\n" +
"<p><a href=\"";
/**
 * The last part closes the link and the document, so nothing needs to follow it.
 */
public static String resumptionHtmlCode_3 = "\">" +
"Click here</a>" +
" if the Download Manager does not start automatically.</p>\n" +
"</body>\n" +
"</html>";

// shell script that makes the given file executable and runs it
public static String unixActivatorScript = "#!/bin/sh\n" +
"chmod +x $1\n" +
"/bin/sh $1\n";

}
