/*
 * Relays focus gained and focus lost events to the BackupFolderTreePane passed at construction,
 * each to the pane method of the same name.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class BackupTreeFocusListener extends FocusAdapter {
    private BackupFolderTreePane pane;

    BackupTreeFocusListener(BackupFolderTreePane pane) {
        this.pane = pane;
    }

    public void focusLost(FocusEvent event) {
        this.pane.focusLost(event);
    }

    public void focusGained(FocusEvent event) {
        this.pane.focusGained(event);
    }
}
