/*
 * Forwards an action event to VersionsDialog.compareWithNext, keeping the handling inside the
 * dialog this listener was built for.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelDActionListener implements ActionListener {
	private VersionsDialog owner;

	PanelDActionListener(VersionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.owner.compareWithNext(event);
	}
}
