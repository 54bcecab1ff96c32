/*
 * Forwards every item state change, unchanged, to onSizeOperatorChanged on the RuleEditor given at
 * construction; it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RuleItemToggleHandler implements ItemListener {
	private RuleEditor delegate = null;
	
	RuleItemToggleHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void itemStateChanged(ItemEvent e) {
		delegate.onSizeOperatorChanged(e);
	}
}
