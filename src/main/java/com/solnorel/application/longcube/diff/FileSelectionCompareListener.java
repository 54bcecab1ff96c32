/*
 * Calls compareFiles on the FileSelectionDialog given to its constructor for every action event,
 * handing over the event unchanged.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * FileSelectionCompareListener
 */
class FileSelectionCompareListener implements ActionListener {
  private FileSelectionDialog owner;

  FileSelectionCompareListener(FileSelectionDialog f) {
    owner = f;
  }

  public void actionPerformed(ActionEvent e) {
    owner.compareFiles(e);
  }

}
