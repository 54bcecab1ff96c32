/*
 * Forwards an action event to VersionsDialog.compareWithPrevious, keeping the handling inside the
 * dialog this listener was built for.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelCActionListener implements ActionListener {
	private VersionsDialog owner;

	PanelCActionListener(VersionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.owner.compareWithPrevious(event);
	}
}
