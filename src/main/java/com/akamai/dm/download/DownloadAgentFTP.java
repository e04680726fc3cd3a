/*
 * Downloads a file over FTP on raw sockets. The constructor splits the URL into host, port,
 * credentials, directory and file name; createConnection opens the control connection and logs in;
 * getInputStream changes directory, switches to binary, opens a passive data connection and sends
 * REST and RETR, returning the data socket's stream. collectServerFileInfo connects by itself,
 * sends LIST and reads size and modification time in the Windows or Unix layout picked from the
 * SYST reply. Each command goes through ftpSendCmd, which writes one CRLF line and reads the
 * reply; the m_pauser flag carries a pending 1xx transfer reply into the next command.
 */
package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DownloadAgentFTP extends DownloadAgent 
{
    /**
     * Return values of getRemoteSystemType, which pick the LIST layout that collectServerFileInfo
     * parses.
     */
    private static final short OS_WINDOWS = 1;
    private static final short OS_UNIX = 2;
    /**
     * Control port used when the URL names none, since URL.getPort() gives -1 then.
     */
    private static final short CNTRL_PORT = 21;
    private static final String FTP_USER_ANONYMOUS = "anonymous";
	
    /**
     * Passive-mode data connection, replaced by each ftpGetDataSock call; its stream is what
     * getInputStream returns.
     */
    private Socket dataSocket = null;
    private Socket controlSocket = null;
    /**
     * Set by responseParser after a 1xx preliminary reply and cleared after a 2xx one. While set,
     * the server still owes a final reply line, so ftpSendCmd reads and drops one line before its
     * next command to keep replies matched to commands.
     */
    private boolean m_pauser;
    /**
     * Despite its name, this reads the control connection's replies, one line at a time.
     */
    private BufferedReader dataInputStream = null;
    /**
     * Writes commands to the control connection; it is built with auto-flush, but print() does not
     * trigger that, hence the explicit flush after each command.
     */
    private PrintWriter printerOutputStream = null;
    /**
     * Set only when the greeting starts with 220; ftpConnect throws in every other case.
     */
    private boolean connected = false;
	
    private String urlHost;
    private int urlPort;
    /**
     * Defaults stay in place when the URL has a user but no ':', so "user@host" logs in with an
     * empty password.
     */
    private String urlUser = "";
    private String urlPass = "";
    private String urlDir;
    private String urlFileName;

    public DownloadAgentFTP(URL url, URL urlIP, int id) {
	super(url, urlIP, "FTPAgent-" + id, id);
	urlHost = urlIP.getHost();
	// The host and port come from urlIP, the URL used to open the connection, not from the
	// grouping URL passed to the superclass.
	urlPort = urlIP.getPort();
	if(urlPort == -1) {
	    urlPort = CNTRL_PORT;
	}

	String userInfo = urlIP.getUserInfo();	
	if(userInfo != null) {
	    // Splits at the first ':', so "bob:a:b" gives user "bob" and password "a:b".
	    int separatorPos = userInfo.indexOf(':');
	    if(separatorPos != -1) {
		urlUser = userInfo.substring(0, separatorPos);
		urlPass = userInfo.substring(separatorPos + 1, userInfo.length());	
	    } else {
		urlUser = userInfo;
	    }
	} else {
	    // No user info in the URL means an anonymous login with an empty password.
	    urlUser = FTP_USER_ANONYMOUS;
	    urlPass = "";
	}

	String fullPath = urlIP.getPath();
	// Directory is everything before the last '/', file name everything after. "/pub/x/f.zip"
	// gives "/pub/x" and "f.zip", "/f.zip" gives dir "/", and a trailing '/' gives an empty file
	// name. With no '/' at all, both stay null.
	int lastPathSep = fullPath.lastIndexOf('/');
	if(lastPathSep > -1) {
	    urlDir = lastPathSep == 0 ? "/" : fullPath.substring(0, lastPathSep);
	    if(lastPathSep + 1 <= fullPath.length()) {
		urlFileName = fullPath.substring(lastPathSep + 1, fullPath.length());
	    }
	}
    }

    public void createConnection() throws DMException {
	// Order matters: ftpLogin sends USER and PASS over the streams that ftpConnect creates.
	ftpConnect();
	ftpLogin();
    }
    
    public void closeConnection() {
	try {
	    Log.info(this, "Logout from FTP server");
	    // a failed connect or login leaves the later streams and sockets unopened
	    if(printerOutputStream != null) {
	    // QUIT is written but its reply is not read, since the streams are closed right after.
	    printerOutputStream.print("QUIT\r\n");
	    printerOutputStream.flush();
	    printerOutputStream.close();
	    }
	    if(dataInputStream != null) dataInputStream.close();
	    if(controlSocket != null) controlSocket.close();
	    if(dataSocket != null) dataSocket.close();
	} catch(IOException ioe) {
	    Log.info(this, "closeConnection: failed to logout from Server " + ioe);
	}  
    }

    public InputStream getInputStream() throws DMException {
	// Starts the transfer at the inherited fromByte offset.
	return getInputStream(fromByte);
    }

    private InputStream getInputStream(long startPos) throws DMException {
	Log.info(this, "getInputStream: from: " + startPos);
	if(startPos < 0) {
	    Log.info(this, "Can not download file! Invalid starting position: " + startPos);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL,
				  "Can not download file! Invalid starting position: " + startPos);   
	}
	// Each call sets the directory and binary type again before the transfer, because REST offsets
	// count bytes of the binary image.
	setWorkingDirectory();
	ftpSendCmd("TYPE I");
	// Passive mode: PASV has to be answered and the data socket connected before RETR, as the
	// server sends the file on that connection once the transfer starts.
	ftpGetDataSock();
	try {
  	    in = dataSocket.getInputStream();
	} catch(IOException ioe) {
	    Log.info(this, "Failed to Retrieve File: " + urlFileName + " " + ioe);
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR,
				  ioe);   
	}
	// REST is sent even for offset 0, but its reply only matters when resuming; e.g. startPos
	// 1048576 needs a "350 Restarting at 1048576" reply or the download aborts as fatal.
	String reply = ftpSendCmd("REST " + startPos);
	if(startPos > 0 && !reply.startsWith("350")) {
	    Log.info(this, "Can not download file! Restart refused: " + reply);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL,
				  "Can not download file! Restart refused: " + reply);
	}
	reply = ftpSendCmd("RETR " + urlFileName);
	// A 1xx reply opens the transfer. 5xx refuses it for good (e.g. no such file), 4xx for now.
	if(!reply.startsWith("1")) {
	    Log.info(this, "Failed to Retrieve File: " + urlFileName + " " + reply);
	    throw new DMException(reply.startsWith("5") ? DMCodes.DOWNLOAD_URL_MISSING : DMCodes.DOWNLOAD_BAD_NETWORK,
				  reply.startsWith("5") ? DMCodes.TYPE_FATAL : DMCodes.TYPE_ERROR,
				  "Failed to Retrieve File: " + urlFileName + " " + reply);
	}
	// The RETR 1xx reply sets m_pauser, so the next command on this connection first reads the
	// pending transfer-complete reply.
	return in;
    }

    public void getFileFirstByte(ServerFileInfo fileProperties) throws DMException {

    }

    public ServerFileInfo collectServerFileInfo() throws DMException {
	ServerFileInfo fileProperties = new ServerFileInfo();
	// Opens its own control connection and login, so a caller should not call createConnection
	// first.
	createConnection();
	if(connected) {
	    // Only the first read of up to 128 bytes of the LIST output is parsed, enough for a single
	    // file's listing line.
	    byte[] response = new byte[128];
	    int numOfBytesRead;
	    setWorkingDirectory();
	    ftpSendCmd("TYPE I");
	    ftpGetDataSock();
	    try {
		// The LIST reply is a 1xx preliminary reply, so m_pauser is set and the SYST sent by
		// getRemoteSystemType first consumes the pending final reply.
		ftpSendCmd("LIST " + urlFileName); 
		InputStream is = dataSocket.getInputStream();
		numOfBytesRead = is.read(response);
	    } catch(IOException ioe) {
		throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR,
				      ioe);   
	    }
	    // A read of -1 means the server closed the data connection without sending any listing,
	    // which is treated as the file being absent.
	    if(numOfBytesRead < 0) {
		Log.info(this, "File: " + urlFileName + " not found on FTP Server.");
		throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL,
				      "File: " + urlFileName + " not found on FTP Server.");
	    }
	    String respStr = new String(response, 0, numOfBytesRead);
	    short systemType = getRemoteSystemType();
	    if(systemType == OS_WINDOWS) {
		parseWinFileProperties(respStr, fileProperties);
	    } else {
		parseUnixFileProperties(respStr, fileProperties);
	    }
	} else {
	    Log.info(this, "Collect Server File Info Failed, due to connection problem.");
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, 
				  "Collect Server File Info Failed, due to connection problem.");
	}

	return fileProperties;
    }

    private void ftpConnect() throws DMException {
	/*
	 * Connect
	 */
	try {
	    Log.info(this, "ftpConnect host: " + urlHost + " " + urlPort);
	    controlSocket = new Socket(urlHost, urlPort);
	    InputStream controlInputStream = controlSocket.getInputStream();
	    dataInputStream = new BufferedReader(new InputStreamReader(controlInputStream));
	    OutputStream controlOutputStream = controlSocket.getOutputStream();
	    printerOutputStream = new PrintWriter(controlOutputStream, true);
	} catch (UnknownHostException uhe) {
	    Log.info(this, "Unable to find host: " + urlHost);
	    throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, 
				  uhe);   
	} catch (ConnectException cne) {
	    Log.info(this, "Unable to connect to FTP Sever host: " + urlHost + ". Not an active FTP Server.");
	    throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, 
				  cne);   
	} catch (Exception e) {
	    Log.info(this, "Exception while Connecting to FTP Sever. " + e);
	    throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, 
				  e);   
	}

	/*
	 * Verify Connection
	 */
	String numerals = responseHandler();
	Log.info(this, "ftpConnect : responseHandler returns: " + numerals);
	if(numerals.length() < 3) {
	    Log.info(this, "Failed to analize the connect response: " + numerals);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  "Failed to analize the connect response: " + numerals);
	}
	if(numerals.substring(0, 3).equals("220")) {
	    Log.info(this, "Connected to ftp server");
	    connected = true;
	} else {
	    Log.info(this, "Error while connecting to ftp server.");
	    throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, 
				  "Error while connecting to ftp server.");

	}
    }

    private void ftpLogin() throws DMException {
	ftpSendCmd("USER " + urlUser);
	String reply = ftpSendCmd("PASS " + urlPass);
	if(reply.length() < 3) {
	    Log.info(this, "Login for user: " + urlUser + " Failed. response: " + reply);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  "Login for user: " + urlUser + " Failed. response: " + reply);
	}
	String replyCode = reply.substring(0, 3);
	if(!replyCode.equalsIgnoreCase("230")) {
	    Log.info(this, "Login for user: " + urlUser + " Failed!!!");
	    throw new DMException(DMCodes.FTP_BAD_USR_PASS, DMCodes.TYPE_FATAL, 
				  "Login for user: " + urlUser + " Failed!!!");
	}
    }

    private void setWorkingDirectory() throws DMException {
	String reply = ftpSendCmd("CWD " + urlDir);
	if(reply.length() < 3) {
	    Log.info(this, "Login for user: " + urlUser + " Failed. response: " + reply);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  "Login for user: " + urlUser + " Failed. response: " + reply);
	}
	String replyCode = reply.substring(0, 3);
	if(!replyCode.equalsIgnoreCase("250")) {
	    Log.info(this, "Failed to set working directory: \"" + urlDir + "\"");
	    throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL, 
				  "Failed to set working directory: \"" + urlDir + "\"");
	}
	Log.info(this, "setWorkingDirectory to: " + urlDir + " replay: " + reply);
    }

    private short getRemoteSystemType() throws DMException {
	// For example "215 UNIX Type: L8" gives OS_UNIX. The Windows test comes first, so a reply
	// naming both is treated as Windows, and any other system aborts the file-info lookup.
	String resp = ftpSendCmd("SYST").toLowerCase();
	if(resp.indexOf("windows") > -1) {
	    return OS_WINDOWS;
	} else if(resp.indexOf("unix") > -1) {
	    return OS_UNIX;
	}
	Log.info(this, "Unknown OS.: " + resp);
	throw new DMException(DMCodes.DOWNLOAD_INVALID_TARGET, DMCodes.TYPE_ERROR, 
			      "Unknown OS.: " + resp);
    }

    /**
     * Reads a DOS-style listing line such as "01-15-21  10:30AM  12345 f.zip" as date "01-15-21",
     * time "10:30AM" and size 12345. A directory entry has "<DIR>" in the size column, which fails
     * Long.parseLong and throws.
     */
    private void parseWinFileProperties(String filePropertiesEntry, ServerFileInfo fileProperties) throws DMException {
	String dateStr, timeStr, fileSizeStr;
	Log.info(this, "parseWinFileProperties...");
	StringTokenizer strTok = new StringTokenizer(filePropertiesEntry);

	try {
	    dateStr = strTok.nextToken();
	    timeStr = strTok.nextToken();
	    fileSizeStr = strTok.nextToken();
	} catch(Exception e) {	
	    Log.info(this, "Failed to parse the windows response: " + filePropertiesEntry);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  e);   
	}

	if(dateStr != null && timeStr != null && fileSizeStr != null) {
	    long fileSize = 0;
	    try {
		fileSize = Long.parseLong(fileSizeStr);
	    } catch(Exception pe) {
		Log.info(this, "Failed to parse file size Info  " + fileSizeStr);
		throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				      "Failed to parse file size Info  " + fileSizeStr);
	    }
	    fileProperties.setSize(fileSize);
	    Log.info(this, "File: " + urlFileName + " size is: " + fileSize);
	    fileProperties.setLastModificationDate(dateStr + " " + timeStr);
	    Log.info(this, "File: " + urlFileName + " LMT is: " + dateStr + " " + timeStr);
	} else {
	    Log.info(this, "Failed to parse the windows response: " + filePropertiesEntry);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  "Failed to parse the windows response: " + filePropertiesEntry);
	}
    }

    /**
     * Reads an ls-style line such as "-rw-r--r-- 1 own grp 12345 Jan 15 10:30 f.zip" as size 12345
     * and last-modified "Jan 15 10:30". For older files ls prints a year in place of the time, so
     * the stored value becomes e.g. "Jan 15 2020".
     */
    private void parseUnixFileProperties(String filePropertiesEntry, ServerFileInfo fileProperties) throws DMException {
	String timeStr, fileSizeStr, monthStr, dayStr;
	Log.info(this, "parseUnixFileProperties...");
	StringTokenizer strTok = new StringTokenizer(filePropertiesEntry);
	
	try {
	    //access rights
	    strTok.nextToken();
	    //link count
	    strTok.nextToken();
	    //Owner
	    strTok.nextToken();
	    //group
	    strTok.nextToken();
	    //file size
	    fileSizeStr = strTok.nextToken();
	    //date
	    monthStr = strTok.nextToken();
	    dayStr = strTok.nextToken();
	    timeStr = strTok.nextToken();
	} catch(Exception e) {
	    Log.info(this, "Failed to parse the unis response: " + filePropertiesEntry);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  e);   
	}

	if(monthStr != null && dayStr != null && timeStr != null && fileSizeStr != null) {
	    long fileSize = 0;
	    try {
		fileSize = Long.parseLong(fileSizeStr);
	    } catch(Exception pe) {
		Log.info(this, "Failed to parse file size Info  " + fileSizeStr);
		throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				      "Failed to parse file size Info  " + fileSizeStr);
	    }
	    fileProperties.setSize(fileSize);
	    Log.info(this, "File: " + urlFileName + " size is: " + fileSize);
	    String lmt = monthStr + " " + dayStr + " " + timeStr;
	    fileProperties.setLastModificationDate(lmt);
	    Log.info(this, "File: " + urlFileName + " LMT is: " + lmt);
	} else {
	    Log.info(this, "Failed to parse the windows response: " + filePropertiesEntry);
	    throw new DMException(DMCodes.INTERNAL_ERROR, DMCodes.TYPE_FATAL, 
				  "Failed to parse the windows response: " + filePropertiesEntry);
	}
    }
	
    /**
     * Parses the PASV reply and connects the data socket. E.g. "227 Entering Passive Mode
     * (192,168,1,2,19,137)" gives port 19*256+137 = 5001. If the port cannot be read or is out of
     * range, it throws with dataSocket null.
     */
    private void ftpGetDataSock() throws DMException {
	String reply = ftpSendCmd("PASV");
	// The reply "227 Entering Passive Mode (192,168,1,2,19,137)" splits into "227 Entering Passive
	// Mode (192", "168", "1", "2", "19" and "137)".
	StringTokenizer st = new StringTokenizer(reply, ",");
	String[] parts = new String[6];
	int i = 0;

	// Stops after six tokens; a reply with fewer than six throws below.
	while(st.hasMoreElements() && i < parts.length) {
	    try {
		parts[i] = st.nextToken();
		++i;
	    } catch(NoSuchElementException nope) {
		if(DMConfig.IS_IN_DEBUG_MODE) {
		    nope.printStackTrace();
		}
	    }
	}

	if(i < parts.length || parts[0].length() < 3) {
	    Log.info(this, "Failed to parse the passive mode reply: " + reply);
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR,
				  "Failed to parse the passive mode reply: " + reply);
	}

	String possNum[] = new String[3];
        // Keeps only the digits among the last three characters of the first token, so "...(192"
        // gives "192" and "...(10" gives "10".
        for(int j = 0; j < 3; j++) {
            possNum[j] = parts[0].substring(parts[0].length() - (j + 1), parts[0].length() - j);
            if(!Character.isDigit(possNum[j].charAt(0))) {
		possNum[j] = "";
            }
        }
        parts[0] = possNum[2] + possNum[1] + possNum[0];
        String[] porties = new String[3];
        // Keeps only the digits among the first three characters of the last token, so "137)"
        // gives "137" and "7)" gives "7"; positions past the end get a filler whose first
        // character is not a digit, so they are cleared too.
        for(int k = 0; k < 3; k++) {
            if(k + 1 <= parts[5].length()) {
		porties[k] = parts[5].substring(k, k + 1);
            } else {
		porties[k] = "FOOBAR";
            }
            if(!Character.isDigit(porties[k].charAt(0))) {
		porties[k] = "";
            }
        }
        parts[5] = porties[0] + porties[1] + porties[2];
        String ip = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
	int port = -1;
	try {	
	    // The high byte is shifted by 8: 19 << 8 = 4864, plus 137 gives 5001.
	    int big = Integer.parseInt(parts[4]) << 8;
	    int small = Integer.parseInt(parts[5]);
	    port = big + small;
	} catch(NumberFormatException nfe) {
	    Log.info(this, "Failed to get DataSocket. Bad port value: " + parts[4] + " & " + parts[5]);
	    dataSocket = null;
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR,
				  "Failed to get DataSocket. Bad port value: " + parts[4] + " & " + parts[5]);
	}
	if(port < 0 || port > 0xFFFF) {
	    Log.info(this, "Failed to get DataSocket. Bad port value: " + parts[4] + " & " + parts[5]);
	    dataSocket = null;
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR,
				  "Failed to get DataSocket. Bad port value: " + parts[4] + " & " + parts[5]);
	}

	if(ip != null && port != -1) {
	    // the data connection goes to the host of the control connection
	    InetAddress dataHost = controlSocket.getInetAddress();
	    try {
		dataSocket = new Socket(dataHost, port);
	    } catch(IOException e) {
		Log.info(this, "Failed to create socket: ip=" + dataHost.getHostAddress() + " port=" + port);
		throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, 
				      e);   
	    }
	    Log.info(this, "Open Data-Socket on " + dataHost.getHostAddress() + ":" + port);
	} else {
	    dataSocket = null;
	    Log.info(this, "Failed to open Data-Socket on " + ip + ":" + port);
	}

    }

    private String ftpSendCmd(String cmd) throws DMException {
	// keep the password out of logs and messages
	String loggedCmd = cmd.startsWith("PASS ") ? "PASS ****" : cmd;
	Log.info(this, "ftpSendCmd send: " + loggedCmd);
	// After a 1xx reply the server's final reply is still queued on the control connection;
	// reading it here keeps this command from receiving that stale line as its answer.
	if (m_pauser && dataInputStream != null) {
	    String discard = null;
	    try {
		discard = dataInputStream.readLine();
	    } catch(IOException e) {
		Log.info(this, "Failed to send the command: " + loggedCmd);
		throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, 
				      "Failed to send the command: " + loggedCmd);
	    }

	    Log.info(this, "Waiting for complete server reply. Partial reply is: " + discard);
	    m_pauser = false;
	}

	printerOutputStream.print(cmd + "\r\n");
	printerOutputStream.flush();

	// A reply line that responseParser rejects makes responseHandler throw, so the returned string
	// always has at least four characters.
	String response = responseHandler();
	Log.info(this, "ftpSendCmd receive: " + response);

	return response;
    }

    private String responseHandler() throws DMException {
	String replay = null;
	try {
	    // responseParser also updates m_pauser from this first line's leading digit.
	    replay = responseParser(dataInputStream.readLine());
	} catch(IOException e) {
	    Log.info(this, "Failed to get respons: ");
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, e);
	}

	if(replay == null || replay.length() < 4) {
	    Log.info(this, "Failed to get respons: " + replay);
	    throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, 
				  "Failed to get respons: " + replay);
	}
    
	String numerals = replay.substring(0, 3);
	String hyph_test = replay.substring(3, 4);

	String next = null;
	// A '-' after the code opens a multi-line reply, such as "230-Welcome" up to "230 Login ok".
	// Blank lines are skipped, and only the closing line with the same code and a space is
	// returned.
	if(hyph_test.equals("-")) {
	    boolean done = false;
	    String tester = numerals + " ";
	    try {
		while(!done) {
		    for(next = dataInputStream.readLine(); next != null && next.trim().length() == 0; next = dataInputStream.readLine());
		    if(next == null) {
			// The server closing the control connection in mid-reply becomes an IOException,
			// reported below as a network error.
			throw new IOException("connection closed");
		    }
		    if(next.startsWith(tester)) {
			done = true;
		    }
		}
		return next;
	    } catch(IOException e) {
		Log.info(this, "Failed to get respons: ");
		throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, e);
	    }
	}

	return replay;
    }

    private String responseParser(String resp) {
	// connection closed or empty line
	if (resp == null || resp.length() == 0) {
	    return null;
	}
	String digit1 = resp.substring(0, 1);
	if(digit1.equals("1")) {
	    Log.info(this, "in 1 handler");
	    m_pauser = true;
	    return resp;
	}
	if (digit1.equals("2")) {
	    Log.info(this, "in 2 handler");
	    m_pauser = false;
	    return resp;
       	}
	if (digit1.equals("3") || digit1.equals("4") || digit1.equals("5")) {
	    Log.info(this, "in 3-4-5 handler"); 
	    return resp;
	} 
	// A first character other than 1 to 5 is rejected the same way as an empty line.
	return null;
    }
}
