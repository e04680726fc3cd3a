/*
 * Shows localized Swing dialogs for info, warning, error and fatal codes, and returns the user's
 * choice as one of this class's constants. showMessage looks up the text and dialog kinds for a
 * code in DMCodes tables. The show methods then set the language font, put the button labels into
 * the shared options field and open the dialog, and translateResponseCode maps the pressed button
 * index back to a constant. showOptionSelectMessage shows a radio-button list instead: the handler
 * listens to each button, so actionPerformed records the pick in selectedOption until OK closes
 * the dialog.
 */
package com.akamai.dm.queue;

import com.akamai.dm.util.DMCodes;
import com.akamai.dm.util.Log;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public class MessagesHandler implements ActionListener {
	/**
	 * Results of the code-driven dialogs; they match the option indices JOptionPane returns, with
	 * CLOSED for a dialog dismissed without a button.
	 */
	public static final int YES = 0;
	public static final int NO = 1;
	public static final int CANCEL = 2;
	public static final int CLOSED = -1;
	/**
	 * Results of showOptionSelectMessage, set by actionPerformed from the chosen radio button's
	 * label.
	 */
	public static final int OVERWRITE_FILES = 0;
	public static final int KEEP_EXISTING = 1;
	public static final int CHOOSE_ANOTHER_LOCATION = 2;
	private String m_language;
	private DMCodes m_DMCodes;
	private Font m_font;
	/**
	 * Labels of the current dialog, filled before each dialog opens and read again by
	 * translateResponseCode afterwards, so it must not be replaced between the two.
	 */
	private Object[] options;
	/**
	 * Written by actionPerformed while the radio dialog is open and returned by
	 * showOptionSelectMessage once OK is pressed.
	 */
	private int selectedOption = -1;

	public MessagesHandler(String language) {
		m_language = language;
		m_DMCodes = new DMCodes();
		// init must run before any lookup, because every message, title, button label and the font
		// come from this DMCodes instance.
		m_DMCodes.init(m_language);
		m_font = m_DMCodes.getFontForLanguage(m_language);
	}
	
	public int showMessage(int type, int errorCode, String source,
			Component parent) {
		return showMessage(type, errorCode, source, parent, null);
	}

	public int showMessage(int type, int errorCode, String source,
			Component parent, String overwriteText) {
		// The source argument is passed down but not read by any of the handlers.
		Log.info(MessagesHandler.class,"MessageHandler:"+errorCode+" type="+type);

		int rc = 0;
		// 0 = info, 1 = warning, 2 = error, 3 = fatal
		switch (type) {
		case DMCodes.TYPE_INFO:
			rc = handleInfoMessage(errorCode, source, parent, overwriteText);
			break;
			
		case DMCodes.TYPE_WARNING:
			rc = handleWarningMessage(errorCode, source, parent, overwriteText);
			break;

		case DMCodes.TYPE_ERROR:
			rc = handleErrorMessage(errorCode, source, parent, overwriteText);
			break;

		case DMCodes.TYPE_FATAL:
			rc = handleFatalMessage(errorCode, source, parent, overwriteText);
			break;
		// An unknown type shows no dialog and leaves rc at 0, which equals YES.
		default:
			break;
		}
		return rc;
	}

	private int handleInfoMessage(int errorCode, String source,
			Component parent, String overwriteText) {
		int selectedOp = 0;
		int optionType;
		int msgType;
		// A non-null overwriteText replaces the table text, but errorCode still selects the dialog
		// kinds, so it must be a valid index in both tables.
		String text = overwriteText;

		if (text == null) {
			text = m_DMCodes.InformationMsgs[errorCode];
		}
		// Each types row holds the message type at index 0 and the option type at index 1.
		optionType = m_DMCodes.InformationMsgsTypes[errorCode][1];
		msgType = m_DMCodes.InformationMsgsTypes[errorCode][0];
		selectedOp = showInfoMessage(text, optionType, msgType, parent);
		return selectedOp;

	}
	
	private int handleWarningMessage(int errorCode, String source,
			Component parent, String overwriteText) {
		int selectedOp = 0;
		int optionType;
		int msgType;
		String text = overwriteText;

		if (text == null) {
			text = m_DMCodes.WarningMsgs[errorCode];
		}
		optionType = m_DMCodes.WarningMsgsTypes[errorCode][1];
		msgType = m_DMCodes.WarningMsgsTypes[errorCode][0];
		selectedOp = showWarningMessage(text, optionType, msgType, parent);
		return selectedOp;

	}

	private int handleErrorMessage(int errorCode, String source,
			Component parent, String overwriteText) {
		int selectedOp = 0;
		int optionType;
		int msgType;
		String advice;
		String text = overwriteText;

		if (text == null) {
			text = m_DMCodes.ErrorMsgs[errorCode][0];
		}
		advice = m_DMCodes.ErrorMsgs[errorCode][1];
		// The advice line is always appended, even when overwriteText replaced the main text.
		text = text + "\n" + advice;
		optionType = m_DMCodes.ErrorMsgsTypes[errorCode][1];
		msgType = m_DMCodes.ErrorMsgsTypes[errorCode][0];

		selectedOp = showErrorMessage(text, optionType, msgType, parent);
		return selectedOp;

	}

	private int handleFatalMessage(int errorCode, String source,
			Component parent, String overwriteText) {
		int selectedOp = 0;
		int optionType;
		int msgType;
		String advice;
		String text = overwriteText;

		if (text == null) {
			text = m_DMCodes.FatalErrorMsgs[errorCode][0];
		}
		advice = m_DMCodes.FatalErrorMsgs[errorCode][1];
		text = text + "\n" + advice;
		optionType = m_DMCodes.FatalErrorMsgsTypes[errorCode][1];
		msgType = m_DMCodes.FatalErrorMsgsTypes[errorCode][0];

		selectedOp = showFatalMessage(text, optionType, msgType, parent);
		return selectedOp;

	}

	public int showInfoMessage(String message, int optionType, int msgType,
			Component parent) {
		// UIManager.put changes global defaults, so every later option pane in the application
		// also uses this language's font.
		UIManager.put("OptionPane.font", m_font);
		UIManager.put("OptionPane.buttonFont", m_font);
		UIManager.put("OptionPane.messageFont", m_font);
		// Must run before showOptionDialog: options[0] becomes the default button, and
		// translateResponseCode inspects options afterwards.
		getOptionsAccordingToType(optionType);
		return translateResponseCode(JOptionPane.showOptionDialog(parent,
				message, m_DMCodes.DM_MSG_TITLE, optionType, msgType, null,
				options, options[0]));
	}

	private int showWarningMessage(String message, int optionType, int msgType,
			Component parent) {
		UIManager.put("OptionPane.font", m_font);
		UIManager.put("OptionPane.buttonFont", m_font);
		UIManager.put("OptionPane.messageFont", m_font);
		// The labels are chosen from the original option type before it is swapped. Because custom
		// options are passed, the returned index is 0, 1 or 2 for overwrite, keep and choose,
		// matching OVERWRITE_FILES, KEEP_EXISTING and CHOOSE_ANOTHER_LOCATION.
		getOptionsAccordingToType(optionType);
		// 12 is the bundle overwrite/keep/choose type, shown as a three-button dialog
		if(optionType==DMCodes.TARGET_FILES_OF_BUNDLE_ALREADY_EXIST)
			optionType = JOptionPane.YES_NO_CANCEL_OPTION;
		return translateResponseCode(JOptionPane.showOptionDialog(parent,
				message, m_DMCodes.DM_WRN_TITLE, optionType, msgType, null,
				options, options[0]));
	}

	private int showErrorMessage(String message, int optionType, int msgType,
			Component parent) {
		UIManager.put("OptionPane.font", m_font);
		UIManager.put("OptionPane.buttonFont", m_font);
		UIManager.put("OptionPane.messageFont", m_font);
		getOptionsAccordingToType(optionType);
		return translateResponseCode(JOptionPane.showOptionDialog(parent,
				message, m_DMCodes.DM_ERR_TITLE, optionType, msgType, null,
				options, options[0]));
	}

	private int showFatalMessage(String message, int optionType, int msgType,
			Component parent) {
		UIManager.put("OptionPane.font", m_font);
		UIManager.put("OptionPane.buttonFont", m_font);
		UIManager.put("OptionPane.messageFont", m_font);
		getOptionsAccordingToType(optionType);
		return translateResponseCode(JOptionPane.showOptionDialog(parent,
				message, m_DMCodes.DM_FTL_TITLE, optionType, msgType, null,
				options, options[0]));
	}
	
    public int showOptionSelectMessage(int type,
    		int errorCode,
            Component parent,
            String overWriteWarning,
            String[] selectOptions)
	{
		JPanel warningMessagePanel = new JPanel();
		// selectOptions and overWriteWarning must be non-null, since both are dereferenced
		// immediately.
		int optionsCount = selectOptions.length; 
		
		warningMessagePanel.setLayout(new BoxLayout(warningMessagePanel, BoxLayout.Y_AXIS));
		
		// JLabel renders HTML only when the text starts with <html>, so line breaks are turned
		// into <p> tags. The trailing <p><p> leaves space above the radio buttons.
		StringBuffer sbfWarningMessage =
			new StringBuffer(overWriteWarning.replaceAll("\n","<p>"));
		sbfWarningMessage.insert(0,"<html>");
		sbfWarningMessage.append("<p><p></html>");
		JLabel warningMessage = new JLabel(sbfWarningMessage.toString());
		
		warningMessagePanel.add(warningMessage);
		
		ButtonGroup optionsGroup = new ButtonGroup();
		//Buttons belong to one group will exclude each other
		options = new JRadioButton[optionsCount];
		for (int i=0;i<optionsCount;i++)
		{	
			options[i] = new JRadioButton(selectOptions[i]);
			((JRadioButton)(options[i])).addActionListener(this);
			// A JRadioButton's action command defaults to its text, which is what actionPerformed
			// compares against the DMCodes labels.
			if (selectOptions[i].equals(m_DMCodes.DM_BTN_BUNDLE_KEEP_EXISTING))
			{
				((JRadioButton)(options[i])).setSelected(true);
			}  ///set default selection to keep existing
			optionsGroup.add(((JRadioButton)(options[i])));
			warningMessagePanel.add((JRadioButton)(options[i]));
		}
		// Set after the loop and regardless of whether a keep option was offered; if the user
		// never clicks, KEEP_EXISTING is returned.
		selectedOption = KEEP_EXISTING;  //KEEP_EXISTING is the default selection
		int dialogResponse = 0;
		
		//all selections are handled in the same way
		dialogResponse= 
			JOptionPane.showOptionDialog(
					parent, 
					warningMessagePanel,
					m_DMCodes.DM_MSG_TITLE, 
					JOptionPane.OK_CANCEL_OPTION,
					type, 
					null,
					null,
					null);
		// Cancel, Esc or closing the window all yield -1, discarding any radio choice.
		if (dialogResponse != JOptionPane.OK_OPTION)
			return -1;
		return selectedOption;
	}
    

	private int translateResponseCode(int rcJOptionPane) {
		int rc = 0;
		// showOptionDialog returns the index of the pressed custom option, so 0 also covers an OK
		// button.
		if (rcJOptionPane == JOptionPane.YES_OPTION)
			rc = YES;
		else if (rcJOptionPane == JOptionPane.NO_OPTION)
			// the second button is Cancel in an OK/Cancel dialog
			rc = options[1] == m_DMCodes.DM_BTN_CANCEL ? CANCEL : NO;
		else if (rcJOptionPane == JOptionPane.CANCEL_OPTION)
			rc = CANCEL;
		else if (rcJOptionPane == JOptionPane.CLOSED_OPTION)
			rc = CLOSED;
		return rc;
	}

	/**
	 * Fills the shared options field with localized labels. Any option type not listed falls back
	 * to a single OK button.
	 */
	private void getOptionsAccordingToType(int optionType) {
		switch (optionType) {
		case JOptionPane.OK_CANCEL_OPTION:
			options = new Object[2];
			options[0] = m_DMCodes.DM_BTN_OK;
			options[1] = m_DMCodes.DM_BTN_CANCEL;
			break;
			
		case JOptionPane.YES_NO_CANCEL_OPTION:
			options = new Object[3];
			options[0] = m_DMCodes.DM_BTN_YES;
			options[1] = m_DMCodes.DM_BTN_NO;
			options[2] = m_DMCodes.DM_BTN_CANCEL;
			break;
			
		case JOptionPane.YES_NO_OPTION:
			options = new Object[2];
			options[0] = m_DMCodes.DM_BTN_YES;
			options[1] = m_DMCodes.DM_BTN_NO;
			break;
			
		case DMCodes.TARGET_FILES_OF_BUNDLE_ALREADY_EXIST:
			options = new Object[3];
			options[0] = m_DMCodes.DM_BTN_BUNDLE_OVERWRITE_EXISTING;
			options[1] = m_DMCodes.DM_BTN_BUNDLE_KEEP_EXISTING;
			options[2] = m_DMCodes.DM_BTN_BUNDLE_CHOOSE_DIFFERENT_LOCATION;
			break;
			
		default:
			options = new Object[1];
			options[0] = m_DMCodes.DM_BTN_OK;
			break;
		}
	}

    /////////////////////////item handling functions
    public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		// Each clicked radio button is matched by its label. An unmatched command leaves
		// selectedOption unchanged.
		if (m_DMCodes.DM_BTN_BUNDLE_OVERWRITE_EXISTING.equals(actionCommand))
		{
			selectedOption = OVERWRITE_FILES;
		}
		else if (m_DMCodes.DM_BTN_BUNDLE_KEEP_EXISTING.equals(actionCommand))
		{
			selectedOption = KEEP_EXISTING;
		}
		else if (m_DMCodes.DM_BTN_BUNDLE_CHOOSE_DIFFERENT_LOCATION.equals(actionCommand))
		{
			selectedOption = CHOOSE_ANOTHER_LOCATION;
		}
	}


}
