/*
 * Forwards every item event from restoreRadio to onRestoreSelected on the BackupModePanel given to
 * the constructor.
 */
package com.solnorel.application.longcube.localbackup.options;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RestoreModeListener implements ItemListener {
    private BackupModePanel panel;
    
    RestoreModeListener(BackupModePanel backupModePanel) {
        panel = backupModePanel;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        panel.onRestoreSelected(itemEvent);
    }
}
