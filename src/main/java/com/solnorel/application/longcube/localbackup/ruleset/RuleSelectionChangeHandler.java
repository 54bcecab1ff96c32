/*
 * Forwards every list selection event, unchanged, to onRuleSelected on the RuleEditor given at
 * construction; it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RuleSelectionChangeHandler implements ListSelectionListener {
	private RuleEditor delegate = null;
	
	RuleSelectionChangeHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void valueChanged(ListSelectionEvent e) {
		delegate.onRuleSelected(e);
	}
}
