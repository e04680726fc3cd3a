/*
 * Builds a localized row of four buttons (pause/resume/launch, details, remove/cancel, exit/hide)
 * that all report to one shared ActionListener, which tells them apart by action command. The
 * constructor loads the localized strings and the language font, loads the icons, lays out the
 * buttons, then applies the pre-download status. After that, callers pass a line status to
 * setButtonsByStatus. It reads the DMCodes.ButtonsState table to set each button's enabled state
 * and, for the two dual-purpose buttons, which label, icon and command they show. The exit
 * button's role is switched separately through setExitHideButton.
 */
package com.akamai.dm.ui.form;

import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.DMConfig;
import com.akamai.dm.util.ImageUtils;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class DownloadListButtons extends JPanel 
{
	static final String   PAUSE_ACTION 	 	= "ButtonPause";
    static final String   RESUME_ACTION  	= "ButtonResume";
    static final String   REMOVE_ACTION  	= "ButtonRemove";
    static final String   CANCEL_ACTION  	= "ButtonCancel";
    static final String   DETAILS_ACTION  	= "ButtonDetails";
    static final String   EXIT_ACTION  	 	= "ButtonExit";
    static final String   HIDE_ACTION  	 	= "ButtonHide";
    static final String   LAUNCH_ACTION  	= "ButtonLaunch";
	/**
	 * These path-based icons are only defaults; createImages reassigns every one of them from the
	 * classpath before jbInit attaches any icon to a button.
	 */
	private ImageIcon pauseIcon = new ImageIcon("/com/akamai/dm/images/Pause.gif");
	private ImageIcon resumeIcon = new ImageIcon("/com/akamai/dm/images/Resume.gif");
	private ImageIcon launchIcon = new ImageIcon("/com/akamai/dm/images/Launch.gif");
	private ImageIcon removeCancelIcon = new ImageIcon("/com/akamai/dm/images/Remove.gif");
	private ImageIcon detailsIcon = new ImageIcon("/com/akamai/dm/images/Details.gif");
	private ImageIcon exitIcon = new ImageIcon("/com/akamai/dm/images/Close.gif");
	private ImageIcon hideIcon = new ImageIcon("/com/akamai/dm/images/Close.gif");

    private ActionListener buttonsListener;
    private JButton pauseResumeLaunchButton;
	private JButton removeCancelButton;
	private JButton detailsButton;
	private GridBagLayout buttonsGridBagLayout = new GridBagLayout();
    private JButton exitButton;
    private JLabel labelVersion = new JLabel();	
    private JLabel jLabel1 = new JLabel();
   	private DMCodes m_DMCodes;
    Font m_font;
    private String m_language;

    public DownloadListButtons(ActionListener buttonListener, String language) 
   	{
		buttonsListener = buttonListener;
		m_language = language;				
		m_DMCodes = new DMCodes();
		m_DMCodes.init(m_language);
        // A failure while loading icons or building the layout is swallowed and printed only in
        // debug mode, so construction still goes on to the initial status.
        try 
        {
        	createImages();
            jbInit();
        } 
        catch (Exception ex) 
        {
        	if (DMConfig.IS_IN_DEBUG_MODE)
            	ex.printStackTrace();
        }			
		// Applying the pre-download status here gives the pause/resume/launch button its first
		// action command, icon and enabled state, none of which jbInit sets.
		setButtonsByStatus(DMCodes.SD_PRE);
	}
    
	void jbInit() throws Exception 
    {
		setLayout(buttonsGridBagLayout);

		m_font = m_DMCodes.getFontForLanguage(m_language);
	       
		// Each button overrides createToolTip so its tooltip uses the language font; a default
		// tooltip would not pick up the font set on the button.
		pauseResumeLaunchButton = new JButton() {
			public JToolTip createToolTip() {
            	JToolTip tt = new JToolTip();
            	tt.setFont(m_font);
            	return tt;
			}   
		};

		detailsButton = new JButton() {
			public JToolTip createToolTip() {
            	JToolTip tt = new JToolTip();
            	tt.setFont(m_font);
            	return tt;
			}   
		};

		removeCancelButton = new JButton() {
			public JToolTip createToolTip() {
            	JToolTip tt = new JToolTip();
            	tt.setFont(m_font);
            	return tt;
			}   
		};
		
		exitButton = new JButton() {
			public JToolTip createToolTip() {
            	JToolTip tt = new JToolTip();
            	tt.setFont(m_font);
            	return tt;
			}   
		};

		pauseResumeLaunchButton.addActionListener(buttonsListener);
		// All buttons sit in row 1, columns 0 to 3, each with 20 pixels of extra internal width
		// and 5-pixel insets.
		add(pauseResumeLaunchButton,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 20, 0));
		pauseResumeLaunchButton.setFont(m_font);
		pauseResumeLaunchButton.setMnemonic(KeyEvent.VK_S);
		pauseResumeLaunchButton.setText(m_DMCodes.DM_BTN_PAUSE);
		pauseResumeLaunchButton.setToolTipText(m_DMCodes.DM_TT_PAUSE);
		
		add(detailsButton,  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 20, 0));
		detailsButton.setFont(m_font);
		detailsButton.setText(m_DMCodes.DM_BTN_DETAILS);
		detailsButton.setToolTipText(m_DMCodes.DM_TT_DETAILS);
		detailsButton.setActionCommand(DETAILS_ACTION);		
		detailsButton.addActionListener(buttonsListener);
		detailsButton.setMnemonic('d');
		detailsButton.setIcon(detailsIcon); 

		add(removeCancelButton,  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 20, 0));
		removeCancelButton.setFont(m_font);
		removeCancelButton.setText(m_DMCodes.DM_BTN_REMOVE);
		removeCancelButton.setToolTipText(m_DMCodes.DM_TT_REMOVE);
		removeCancelButton.setActionCommand(REMOVE_ACTION);		
		removeCancelButton.addActionListener(buttonsListener);
		removeCancelButton.setMnemonic('e');
		removeCancelButton.setIcon(removeCancelIcon); 

		// Only this column has a horizontal weight of 1.0, so it takes all spare width, and the
		// EAST anchor pushes the exit button to the right edge while the other three stay packed
		// at the left.
		add(exitButton,  new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 20, 0));
		exitButton.setFont(m_font);
		exitButton.setText(m_DMCodes.DM_BTN_EXIT);
		exitButton.setToolTipText(m_DMCodes.DM_TT_EXIT);		
		exitButton.setActionCommand(EXIT_ACTION);		
		exitButton.addActionListener(buttonsListener);
		exitButton.setMnemonic('x');
		exitButton.setIcon(exitIcon); 
	}
	

    private void createImages()
    {
    	// Icons are loaded from the classpath through ImageUtils with an empty description; the
    	// exit and hide icons come from the same image path.
    	pauseIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Pause.gif", "");
    	resumeIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Resume.gif", "");
    	launchIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Launch.gif", "");
    	removeCancelIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Remove.gif", "");
    	detailsIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Details.gif", "");
    	exitIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Close.gif", "");
    	hideIcon = ImageUtils.createAppletImageIcon("/com/akamai/dm/images/Close.gif", "");
    }
    
    // Sets the text, action and enabled state of all buttons from the status table
    public void setButtonsByStatus(int selectedLineStatus)
    {
    	// The status is used directly as a row index into ButtonsState, so it must lie within the
    	// table's rows; each column of that row holds one boolean, such as the pause/resume
    	// choice, the remove/cancel choice and each button's enabled flag.
    	setPauseResumeLaunchButton(selectedLineStatus, DMCodes.ButtonsState[selectedLineStatus][DMCodes.PRButtonState]);
    	setRemoveCancelButton(DMCodes.ButtonsState[selectedLineStatus][DMCodes.RCButton], 
    					DMCodes.ButtonsState[selectedLineStatus][DMCodes.RCButtonState]);
    	setDetailsButton(DMCodes.ButtonsState[selectedLineStatus][DMCodes.DetailsButtonState]);
    	setExitButton(DMCodes.ButtonsState[selectedLineStatus][DMCodes.CCButtonState]);
    	repaint();		
    }
    
    private void setPauseResumeLaunchButton(int status, boolean enableButton)
    {
   		pauseResumeLaunchButton.setEnabled(enableButton);
		pauseResumeLaunchButton.setFont(m_font);

    	// A completed download always turns the button into Launch, whatever the table's
    	// pause/resume column says; otherwise that column picks Resume or falls back to Pause.
    	if (status == DMCodes.SD_COMPLETED_OK)
    	{
    		pauseResumeLaunchButton.setToolTipText(m_DMCodes.DM_TT_LAUNCH);
       		pauseResumeLaunchButton.setActionCommand(LAUNCH_ACTION);    		
    		pauseResumeLaunchButton.setText(m_DMCodes.DM_BTN_LAUNCH);
    		pauseResumeLaunchButton.setIcon(launchIcon);
    	}
    	else if (DMCodes.ButtonsState[status][DMCodes.PRButton] == DMCodes.RESUME)
    	{
    		pauseResumeLaunchButton.setToolTipText(m_DMCodes.DM_TT_RESUME);
    		pauseResumeLaunchButton.setActionCommand(RESUME_ACTION);
			pauseResumeLaunchButton.setText(m_DMCodes.DM_BTN_RESUME);
			pauseResumeLaunchButton.setIcon(resumeIcon);
    	}
		else
		{
    		pauseResumeLaunchButton.setToolTipText(m_DMCodes.DM_TT_PAUSE);
    		pauseResumeLaunchButton.setActionCommand(PAUSE_ACTION);	
			pauseResumeLaunchButton.setText(m_DMCodes.DM_BTN_PAUSE);
			pauseResumeLaunchButton.setIcon(pauseIcon);
		}
    }
    
    private void setRemoveCancelButton(boolean removeOperation, boolean enableButton)
    {
    	removeCancelButton.setEnabled(enableButton);
		removeCancelButton.setFont(m_font);

    	// True in the table's remove/cancel column selects Remove and false selects Cancel; unlike
    	// the pause button, this one keeps the icon set in jbInit for both roles.
    	if (removeOperation)
    	{
			removeCancelButton.setToolTipText(m_DMCodes.DM_TT_REMOVE);    	  
			removeCancelButton.setText(m_DMCodes.DM_BTN_REMOVE);
			removeCancelButton.setActionCommand(REMOVE_ACTION);
    	}
    	else
    	{
			removeCancelButton.setToolTipText(m_DMCodes.DM_TT_CANCEL);    	    	
			removeCancelButton.setText(m_DMCodes.DM_BTN_CANCEL);
			removeCancelButton.setActionCommand(CANCEL_ACTION);
    	}    	
    }
    
    private void setExitButton(boolean enableButton)
    {
    	exitButton.setEnabled(enableButton);
    }

	private void setDetailsButton(boolean enableButton)
    {
    	detailsButton.setEnabled(enableButton);
    }

	/**
	 * A null version clears the label; otherwise the number is prefixed with v, so 2.1 becomes
	 * v2.1.
	 */
	private void setVersion(String versionNumber)
    {
    	if (versionNumber == null)
    		this.labelVersion.setText("");
    	else
    	{
    		StringBuffer sb = new StringBuffer("v");
    		this.labelVersion.setText(sb.append(versionNumber).toString());
    	}
    }

    /**
     * Only the label, tooltip and command change here; whether the button is enabled still comes
     * from the status table in setButtonsByStatus, and the icon stays the exit image.
     */
    public void setExitHideButton(boolean exitOperation)
    {
    	if (exitOperation)
    	{
			exitButton.setToolTipText(m_DMCodes.DM_TT_EXIT);		
			exitButton.setText(m_DMCodes.DM_BTN_EXIT);
			exitButton.setActionCommand(EXIT_ACTION);
    	}
    	else
    	{
			exitButton.setToolTipText(m_DMCodes.DM_TT_HIDE);		    	    	
			exitButton.setText(m_DMCodes.DM_BTN_HIDE);
			exitButton.setActionCommand(HIDE_ACTION);
    	}    	
    }

    public void setPauseResumeLaunchFocused()
    {
		// The mnemonic is set again before focusing; requestFocus(true) asks for temporary focus,
		// and requestFocusInWindow then asks for focus within the window.
		this.pauseResumeLaunchButton.setMnemonic(KeyEvent.VK_S);    	
		this.pauseResumeLaunchButton.requestFocus(true);
		this.pauseResumeLaunchButton.requestFocusInWindow();
    }

    public void setPauseResumeLaunchButtonEnabled(boolean enableOption)
    {
    	// This only toggles the enabled state; the next setButtonsByStatus call overwrites it from
    	// the table.
    	pauseResumeLaunchButton.setEnabled(enableOption);
    }
}
