/*
 * Swing button for a download panel that builds each tooltip with the panel's language font, so
 * tooltip text renders in that font.
 */
package com.akamai.dm.ui.form;

import javax.swing.JButton;
import javax.swing.JToolTip;

final class CloseExitButton extends JButton {

	final SingleDownloadPanel panel;
	
	CloseExitButton(SingleDownloadPanel panel){
		super();
		this.panel = panel;	
	}

    public JToolTip createToolTip(){        
        JToolTip tt = new JToolTip();
        tt.setFont(panel.m_font);
        return tt;
        }
    
}
