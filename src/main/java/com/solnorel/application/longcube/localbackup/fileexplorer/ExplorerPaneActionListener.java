/*
 * Sends every action event to BackupVersionPanel.onOpenBackup, the same routing
 * ExplorerActionListener gives FileListPane, without looking at the action command.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExplorerPaneActionListener implements ActionListener {
    private BackupVersionPanel pane;

    ExplorerPaneActionListener(BackupVersionPanel pane) {
        this.pane = pane;
    }

    public void actionPerformed(ActionEvent event) {
        this.pane.onOpenBackup(event);
    }
}
