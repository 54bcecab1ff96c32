/*
 * Forwards Swing tree expansion events to the owning BackupFolderTreePane, which handles expanded
 * nodes.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class BackupTreeExpansionListener implements TreeExpansionListener {
    private BackupFolderTreePane pane;

    BackupTreeExpansionListener(BackupFolderTreePane pane) {
        this.pane = pane;
    }

    public void treeExpanded(TreeExpansionEvent event) {
        this.pane.treeExpanded(event);
    }

    /**
     * Collapse events are ignored; nothing is forwarded to the pane.
     */
    public void treeCollapsed(TreeExpansionEvent event) {
    }
}
