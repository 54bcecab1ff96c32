/*
 * Calls the BackupFolderTreePane before a tree node expands and lets collapses pass unchanged.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

class BackupTreeWillExpandListener implements TreeWillExpandListener {
    private BackupFolderTreePane pane;

    BackupTreeWillExpandListener(BackupFolderTreePane pane) {
        this.pane = pane;
    }

    public void treeWillExpand(TreeExpansionEvent event) {
        // A veto thrown by the pane is caught and printed here, so it never reaches the tree and
        // the expansion goes ahead.
        try {
            this.pane.treeWillExpand(event);
        } catch (ExpandVetoException e) {
            e.printStackTrace();
        }

    }

    public void treeWillCollapse(TreeExpansionEvent event) {
    }
}
