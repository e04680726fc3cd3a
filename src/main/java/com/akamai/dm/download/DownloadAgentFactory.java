package com.akamai.dm.download;

import com.akamai.dm.exception.DMException;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMEncoderDecoderUtil;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static-only factory that picks the agent class from the URL.
 */
public class DownloadAgentFactory {

    private DownloadAgentFactory() {
    }

    /**
     * Returns a DownloadAgent according to the category of the URL
     * 
     * @param url
     *            URL object used for logical grouping
     * @param urlByIP
     *            URL object used to initialize the connection
     * @param referer
     * 		  referer of the download request
     * @param cookies
     * 		  cookies of the download request
     * @param agentId
     * 		  unique identifier for this agent
     * @return DownloadAgent according its type
     * @throws DMException
     *             failure to create a DownloadAgent object
     */
    public static DownloadAgent getDownloadAgent(URL url, URL urlByIP,
				  String referer, String cookies, int agentId) throws DMException {
	DownloadAgent downloadAgent = null;

	String protocol = urlByIP.getProtocol();
	// The swoosh check runs before the protocol checks, so a swooshed URL gets that agent whatever
	// its scheme.
	if (DMUtils.isSwooshedURL(urlByIP.toExternalForm())) {
	    downloadAgent = new DownloadAgentRedSwoosh(url, urlByIP, referer, cookies, agentId);
	} else if ("http".equals(protocol)) {
	    downloadAgent = new DownloadAgentHTTP(url, urlByIP, referer, cookies, agentId);
	} else if ("https".equals(protocol)) {
	    downloadAgent = new DownloadAgentHTTPS(url, urlByIP, referer, cookies, agentId);
	} else if ("ftp".equals(protocol)) {
	    // The FTP agent takes no referer or cookies, so those arguments are dropped here.
	    downloadAgent = new DownloadAgentFTP(url, urlByIP, agentId);
	} else {
	    // Unknown protocol!
	    Log.info(DownloadAgentFactory.class, "Unknown protocol: " + protocol
		     + " for URL: " + urlByIP);
	    throw new DMException(DMCodes.DOWNLOAD_URL_BAD, 
		DMCodes.TYPE_FATAL, "Unknown protocol: " + protocol
		+ " for URL: " + urlByIP);
	}

	return downloadAgent;
    }

    /**
     * Returns a DownloadAgent according to the category of the URL
     * 
     * @param urlString
     *            URL string used for logical grouping
     * @param referer
     *            referer field which appears in the HTTP request headers
     * @param cookies
     * 	      cookies field which appears in the HTTP request headers
     * @param agentId
     * 		  unique identifier for this agent
     * @return DownloadAgent according its type
     * @throws DMException
     *             failure to create a DownloadAgent object
     */
    public static DownloadAgent getDownloadAgent(String urlString, String referer,
		String cookies, int agentId) throws DMException {

	// Defaults swooshing to off.
	return getDownloadAgent(urlString, referer, cookies, agentId, false);

    }

    public static DownloadAgent getDownloadAgent(String urlString, String referer,
			String cookies, int agentId, boolean swooshEnabled) throws DMException {

	//Encoding the blanks of the incoming URL
	String encodedUrlString = DMEncoderDecoderUtil.encodeBlanks(urlString);

	// Blanks are encoded before swooshing, so the swoosh URL is built from the encoded string.
	if (swooshEnabled) {
	    Log.info(DownloadAgentFactory.class, 
		     "Swooshing the URL : " + encodedUrlString);
	    encodedUrlString = DMUtils.getSwooshURL(encodedUrlString);
	}

	Log.info(DownloadAgentFactory.class, " encodedUrlString="
		 + encodedUrlString);

	URL url = null;

	try {
	    url = new URL(encodedUrlString);
	} catch (MalformedURLException e) {
	    Log.info(DownloadAgentFactory.class, "  " + e);
		throw new DMException(DMCodes.DOWNLOAD_URL_BAD, 
		    DMCodes.TYPE_FATAL, e);
	    }

	String hostName = url.getHost();
	if (hostName == null || "".equals(hostName)) {
	    Log.info(DownloadAgentFactory.class, " Failed to extract the host name from: " + encodedUrlString);
	    throw new DMException(DMCodes.DOWNLOAD_URL_BAD,
		    DMCodes.TYPE_FATAL, "Failed to extract the host name from: " + encodedUrlString);
	}

	// Both URLs are parsed from the same string, so url and urlIP name the same host and path.
	String ipUrlString = encodedUrlString;
	URL urlIP = null;

	try {
	    urlIP = new URL(ipUrlString);
	} catch (MalformedURLException e) {
	    throw new DMException(DMCodes.DOWNLOAD_URL_BAD,
		    DMCodes.TYPE_FATAL, e);
	}
	
	return getDownloadAgent(url, urlIP, referer, cookies, agentId);
    }
}
