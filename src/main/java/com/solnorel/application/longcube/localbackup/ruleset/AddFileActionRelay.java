package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddFileActionRelay implements ActionListener
{
	private RuleEditor target = null;

	AddFileActionRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void actionPerformed(ActionEvent e)
	{
		target.onAddFile(e);
	}
}
