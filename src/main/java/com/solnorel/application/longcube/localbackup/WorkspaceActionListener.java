/*
 * Forwards an action event to RestoreDialog.onRestore, keeping the handling inside the dialog this
 * listener was built for.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WorkspaceActionListener implements ActionListener {
	private RestoreDialog owner;

	WorkspaceActionListener(RestoreDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		this.owner.onRestore(event);
	}
}
