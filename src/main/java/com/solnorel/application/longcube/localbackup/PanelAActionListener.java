/*
 * Forwards an action event to VersionsDialog.restore, keeping the handling inside the dialog this
 * listener was built for.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelAActionListener implements ActionListener {
	private VersionsDialog owner;

	PanelAActionListener(VersionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.owner.restore(event);
	}
}
