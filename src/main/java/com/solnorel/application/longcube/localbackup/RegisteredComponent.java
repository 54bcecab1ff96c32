package com.solnorel.application.longcube.localbackup;

/**
 * <p>Title: RegisteredComponent</p>
 * <p>Description: A component which registers itself with the DatabaseHelper when it is
 * created and is then notified to refresh.</p>
 */

public abstract class RegisteredComponent {

	/**
	 * Registration runs in this constructor, before any subclass fields are initialized.
	 */
	public RegisteredComponent() {
		DatabaseHelper.register(this);
	}

	/**
	 * This method is called to notify a registered component that it should refresh.
	 */

	public abstract void refresh();
}
