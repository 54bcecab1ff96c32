/*
 * Forwards OK button clicks to OptionsPanel.onOk, which checks and saves every opened settings
 * page.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkListener implements ActionListener
{
	private OptionsPanel owner;
	
	OkListener(OptionsPanel owner)
	{
		this.owner=owner;
	}
	
    public void actionPerformed(ActionEvent e)
	{
	    owner.onOk(e);
    }
}
