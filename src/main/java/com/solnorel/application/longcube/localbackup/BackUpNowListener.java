/*
 * Forwards clicks on the "back up now" button to the panel's onBackUpNowClicked handler, passing
 * the event through.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackUpNowListener implements ActionListener
{
	private BackupSelectionPanel panel = null;
	BackUpNowListener(BackupSelectionPanel panel)
	{
		this.panel = panel;
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		panel.onBackUpNowClicked(event);
	}
}
