/*
 * Forwards every action event, unchanged, to onPickDate on the RuleEditor given at construction;
 * it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RuleMenuActionHandler implements ActionListener {
	private RuleEditor delegate = null;

	RuleMenuActionHandler(RuleEditor source) {
		delegate = source;
	}
	public void actionPerformed(ActionEvent e) {
		delegate.onPickDate(e);
	}
}
