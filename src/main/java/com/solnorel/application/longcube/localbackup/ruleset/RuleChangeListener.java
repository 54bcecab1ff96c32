/*
 * A single no-argument callback, onChange, for being told of a change.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

public interface RuleChangeListener {
	public abstract void onChange();
}
