/*
 * Forwards every action event, unchanged, to onRemoveFile on the RuleEditor given at construction;
 * it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RuleButtonHandler implements ActionListener {
	private RuleEditor delegate = null;
	
	RuleButtonHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void actionPerformed(ActionEvent e) {
		delegate.onRemoveFile(e);
	}
}
