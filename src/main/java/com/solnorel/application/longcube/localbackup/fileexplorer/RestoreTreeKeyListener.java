/*
 * Passes key presses and releases to the RestoreFolderTreePane given at construction; typed keys
 * keep the empty KeyAdapter behavior.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class RestoreTreeKeyListener extends KeyAdapter {
    private RestoreFolderTreePane pane;

    RestoreTreeKeyListener(RestoreFolderTreePane pane) {
        this.pane = pane;
    }

    public void keyPressed(KeyEvent event) {
        this.pane.keyPressed(event);
    }

    public void keyReleased(KeyEvent event) {
        this.pane.keyReleased(event);
    }
}
