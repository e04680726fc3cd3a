package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/*
 * The DownloadAgentHTTP encapsulates HTTP connectivity
 */
public class DownloadAgentHTTP extends DownloadAgent{

    /** GET request method */
    private static final int HTTP_GET      = 0;

    /** HEAD request method */
    private static final int HTTP_HEAD     = 1;

    /** referer */
    private String referer;

    /** cookies from session */
    private String cookies;

    /**
     * Constructor
     * @param url the source url
     * @param urlIP the source url used for the actual connection
     * @param referer the referer header value, may be null
     * @param cookies the cookie header value, may be null
     * @param agentid the unique agent id for this object
     */
    public DownloadAgentHTTP(URL url, URL urlIP,String referer, String cookies, int agentid){
        // The generated name is "HTTPAgent-" plus the id, so agentid 3 gives "HTTPAgent-3".
        this( url, urlIP, referer, cookies, "HTTPAgent-" + agentid , agentid );
    }

    /**
     * Constructor
     * @param url the source url
     * @param urlIP the source url used for the actual connection
     * @param referer the referer header value, may be null
     * @param cookies the cookie header value, may be null
     * @param name the name of this agent
     * @param agentid the unique agent id for this object
     */
    public DownloadAgentHTTP(URL url, URL urlIP, String referer, String cookies, String name, int agentid){
       // sourceUrl supplies the Host header and sourceUrlIP is the address actually opened, so the
       // two may differ.
       super(url, urlIP, name, agentid);
       this.referer = referer;
       this.cookies = cookies;
    }

    /**
    * create the URLConnection for the HTTP get method
    * if the connection already exists then just return
    */
   public void createConnection() throws DMException {
       createConnectionByMethod(HTTP_GET);
   }

   /**
    * create the URLConnection for the given HTTP method
    * if the connection already exists then just return
    */
   public void createConnectionByMethod(int method) throws DMException {
       // connection has already been created
       if (connection != null){
           // An open connection is reused as is, and the method argument is ignored. Call
           // closeConnection first to switch between GET and HEAD.
           return;
       }

       // try to open a connection using the given method
       try {
           // openConnection does not contact the server yet, so every header below must be set
           // before connect at the end of this method.
           connection = sourceUrlIP.openConnection();
       } catch (IOException e) {
           Log.info(this, "Failed to open HTTP connection to: " + sourceUrlIP + " " + e);
           throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, e);
       }

       // Set the protocol.
       if (method == HTTP_GET){
           // Only GET carries a Range header, built from fromByte/toByte. HEAD sends the general
           // headers only.
           setProtocolForGet(connection);
           setHTTPHeadersAsPerFirstByte();
       } else {
           setProtocolForHead(connection);
           setHTTPGeneralHeaders();
       }

       updateReferer(connection);

       connection.setDoInput(true);

       // Without this the response could come from a URLConnection cache instead of the server.
       connection.setUseCaches(false);

       // connect also reads the response code and throws for any code of 400 or above.
       connect(connection);
   }

    /*
     * This function collects online information about the file which is about to download
     */
   public ServerFileInfo collectServerFileInfo() throws DMException{
       Log.info(this, " collectServerFileInfo using url: " + sourceUrlIP);
       // HEAD fetches headers without a body. If a connection is already open, it is reused.
       createConnectionByMethod(HTTP_HEAD);

       ServerFileInfo fileProperties = new ServerFileInfo();

       try {
           fileProperties.setServerType(getServerType(connection));
           // This throws when Content-Length is missing or not a number, so the info is never built
           // without a size.
           fileProperties.setSize(getFileSize(connection));
           // getLastModified gives 0 when the header is absent, so the stored string is then "0".
           // Otherwise it is milliseconds since the epoch.
           Long lmt = new Long(getLastModifiedDate(connection));
           fileProperties.setLastModificationDate(lmt.toString());

           // Content-MD5 is optional. When it is absent, the MD5 stays unset.
           String md5 = connection.getHeaderField("Content-MD5");
           if (md5 != null) {
               fileProperties.setMD5(md5);
           }
       } finally {
           // Closing here, also after a failure, makes the next createConnection open a fresh
           // connection instead of reusing this one.
           closeConnection();
       }

       return fileProperties;
   }

   /**
    * Receive first byte data information about the file which is about to download
    */
   public void getFileFirstByte(ServerFileInfo fileProperties) throws DMException{
       // A GET with the current range. The server is expected to return at most one byte.
       createConnection();
       try {
           // check the file length for 1 otherwise we do not proceed
           if (getFileSize(connection) > 1) {
               throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, "Length mismatch - Header");
           }
           InputStream in = connection.getInputStream();
           byte b[] = new byte[1];

           in.read(b);
           // A second read must reach end of stream. Any extra byte means more than one byte was
           // sent.
           if (in.read() != -1) {
               // something is wrong the data was not received properly
               throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, "Length mismatch - Actual");
           }

           // Keeping firstByteData on the agent makes later GETs starting at byte 0 request from
           // byte 1 instead.
           firstByteData = new Byte(b[0]);
           fileProperties.setFirstByteData(firstByteData);
       } catch (FileNotFoundException fne) {
           throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL, fne);
       } catch (IOException e) {
           if (DMConfig.IS_IN_DEBUG_MODE){
               Log.info(this, " collectServerFileInfo " + e);
               e.printStackTrace();
           }
           throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, e);
       } finally {
           // The connection is discarded on success and on failure alike, so each call starts with
           // a new connection.
           if (connection != null) {
               ((HttpURLConnection)connection).disconnect();
           }
           connection = null;
       }
   }

   /**
    * Set the http headers.
    * @param connection active connection
    * @param a_range lower range as param
    * @param b_rage upper range as param
    **/
   private void setHTTPHeaders(URLConnection connection, long a_range, long b_rage){
       // The Range header is set before the general headers. Both only take effect if set before
       // connect.
       setHTTPRangeHeaders(a_range, b_rage);
       setHTTPGeneralHeaders();
   }

   /**
    * Update the http headers with range definition i.e range=100-200.
    * @param a_range lower range value
    * @param b_range upper range value
    */
   private void setHTTPRangeHeaders(long a_range, long b_range){
       // Both ends are inclusive: 100 and 200 give "bytes=100-200", which is 101 bytes.
       String rangeHeader= "bytes="+a_range + "-" + b_range;
       //http 1.1 and above
       connection.setRequestProperty("Range", rangeHeader);
   }
   /**
    * setHTTPGeneralHeaders - sets the host, user agent and accept headers.
    */
   private void setHTTPGeneralHeaders(){
       // Host comes from sourceUrl, not sourceUrlIP, so the server sees the original host name
       // even when the connection goes elsewhere.
       connection.setRequestProperty("Host", sourceUrl.getHost());
       connection.setRequestProperty("User-Agent", "AkamaiDLM");
       connection.setRequestProperty("X-Akamai-DLM-Request", "dlm");
       connection.setRequestProperty("Accept", "*/*");
   }

   /**
    * updateReferer - if referer was passed to this agent then
    *                 we set it here. If not then no referer added.
    *                 Cookies are added the same way when not empty.
    */
   private void updateReferer(URLConnection connection){
       // A referer is sent even when empty, but cookies are sent only when non-empty.
       if (referer != null){
           connection.setRequestProperty("Referer", referer);
       }

       if (cookies != null && cookies.length() > 0){
           connection.setRequestProperty("Cookie", cookies);
       }
   }

   /**
    * Update the http headers as per first byte information
    * If the first byte data is already known we skip it
    * if not we just continue as normal assuming it was the first run
    */
   private void setHTTPHeadersAsPerFirstByte(){
       // Byte 0 is already known here. For example, fromByte 0 and toByte 999 become
       // "bytes=1-999". When toByte is 0 the range is left as "bytes=0-0".
       if (firstByteData != null){
           // if the from byte is 0 and the to byte is not 0
           // ask the server to continue from byte 1 and not from 0
           if (fromByte == 0 && toByte != 0){
               setHTTPHeaders(connection, (fromByte+1), toByte);
           }else {
               setHTTPHeaders(connection, fromByte, toByte);
           }
       }else{
           setHTTPHeaders(connection, fromByte, toByte);
       }
   }

   /**
    * getServerType - currently always reports the same server type
    */
   private int getServerType(URLConnection firstConn){
       return DMCodes.SRV_MULTY_CONNECTIONS;
   }

   /**
    * getInputStream - return from the HTTPConnection
    */
   public InputStream getInputStream() throws DMException{
       // This requires createConnection to have run. It uses the same error mapping as connect:
       // 8,3 for not found and 6,2 for other I/O.
       InputStream in = null;
       try {
           in = connection.getInputStream();
       } catch (FileNotFoundException fne) {
           throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL,
                                 fne);
       } catch (IOException e) {
           throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR,
                               e);
       }
       return in;
   }

   public void closeConnection(){
       // Repeated calls only reset the field to null again.
       if (connection != null) {
           ((HttpURLConnection)connection).disconnect();
       }
       connection = null;
   }

   // HELPER FUNCTIONS
   /**
    * setProtocolForGet - sets the get method for request.
    * @param tmpConnection URLConnection
    */
   private void setProtocolForGet(URLConnection tmpConnection)
           throws DMException {
       setProtocolSpecificValues(tmpConnection, "GET");
   }

   /**
    * setProtocolForHead - sets the head method for request.
    * @param tmpConnection URLConnection
    */
   private void setProtocolForHead(URLConnection tmpConnection)
           throws DMException {
       setProtocolSpecificValues(tmpConnection, "HEAD");
   }

   /**
    * setProtocolSpecificValues.
    * @param tmpConnection URLConnection
    * @param method the method type i.e GET/HEAD
    */
   private void setProtocolSpecificValues(URLConnection tmpConnection, String method)
           throws DMException {
       try {
           ((HttpURLConnection) tmpConnection).setRequestMethod(method);
       } catch (ProtocolException e) {
           Log.info(this, "Failed to set the " + method + " method for: " + sourceUrlIP + " " + e);
           if (tmpConnection != null) {
               ((HttpURLConnection) tmpConnection).disconnect();
           }
           throw new DMException(DMCodes.DOWNLOAD_INVALID_TARGET, DMCodes.TYPE_ERROR,
                                 e);
       }
   }

   /**
    * getFileSize.
    * @param tmpConnection URLConnection
    */
   private long getFileSize(URLConnection tmpConnection) throws DMException {
       long size = -1;

       // The size comes from Content-Length. If the header is missing, this throws 8,3 instead of
       // returning -1.
       String contentRangeHeader = tmpConnection.getHeaderField("Content-Length");
       Log.info(this, "HTTP: contentLengthHeader: " + contentRangeHeader);

       if (contentRangeHeader == null) {
           throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL,
                                 "URL Missing");
       }
       try {
           // Non-numeric text such as "12a" maps to 8,3. A negative number is accepted as is.
           size = (new Long(contentRangeHeader)).longValue();
       } catch (NumberFormatException e) {
           throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL,
                           e);
       }
       return size;
   }

   /**
    * getLastModifiedDate.
    * @param tmpConnection URLConnection
    */
   private long getLastModifiedDate(URLConnection tmpConnection) throws DMException {
       return tmpConnection.getLastModified();
   }

   /**
    * Connect to source server and perform early tests like failover by wrong host/IP
    * @param conn A URLConnection object
    */
   protected void connect(URLConnection conn) throws DMException{
       try {
           // The specific catches must stay ahead of IOException, which they all extend. Unknown
           // host and refused connection map to 7,2, while no route and other I/O map to 6,2.
           conn.connect();
       } catch (NoRouteToHostException nre) {
           Log.info(this, " Failed to connect " + nre);
           throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, nre);
       } catch (UnknownHostException uhe) {
           Log.info(this, " Failed to connect " + uhe);
           throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, uhe);
       } catch (ConnectException cne) {
           Log.info(this, " Failed to connect " + cne);
           throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR, cne);
       } catch (FileNotFoundException fne) {
           Log.info(this, " Failed to connect " + fne);
           throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL,
                                 fne);
       } catch (IOException ioe) {
           Log.info(this, " Failed to connect " + ioe);
           throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, ioe);
       }

       // try to retrieve the response code. only relevant for protocols like HTTP
       int httpRc;
       try {
           // A response with no valid status line yields -1, which falls into the below-400
           // branch.
           httpRc = ((HttpURLConnection) conn).getResponseCode();
       } catch (IOException ioe) {
           Log.info(this, " Failed to get the Http response code " + ioe);
           throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, ioe);
       }

       // analyze the http response
       analizeHttpResponse(httpRc);
   }

   /**
    * analyze httpRc and set up the handling with it
    * @param httpRc http response code
    */
   private void analizeHttpResponse(int httpRc) throws DMException {
       // All codes below 400, including redirects and -1, pass without an exception.
       if (httpRc < 400) {
           // not an error response
       } else if (httpRc == HttpURLConnection.HTTP_UNAVAILABLE) {
           // 503 is tested before the general 5xx branch so that it can report a retry delay.
           long secondsToWait = -1L;
           try{
               // parseLong fails both when the header is missing (null) and when it uses the date
               // form. Either way the result is a 5,3 error.
               secondsToWait = Long.parseLong(connection.getHeaderField("Retry-After"));
           }
           catch (NumberFormatException nfe){
               // the "Retry-After" header is missing or not a number of seconds
               Log.info(this, "Unsupported Retry-After Header format");
               throw new DMException(DMCodes.DOWNLOAD_URL_BAD, DMCodes.TYPE_FATAL,
                                     "HTTP Error " + httpRc);
           }
           Log.info(this, " Server error code: " + httpRc + " Retry-After: " + secondsToWait);
           // A numeric header gives code 17,2 with the delay in the message, e.g. "Retry-After:
           // 120".
           throw new DMException(DMCodes.DOWNLOAD_SERVER_TOO_BUSY, DMCodes.TYPE_ERROR,
                                 "Retry-After: " + secondsToWait);
       } else if (httpRc > 499) {
           Log.info(this, " Server fatal code: " + httpRc);
           throw new DMException(DMCodes.DOWNLOAD_URL_BAD, DMCodes.TYPE_FATAL, "HTTP Error " +
                                 httpRc);
       } else {
           Log.info(this, " Failed to connect: " + httpRc);
           // Only codes 400 to 499 reach this point.
           handle400(httpRc);
       }
   }

   /**
    * handle400 handles client error responses
    * @param httpRc http response code
    */
   private void handle400(int httpRc) throws DMException{
       // Every branch throws, so this method never returns normally.
       switch (httpRc) {
           case HttpURLConnection.HTTP_BAD_REQUEST:
               throw new DMException(DMCodes.DOWNLOAD_URL_BAD, DMCodes.TYPE_FATAL,
                                     "HTTP " + httpRc + ": Bad URL");
           case HttpURLConnection.HTTP_UNAUTHORIZED:
           case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
           case HttpURLConnection.HTTP_FORBIDDEN:
               throw new DMException(DMCodes.DOWNLOAD_NOT_AUTHORIZED, DMCodes.TYPE_FATAL,
                                     "HTTP " + httpRc + ": download not authorized");
           case HttpURLConnection.HTTP_NOT_FOUND:
               throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL,
                                     "HTTP 404: URL Missing");
           case HttpURLConnection.HTTP_BAD_METHOD:
           case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
           case HttpURLConnection.HTTP_PRECON_FAILED:
           case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
           case HttpURLConnection.HTTP_REQ_TOO_LONG:
           case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
           case 417:
               throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR,
                                     "HTTP " + httpRc + ": connection error");
           // 416 means the requested range cannot be satisfied, which is treated as an empty file.
           case 416:
               throw new DMException(DMCodes.DOWNLOAD_FILE_EMPTY, DMCodes.TYPE_FATAL,
                                     "HTTP 416: empty file");
           // Other client codes, such as 408 or 410, map to 6,2 like a network failure.
           default:
               // network is not functioning properly
               throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, "http" +
                                     httpRc + " - bad network");
       }
   }
}
