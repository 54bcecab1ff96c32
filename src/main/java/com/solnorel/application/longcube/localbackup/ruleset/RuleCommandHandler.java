/*
 * Forwards every action event, unchanged, to onOk on the RuleEditor given at construction; it
 * keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RuleCommandHandler implements ActionListener {
	private RuleEditor delegate = null;
	
	RuleCommandHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void actionPerformed(ActionEvent e) {
		delegate.onOk(e);
	}
}
