/*
 * Provides shared static helpers for a download manager. It formats sizes, percentages and
 * durations, builds per-user paths and activation files, reads settings from a bundled manifest,
 * normalises URLs into persistence keys, launches files, and manages a local client reached
 * through DMConfig.SWOOSH_PREFIX_URL. Class initialisation classifies the OS once into OSType,
 * which the isWin/isMac/isUnix checks and the path builders read. It then probes that client over
 * HTTP and caches the answer in swooshClientInstalled. downloadAndInstallRedSwoosh and
 * forceSwooshClientConnectivityCheck later overwrite that cached answer.
 */
package com.akamai.dm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class DMUtils {

	private static final NumberFormat numberFormat;
	private static final NumberFormat percentFormatter;
	/**
	 * Set once in the static block to one of the four constants below and never changed
	 * afterwards.
	 */
	private static int OSType;
	private static String downloadListDirectory = null;

	private static final int WINDOWS_OS = 1;
	private static final int MAC_OS = 2;
	private static final int UNIX_OS = 3;
	private static final int OTHER_OS = 4;
	/**
	 * Static initialisers run in textual order, so this false is assigned before the static
	 * block's connectivity probe and does not overwrite the probe's result.
	 */
	private static boolean swooshClientInstalled = false;
	
	static {
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		percentFormatter = NumberFormat.getPercentInstance();

		// Matches substrings in the lower-cased name in this order, so "Windows" and "Mac OS X"
		// are settled before the Unix list; any unmatched name becomes OTHER_OS, for which isWin,
		// isMac and isUnix all return false.
		String os = System.getProperty("os.name").toLowerCase();
        if(os.indexOf("win") != -1) {
            OSType = WINDOWS_OS;
        } else if(os.indexOf("mac") != -1) {
            OSType = MAC_OS;
        }else if(os.indexOf("linux") != -1 || os.indexOf("solaris") != -1 || 
        	os.indexOf("aix") != -1 || os.indexOf("hp-ux") != -1 || os.indexOf("freebsd") != -1 || 
        	os.indexOf("irix") != -1 || os.indexOf("unix") != -1) {
        	OSType = UNIX_OS;
        } else {
            OSType = OTHER_OS;
        }

        // Loading this class therefore opens an HTTP connection; the probe's failure is absorbed
        // and only leaves swooshClientInstalled false.
        forceSwooshClientConnectivityCheck();
	}

	public static boolean isWin() {
		if (OSType == WINDOWS_OS) {
			return true;
		}
		return false;
	}

	public static boolean isMac() {
		if (OSType == MAC_OS) {
			return true;
		}
		return false;
	}

    public static boolean isUnix(){
        if(OSType == UNIX_OS){
            return true;
        }
        return false; 
    }



	/**
	 * Replaces only the first occurrence: ("a-b-c", "-", "+") gives "a+b-c"; an empty token
	 * matches at index 0, so newValue is simply prepended.
	 */
	public static String replaceStringTokens(String original, String token, String newValue) {		

		int i = original.indexOf(token);
		if (i < 0) {
			return original;
		}

		String part1 = original.substring(0, i);
		String part2 = original.substring(i + token.length(), original.length());

		return part1 + newValue + part2;

	}

	public static String formatPresentage(long x, long y) {
		// A zero on either side short-circuits to "0%", so the division below never divides by
		// zero.
		if (x==0 || y==0) return "0%";
		double percent;
		try {
			percent = (double)x/y;
		} catch (Exception e) {
			Log.info(DMUtils.class, e.toString());
			percent=0.0; 
		}
		// The percent formatter multiplies by 100, so x=1, y=4 gives 0.25 and prints as "25%" in a
		// typical locale.
		return percentFormatter.format(percent);
	}

	public static String formatByteSize(long bytes) {
		String postfix =null;
		double show =0.0;
		// The comparisons are strict, so a count exactly equal to DMCodes.K stays in the Bytes
		// branch, and negative counts print as "0 Bytes".
		if (bytes>DMCodes.G) {
			show = new Long(bytes).doubleValue()/DMCodes.G;
			postfix = " GB";
		} else if (bytes>DMCodes.M) {
			show = new Long(bytes).doubleValue()/DMCodes.M;
			postfix = " MB";
		} else if (bytes>DMCodes.K) {
			show = new Long(bytes).doubleValue()/DMCodes.K;
			postfix = " KB";
		} else if (bytes<0) {
			show = 0;
			postfix = " Bytes";
		} else {
			show = bytes;
			postfix = " Bytes";
		} 
		return numberFormat.format(show) + postfix;
	}

	/**
	 * Splits seconds into zero-padded fields and picks the unit label from the largest nonzero
	 * field: 3725 gives hours 1, leaving 125, then minutes 2 and seconds 5, i.e. "01:02:05 " plus
	 * dmCodes.HOURS.
	 */
	public static String formatTime(long timeSecs, DMCodes dmCodes) {
		long hours=0, minutes=0, seconds=0;
		// minutesStr defaults to "00:" so an hour value with zero minutes still prints as
		// "01:00:05".
		String hoursStr=null, minutesStr="00:", secondsStr=null;

		if ((timeSecs/3600) > 0) {
			hours = timeSecs/3600;
			timeSecs = timeSecs - hours*3600;
			if (hours < 10) {
				hoursStr = "0" + hours + ":";
			} else {
				hoursStr = hours + ":";
			}
		}

		// After the hour step timeSecs is below 3600, so minutes here is 0 to 59 and the modulo
		// below leaves 0 to 59 seconds.
		if (timeSecs >= 60) {
			minutes = timeSecs/60;
			timeSecs = timeSecs - minutes*60;
			if (minutes < 10) {
				minutesStr = "0" + minutes + ":";
			} else {
				minutesStr = minutes + ":";
			}
		}

		seconds = (timeSecs%60);
		if (seconds < 10) {
			secondsStr = "0" + seconds;
		} else {
			secondsStr = String.valueOf(seconds);
		}

		String timeStr; 
		if (hours > 0) {
			timeStr = hoursStr + minutesStr + secondsStr + " " + dmCodes.HOURS;
		} else if (minutes > 0) {
			timeStr = minutesStr + secondsStr + " " + dmCodes.MINUTES;
		} else {
			timeStr = secondsStr + " " + dmCodes.SECONDS;
		}

		return timeStr;
	}

	

			
	/**
	 * Writes an HTML page built from the DMCodes templates with recoveryUrl inserted twice;
	 * returns false after logging on any exception, including a failed path lookup.
	 */
	public static boolean createActivationFile(String recoveryUrl, String fileName, boolean isSaveAtTargetFolder, String downloadTargetFileName, DMCodes dmCodes) {
        
		String starterHtmlCode = DMCodes.resumptionHtmlCode_1 + recoveryUrl + DMCodes.resumptionHtmlCode_2 + recoveryUrl + DMCodes.resumptionHtmlCode_3;
		try {
			File activationFile = new File(getActivationFileName(fileName, isSaveAtTargetFolder, downloadTargetFileName, dmCodes));
			// FileWriter uses the platform default charset and overwrites an existing file at the
			// same path.
			FileWriter fileWriter = new FileWriter(activationFile);
			try {
				fileWriter.write(starterHtmlCode);
			} finally {
				fileWriter.close();
			}
		} catch(Exception ex) {			
			Log.info(DMUtils.class, "could not create activation file. reason: " + ex.getClass().getName() + ":" + ex.getMessage());
			return false;
		}

		return true;		
	}


	/**
	 * Must receive the same arguments as createActivationFile so getActivationFileName resolves to
	 * the same path; a failed delete is only logged.
	 */
	public static void deleteActivationFile(String fileName, boolean isSaveAtTargetFolder, String downloadTargetFileName, DMCodes dmCodes) {		
		
		String activationFileName = getActivationFileName(fileName, isSaveAtTargetFolder, downloadTargetFileName, dmCodes);
		File activationFile = new File(activationFileName);
		if (!activationFile.delete()) {
			Log.info(DMUtils.class, "Failed to delete the activation file. [fileName=" + activationFileName + "]");
		}
	}
 	
	
 
	/**
	 * Writes DMCodes.unixActivatorScript to the path from getActivatorFileName and runs the chmod
	 * command on it; FileWriter does not create parent directories, so a missing .DownloadManager
	 * folder ends here with a logged failure.
	 */
	public static void createUnixActivator() {	
		
		String fileName = getActivatorFileName();
		File activatorFile = new File(fileName);
		// An existing file is left untouched, so the script and its permissions are only set on
		// the first successful run.
		if (activatorFile.exists()) {			
			return ;
		}

		try {
			FileWriter fileWriter = new FileWriter(activatorFile);
			try {
				fileWriter.write(DMCodes.unixActivatorScript);
			} finally {
				fileWriter.close();
			}
		} catch(Exception ex) {
			Log.info(DMUtils.class, "could not create unix activator file. reason: " + ex.getClass().getName() + ":" + ex.getMessage());
			return ;
		}

		String cmd = DMCodes.chmodCMD + fileName;
		try {			
			// exec does not wait for the command, so the mode change may complete after this
			// method returns.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			Log.info(DMUtils.class, " Failed to launch: " + cmd + " " + e);
		}	
	}
	
	/**
	 * Always ends with the platform separator so callers can append a name directly.
	 */
	public static String getUserHomeDirectory() {
		String userHomeDir = System.getProperty("user.home");
		String fileSeparator = File.separator;
		if (!userHomeDir.endsWith(fileSeparator)) {
			userHomeDir = userHomeDir.concat(fileSeparator);
		}
		
		return userHomeDir;
	}
	
	public static String getUserDesktopLocation() { 
		return getUserHomeDirectory() + "Desktop" + File.separatorChar;
	}
	
	/**
	 * The base folder is the Desktop on Windows and Mac and the home directory elsewhere; saving
	 * at the target folder switches to the download's parent directory when that is a real
	 * directory.
	 */
	private static String getActivationFileName(String fileName, boolean isSaveAtTargetFolder, String downloadTargetFileName, DMCodes dmCodes) {
		String userHomeDir = getUserHomeDirectory();
		String activationHtmlName = null;
		if (isWin() || isMac()) {			
			userHomeDir = getUserDesktopLocation();
		} 
		activationHtmlName = userHomeDir;
		if(isSaveAtTargetFolder) {
			File downloadFile = new File(downloadTargetFileName);
			String path = downloadFile.getParent();			
			File targetDirectory = new File(path);
			if(targetDirectory.isDirectory()) {
				activationHtmlName = path + File.separatorChar;
			}	
		}
		String postfix = " " + fileName + ".html";
		String active = activationHtmlName + dmCodes.DM_FILE_ACTIVATION_HTML_NAME;
		active = active + postfix;
		// Per-download pages are named DM_FILE_ACTIVATION_HTML_NAME plus " ", the file name and
		// ".html", and use this name even when the base folder is kept; otherwise one shared
		// DM_LIST_ACTIVATION_HTML_NAME file is used.
		if(isSaveAtTargetFolder) {
			String activationHtmlNamePostfix = " " + fileName + ".html";
			activationHtmlName = activationHtmlName + dmCodes.DM_FILE_ACTIVATION_HTML_NAME;
			activationHtmlName = activationHtmlName + activationHtmlNamePostfix;
		} else {
			activationHtmlName = activationHtmlName + dmCodes.DM_LIST_ACTIVATION_HTML_NAME;
		}
		
		return activationHtmlName;
	}
	
	/**
	 * Builds the home directory, ".DownloadManager" and "activator.sh" with the system file
	 * separator, matching the folder used for non-Windows persistence.
	 */
	public static String getActivatorFileName() {
		StringBuffer cmdBuf = new StringBuffer();
		cmdBuf.append(System.getProperty("user.home")); 
		cmdBuf.append(System.getProperty("file.separator")); 
		cmdBuf.append(".DownloadManager").append(System.getProperty("file.separator")).append("activator.sh");

		return cmdBuf.toString();
	}


	/**
	 * Reads the DLM-Version main attribute from the bundled manifest: a missing resource gives "",
	 * a parse failure or an absent attribute gives null.
	 */
	public static String getVersion(){

		InputStream in = DMUtils.class.getResourceAsStream("/META-INF/DLMManifest.mf");
		
		if(in == null)
		{
			Log.info(DMUtils.class, "Failed to get the manifest input stream");
			return "";
		}

		Manifest man;
		try {
			man = new Manifest(in);
		} catch (IOException e) {
			Log.info(DMUtils.class, "Failed to build the manifest object");
			return null;
		} finally {
			try {
				// The stream is closed in the finally block whether or not parsing succeeded;
				// close failures are ignored.
				in.close();
			} catch (IOException e) {
			}
		}

		Attributes attrbsMain = man.getMainAttributes();
		if(attrbsMain == null)
		{
			Log.info(DMUtils.class, "Failed to get the attributes from the manifest object");
			return null;
		}

		return attrbsMain.getValue("DLM-Version");

	}

    /**
     * Initialised after the static block, so class loading also reads the manifest once;
     * setDisplayVersion can later override it.
     */
    private static String displayVersion = getVersion();
    public static void setDisplayVersion(final String dispVer){
        // A null argument is ignored, so the display version never goes from a value back to null
        // through this setter.
        if(dispVer != null){
            displayVersion = dispVer;
        }
    }

    public static String getDisplayVersion(){
        return displayVersion;
    }

	
	/**
	 * Returns all main attributes of the same manifest resource, or null when it is missing or
	 * unreadable.
	 */
	public static Attributes getAttribute(){
		
		Attributes attrbsMain;
		InputStream in = DMUtils.class.getResourceAsStream("/META-INF/DLMManifest.mf");
		
		if(in == null)
		{
			Log.info(DMUtils.class, "Failed to get the manifest input stream");
			return null;
		}

		Manifest man;
		try {
			man = new Manifest(in);
		} catch (IOException e) {
			Log.info(DMUtils.class, "Failed to build the manifest object");
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		attrbsMain = man.getMainAttributes();
		if(attrbsMain == null)
		{
			Log.info(DMUtils.class, "Failed to get the attributes from the manifest object");
			return null;
		}

		return attrbsMain;
	}
	
	
	/**
	 * Returns the text from the last dot on, dot included, or null when there is none; the test i
	 * > 0 means a leading-dot name such as ".profile" also gives null.
	 */
	public static String getFileSuffix(String fileName){
		int i =0;
		i = fileName.lastIndexOf(".");
		String ext = null; 
		if(i> 0){			
			ext = fileName.substring(i);			
		}
		return ext;
	}
	
	public static String getFileExtension(String fileName) {
		String extension = "";	
		                       
		if (fileName!=null && !"".equals(fileName)) {         
			extension = getFileSuffix(fileName);
		}      
		
		// The suffix is recomputed and its dot dropped: "a.tar.gz" gives "gz", while "a." gives an
		// empty string; null or empty input and names without a dot give "".
		if (extension!=null && !"".equals(extension)) { 
			extension = getFileSuffix(fileName).substring(1);
		}
		
		return extension==null?"":extension;
	} 
	
	
	public static String extractSourceFileName(String source) {
		String url = source;
		String res =null;
		int paramIndex = source.lastIndexOf("?");
		// A '?' at index 0 is not treated as a query start, because paramIndex must be positive.
		if ( paramIndex >0 ) {
			url = source.substring(0, paramIndex); 
		}
		int i = url.lastIndexOf("/");		
		res = url.substring(i+1);		
		i = res.indexOf(";");
		if (i!=-1) {
			res = res.substring(0, i);
		}		
		return res; 		
	}
	
	/**
	 * Same manifest lookup as getVersion but for the DLM-LogLevel attribute, with the same ""
	 * versus null results.
	 */
	public static String getLogLevel(){

		InputStream in = DMUtils.class.getResourceAsStream("/META-INF/DLMManifest.mf");
		
		if(in == null)
		{
			Log.info(DMUtils.class, "Failed to get the manifest input stream (log)");
			return "";
		}

		Manifest man;
		try {
			man = new Manifest(in);
		} catch (IOException e) {
			Log.info(DMUtils.class, "Failed to build the manifest object (log)");
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		Attributes attrbsMain = man.getMainAttributes();
		if(attrbsMain == null)
		{
			Log.info(DMUtils.class, "Failed to get the attributes from the manifest object (log)");
			return null;
		}

		return attrbsMain.getValue("DLM-LogLevel");

	}

	/**
	 * Unix hosts open the file through BrowserLauncher as a file URL; Windows and Mac hosts run a
	 * shell command; any other OS only logs.
	 */
	public static void launchFile(String filename, String userAgent) {
		String[] cmd = null;
        if(isUnix()){
			try{
				// An absolute path already starts with '/', so both branches produce three slashes
				// after "file:".
				if(filename.startsWith("/")){
					BrowserLauncher.openURL("file://" + filename, userAgent);
				}
				else{
					BrowserLauncher.openURL("file:///" + filename, userAgent);
				}
			} catch(IOException ex){
				Log.info(DMUtils.class, " Failed to launch file using browser. reason: " + ex.getClass().getName() + " : " + ex.getMessage());
			}
            return;
        }

		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) { 
			// An OS name containing '9' is taken as an older Windows and uses command.exe; every
			// other Windows name uses cmd.exe.
			if(os.indexOf("9")<0) {
				cmd = new String[] {"cmd.exe", "/c", filename};
			} else {
				cmd = new String[] {"command.exe", "/c", filename};
			}
		} else if (os.equalsIgnoreCase("Mac OS X") || os.equalsIgnoreCase("Rhapsody")){
			cmd = new String[] {"open", filename}; 
		} else {
			Log.info(DMUtils.class, "Failed to launch file - unknown OS '" + os + "'");
		}
        
		if (cmd != null ) {				
			Log.info(DMUtils.class, "launching file. [filename='" + filename + "']; [OS='" + os + "']; [cmd='" + Arrays.asList(cmd) + "']");
			try {
                Runtime.getRuntime().exec(cmd);
            } catch (Exception ex) {
				Log.info(DMUtils.class, " Failed to launch file. reason: " + ex.getClass().getName() + " : " + ex.getMessage());
            } 
		}
	}

	/**
	 * Requests the fixed URL with a version-tagged User-Agent; only an HTTP 403 reply marks the
	 * client as blacklisted, while other codes and any exception give false.
	 */
	public static boolean isBlacklisted() {
		HttpURLConnection conn = null;
		boolean blackListed = false;
		try {
			URL url = new URL("http://dlm.vendor.example/tools/blacklist.cgi");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "VendorDLM/" + getVersion() + " Java");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				blackListed = true;
			}
		} catch (Exception e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return blackListed;
	}
	
    /**
     * Appends a separator when java.io.tmpdir lacks one, so names can be concatenated directly.
     */
    public static String getTempDirectory() {
        
        String target = System.getProperty("java.io.tmpdir");
        
        if(!target.endsWith(File.separator)) {        
            target = target + File.separator;
        }
        
        return target;
        
    }
    /**
     * The desktop flag maps to the Desktop on Windows and Mac and the home directory elsewhere;
     * the auto flag maps to the temp directory.
     */
    public static String chooseDirectory(final String targetOption) {

        String target = targetOption;


        if(DMConfig.INPUT_DESKTOP_TARGET_FLAG.equalsIgnoreCase(targetOption)) {        
            target = DMUtils.isWin() || DMUtils.isMac() ? DMUtils.getUserDesktopLocation() : DMUtils.getUserHomeDirectory();        
        } else if(DMConfig.INPUT_AUTO_TARGET_FLAG.equalsIgnoreCase(targetOption)){
            target = getTempDirectory();
        } else {
            File f = new File(targetOption);
            // An existing regular file is reduced to its parent path, trailing separator included;
            // a directory or a path that does not exist is returned unchanged.
            if(f.exists() && !f.isDirectory()) {
                target = targetOption.substring(0, targetOption.lastIndexOf(File.separatorChar)+1);
            }
        }

        return target;
    }
    
    /**
     * Rebuilds protocol, "://", authority and path, which drops the query and any fragment;
     * returns null on a malformed URL.
     */
    public static String getURLWithoutQueryString(String urlWithQueryString) {
    	String urlWithoutQueryString = null;
    	try {
    	URL url = new URL(urlWithQueryString);
		String strPath = url.getPath();
		int i = -1;
		// Removes a ';' parameter up to the next '/': "/a;jsid=1/b" gives "/a" plus "/b", i.e.
		// "/a/b"; only the first ';' is handled.
		if ((i=strPath.indexOf(";")) != -1) {
			String restOfthePath = strPath.substring(i+1);
			strPath = strPath.substring(0,i);
			if (restOfthePath != null && (i = restOfthePath.indexOf("/")) != -1) {
				strPath = strPath + restOfthePath.substring(i);
			}
		}
		urlWithoutQueryString= url.getProtocol() + "://" + url.getAuthority() + strPath;
    	} catch (MalformedURLException e) {
    		Log.info(DMUtils.class, e.getMessage());
    		e.printStackTrace();
    	}
    	return urlWithoutQueryString;    	
    }
    

    // 32-bit multiplicative string hash (hash * 33 + c), as hex
    private static String getHash(String key) {
        
		// A null key skips the loop and yields "0".
		long nHash = 0;
		int length = -1;
		char[] b = null;
		
		if(key != null)
		{
			length = key.length();
			
			b = key.toCharArray();
		
			int i;
			for(i = 0; i < length ; i++)
			{	
				// The shift-and-add computes nHash*33 plus the char code: "ab" gives 97, then
				// 97*33+98 = 3299.
				nHash = (nHash << 5) + nHash + b[i];
			}
		}
		// Masking keeps the low 32 bits before hex conversion, so 3299 becomes "ce3".
		return Long.toHexString(nHash & 0xFFFFFFFFL);
	}
    
    /**
     * Combines the download folder, the source's file name, a hash of the full URL and a hash of
     * the URL without its query or matrix parameters, then the persistence extension.
     */
    public static String getPersistenceFileName(String source) {
    	StringBuffer sbfSourceName = new StringBuffer(getDownloadListDirectory());
    	sbfSourceName.append(extractSourceFileName(source));
    	sbfSourceName.append("_");
    	sbfSourceName.append(getHash(source));
    	sbfSourceName.append("_");
    	// If the URL is malformed, getURLWithoutQueryString returns null and this hash becomes
    	// "0".
    	sbfSourceName.append(getHash(getURLWithoutQueryString(source)));
    	sbfSourceName.append(DMConfig.PERSISTENCE_FILE_EXTN);
    	return sbfSourceName.toString();
    	
    }
    
    /**
     * Computes the folder lazily and caches it in downloadListDirectory; an AccessControlException
     * leaves the cached value as it was, possibly null.
     */
    public static String getDownloadListDirectory() {

        try {
            if(downloadListDirectory == null || "".equalsIgnoreCase(downloadListDirectory)) {
               downloadListDirectory = computeDownloadListDirectory();
            } 
        } catch (AccessControlException ace) {   
            System.out.println("Illegal attempt");
        }

        return downloadListDirectory;
    }
    
    private static String computeDownloadListDirectory() {
    	
    	StringBuffer filePath = new StringBuffer();
    	
		// Windows uses the APPDATA variable; other systems use a hidden ".DownloadManager" folder
		// in the home directory.
		if(isWin()) {			
			String appData = null;
            try {
                appData = System.getenv("APPDATA") + File.separator;				
            } catch (Error error) {
                System.out.println("getenv(\"APPDATA\") not supported. Computing the appData directory");
                try {
                    Log.info(DMUtils.class, "getenv(\"APPDATA\") not supported. Computing the appData directory");
                    appData = System.getProperty("user.home") + File.separator;
					if(System.getProperty("os.name").toLowerCase().indexOf("vista") != -1 ) {
						appData = appData + "appData";
					} else {
						appData = appData + "Application Data";
                    }
                } catch(Exception e) {
                    return null;
                }
            }
            filePath.append(appData + File.separator);
            filePath.append("Download Manager");			
		} else {		
			filePath.append(System.getProperty("user.home") + File.separator);
			filePath.append(".DownloadManager");
		}
		// The result always ends with a separator, so the file name constants in DMConfig are
		// appended directly.
		filePath.append(File.separator);
		
		return filePath.toString();
	}
    
    public static String getDownloadListFilePath() {
    	return getDownloadListDirectory() + DMConfig.DOWNLOAD_LIST_FILE_NAME;
    }
    
    public static String getLogFilePath() {
    	return getDownloadListDirectory() + DMConfig.DLM_LOG_FILE_NAME;
    }
    
    /**
     * With isTemp the file is created in the temp folder with the given suffix and fileName is
     * ignored; otherwise fileName is the target path.
     */
    public static String downloadFileFromURL(final String resourceURL, final String fileName, final String suffix, boolean isTemp)
    {
        File downloadFile = null;
        HttpURLConnection conn = null;
        String canonicalPathName = null;
        try
        {
            if(isTemp)
            {
                downloadFile = File.createTempFile("RedSwoosh", "." + suffix);
            }
            else
            {
                downloadFile = new File(fileName);
            }
            URL downloadURL = new URL(resourceURL);
            conn = (HttpURLConnection) downloadURL.openConnection();
            InputStream inputStream = conn.getInputStream(); 
            FileOutputStream redSwoosh = null;
            try
            {
                redSwoosh = new FileOutputStream(downloadFile);
                int i = -1;
                // Copies one byte per read; both streams are closed in the finally block even when
                // the copy fails.
                while((i=inputStream.read()) != -1)
                {
                    redSwoosh.write(i);
                }
            }
            finally
            {
                inputStream.close();
                if(redSwoosh != null)
                {
                    redSwoosh.close();
                }
            }
            Log.info(DMUtils.class, "File download from " + resourceURL);
            canonicalPathName =  downloadFile.getCanonicalPath();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
        // Holds the canonical path of the written file, or null when any IOException occurred.
        return canonicalPathName;
    }
    
  

    /**
     * Downloads the installer to a temp file, runs it with the silent switch, waits for exit and
     * then polls the client; a failed download leaves swooshClientInstalled false.
     */
    public static void downloadAndInstallRedSwoosh() {
        try {
           String pathOfRSClient = downloadFileFromURL("https://www.installer.example/install/RSInstaller.exe", "RedSwoosh", "exe", true);
           if(pathOfRSClient == null){
               swooshClientInstalled = false;
               return;
           }
            else{
                try {
                    // silent install
                    Process installProcess = Runtime.getRuntime().exec(new String[] {pathOfRSClient, DMConfig.SILENT_INSTALLATION_SWITCH});
                    String streamLine = null;
                    // Standard output is read to its end and then standard error, before waitFor.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(installProcess.getInputStream()));
                    while((streamLine=bufferedReader.readLine()) != null);
                    bufferedReader.close();
                    bufferedReader = new BufferedReader(new InputStreamReader(installProcess.getErrorStream()));
                    while((streamLine=bufferedReader.readLine()) != null);
                    bufferedReader.close();
                    installProcess.waitFor();
                    // Polls once per second for up to 30 attempts, stopping at the first
                    // successful connection.
                    for(int i=0; i< 30; i++) {
                        if(forceSwooshClientConnectivityCheck()) {                        
                            break;
                        }
                        Thread.sleep(1000);
                    }
                    Log.info(DMUtils.class, "Installation complete. Checking if installation was successful.");
                } catch (InterruptedException e) {
                    e.printStackTrace();       
                    swooshClientInstalled = false;
                    return;
                }
				// A final probe makes swooshClientInstalled reflect the client's state after the
				// polling loop.
				forceSwooshClientConnectivityCheck();
            }
        } catch (IOException e) {
            e.printStackTrace();           
        }
    }  
    	
    
    public static boolean isSwooshClientInstalled() {
        return swooshClientInstalled;
    }
    
    /**
     * Any HTTP response, whatever its status code, counts as installed; any exception counts as
     * not installed, and the result is also stored in swooshClientInstalled.
     */
    public static boolean forceSwooshClientConnectivityCheck() {
		HttpURLConnection conn = null;
        try {
            URL redSwooshURL = new URL(DMConfig.SWOOSH_PREFIX_URL);
            conn = (HttpURLConnection) redSwooshURL.openConnection();
            conn.connect();
            conn.getResponseCode();
            swooshClientInstalled = true;
        } catch (Exception exception) {
            
            swooshClientInstalled = false;
        } finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
        return swooshClientInstalled;
    }

	public static String getSwooshURL(String strURL) {
		return isSwooshedURL(strURL) ? strURL :
			strURL.replaceFirst("http://", DMConfig.SWOOSH_PREFIX_URL);
	}

	public static boolean isSwooshedURL(String url) {		
		return url != null && url.startsWith(DMConfig.SWOOSH_PREFIX_URL);
	}

	public static String getDirectURL(String swooshURL) {
		return	swooshURL != null ?
					swooshURL.replaceFirst(DMConfig.SWOOSH_PREFIX_URL,"http://"):
					null;
	}
	
	


    /**
     * Accepts only null, an empty string or one of the two flags; any explicit path returns false.
     */
    public static boolean isValidTargetOption(final String target) {
        if(target == null || "".equals(target) || DMConfig.INPUT_DESKTOP_TARGET_FLAG.equalsIgnoreCase(target) || DMConfig.INPUT_AUTO_TARGET_FLAG.equalsIgnoreCase(target)) {
            return true;
        }
        return false;
    }

	/**
	 * Splits the details on the section separator, strips each section's query, rejoins them with
	 * the separator and hashes the result, so bundles differing only in query strings get the same
	 * identifier.
	 */
	public static int getBundleIdentifier(final String bundleDetails){
		int i = 0;
		int prevIndex = 0;
		StringBuffer bundleQueryStrip = new StringBuffer();
		while(i != -1){
			i = bundleDetails.indexOf(DMConfig.BUNDLED_URL_SECTION_SEPARATOR, prevIndex);
			if(i == -1){
				bundleQueryStrip.append(getURLWithoutQueryString(bundleDetails.substring(prevIndex)));
				break;
			}
			bundleQueryStrip.append(getURLWithoutQueryString(bundleDetails.substring(prevIndex, i))).append(DMConfig.BUNDLED_URL_SECTION_SEPARATOR);
			// Skips past the separator by a fixed two characters, so the separator is expected to
			// be two characters long.
			prevIndex = i+2;
		}
		return bundleQueryStrip.toString().hashCode();
	}

}
