/*
 * Relays focus lost and focus gained events to the RestoreFolderTreePane methods of the same
 * names, as BackupTreeFocusListener does for the backup tree.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RestoreTreeFocusListener extends FocusAdapter {
    private RestoreFolderTreePane pane;

    RestoreTreeFocusListener(RestoreFolderTreePane pane) {
        this.pane = pane;
    }

    public void focusLost(FocusEvent event) {
        this.pane.focusLost(event);
    }

    public void focusGained(FocusEvent event) {
        this.pane.focusGained(event);
    }
}
