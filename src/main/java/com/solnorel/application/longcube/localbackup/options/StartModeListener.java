/*
 * Forwards every item event from startRadio to onStartSelected on the BackupModePanel given to the
 * constructor.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StartModeListener implements ItemListener {
    private BackupModePanel panel;
    
    StartModeListener(BackupModePanel backupModePanel) {
        panel = backupModePanel;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        panel.onStartSelected(itemEvent);
    }
}
