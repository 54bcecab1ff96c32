/*
 * Passes every item-state change of the diagnostics checkbox to its owning page's
 * onDiagnosticsToggled handler.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class DiagnosticsCheckListener implements ItemListener {
    private BackupOptionsPage owner;

    DiagnosticsCheckListener(BackupOptionsPage owner) {
        this.owner = owner;
    }

    public void itemStateChanged(ItemEvent e) {
        owner.onDiagnosticsToggled(e);
    }

}
