/*
 * Forwards tree expansion events to the RestoreFolderTreePane given at construction.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class RestoreTreeExpansionListener implements TreeExpansionListener {
    private RestoreFolderTreePane pane;

    RestoreTreeExpansionListener(RestoreFolderTreePane pane) {
        this.pane = pane;
    }

    public void treeExpanded(TreeExpansionEvent event) {
        this.pane.treeExpanded(event);
    }

    /**
     * Collapse events are dropped without reaching the pane.
     */
    public void treeCollapsed(TreeExpansionEvent event) {
    }
}
