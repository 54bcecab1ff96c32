/*
 * Relays only key-typed events to the editor's onSizeKeyTyped; pressed and released events fall to
 * KeyAdapter's empty methods.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SizeValueKeyHandler extends KeyAdapter
{
	private RuleEditor target = null;

	SizeValueKeyHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void keyTyped(KeyEvent e)
	{
		target.onSizeKeyTyped(e);
	}
}
