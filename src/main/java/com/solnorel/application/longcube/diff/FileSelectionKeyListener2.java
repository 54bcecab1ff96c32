/*
 * Sends key presses to onFile2KeyPressed on the owning FileSelectionDialog; typed and released
 * keys are ignored.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FileSelectionKeyListener2 extends KeyAdapter {
  private FileSelectionDialog owner;

  FileSelectionKeyListener2(FileSelectionDialog f) {
    owner = f;
  }

  public void keyPressed(KeyEvent e) {
    owner.onFile2KeyPressed(e);
  }

}
