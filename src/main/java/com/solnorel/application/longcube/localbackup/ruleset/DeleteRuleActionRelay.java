package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteRuleActionRelay implements ActionListener
{
	private RuleEditor target = null;

	DeleteRuleActionRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void actionPerformed(ActionEvent e)
	{
		target.onDeleteRule(e);
	}
}
