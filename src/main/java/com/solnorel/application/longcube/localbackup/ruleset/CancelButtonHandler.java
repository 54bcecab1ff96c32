/*
 * Passes every action event it receives straight to onCancel of the RuleEditor given at
 * construction, unchanged and with nothing done first.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonHandler implements ActionListener
{
	private RuleEditor target = null;

	CancelButtonHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void actionPerformed(ActionEvent e)
	{
		target.onCancel(e);
	}
}
