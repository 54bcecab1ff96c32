package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FileFocusListener extends FocusAdapter {
  private FileSelectionDialog owner;

  FileFocusListener(FileSelectionDialog f) {
    owner = f;
  }

  public void focusGained(FocusEvent e) {
    owner.onFile2FocusGained(e);
  }

}
