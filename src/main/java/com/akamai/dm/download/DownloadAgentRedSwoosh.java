package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*
 * The DownloadAgentRedSwoosh encapsulates HTTP connectivity
 */
public class DownloadAgentRedSwoosh extends DownloadAgentHTTP{

    /** lazily resolved class used for logging */
    static Class cachedLogClass;
    
    /**
     * Constructor
     * @param url the source url
     * @param urlIP the source url used for the actual connection
     * @param referer the referer header value, may be null
     * @param cookies the cookie header value, may be null
     * @param agentid the unique agent id for this object
     */
    public DownloadAgentRedSwoosh(URL url, URL urlIP, String referer, String cookies,  int agentid){
	    // The agent name is "RedSwooshAgent-" plus the id.
	    super(url, urlIP, referer, cookies, "RedSwooshAgent-" + agentid, agentid);
    }

    public void createConnectionByMethod(int method) throws DMException {

    	// First try to base on redswoosh, if fail with exception then fallback to HTTP
    	try
    	{
    		// Any DMException triggers a fallback. The retry is not wrapped, so its failure
    		// reaches the caller.
    		super.createConnectionByMethod(method);
    	}
    	catch (DMException dmException)
    	{
    		// The fallback clears the connection field. Without that, the retry below would return
    		// early with the failed connection.
    		fallbackToHttp();
    		super.createConnectionByMethod(method);
    	}
    }

    protected URL getStateReportingURL() {
        // report the direct (plain http) form of the source url
        URL stateReportingURL = null;
        try {
            // If the direct URL is malformed, the error is logged and null is returned.
            stateReportingURL = new URL(DMUtils.getDirectURL(sourceUrlIP.toExternalForm()));
        } catch (MalformedURLException e) {            
              // The Class object is looked up by name once and kept in cachedLogClass for later
              // log calls.
              Class clazz = cachedLogClass;
              if (clazz == null) {
                try {
                  clazz = Class.forName("com.akamai.dm.download.DownloadAgentRedSwoosh");
                }
                catch (ClassNotFoundException cnfe) {
                  throw new NoClassDefFoundError(cnfe.getMessage());
                }
                cachedLogClass = clazz;
              }
              Log.info(clazz, 
                       "Identify the state reporting url failed : " + e.getLocalizedMessage());
              e.printStackTrace();
        }
        return stateReportingURL;
    }
    /**
     * Connect to source server and perform early tests like failover by wrong host/IP
     * @param conn A URLConnection object
     */
    protected void connect(URLConnection conn) throws DMException{
            try
        	{
                super.connect(conn);
            }
            catch (DMException dme)
            {
                // conn still points at the client, so the error goes on to createConnectionByMethod,
                // which opens a new connection to the direct URL.
                fallbackToHttp();
                throw dme;
            }
    }

    /*
     * This function collects online information about the file which is about to download
     */
   public ServerFileInfo collectServerFileInfo() throws DMException{
       ServerFileInfo serverFileInfo = null;

       // First try to base on redswoosh, if fail with exception then fallback to HTTP
    	try
    	{
    		serverFileInfo = super.collectServerFileInfo();
    	}
    	catch (DMException dme)
    	{
    		// The URLs are rewritten before the retry, so the second HEAD goes to the direct URL.
    		fallbackToHttp();
    		serverFileInfo = super.collectServerFileInfo();
    	}
    	

       return serverFileInfo;
   }

   private void fallbackToHttp() throws DMException {

	               Class clazz = cachedLogClass;
	               if (clazz == null) {
		             try {
                                 clazz = Class.forName("com.akamai.dm.download.DownloadAgentRedSwoosh");
		             }
		             catch (ClassNotFoundException e) {
                               throw new NoClassDefFoundError(e.getMessage());
		             }
		             cachedLogClass = clazz;
                   }
                   // The class used for logging is resolved the same lazy way as in
                   // getStateReportingURL.
                   Log.info(clazz, "Falling back to http");

                   // We need to close the connection, this way it will be recreated on the next try
                   super.closeConnection();

	try {
		// Both URLs are rewritten so that the Host header and the connection target stay
		// consistent.
		sourceUrl = new URL(DMUtils.getDirectURL(sourceUrl.toExternalForm()));
                sourceUrlIP = new URL(DMUtils.getDirectURL(sourceUrlIP.toExternalForm()));
	}
	catch (Exception ex) {
		ex.printStackTrace();
		Class error_clazz = cachedLogClass;
                if (error_clazz == null) {
		   try {
                       error_clazz = Class.forName("com.akamai.dm.download.DownloadAgentRedSwoosh");
		   }
		   catch (ClassNotFoundException e) {
		     throw new NoClassDefFoundError(e.getMessage());
		   }
                   cachedLogClass = error_clazz;
                }
		Log.info(error_clazz, "  " + ex);
                // Any exception during the rewrite, not only a malformed URL, becomes 5,3.
                throw new DMException(DMCodes.DOWNLOAD_URL_BAD,
					DMCodes.TYPE_FATAL,
					"Could not fall back to HTTP" + ex.toString() );
	}
   }
}
