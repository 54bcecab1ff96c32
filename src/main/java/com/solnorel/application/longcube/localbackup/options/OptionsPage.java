/*
 * Contract for a settings page: load, validate, apply, react to being shown, and supply a title.
 */
package com.solnorel.application.longcube.localbackup.options;

import javax.swing.JPanel;

public abstract class OptionsPage extends JPanel {

    public abstract void load();
    public abstract boolean isInputValid();
    public abstract boolean apply();
    public abstract void onShow();
    public abstract String getTitle();
}
