/*
 * Sends a download state report to a reporting host as a "DlmState" cookie on one HTTP HEAD or
 * ranged GET request, and turns network failures and HTTP error statuses into DMException codes.
 * Both public send overloads store the request URL and pass into a private send, which calls
 * prepareConnection to build the request, adds the cookie, optionally calls connect, and always
 * closes the connection afterwards. connect reads the status code and hands it to
 * analizeHttpResponse and handle400. The connection, reportURL and requestURL fields are shared
 * across these steps, and the synchronized send methods keep that to one report at a time.
 */
package com.akamai.dm.stateReporter;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Random;

public class StateReporterAgent {

  /**
   * Rebuilt by each prepareConnection and set back to null by closeConnection, so it only holds a
   * connection during one send.
   */
  private URLConnection connection;
  private URL reportURL;
  private String reportHost;
  private URL requestURL;  
  /**
   * Mixed into the query stamp so that two reports made in the same millisecond are likely to get
   * different query strings.
   */
  Random saltGenerator;
  
  /**
   * reportHost replaces the host of every request URL; the port and path still come from the
   * request URL.
   */
  public StateReporterAgent(String reportHost) {
    saltGenerator = new Random();
    this.reportHost = reportHost;
  }
  
  public void send(StateReporter.DownloadStateInfo stateInfo)
                              throws DMException {
    
    send(stateInfo.getRequestURL(),
         stateInfo.getStateReport(),
         stateInfo.getUseReporting(),
         stateInfo.getStateReportingVersion());    
  }


  /**
   * A DMException from preparing or connecting is logged here and not rethrown, so callers of this
   * overload only see failed reports in the log.
   */
  public synchronized void send(URL requestURL, String stateReport, boolean send, String type)
                              throws DMException {

    try {
      setRequestURL(requestURL);
      send(stateReport, send, type);
    } catch (DMException e) {
      Log.info(this, "Error while sending the error report: " + e.getMessage() );
    }            
  }  
  

  /**
   * With send false the request is still built and the cookie set, but connect is skipped and the
   * finally block discards the connection, so nothing goes out.
   */
  private synchronized void send(String stateReport, boolean send, String type)
                              throws DMException {

    prepareConnection(type);
    
    connection.setRequestProperty("Cookie", "DlmState="+stateReport);      
    try {
      if( send ) {
        Log.info(this, "sending now stateReport: " + stateReport);
        connect();
      }    
    } finally {
      closeConnection();       
    }
  }
 

  private void prepareConnection(String type) throws DMException {

    String requestFile = requestURL.getFile();
    if( connection != null) {
      ((HttpURLConnection)connection).disconnect();
    }

    // type is the state reporting version as a decimal string; anything that doesn't parse, null
    // included, falls back to HEAD without a query, e.g. "abc" gives STATE_REPORT_HEAD_NO_QUERY.
    int typeInt = DMConfig.STATE_REPORT_HEAD_NO_QUERY;
    
    try {
      typeInt = new Integer(type).intValue();
    }catch(Exception e) {
      typeInt = DMConfig.STATE_REPORT_HEAD_NO_QUERY;
    }
    
    try {
      
      switch( typeInt ) {
        case DMConfig.STATE_REPORT_HEAD_NO_QUERY:
          break;
        case DMConfig.STATE_REPORT_HEAD_WITH_QUERY:
        case DMConfig.STATE_REPORT_GET_WITH_QUERY:
          // For example, file "/f.zip?x=1" with query "x=1" becomes "/f.zip?x=1&akdlmsrstamp=N",
          // while "/f.zip" with no query becomes "/f.zip?akdlmsrstamp=N".
          requestFile += getStateReportQueryString(requestURL.getQuery());
          break;  
      }
      // A port of -1, meaning the request URL named none, makes the new URL use the default HTTP
      // port.
      reportURL = new URL("HTTP", reportHost, requestURL.getPort(), requestFile);
      connection = reportURL.openConnection();
      
    } catch( IOException e) {
      Log.info(this, "Failed to open HTTP connection to: " + reportURL + " " +  e);

      throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, 
                            e);
    }
    
    try {
      
      switch( typeInt ) {
        case DMConfig.STATE_REPORT_GET_WITH_QUERY:
          ((HttpURLConnection)connection).setRequestMethod("GET");
          // Asking only for the byte at offset 1 keeps the GET's response body to a single byte.
          connection.setRequestProperty("Range", "bytes=1-1");
          break;
        default:
          ((HttpURLConnection)connection).setRequestMethod("HEAD");
          break;    
      }      
      
    } catch( ProtocolException e) {
      Log.info(this, "State Report Version " + type +
                                   " : Failed to set the protocol method for: " + reportURL +
                                   " " +  e);

      // The connection is dropped before throwing so a half-prepared request is not left open.
      if( connection != null) {
        ((HttpURLConnection)connection).disconnect();
      }
      throw new DMException(DMCodes.DOWNLOAD_INVALID_TARGET, 
                            DMCodes.TYPE_ERROR, 
                            e);
    }
    // The Host header carries the original request's host while the socket goes to reportHost, and
    // "File" repeats the path sent, including any stamp.
    connection.setRequestProperty("Host", requestURL.getHost());
    connection.setRequestProperty("File", requestFile);
    connection.setRequestProperty("User-Agent", "AkamaiDLM");
    connection.setRequestProperty("X-Akamai-DLM-Request", "dlm");
    connection.setRequestProperty("Accept", "*/*");

    // The stamped query variants also ask caches through headers not to store or serve the
    // response; the plain HEAD only turns off local caching.
    switch( typeInt ) {
      case DMConfig.STATE_REPORT_HEAD_WITH_QUERY:
      case DMConfig.STATE_REPORT_GET_WITH_QUERY:
        connection.setRequestProperty("Cache-Control", "no-cache;no-store");
        connection.setRequestProperty("Pragma", "no-cache");
        break;
      default: 
        connection.setUseCaches(false);
        break;
    }    
    connection.setDoInput(true);    
  }  
  
  
  /**
   * Builds "?akdlmsrstamp=" or "&akdlmsrstamp=" depending on whether the request already has a
   * query, followed by the current time in milliseconds plus a non-negative random salt; e.g. time
   * 1000 and salt -5 become 1000 + 5, giving "akdlmsrstamp=1005".
   */
  private String getStateReportQueryString(String previousQuery) {
    
    StringBuffer queryString = new StringBuffer();
    
    if (previousQuery == null || previousQuery.equals("")) {
      queryString.append("?");
    } else {
      queryString.append("&");
    }
    
    queryString.append("akdlmsrstamp=");
    
    int salt = saltGenerator.nextInt();
    if (salt < 0) {
      salt = 0 - salt;
    }
    queryString.append(System.currentTimeMillis()+salt);    
    
    return queryString.toString();

  }



  /**
   * Nulling the field keeps the next prepareConnection from disconnecting a connection that is
   * already closed.
   */
  private void closeConnection() {

    if (connection != null) {
      ((HttpURLConnection)connection).disconnect();
    }
    connection = null;     
  }  
  
  
  
  /**
   * The specific IOException subclasses are caught before the general one so each maps to its own
   * DMCodes value; moving the IOException catch first would send all of them to
   * DOWNLOAD_BAD_NETWORK.
   */
  private void connect() throws DMException {

    try {

      connection.connect();
      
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
      
      throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL, fne);
      
    } catch (IOException ioe) {
      Log.info(this, " Failed to connect " + ioe);

      throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, ioe);
    }

    int httpRc = 0;

    try {
      // getResponseCode sends the request if needed and reads the status line; a failure here is
      // reported as a bad network.
      httpRc = ((HttpURLConnection)connection).getResponseCode();

    } catch (IOException ioe) {
      Log.info(this, " Failed to get the Http response code " + ioe);
      
      throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR, ioe);
    }
    analizeHttpResponse(httpRc);
  }
  
  private void analizeHttpResponse(int httpRc) throws DMException {


    // Any status below 400, including redirects and the 206 a ranged GET can return, counts as
    // success; the -1 getResponseCode gives for an unreadable status also ends here.
    if (httpRc < 400) {
      return;
    }
    // Every 5xx status is treated as a fatal bad URL.
    if (httpRc > 499) {
      Log.info(this, " Server fatal code: " + httpRc);
      
      throw new DMException(DMCodes.DOWNLOAD_URL_BAD, DMCodes.TYPE_FATAL);
    }
    Log.info(this, " Failed to connect: " + httpRc);

    handle400(httpRc);
  }
  
  
  /**
   * Always throws: each 4xx status maps to a DMCodes value and severity, e.g. 404 gives
   * DOWNLOAD_URL_MISSING fatal, 416 (range not satisfiable) DOWNLOAD_FILE_EMPTY fatal, and
   * unlisted ones such as 408 fall to DOWNLOAD_BAD_NETWORK error.
   */
  private void handle400(int httpRc) throws DMException {
    

    switch (httpRc) {
    case HttpURLConnection.HTTP_BAD_REQUEST:
      throw new DMException(DMCodes.DOWNLOAD_URL_BAD, DMCodes.TYPE_FATAL);
    case HttpURLConnection.HTTP_NOT_FOUND:
      throw new DMException(DMCodes.DOWNLOAD_URL_MISSING, DMCodes.TYPE_FATAL);
    case HttpURLConnection.HTTP_UNAUTHORIZED:
    case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
    case HttpURLConnection.HTTP_FORBIDDEN:
      throw new DMException(DMCodes.DOWNLOAD_NOT_AUTHORIZED, DMCodes.TYPE_FATAL);
    case 416:
      throw new DMException(DMCodes.DOWNLOAD_FILE_EMPTY, DMCodes.TYPE_FATAL);
    case HttpURLConnection.HTTP_BAD_METHOD:
    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
    case HttpURLConnection.HTTP_PRECON_FAILED:
    case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
    case HttpURLConnection.HTTP_REQ_TOO_LONG:
    case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
    case 417:
      throw new DMException(DMCodes.DOWNLOAD_CONN_ERROR, DMCodes.TYPE_ERROR);
    default:
      throw new DMException(DMCodes.DOWNLOAD_BAD_NETWORK, DMCodes.TYPE_ERROR);
    }
  }  
    

  
  /**
   * @return Returns the requestURL.
   */
  public URL getRequestURL() {
    return requestURL;
  }
  /**
   * @param requestURL The requestURL to set.
   */
  public void setRequestURL(URL requestURL) {
    this.requestURL = requestURL;
  }
}
