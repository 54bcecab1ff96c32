/*
 * Passes key press and key release events to the BackupFolderTreePane given at construction; typed
 * keys keep the empty KeyAdapter behavior.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class BackupTreeKeyListener extends KeyAdapter {
    private BackupFolderTreePane pane;

    BackupTreeKeyListener(BackupFolderTreePane pane) {
        this.pane = pane;
    }

    public void keyPressed(KeyEvent event) {
        this.pane.keyPressed(event);
    }

    public void keyReleased(KeyEvent event) {
        this.pane.keyReleased(event);
    }
}
