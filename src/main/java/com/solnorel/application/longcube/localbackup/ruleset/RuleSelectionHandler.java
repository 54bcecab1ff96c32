/*
 * Forwards every list selection event, unchanged, to onFileListSelectionChanged on the RuleEditor
 * given at construction; it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RuleSelectionHandler implements ListSelectionListener {
	private RuleEditor delegate = null;
	
	RuleSelectionHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void valueChanged(ListSelectionEvent e) {
		delegate.onFileListSelectionChanged(e);
	}
}
