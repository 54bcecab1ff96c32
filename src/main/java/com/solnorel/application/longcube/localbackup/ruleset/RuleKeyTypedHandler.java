/*
 * Extends KeyAdapter so only keyTyped is handled; each typed key event goes unchanged to
 * onNameKeyTyped on the given RuleEditor.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RuleKeyTypedHandler extends KeyAdapter {
	private RuleEditor delegate = null;
	
	RuleKeyTypedHandler(RuleEditor parent) {
		delegate = parent;
	}
	public void keyTyped(KeyEvent e) {
		delegate.onNameKeyTyped(e);
	}
}
