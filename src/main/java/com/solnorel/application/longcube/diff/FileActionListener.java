package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * FileActionListener
 */
class FileActionListener implements ActionListener {
  private FileSelectionDialog owner;

  FileActionListener(FileSelectionDialog f) {
    owner = f;
  }

  public void actionPerformed(ActionEvent e) {
    owner.compareFiles(e);
  }

}
