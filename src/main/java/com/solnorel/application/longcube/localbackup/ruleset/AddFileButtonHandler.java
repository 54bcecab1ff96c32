/*
 * Passes every action event it receives straight to onAddFile of the RuleEditor given at
 * construction, unchanged and with nothing done first.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddFileButtonHandler implements ActionListener
{
	private RuleEditor target = null;

	AddFileButtonHandler(RuleEditor target)
	{
		this.target = target;
	}
	public void actionPerformed(ActionEvent e)
	{
		target.onAddFile(e);
	}
}
