package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/*
 * The DownloadAgentHTTPS encapsulates the secure HTTP (HTTPS) connectivity
 * over DownloadAgentHTTP.
 */
public class DownloadAgentHTTPS extends DownloadAgentHTTP {

    public DownloadAgentHTTPS(URL url, URL urlIP,  String referer, String cookies, int agentid){
    	// The agent name is "HTTPSAgent-" plus the id, e.g. "HTTPSAgent-3".
    	super(url, urlIP,  referer, cookies,"HTTPSAgent-" + agentid, agentid);
    	Log.info(this, "DownloadAgentHTTPS Constructor");
    }

    public void closeConnection(){
        // Close failures are only logged, so closeConnection itself never throws.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e){
                Log.info(this, "Failed to close the inputStream " + e);
            }
        }
        if (connection != null) {
        }
        // Unlike the HTTP version, no disconnect is done. Only the reference is dropped.
        connection = null;
        Log.info(this, "Close Connection");
    }

    // releases the local reference only, no disconnect is performed
    protected void closeProtocolSpecificConnection(URLConnection tmpConnection){
        if (tmpConnection != null){
             tmpConnection = null;
        }
    }

    // no request method is set for HTTPS
    protected void setRequestMethod(URLConnection tmpConnection) throws DMException{
    }



}
