package com.solnorel.application.longcube.localbackup.ruleset;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DateKeyRelay extends KeyAdapter
{
	private RuleEditor target = null;

	DateKeyRelay(RuleEditor target)
	{
		this.target = target;
	}
	public void keyTyped(KeyEvent e)
	{
		target.onDateKeyTyped(e);
	}
}
