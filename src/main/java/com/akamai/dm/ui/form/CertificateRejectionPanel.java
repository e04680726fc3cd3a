/*
 * Shows a 650 by 150 panel, with no layout manager, that holds a localized insufficient-privileges
 * message and an OK button whose clicks go to the caller's listener. The message's newlines become
 * <br> tags inside an <html> wrapper, because a JLabel only breaks lines when it renders HTML.
 */
package com.akamai.dm.ui.form;

import com.akamai.dm.util.DMCodes;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CertificateRejectionPanel extends JPanel 
{
	public CertificateRejectionPanel(ActionListener buttonListener, String language) 
	{
		super();
		setLayout(null);
		setBounds(0, 0, 650, 150);
		DMCodes m_DMCodes = new DMCodes();
		m_DMCodes.init(language);
        
        JButton okBtn = new JButton(m_DMCodes.DM_BTN_OK);
		okBtn.addActionListener(buttonListener);
		JLabel label = new JLabel();
		String strText = m_DMCodes.InformationMsgs[DMCodes.INSUFFICIENT_PRIVILEGES];
		strText.replaceAll("\n","<br>");

		StringBuffer sbfText = new StringBuffer().append("<html>");
		sbfText.append(strText.replaceAll("\n", "<br>"));
		sbfText.append("</html>");
		label.setText(sbfText.toString());		
		label.setBounds(100, 25, 400, 90);
		
		label.setAutoscrolls(true);
		okBtn.setBounds(275, 105, 70, 40);
		
		add(label);
		add(okBtn);
		this.setVisible(true);		
	}
}
