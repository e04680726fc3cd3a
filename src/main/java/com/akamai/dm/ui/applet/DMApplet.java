/*
 * Applet that receives a download request from its page parameters, shows either a single-download
 * panel or the shared download list, and starts the download through DownloadListManager. init
 * checks privileges and the blacklist, parses the parameters, merges them with any download
 * already known for the same URL, builds the UI, and then decides whether this applet keeps the
 * download or hands it to an applet already showing the same single view or the list. Static
 * fields record the active list applet and its URL so later applets in the same JVM can delegate
 * to it. Downloads, bundle members included, start later on the Swing event thread through
 * DownloadStarter, which calls back into the delegate applet.
 */
package com.akamai.dm.ui.applet;

import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.queue.MessagesHandler;
import com.akamai.dm.ui.form.CertificateRejectionPanel;
import com.akamai.dm.ui.form.DownloadListPanel;
import com.akamai.dm.ui.form.SingleDownloadActiveWindowsManager;
import com.akamai.dm.ui.form.SingleDownloadPanel;
import com.akamai.dm.ui.form.WindowWrapper;
import com.akamai.dm.ui.form.WindowWrapperApplet;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMEncoderDecoderUtil;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.Log;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class DMApplet extends JApplet
{
    /**
     * Set from the jscomm page parameter, true when it is missing, and passed to each
     * WindowWrapperApplet built here.
     */
    private boolean isJSCommEnabled = true;
    WindowWrapper appletWindowWrapper = null;

    private static final String DEFAULT_LANGUAGE = "en";
    private MessagesHandler messagesHandler = new MessagesHandler(DEFAULT_LANGUAGE);

    /**
     * Reported by shouldClose; set for a blacklisted version, by the certificate panel's action,
     * or through setShouldClose.
     */
    private boolean closing = false;
    private boolean missingPrivileges = false;
    /**
     * True when init handed its download to an applet already showing the same URL or the list,
     * leaving this applet to close its own window.
     */
    private boolean isDummyDelegatingApplet = false;

    /**
     * The applet currently showing the download list in this JVM; a later list-mode applet
     * delegates to it, or on Mac closes it and takes its place. Cleared by destroy and by
     * setShouldClose(true).
     */
    private static DMApplet activeDownloadList = null;

    /**
     * Source URL of the request that made the current list applet active; toFront uses it to find
     * the window to raise.
     */
    private static String mainurl = null;


    public void init()
    {
        isDummyDelegatingApplet = false;
        try
        {
            // Reading user.home probes for granted privileges: a SecurityException means the
            // applet cannot work, so only the certificate rejection panel is shown and init stops.
            System.getProperty("user.home");
        }
        catch (SecurityException securityEx)
        {
            appletWindowWrapper = new WindowWrapperApplet(this, isJSCommEnabled);
            CertificateRejectionWindowActionListener securityWindow =
                                       new CertificateRejectionWindowActionListener();

            CertificateRejectionPanel panel =
                             new CertificateRejectionPanel(securityWindow, DEFAULT_LANGUAGE);
            getContentPane().add(panel);
            getContentPane().setVisible(true);
            missingPrivileges = true;
            return;
        }

        // For a blacklisted version the applet only shows a message box and marks itself for
        // closing; no UI or manager is created.
        boolean blacklisted = DMUtils.isBlacklisted();
        if (blacklisted)
        {
            // at this point we can do nothing else than stop, no gui yet on the client
            String msg = "This version of the Download Manager cannot be used. Please upgrade and try again.";
            JOptionPane.showMessageDialog(this, msg, "Error",
                                          JOptionPane.ERROR_MESSAGE);
            closing = true;
            return;
        }

        Log.info(this, "Download Manager Applet Starting");

        DownloadRequestParams requestData = parseLinkParameters();
        if (requestData != null &&
            requestData.getJSComm() != null)
        {
            isJSCommEnabled = "true".equalsIgnoreCase(requestData.getJSComm());
            Log.info(this, "JSComm=" + isJSCommEnabled);
        }
        else
        {
            Log.info(this, "jscomm is missing from parameters, assuming true");
            isJSCommEnabled = true;
        }
        // A request without a source is dropped, so the applet shows the list and starts nothing.
        if (requestData != null &&
                requestData.getSource() == null)
        {
            requestData = null;
        }

        // Only checked for real requests; an invalid target ends init before any UI is built.
        if (requestData != null && !DMUtils.isValidTargetOption(requestData.getTarget()))
        {
            String msg = "Download Manager cannot be used with predefined target.";
            JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
            setShouldClose(true);
            return;
        }
        DownloadListManager dlm =
        	DownloadListManager.getDownloadListManager(requestData == null ? DEFAULT_LANGUAGE : requestData.getLanguage());
        
        // A match means the manager already knows this download; the stored entry is then updated
        // from this request and used in its place, so the same URL isn't queued twice.
        DownloadRequestParams previousDownload = requestData == null ? null : dlm.searchUrl(requestData);

        //protect downloader from being called repeatedly for the same url
        boolean isNewDownload = previousDownload == null;
        // The limit applies only to new downloads; the request is kept but flagged not to be
        // downloaded, so the UI still appears and DownloadStarter skips it.
        if (isNewDownload && requestData != null && dlm.isDownloadLimitReached())
        {
            String msg = "Maximum download limit reached.";
            JOptionPane.showMessageDialog(this, msg, "Error",
                                          JOptionPane.ERROR_MESSAGE);
            requestData.setToBeDownloaded(false);
        }

        // previousDownload is only non-null when requestData is, so the request values read here
        // exist.
        if (! isNewDownload)
        {
          previousDownload.setLanguage(requestData == null ? DEFAULT_LANGUAGE : requestData.getLanguage());
          previousDownload.updateDownloadRequestParameters(requestData);
          // When the stored entry ignores the query, is a bundle and has the same bundle
          // identifier, the manager also takes over the new request's source.
          if ((previousDownload.isDisregardQuery()) &&
            (previousDownload.isBundleEnabled()) &&
            (previousDownload.getBundleIdentifier() == requestData.getBundleIdentifier())) {
            dlm.updateDownloadSource(previousDownload, requestData);
          }
          requestData = previousDownload;
          Log.info(this, "Url for UI: "+(requestData == null ? null : requestData.getSource()));

        }
        // The UI is built before delegation is decided, so a delegating applet still gets a
        // window, which it closes at the end of init.
        buildUI(requestData);

        DMApplet delegateDownloadTo = this;
        
        if (requestData != null) {
        	

          // On Windows, when the request enables the client and asks for its install, it is
          // downloaded and installed unless DMUtils reports it as already installed.
          if (DMUtils.isWin() && requestData.isSwooshEnabled() && requestData.shouldInstallSwooshClient()) {
            if (!DMUtils.isSwooshClientInstalled()) {
            
              // The class is looked up once and kept in the static cachedAppletClass; here it only
              // serves as the log source.
              Class c = cachedAppletClass;
              if (c == null) {
                try {
                  c = Class.forName("com.akamai.dm.ui.applet.DMApplet");
                } catch (ClassNotFoundException e) {
                  throw new NoClassDefFoundError(e.getMessage());
                }
                cachedAppletClass = c;
              }
              Log.info(c, "Initiating Red Swoosh Download and Install");
              
              DMUtils.downloadAndInstallRedSwoosh();
            }
          }

          // Single view allows one applet per source URL: off Mac, an applet already showing this
          // URL receives the download and is brought to front; on Mac, the older applet is closed
          // and unregistered and this one takes over.
          if (requestData.isSingleView()) {

            // is there already an active window for this url?
          	if (SingleDownloadActiveWindowsManager.hasActiveWindow(requestData.getSource())) {
              if (!DMUtils.isMac()) {
                delegateDownloadTo = SingleDownloadActiveWindowsManager.getApplet(requestData.getSource());
                
            	  SingleDownloadActiveWindowsManager.toFront(requestData.getSource());
            	  
	        	    isDummyDelegatingApplet = true;
              } else {
                DMApplet closePendingPreviousApplet = SingleDownloadActiveWindowsManager.getApplet(requestData.getSource());

                closePendingPreviousApplet.close();
                SingleDownloadActiveWindowsManager.unregisterWindow(requestData.getSource(), closePendingPreviousApplet);
              }
	          
    		} 
          	if (!isDummyDelegatingApplet) {
          	  // No window to delegate to: register this applet so later applets for the same url can find it.
              SingleDownloadActiveWindowsManager.registerWindow(requestData.getSource(), this, null, null);
          	}
            
          } else {
          	// List view makes the same choice against the static activeDownloadList; if this
          	// applet keeps the list it records itself and the request's source in the static
          	// fields.
          	if (activeDownloadList != null) {
	          	if (!DMUtils.isMac()) {
                delegateDownloadTo = activeDownloadList;
                isDummyDelegatingApplet = true;
              } else {
                activeDownloadList.close();
                activeDownloadList = null;
              }
          	}
            if (!isDummyDelegatingApplet) {
              activeDownloadList = this;
              mainurl = requestData.getSource();
            }
          }
        }
        
        if (requestData != null)
        {
        	DownloadStarter starter = null;
          // A dummy bundle parameter, set when the bundle details gave no first member, starts
          // nothing itself; only its members can follow.
          if (!requestData.isDummyBundleParameter()) {
            starter = new DownloadStarter(delegateDownloadTo, requestData,
                                          isNewDownload);
            // invokeLater runs the start on the Swing event thread after init returns, against the
            // delegate applet.
            SwingUtilities.invokeLater(starter);
          }

            // if this is a bundle download then all the members of the bundle 
            // that has the same identifier will be also started.
            if (requestData.isBundleEnabled()) {
              DownloadRequestParams bundledParameter = requestData.getNext();
              while (bundledParameter != null) {
                // Polls every 10 ms while the member is still to be downloaded and its target is
                // unset, the auto flag or the desktop flag; the loop only ends once another thread
                // clears that flag or sets another target.
                while (bundledParameter.isToBeDownloaded() && 
                  (bundledParameter.getTarget() == null  
                  || DMConfig.INPUT_AUTO_TARGET_FLAG.equalsIgnoreCase(bundledParameter.getTarget())
                  ||DMConfig.INPUT_DESKTOP_TARGET_FLAG.equalsIgnoreCase(bundledParameter.getTarget()))) {
                  try {
                    Thread.sleep(10);
                  } catch (InterruptedException e1) {
                    e1.printStackTrace();
                  }
                }
                // Once the head request is not to be downloaded, requestData moves to the current
                // member, so the next member is checked against that one instead.
                if (!requestData.isToBeDownloaded())
                {
                	requestData=bundledParameter;
                }
                // Each member gets its own starter on the same delegate applet with the same
                // isNewDownload value.
                starter = new DownloadStarter(delegateDownloadTo, bundledParameter, isNewDownload);
                SwingUtilities.invokeLater(starter);
                  
                bundledParameter = bundledParameter.getNext();
              }
            }
        }
                
        // A delegating applet closes its own window and raises the active list window through
        // mainurl.
        if (delegateDownloadTo != this)
        {
          appletWindowWrapper.closeWindow();
          toFront();
        }
    }

    
    /**
     * Clearing the static slot keeps later list-mode applets from delegating to a destroyed
     * applet.
     */
    public void destroy()
    {
      if (activeDownloadList == this) {
        activeDownloadList = null;
      }
      if (appletWindowWrapper != null) {
        appletWindowWrapper.notifyFrameWindowClosing();
      }
    }

    public boolean shouldClose()
    {
        return closing;
    }

    public boolean missingPrivileges() {
        return missingPrivileges;
    }

    public void setShouldClose(boolean shouldCloseWindow)
    {
        this.closing = shouldCloseWindow;
        if ((closing) && (activeDownloadList == this)) {
            activeDownloadList = null;
        }
    }


    /**
     * Reads the page parameters into a DownloadRequestParams; debug_dmurl is used only when the
     * url parameter is absent, and with no url at all the result carries just the jscomm value.
     * For an enabled bundle the result becomes the first member returned by setBundleDetails, or
     * the original params flagged as a dummy when none is returned.
     */
    private DownloadRequestParams parseLinkParameters()
    {
    	DownloadRequestParams params=null;
    	DMUtils.setDisplayVersion(getParameter(DMConfig.VERSION_KEY));
        String jscomm = getParameter(DMConfig.JSCOMM_KEY);
        String urlParam = getParameter(DMConfig.URL_KEY);
        String debug_dmurl = getParameter("debug_dmurl");
        if (urlParam == null && debug_dmurl != null)
        {
            urlParam = debug_dmurl;
        }
        if (urlParam == null) {
          params = new DownloadRequestParams();
          params.setJSComm(jscomm);
          return params;
        }
        params = new DownloadRequestParams(urlParam, true);
        params.setJSComm(jscomm);

        String inputTarget=getParameter(DMConfig.TARGET_KEY);
        if (inputTarget != null &&  inputTarget.trim().length() != 0)  {
        	// Only a non-blank target is applied, after decodeBlanks.
        	params.setTarget(DMEncoderDecoderUtil.decodeBlanks(inputTarget));
        }

        params.setMD5(getParameter(DMConfig.MD5_KEY));
        params.setUseMD5(getParameter(DMConfig.USE_MD5_KEY));
        params.setUseStateReporting(getParameter(DMConfig.USE_STATE_REPORTING_KEY));
        params.setStateReportingVersion(getParameter(DMConfig.STATE_REPORTING_VERSION_KEY));
        
        params.setMD5QueryUrl(getParameter(DMConfig.MD5_QUERY_URL));
        params.setLogoURL(getParameter(DMConfig.LOGO_URL_KEY));
        String lang = getParameter("debug_lang");//debug_language
        
        params.setLanguage(lang);
        params.setLanguage(getParameter(DMConfig.LANGUAGE_KEY));

        params.setProviderName(getParameter(DMConfig.PROVIDER_NAME_KEY));
        params.setReferer(getParameter(DMConfig.REFERER_KEY));
        params.setLaunchWhenDone(getParameter(DMConfig.LAUNCH_KEY));
        params.setCloseWhenDone(getParameter(DMConfig.CLOSE_WHEN_DONE_KEY));
        params.setResumableCode(getParameter(DMConfig.RESUMEABLE_KEY));
        
        String sDisregardQuery = getParameter(DMConfig.DISREGARD_QUERY_KEY);
        if (sDisregardQuery != null)
        {	
        	// "1" or "true" in any case enables it, any other value disables it, and a missing
        	// parameter leaves the default.
        	params.setDisregardQuery(sDisregardQuery.equalsIgnoreCase("1") || sDisregardQuery.equalsIgnoreCase("true"));
        }
                
        
        params.setMaximumConnections(getParameter(DMConfig.MAX_CONNECTIONS_KEY));
        params.setFlushSize(getParameter(DMConfig.BLOCK_FLUSH_SIZE_KEY));
        params.setRequestSize(getParameter(DMConfig.BLOCK_REQUEST_SIZE_KEY));
        
        params.setInitialView(getParameter(DMConfig.INITIAL_VIEW_KEY));
        	
        String sIsRecovery = getParameter(DMConfig.IS_RECOVERY_KEY);

        params.setCookies(getParameter(DMConfig.COOKIES_KEY));
        if (sIsRecovery != null)
        {
        	params.setIsRecovery(sIsRecovery.equalsIgnoreCase("1")||sIsRecovery.equalsIgnoreCase("true"));
        }
        
        params.setRecoveryUrl(getParameter(DMConfig.RECOVERY_URL_KEY));
        
        params.setUserAgent(getParameter(DMConfig.USERAGENT_KEY));
        
        // "auto" means reading the page's cookies through JavaScript; a cookie string without '='
        // counts as no cookies and becomes null, and if the script call fails the value stays
        // "auto".
        if ("auto".equals(params.getCookies())) {
            try
            {
                JSObject win = JSObject.getWindow(this);
                // Invoke some javascript.
                if (win != null) {
                    String cookies = (String)win.eval("document.cookie");
                    if ((cookies!=null)&&(cookies.indexOf('=')<0))
                        cookies = null;
                    params.setCookies(cookies);
                }
            }
             catch (Exception ex) {
                Log.info(this, "Error on js cmd. Reason: "+ex);
             }
        }
        
        
        params.setSwooshEnabled(getParameter(DMConfig.SWOOSH_ENABLED));
          
        params.setSwooshInstall(getParameter(DMConfig.SWOOSH_INSTALL));
        
        params.setBundleEnabled(getParameter(DMConfig.BUNDLE_ENABLED));

        if (params.isBundleEnabled()) 
        {
          String bundleLaunchExt=getParameter(DMConfig.BUNDLE_LAUNCH_EXTENSION);
          if (bundleLaunchExt != null && !"".equals(bundleLaunchExt))
          {
            params.setBundleLaunchExt(bundleLaunchExt);
          }
          
          params.setOrderingEnabled(getParameter(DMConfig.BUNDLE_ORDERED));
          
          params.setBundleLaunchWithoutOrdering(getParameter(DMConfig.BUNDLE_LAUNCH_WITHOUT_ORDERING));
          
          String bundleDetails = getParameter(DMConfig.BUNDLE_DETAILS);


          DownloadRequestParams firstBundleParam = params.setBundleDetails(bundleDetails);
          if (firstBundleParam != null) {
            params = firstBundleParam;
          } else {
            params.setDummyBundleParameter(true);
          } 
        }     

        return params;        
    }



    /**
     * A failure to switch to the system look and feel is only logged and the panel is still built;
     * the single view needs a request, and with none the list is built in the default language.
     */
    private void buildUI(DownloadRequestParams requestParms)
    {
        try
        {
            UIManager.setLookAndFeel(                                    
            UIManager.getSystemLookAndFeelClassName());             
        }
        catch(Exception x)
        {
            Log.info(this, x.getMessage());   
        }

        if ( requestParms != null && requestParms.isSingleView() )
        {
          buildSingleDownloadUI(requestParms);
        } else {
          buildDownloadListUI(requestParms == null ? DEFAULT_LANGUAGE : requestParms.getLanguage());
        }
    }

       

    private void buildDownloadListUI(String language)
    {
        getContentPane().setLayout(new BorderLayout());
        appletWindowWrapper = new WindowWrapperApplet(this, isJSCommEnabled);
        DownloadListPanel panel = new DownloadListPanel(appletWindowWrapper, (DMApplet)this, language);
        getContentPane().add(panel, BorderLayout.CENTER);
    }
    
    private void buildSingleDownloadUI(DownloadRequestParams requestParms)
    {
        getContentPane().setLayout(new BorderLayout());
        appletWindowWrapper = new WindowWrapperApplet(this, isJSCommEnabled);
        SingleDownloadPanel panel =
        	new SingleDownloadPanel(requestParms, appletWindowWrapper, true, 
        			(DMApplet)this ,
        			requestParms.getLanguage());
         
        getContentPane().add(panel, BorderLayout.CENTER);
    }

           
    /**
     * Relies on appletWindowWrapper having been set during init.
     */
    public void close()
    {
        appletWindowWrapper.closeWindow();    
    }
           
    /**
     * Runs on the applet chosen by init, so the download attaches to that applet's content pane;
     * the manager is looked up by the request's language.
     */
    private boolean startDownload(DownloadRequestParams requestParms, boolean isNewDownload)
    {
        requestFocus();
        DownloadListManager dlm =
        	DownloadListManager.getDownloadListManager(requestParms.getLanguage());
        return dlm.startDownload(requestParms, isNewDownload, getContentPane());
    }
    
    /**
     * A single view closes at once; the list closes only when it holds no list-mode downloads.
     */
    private void handleDownloadNotStarted(DownloadRequestParams requestParms)
    {

        if(requestParms.isSingleView()) 
        {
            close();
        } else {
        	DownloadListManager dlm = DownloadListManager.
        		getDownloadListManager(requestParms.getLanguage());
            if (dlm.getAllListModeDownloads().isEmpty())
            {
                close();   
            }
        }  
    }

    /**
     * Sets closing so that shouldClose reports the certificate rejection.
     */
    private class CertificateRejectionWindowActionListener implements
                                                                        ActionListener
    {
        public void actionPerformed(ActionEvent arg0)
        {
            closing = true;
        }
    }

    private class DownloadStarter implements Runnable
    {
        private DMApplet applet;
        private DownloadRequestParams downloadData;
        private boolean isNewDownload;

        public DownloadStarter(DMApplet hostApplet, DownloadRequestParams downloadData, boolean isNewDownload)
        {
            this.applet = hostApplet;
            this.downloadData = downloadData;
            this.isNewDownload = isNewDownload;
        }
        
        public void run()
        { 

            // A request flagged for download that fails to start and is still flagged goes to
            // handleDownloadNotStarted; a skipped request does too when it is the last member of a
            // bundle.
            if (downloadData.isToBeDownloaded()) {
	            boolean started = applet.startDownload(downloadData, isNewDownload);
	            if (!started && downloadData.isToBeDownloaded())
	            {
	                applet.handleDownloadNotStarted(downloadData);        
	            }
            } else if (downloadData.isBundleEnabled() && downloadData.getNext() == null) {
                applet.handleDownloadNotStarted(downloadData);        
            }
        }
    }
    
    public boolean isDummyDelegatingApplet() {
      return isDummyDelegatingApplet;
    }
    
    /**
     * Raises the window registered under the static mainurl, the active list applet's URL,
     * whichever applet calls it.
     */
    public void toFront() {
      if (mainurl != null) {
        System.out.println("Attempting a toFront of mainurl -- " + mainurl);
        SingleDownloadActiveWindowsManager.toFront(mainurl);
      } else {
        System.out.println("mainurl is null!  Can't ToFront!");
      }
    }

    static Class cachedAppletClass; // initially assigned null
  
}
