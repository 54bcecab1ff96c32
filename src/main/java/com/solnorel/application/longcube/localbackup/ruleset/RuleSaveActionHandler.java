/*
 * Forwards every action event, unchanged, to onMoveUp on the RuleEditor given at construction; it
 * keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RuleSaveActionHandler implements ActionListener {
	private RuleEditor delegate = null;
	
	RuleSaveActionHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void actionPerformed(ActionEvent e) {
		delegate.onMoveUp(e);
	}
}
