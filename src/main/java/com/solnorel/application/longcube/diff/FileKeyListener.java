package com.solnorel.application.longcube.diff;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FileKeyListener extends KeyAdapter {
  private FileSelectionDialog owner;

  FileKeyListener(FileSelectionDialog f) {
    owner = f;
  }

  public void keyPressed(KeyEvent e) {
    owner.onFile2KeyPressed(e);
  }

}
