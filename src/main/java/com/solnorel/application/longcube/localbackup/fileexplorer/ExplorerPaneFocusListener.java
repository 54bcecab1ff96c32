/*
 * Forwards focus gained and focus lost events to the BackupVersionPanel given at construction,
 * mirroring ExplorerFocusListener for FileListPane.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ExplorerPaneFocusListener extends FocusAdapter {
    private BackupVersionPanel pane;

    ExplorerPaneFocusListener(BackupVersionPanel pane) {
        this.pane = pane;
    }

    public void focusGained(FocusEvent event) {
        this.pane.onFocusGained(event);
    }

    public void focusLost(FocusEvent event) {
        this.pane.onFocusLost(event);
    }
}
