/*
 * Routes viewport clicks and presses to BackupVersionPanel's onViewportClicked and
 * onViewportPressed.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExplorerPaneClickListener extends MouseAdapter {
    private BackupVersionPanel pane;

    ExplorerPaneClickListener(BackupVersionPanel pane) {
        this.pane = pane;
    }

    public void mouseClicked(MouseEvent event) {
        this.pane.onViewportClicked(event);
    }
    /**
     * Releases, enters and exits keep the empty MouseAdapter defaults and are dropped.
     */
    public void mousePressed(MouseEvent event) {
        this.pane.onViewportPressed(event);
    }
}
