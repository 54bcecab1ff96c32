/*
 * Forwards refresh button clicks to HistoryPanel.refreshHistory, which rereads the backup log only
 * when its update stamp has changed.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshHistoryListener implements ActionListener{

	private HistoryPanel panel;
	
	RefreshHistoryListener(HistoryPanel panel){
		this.panel=panel;
	}
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		panel.refreshHistory(e);
	}

}
