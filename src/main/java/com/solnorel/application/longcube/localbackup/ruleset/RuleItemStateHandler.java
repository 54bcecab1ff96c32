/*
 * Forwards every item state change, unchanged, to onNameOperatorChanged on the RuleEditor given at
 * construction; it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RuleItemStateHandler implements ItemListener {
	private RuleEditor delegate = null;
	
	RuleItemStateHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void itemStateChanged(ItemEvent e) {
		delegate.onNameOperatorChanged(e);
	}
}
