package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MoveDownActionRelay implements ActionListener
{
	private RuleEditor target = null;

	MoveDownActionRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void actionPerformed(ActionEvent e)
	{
		target.onMoveDown(e);
	}
}
