/*
 * Forwards export button clicks to HistoryPanel.exportHistory, which asks for an XML file and has
 * the backup log store write the history there.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExportHistoryListener implements ActionListener{

	private HistoryPanel panel;
	
	ExportHistoryListener(HistoryPanel panel){
		this.panel=panel;
	}
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		panel.exportHistory(e);
	}

}
