/*
 * Forwards every item state change, unchanged, to onCaseSensitiveChanged on the RuleEditor given
 * at construction; it keeps no other state.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RuleItemCheckHandler implements ItemListener {
	private RuleEditor delegate = null;
	
	RuleItemCheckHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void itemStateChanged(ItemEvent e) {
		delegate.onCaseSensitiveChanged(e);
	}
}
