/*
 * Shows and controls one download in a window. The constructor builds a grid of labels, a progress
 * bar, two option check boxes and two buttons, then registers the panel with the per-language
 * download list manager, keyed by the download's source. Progress events arrive through
 * handleSingleDownloadEvent and are moved to the Swing event thread. There updateDownloadData
 * renders them, including button labels, enabled states and the window title. The button and
 * check-box handlers send pause, resume, launch, cancel and option changes back to the manager
 * under the same source key, and handleFrameWindowClosing removes the registrations.
 */
package com.akamai.dm.ui.form;

import com.akamai.dm.download.ISingleDownloadEventListener;
import com.akamai.dm.download.SingleDownloadEvent;
import com.akamai.dm.exception.DMException;
import com.akamai.dm.queue.DownloadListManager;
import com.akamai.dm.queue.DownloadRequestParams;
import com.akamai.dm.queue.MessagesHandler;
import com.akamai.dm.ui.applet.DMApplet;
import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.DMUtils;
import com.akamai.dm.util.ImageUtils;
import com.akamai.dm.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Implements the download event listener so the manager can push status changes for the source
 * this panel registered.
 */
public class SingleDownloadPanel extends JPanel implements ISingleDownloadEventListener{

	/**
	 * Window hosting this panel; receives title updates, the closing listener and close requests.
	 */
	private WindowWrapper wrapper;
	
	/**
	 * True gives the second button the Exit label and its confirm-before-leaving flow; false gives
	 * the plain Close label.
	 */
	private boolean isStandAloneDownload;
	
	/**
	 * Source of the download, used as the key in every call to the download list manager and when
	 * unregistering the window.
	 */
	private String sourceName;
	
	/**
	 * Used only when unregistering this window on close.
	 */
	private DMApplet applet;
	
	
  protected GridBagLayout mainGridBagLayout = new GridBagLayout();
  protected GridBagLayout optionsGridBagLayout = new GridBagLayout();  
  protected GridBagLayout buttonsGridBagLayout = new GridBagLayout();
  protected GridBagLayout infoGridBagLayout = new GridBagLayout();  
  protected BorderLayout borderLayout1 = new BorderLayout();
  protected JPanel panelMain = new JPanel();
  /**
   * Shows percent done from 0 to 100, computed from byte counts in updateDownloadData.
   */
  protected JProgressBar progressBar = new JProgressBar();
  protected JTextField txtFilenameData = new JTextField();
  protected JLabel labelFile = new JLabel();
  protected JLabel labelTimeLeft = new JLabel();
  protected JLabel labelProgressData = new JLabel();
  protected JLabel labelTransferRate = new JLabel();
  protected JLabel labelConnections = new JLabel();
  protected JLabel labelProgress = new JLabel();
  protected JLabel labelTransferRateData = new JLabel();
  protected JLabel labelTimeLeftData = new JLabel();
  protected JLabel labelConnectionsData = new JLabel();
  protected JLabel labelLogo = new JLabel();  
  protected JPanel panelDownloadInfo = new JPanel();
  protected JLabel labelStatus = new JLabel();
  protected JLabel labelStatusData = new JLabel();
  protected JCheckBox cbCloseWhenDone = new JCheckBox();
  protected JCheckBox cbLaunchDone = new JCheckBox();
  protected JPanel panelDownloadOptions = new JPanel();  
  protected JButton btnPauseResumeLaunch;
  protected JButton btnCloseExit ;
  protected JPanel panelButtons = new JPanel();
  
  /**
   * Full-size logo as loaded; resizeLogo shows a scaled copy in labelLogo.
   */
  protected Image logoImage;
  
  /**
   * Logo address last loaded; a repeat of the same address skips reloading.
   */
  protected URL logoURL;
  

  
  /**
   * Icons are static so every panel shares one loaded copy; createImages fills any that are still
   * null.
   */
  public static ImageIcon pauseIcon = null;
  public static ImageIcon resumeIcon = null;
  public static ImageIcon exitIcon = null;
  public static ImageIcon closeIcon = null;
  public static ImageIcon launchIcon = null;
  public static ImageIcon DMIcon = null;    
  
  
  /**
   * Bounds in pixels for the logo label and for scaling the logo image.
   */
  private static final int LABEL_LOGO_WIDTH = 120;
  private static final int LABEL_LOGO_HEIGHT = 50;
 
  /**
   * language and m_language get the same value; language selects the download list manager and
   * message handler, m_language the codes and fonts.
   */
  private final String language;
  private MessagesHandler messagesHandler;
  
  private DMCodes m_DMCodes;
  private String m_language;
  /**
   * Font chosen for the language; package-private so both button subclasses can read it for their
   * tooltips.
   */
  Font m_font;
  
  /**
   * Optional list panel whose pause/resume/launch control gets focus after the close/exit button
   * is pressed; null when built by the five-argument constructor.
   */
  private DownloadListPanel dlp = null;
  
  /**
   * Runs the full construction first, so dlp is still null while the panel registers and renders
   * its first update.
   */
  public SingleDownloadPanel(DownloadRequestParams requestData, WindowWrapper wrapper, boolean isStandAloneDownload, DMApplet applet, String language, DownloadListPanel dlp) {
	  	this(requestData, wrapper, isStandAloneDownload, applet, language);
	  	this.dlp = dlp;
  }
  
  public void selectTarget( DownloadRequestParams downloadData, Component callingUiComponent ) {     
  }

  /**
   * Order matters: the codes and font must exist before jbInit, since labels, buttons and tooltips
   * read them, and createImages must run before jbInit because buildButtonsPanel assigns the
   * static icons. If jbInit throws, the error is only logged and construction carries on.
   * Registration with the manager comes before the first updateDownloadData, which fills every
   * field from the request.
   */
  public SingleDownloadPanel(DownloadRequestParams requestData, WindowWrapper wrapper, boolean isStandAloneDownload, 
		  DMApplet applet, String language) {
    this.wrapper = wrapper;
    this.isStandAloneDownload = isStandAloneDownload;
    this.sourceName = requestData.getSource();
    this.applet = applet;
    this.language = language;
    // Shows the confirmation dialog used by the Exit flow.
    messagesHandler = new MessagesHandler(language);
    m_language = language;
    m_DMCodes = new DMCodes();
    m_DMCodes.init(m_language);
    m_font = m_DMCodes.getFontForLanguage(m_language);
    
    wrapper.setFrameWindowClosingListener(new SingleDownloadPanelFrameWindowClosingAdapter(this));
    createImages();
    try {
      jbInit();
  } catch (Exception ex) {
      Log.info(this, "Could not create Download Form components" );
  }

    // Registers for events of this source; handleFrameWindowClosing removes the listener again.
    DownloadListManager.getDownloadListManager(language).addDownloadEventListener(requestData.getSource(), this);
    // Fills the newly built components from the request: status, buttons, title and logo.
    updateDownloadData(requestData);
  }

  /**
   * Builds three sub-panels stacked in panelMain: download info at grid row 1, option check boxes
   * at row 2 and buttons at row 3. Info rows use column 0 for captions and columns 1 and 2 for
   * values.
   */
  protected void jbInit() throws Exception {

    panelDownloadInfo.setLayout(infoGridBagLayout);
    panelMain.setDebugGraphicsOptions(0);
    panelMain.setLayout(mainGridBagLayout);
    panelDownloadOptions.setDebugGraphicsOptions(0);
    panelDownloadOptions.setLayout(optionsGridBagLayout);
    panelButtons.setLayout(buttonsGridBagLayout);
    
    // The button subclasses read m_font for their tooltips, so it must be set before this point.
    this.btnPauseResumeLaunch = new PauseResumeLaunchButton(this);
    this.btnCloseExit = new CloseExitButton(this);
    
    // Initial title; updateDownloadData later prepends the provider and appends the status.
    wrapper.setTitle(m_DMCodes.DM_WINDOW_TITLE);

    this.setLayout(borderLayout1);
    this.add(panelMain, BorderLayout.CENTER);

    labelFile.setFont(m_font);
    labelFile.setLabelFor(txtFilenameData);
    labelFile.setText(m_DMCodes.LABEL_FILE);

    // Enabled but not editable, so the name can be selected and scrolled yet not changed.
    txtFilenameData.setEnabled(true);
    txtFilenameData.setAlignmentX((float) 0.5);
    txtFilenameData.setDebugGraphicsOptions(0);
    txtFilenameData.setEditable(false);
    // Runs of spaces give value fields a starting preferred width before the first update fills
    // them; value labels use fill NONE, so their width follows their text.
    txtFilenameData.setText("                                        ");

    panelDownloadInfo.add(labelFile,
                          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 15, 0), 0,
                                                 0));
    panelDownloadInfo.add(txtFilenameData,
                          new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 15, 0), 0,
                                                 0));
    labelProgress.setFont(m_font);
    labelProgress.setLabelFor(labelProgressData);
    labelProgress.setText(m_DMCodes.LABEL_PROGRESS);

    labelProgressData.setText("                                        ");

    panelDownloadInfo.add(labelProgress, 
                          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 0), 0, 
                                                 0));
    panelDownloadInfo.add(labelProgressData,
                          new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 0), 0, 
                                                 0));
    progressBar.setToolTipText("");
    progressBar.setValue(35);    
    // The bar sits in row 2 under the progress text, spanning both value columns.
    panelDownloadInfo.add(progressBar,
                           new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 15, 0), 0, 
                                                  0));
    labelStatus.setFont(m_font);
    labelStatus.setLabelFor(labelStatusData);
    labelStatus.setText(m_DMCodes.LABEL_STATUS);

    labelStatusData.setText("                                        ");
    // Starting size of the logo label; resizeLogo skips scaling while either side is 0.
    labelLogo.setSize(LABEL_LOGO_WIDTH, LABEL_LOGO_HEIGHT);
    JPanel logoPanel = new JPanel();
    logoPanel.setLayout(new BorderLayout());
    logoPanel.add(labelLogo, BorderLayout.EAST);
    panelDownloadInfo.add(labelStatus,
                          new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 0), 10, 
                                                 0));
    panelDownloadInfo.add(labelStatusData, 
                          new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 0), 0, 
                                                 0));
    
    // The logo panel occupies column 2 from row 3 through row 6, beside the status, rate, time and
    // connection values, which is why those rows give their value only column 1.
    panelDownloadInfo.add(logoPanel,
                          new GridBagConstraints(2, 3, 1, 4, 0.0, 0.0,
                                                 GridBagConstraints.EAST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 50, 5, 0), 0, 
                                                 0));
    
    labelTransferRate.setFont(m_font);
    labelTransferRate.setLabelFor(labelTransferRateData);
    labelTransferRate.setText(m_DMCodes.LABEL_RATE);

    labelTransferRateData.setText("                                        ");

    panelDownloadInfo.add(labelTransferRate,
                          new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 0), 10, 
                                                 0));
    panelDownloadInfo.add(labelTransferRateData,
                          new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 0), 0, 
                                                 0));
    labelTimeLeft.setFont(m_font);
    labelTimeLeft.setLabelFor(labelTimeLeftData);
    labelTimeLeft.setText(m_DMCodes.LABEL_TIME);

    labelTimeLeftData.setText("                                        ");
    
    panelDownloadInfo.add(labelTimeLeft,
                          new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 0), 10, 
                                                 0));
    panelDownloadInfo.add(labelTimeLeftData,
                          new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 0), 0, 
                                                 0));
    labelConnections.setFont(m_font);
    labelConnections.setLabelFor(labelConnectionsData);
    labelConnections.setText(m_DMCodes.LABEL_CONN);

    labelConnectionsData.setText("     ");

    panelDownloadInfo.add(labelConnections,
                          new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 0), 10, 
                                                 0));
    panelDownloadInfo.add(labelConnectionsData,
                          new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 5, 0), 0, 
                                                 0));

      // Mnemonics give Alt-key shortcuts: W for close when done, L for launch when done; the
      // buttons get S, and E or C.
      cbCloseWhenDone.setMnemonic('W');
      cbCloseWhenDone.setFont(m_font);
      cbCloseWhenDone.setText(m_DMCodes.LABEL_CLOSE_DONE);
      cbCloseWhenDone.addActionListener(new SingleDownloadPanelCbCloseDoneActionAdapter(this));
      cbLaunchDone.setMnemonic('L');
      cbLaunchDone.setFont(m_font);
      cbLaunchDone.setText(m_DMCodes.LABEL_LAUNCH_DONE);
      cbLaunchDone.addActionListener(new SingleDownloadPanelCbLaunchDoneActionAdapter(this));  

    panelDownloadOptions.add(cbCloseWhenDone,
                          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 
                                                 0));
    panelDownloadOptions.add(cbLaunchDone,
                          new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 10, 0, 0), 0, 
                                                 0));
      
    this.buildButtonsPanel();

    // A grid width and height of 0 equal GridBagConstraints.REMAINDER, so the buttons row takes
    // the rest of the row and column.
    panelMain.add(panelButtons,
        new GridBagConstraints(0,3,
                               0,0,
                               1.0, 0.0,
                               GridBagConstraints.WEST, 
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 10, 10, 10), 0, 0));
    panelMain.add(panelDownloadOptions,
                new GridBagConstraints(0,2,
                                       1,1,
                                       0.0, 0.0,
                                       GridBagConstraints.WEST, 
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 10, 10, 10), 0, 0));
    panelMain.add(panelDownloadInfo,
          new GridBagConstraints(0, 1, 
                                 1, 1, 
                                 1.0, 0.0, 
                                 GridBagConstraints.WEST, 
                                 GridBagConstraints.HORIZONTAL,
                                 new Insets(10, 10, 10, 10), 0, 0));

  }
  
  /**
   * Lays out one row: an empty label at column 0, the pause/resume/launch button, the close/exit
   * button and the version label at column 4. The empty label and the version label both have
   * weight 1.0 and share the extra width around the buttons.
   */
  protected void buildButtonsPanel() {
    btnPauseResumeLaunch.setMnemonic('S');
    btnPauseResumeLaunch.addActionListener(new SingleDownloadPanelBtnPauseResumeLaunchActionAdapter(this));

    // Here we also need to add CloseExit button and Version Label
    this.btnCloseExit.addActionListener(new SingleDownloadPanelBtnCloseExitActionAdapter(this));
    
    JLabel labelVersion = new JLabel();
    JLabel jLabel1 = new JLabel();
    jLabel1.setText("");
    
    String versionNumber = DMUtils.getDisplayVersion();
    // Without a display version the label stays empty; otherwise version 2.1, for example, shows
    // as v2.1.
    if ( versionNumber == null ) {
      labelVersion.setText("");
    } else {
      labelVersion.setText("v"+versionNumber);
    }
        
    // Starts in the SD_PRE state with the button disabled; the first updateDownloadData sets the
    // real state.
    setPauseResumeLaunchButton(DMCodes.SD_PRE, false);
    this.setCloseExitButton();
    
    this.panelButtons.add(jLabel1,
                            new GridBagConstraints(0, 0,
                                             1, 1,
                                             1.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 00, 0, 0), 0, 0));
    this.panelButtons.add(btnPauseResumeLaunch,
                            new GridBagConstraints(1, 0,
                                             1, 1,
                                             0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(5, 0, 0, 10), 0, 0));

    this.panelButtons.add(btnCloseExit,
                            new GridBagConstraints(2, 0,
                                             1, 1,
                                             0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(5, 5, 3, 5), 0, 0));
    this.panelButtons.add(labelVersion,
                            new GridBagConstraints(4, 0,
                                             1, 1,
                                             1.0, 0.0,
                                             GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(5, 0, 5, 5), 0, 0));

  }

  /**
   * Dispatches on the button's current text, which setPauseResumeLaunchButton keeps in step with
   * the status, so the compare must use the same localized strings from m_DMCodes. Text matching
   * none of the three does nothing.
   */
  void btnPauseResumeLaunchActionPerformed(ActionEvent actionEvent) {
    // The button label is one of "Pause", "Resume", "Launch" and follows
    // the status of the download.
    if (!this.btnPauseResumeLaunch.isEnabled()) {
      // Ignores clicks delivered while the button is disabled.
      return;
    }

    // the action is chosen by the current button label
    if (this.btnPauseResumeLaunch.getText().equalsIgnoreCase(m_DMCodes.DM_BTN_PAUSE)) {
      DownloadListManager.getDownloadListManager(language).pauseDownload(sourceName);
    } else if (this.btnPauseResumeLaunch.getText().equalsIgnoreCase(m_DMCodes.DM_BTN_RESUME)) {
      DownloadListManager.getDownloadListManager(language).resumeDownload(sourceName);
    } else if (this.btnPauseResumeLaunch.getText().equalsIgnoreCase(m_DMCodes.DM_BTN_LAUNCH)) {
      DownloadListManager.getDownloadListManager(language).launchDownload(sourceName);
    }
  }

  /**
   * For the Exit label, asks before leaving an unfinished download: Cancel keeps the window open,
   * No cancels the download, any other answer pauses it, and then the window closes. For the Close
   * label the window closes at once. In every case the list panel, if set, then gets focus back,
   * even when the dialog was cancelled.
   */
  void btnCloseExitActionPerformed(ActionEvent actionEvent) {
    if (!this.btnCloseExit.isEnabled()) {
      return;
    }

    // the action is chosen by the current button label
    if (this.btnCloseExit.getText().equalsIgnoreCase(m_DMCodes.DM_BTN_EXIT)) {

    boolean mayClose = true;
    boolean keepIntemediateFiles = true;
    // first we get the download request from the list manager
    DownloadRequestParams req = DownloadListManager.getDownloadListManager(language).getDownload(sourceName);
    int status = -1;
    // When the manager no longer has the request, no dialog is shown and the pause-and-close path
    // runs with status left at -1.
    if ( req != null ) {
      status = req.getDownloadStatus();
      // Cancelled, completed, fatal and launch-warning-completed count as finished and close
      // without asking.
      if ((status != DMCodes.SD_CANCELLED) &&
          (status != DMCodes.SD_COMPLETED_OK) &&
          (status != DMCodes.SD_FATAL) &&
          (status != DMCodes.SD_LAUNCH_WARNING_COMPLETED)) {
        // ask the user how to handle the unfinished download
        int dialogResponse = messagesHandler.showMessage(DMCodes.TYPE_WARNING, DMCodes.CLOSE_ACTIVE_SINGLE_FORM, null, this, null);
        if (dialogResponse == MessagesHandler.CANCEL) {
          mayClose = false;
        } else if (dialogResponse == MessagesHandler.NO) {
          keepIntemediateFiles = false;
        }
      }
    }

    // Pausing keeps the partial data for a later resume; cancelling is used only when the user
    // answered No.
    if (mayClose == true) {
        if (keepIntemediateFiles) {
          DownloadListManager.getDownloadListManager(language).pauseDownload(sourceName);
        } else {
          DownloadListManager.getDownloadListManager(language).cancelDownload(sourceName);
        }
      wrapper.closeWindow();
    }
  } else {
      // close the window
      wrapper.closeWindow();
  }
  
  if(dlp != null) {
	  dlp.setPauseResumeLaunchFocused();
  }
  
}

  /**
   * Forwards the check-box state to the manager for this source; updateDownloadData re-syncs the
   * box from the request on each update.
   */
  void cbLaunchDoneActionPerformed(ActionEvent actionEvent) {
      DownloadListManager.getDownloadListManager(language).setLaunchWhenDone(sourceName, cbLaunchDone.isSelected());
  }

  /**
   * Maps the check box to the config option value: selected becomes the yes value, cleared the no
   * value.
   */
  void cbCloseDoneActionPerformed(ActionEvent actionEvent){
      String actionCommand=DMConfig.INPUT_OPTION_WHEN_DONE_N;
      if(cbCloseWhenDone.isSelected()){
          actionCommand=DMConfig.INPUT_OPTION_WHEN_DONE_Y;
      }
      DownloadListManager.getDownloadListManager(language).setCloseWhenDone(sourceName, actionCommand);
  }

  /**
   * Null or empty text means no logo and leaves any current logo as it is; a malformed address is
   * logged and ignored.
   */
  private void setLogoURL(String logoURLStr) {

    URL logoURL = null;

    if (logoURLStr == null) {
      return;
    }
    if (logoURLStr.length() == 0) {
      return;
    }


    try {
      logoURL = new URL(logoURLStr);
      this.setLogoURL(logoURL);
    } catch (MalformedURLException mue) {
      Log.info(this, "bad URL for logo '" + logoURLStr +"'") ;
    }
}

/**
 * Skips work when the address equals the one already loaded, since updateDownloadData calls this
 * on every update. Otherwise it loads the image and waits until loading ends, so its size is known
 * before scaling.
 */
private void setLogoURL(URL logoURL) {

    if (logoURL.equals(this.logoURL)) {
      return;
    }

    this.logoURL = logoURL;
    this.logoImage = this.getToolkit().getImage(logoURL);

    // MediaTracker forces the image to load
    MediaTracker mt = new MediaTracker(this);
    mt.addImage(logoImage, 0);
    try {
      // Blocks the calling thread, the Swing event thread for event updates, until the image has
      // loaded or failed; an interrupt just ends the wait.
      mt.waitForAll();
    } catch (InterruptedException ie) {
    }

    resizeLogo();

}

    /**
     * Shrinks the logo to fit in 120 by 50 with its aspect ratio kept, using the smaller of the
     * two per-axis factors; images that already fit keep their own size. Example: a 200 by 100
     * image gives height factor 50/100 = 0.5 and width factor 120/200 = 0.6, so it is scaled by
     * 0.5 to 100 by 50.
     */
    private void resizeLogo() {
        if ( logoURL == null ) {
            return;
        }
        if (this.labelLogo.getHeight() == 0 || this.labelLogo.getWidth() == 0) {
            //until we get the panel size in certain state
            return;
        }
        ImageIcon imageLogo = new ImageIcon(this.logoImage);
        if (imageLogo.getIconHeight() > LABEL_LOGO_HEIGHT || imageLogo.getIconWidth() > LABEL_LOGO_HEIGHT) {

            double widthResizeFactor = 1.0;
            double heightResizeFactor = 1.0;
            
            if ( imageLogo.getIconHeight() > LABEL_LOGO_HEIGHT ) {
              heightResizeFactor = ((double) LABEL_LOGO_HEIGHT) / imageLogo.getIconHeight();
            }
            if ( imageLogo.getIconWidth() > LABEL_LOGO_WIDTH ) {
              widthResizeFactor = ((double) LABEL_LOGO_WIDTH) / imageLogo.getIconWidth() ;
            }
              
            double resizeFactor = Math.min(heightResizeFactor, widthResizeFactor);

            // Casting to int truncates, so a scaled side of 99.6 becomes 99.
            int imageHeight = (int) (imageLogo.getIconHeight() * resizeFactor);
            int imageWidth = (int)(imageLogo.getIconWidth() * resizeFactor);
                        
            // SCALE_AREA_AVERAGING favors smooth output over speed.
            Image imgNew = logoImage.getScaledInstance(imageWidth, imageHeight,
                Image.SCALE_AREA_AVERAGING);
            imageLogo = new ImageIcon(imgNew);
        }
        this.labelLogo.setIcon(imageLogo);
        
    }


  /**
   * Renders one request snapshot into every field: file name, progress bar and text, status, rate,
   * time left, connections, option check boxes, both buttons, window title and logo. status
   * indexes DOWNLOAD_STATUS_NAME and ButtonsState, so it must be a valid row in both tables. It
   * changes Swing components, so it belongs on the event thread; DownloadEventUpdater ensures that
   * for events.
   */
  public void updateDownloadData(DownloadRequestParams requestData) {

	int status = requestData.getDownloadStatus();
    // Sets the name only when it differs, avoiding a redundant text update.
    if (!txtFilenameData.getText().equals(requestData.getTargetFileName())){
        txtFilenameData.setText(requestData.getTargetFileName());
    }

    // A zero file size would divide by zero, so the bar then keeps its previous value. Example:
    // 512 of 2048 bytes gives 25.
    if(requestData.getSourceFileSize()!= 0)
    	progressBar.setValue((int)(requestData.getDownloadedBytes()*100.0/requestData.getSourceFileSize()));

    
    String statusText =  m_DMCodes.DOWNLOAD_STATUS_NAME[status];
    labelStatusData.setFont(m_font);
    
  // in this status the text carries a %t placeholder for the remaining seconds
  if (requestData.getDownloadStatus() == DMCodes.SD_RETRY_AFTER){
        // With 30 seconds left, for example, the first %t becomes 30.
        statusText = statusText.replaceFirst("%t", String.valueOf(requestData.getRemainingSeconds()));
    }

      labelStatusData.setText(statusText);

    String progressTxt = DMUtils.formatByteSize(requestData.getDownloadedBytes());
    // Builds text of the form downloaded / total (percent done), with the downloaded part padded
    // to two decimals by set2DecimalPoints.
    progressTxt = 
     this.set2DecimalPoints(progressTxt) 
     + " / " 
     + DMUtils.formatByteSize(requestData.getSourceFileSize()) + " ("
     + DMUtils.formatPresentage(requestData.getDownloadedBytes(), requestData.getSourceFileSize()) + " " + m_DMCodes.LABEL_DONE + ")";
     labelProgressData.setFont(m_font);
    labelProgressData.setText(progressTxt);

      // Stays blank for states other than working and completed and the three start-up states,
      // which show the unknown text.
      String transferRateMsg = "                                        " ;
      long transferRate = 0;
      if (status == DMCodes.SD_WORKING ||
          status == DMCodes.SD_COMPLETED_OK ) {
          transferRate = requestData.getTransferRate() ;
          transferRateMsg = DMUtils.formatByteSize(transferRate) + "/" +m_DMCodes.SECOND;
      } else if ( status == DMCodes.SD_INITIALIZE ||
          status == DMCodes.SD_CONNECTING ||
          status == DMCodes.SD_CONNECTED ) {
          transferRateMsg = m_DMCodes.UNKNOWEN_TIME;
      }

      labelTransferRateData.setFont(m_font);
    labelTransferRateData.setText(transferRateMsg);



    double remainingTimeSecs = 0 ;
    // transferRate stays 0 outside working and completed, so time left appears only in those
    // states and only when the rate is nonzero.
    if (transferRate != 0) {
        long remainingBytes = requestData.getSourceFileSize() - requestData.getDownloadedBytes() ;

        // Long division truncates: 1000 bytes left at 300 bytes per second gives 3 seconds.
        remainingTimeSecs = remainingBytes / transferRate ;
      
        labelTimeLeftData.setFont(m_font);
        labelTimeLeftData.setText(DMUtils.formatTime((long)remainingTimeSecs, m_DMCodes));
    } else {
        labelTimeLeftData.setText("                                        ");
        
    }

    labelConnectionsData.setFont(m_font);
    labelConnectionsData.setText(String.valueOf(requestData.getNumberOfConnections()));

      // The YD and ND option values lock the choice, which disables the box; Y or YD select the
      // launch box, while the close box follows isCloseWhenDone. A null option leaves that box
      // enabled and its selection unchanged.
      boolean launchWhenDoneEnabled = true;
      boolean closeWhenDoneEnabled = true;
      if ( requestData.getLaunchWhenDone() != null) {
          launchWhenDoneEnabled = !requestData.getLaunchWhenDone().equals(DMConfig.INPUT_OPTION_WHEN_DONE_YD) && !requestData.getLaunchWhenDone().equals(DMConfig.INPUT_OPTION_WHEN_DONE_ND);
          cbLaunchDone.setSelected(requestData.getLaunchWhenDone().equals(DMConfig.INPUT_OPTION_WHEN_DONE_Y) || requestData.getLaunchWhenDone().equals(DMConfig.INPUT_OPTION_WHEN_DONE_YD));
      }
      if ( requestData.getCloseWhenDone() != null ) {
          closeWhenDoneEnabled = !requestData.getCloseWhenDone().equals(DMConfig.INPUT_OPTION_WHEN_DONE_YD) && !requestData.getCloseWhenDone().equals(DMConfig.INPUT_OPTION_WHEN_DONE_ND);
          cbCloseWhenDone.setSelected(requestData.isCloseWhenDone());
      }
      
      //Those check boxes are disabled in these states.
      if (status == DMCodes.SD_COMPLETED_OK || status == DMCodes.SD_FAILED || status == DMCodes.SD_CANCELLED || status == DMCodes.SD_FATAL ) {
          launchWhenDoneEnabled = false;
          closeWhenDoneEnabled = false;
      }
      
      cbLaunchDone.setEnabled(launchWhenDoneEnabled);
      cbCloseWhenDone.setEnabled(closeWhenDoneEnabled);

      // The ButtonsState entry at row status, column PRButtonState decides whether the
      // pause/resume/launch button is enabled.
      boolean enableButton =  DMCodes.ButtonsState[status][DMCodes.PRButtonState];

    setPauseResumeLaunchButton(status,enableButton);
    setCloseExitButton();
    
    // The title reads provider, window title, a dash and the status text; without a provider the
    // name is left out.
    String provider = requestData.getProviderName();
    String title;
    if (provider != null) {
      title = provider + " "+ m_DMCodes.DM_WINDOW_TITLE + " - ";
    } else {
      title = m_DMCodes.DM_WINDOW_TITLE + " - ";
    }
    title += statusText;
    
    wrapper.setTitle(title);

    this.panelMain.repaint();

    // Done last; the logo reloads only when its address changed.
    this.setLogoURL(requestData.getLogoURL());

  }
  
	/**
	 * Splits the text into its last three characters, trimmed, as the unit and the rest as the
	 * number. For Mb or Gb it pads the number to two decimals: 12.5 Mb becomes 12.50 Mb and 3 Gb
	 * becomes 3.00 Gb. Numbers that already have two or more decimals are only rejoined with one
	 * space, and other units return the input unchanged. Input shorter than three characters makes
	 * substring throw.
	 */
	private String set2DecimalPoints(String _value){

		String result = _value;

		String postFix = result.substring(result.length() - 3).trim();
		String downloadSize = result.substring(0,result.length() - 3).trim();
		
		if(postFix.equalsIgnoreCase("Mb") || postFix.equalsIgnoreCase("Gb")){
		
		int decimalIndex = downloadSize.indexOf(".");

		if(decimalIndex == -1){
			downloadSize = downloadSize + ".00";	
		}
		else if(decimalIndex > 0){
			
			if(decimalIndex + 2 == downloadSize.length()){
				downloadSize = downloadSize + "0";	
			}			
		}
		
		result = new String(downloadSize + " " + postFix );
		}

		
		return result;
		
	}    

  /**
   * Sets text, tooltip and icon together: completed shows Launch, a RESUME entry in the state
   * table shows Resume, and any other status shows Pause. enableButton is applied first; Launch is
   * then disabled again when the request's launch option equals ND, compared without case.
   */
  private void setPauseResumeLaunchButton(int status, boolean enableButton) {

      Font font = m_DMCodes.getFontForLanguage( m_language );
      
      this.btnPauseResumeLaunch.setEnabled(enableButton);            
      btnPauseResumeLaunch.setFont(font);

      
      if (status == DMCodes.SD_COMPLETED_OK) {
          btnPauseResumeLaunch.setToolTipText(m_DMCodes.DM_TT_LAUNCH);
          btnPauseResumeLaunch.setText(m_DMCodes.DM_BTN_LAUNCH);
          btnPauseResumeLaunch.setIcon(launchIcon);

          DownloadRequestParams req = DownloadListManager.getDownloadListManager(language).getDownload(sourceName);
          if (req!=null && DMConfig.INPUT_OPTION_WHEN_DONE_ND.equalsIgnoreCase(req.getLaunchWhenDone())){
              btnPauseResumeLaunch.setEnabled(false);
          }

      } else if (DMCodes.ButtonsState[status][DMCodes.PRButton] == DMCodes.RESUME) {
          btnPauseResumeLaunch.setToolTipText(m_DMCodes.DM_TT_RESUME);
          btnPauseResumeLaunch.setText(m_DMCodes.DM_BTN_RESUME);
          btnPauseResumeLaunch.setIcon(resumeIcon);
      } else {
          btnPauseResumeLaunch.setToolTipText(m_DMCodes.DM_TT_PAUSE);
          btnPauseResumeLaunch.setText(m_DMCodes.DM_BTN_PAUSE);
          btnPauseResumeLaunch.setIcon(pauseIcon);
      }

  }

  /**
   * The label depends only on isStandAloneDownload, so the repeated calls from each update give
   * the same result.
   */
  private void setCloseExitButton() {
    Font font = m_DMCodes.getFontForLanguage( m_language );   
    btnCloseExit.setFont(font);
    if (this.isStandAloneDownload) {
      btnCloseExit.setToolTipText(m_DMCodes.DM_TT_EXIT);
      btnCloseExit.setText(m_DMCodes.DM_BTN_EXIT);
      btnCloseExit.setIcon(exitIcon);
      btnCloseExit.setMnemonic('E');      
    } else {
      btnCloseExit.setToolTipText(m_DMCodes.DM_TT_CLOSE);
      btnCloseExit.setText(m_DMCodes.DM_BTN_CLOSE);      
      btnCloseExit.setMnemonic('C');
      btnCloseExit.setIcon(closeIcon);
    }
  }

  /**
   * Loads each shared icon only while its field is null, so later panels reuse the icons loaded by
   * the first one.
   */
  private void createImages() {
    if (pauseIcon == null) {
    	pauseIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Pause.gif", "");
    }
    if (resumeIcon == null) {
    	resumeIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Resume.gif", "");
    }
    if (exitIcon == null) {
    	exitIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Close.gif", "");
    }
    if (closeIcon == null) {
    	closeIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Remove.gif", "");
    }
    if (launchIcon == null) {
    	launchIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Launch.gif", "");
    }
    if (DMIcon == null) {
    	DMIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/DirectDownload.gif", "");
    }    
  }
  
  /**
   * Returns at once; invokeLater queues the updater so the component changes run on the Swing
   * event thread in arrival order.
   */
  public void handleSingleDownloadEvent(SingleDownloadEvent event) throws DMException {

    // we receive single download event that is acting upon us...
    // NOTE - we should use the SwingUtilities.invokeLater() method
    DownloadEventUpdater updater = new DownloadEventUpdater(event);
    SwingUtilities.invokeLater(updater);
  }


  /**
   * Undoes the constructor's registrations, the active window entry for this source and applet and
   * the event listener, so no further events reach a closed panel.
   */
  public void handleFrameWindowClosing() {
	  Log.info(this, "Single Window Closing");
	  SingleDownloadActiveWindowsManager.unregisterWindow(sourceName ,applet);
	  DownloadListManager dlm = DownloadListManager.getDownloadListManager(language);
	  dlm.removeDownloadEventListener(this);
  }
  
  /**
   * Carries one event to the event thread and renders it there.
   */
  class DownloadEventUpdater implements Runnable {

    SingleDownloadEvent event;
    public DownloadEventUpdater(SingleDownloadEvent event) {
      this.event = event;
    }

    public void run( ) {
      DownloadRequestParams req = event.getDownloadRequest();
      // The launch-warning-completed status skips the redraw but still triggers close when done
      // below.
      if ( req.getDownloadStatus() != DMCodes.SD_LAUNCH_WARNING_COMPLETED ) {
        updateDownloadData(req);
      }
      // we also handle close when done, and when download is finished
        if (cbCloseWhenDone.isSelected() && (
            event.getEventType() == DMCodes.SD_CANCELLED ||
            event.getEventType() == DMCodes.SD_FATAL ||
            req.getDownloadStatus() == DMCodes.SD_LAUNCH_WARNING_COMPLETED ||
            ((event.getEventType() == DMCodes.SD_COMPLETED_OK)
                && (!req.isSingleView() || (req.isSingleView() && !cbLaunchDone.isSelected()))))) {
                // Closes when close when done is checked and the download was cancelled, hit a
                // fatal error, reached launch-warning-completed, or completed OK while either not
                // in single view or with launch when done unchecked.
                wrapper.closeWindow();
            }        
    }

  }


}
