/*
 * Calls onFile2FocusGained on the owning FileSelectionDialog when the component gains focus; focus
 * loss does nothing.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FileSelectionFocusListener2 extends FocusAdapter {
  private FileSelectionDialog owner;

  FileSelectionFocusListener2(FileSelectionDialog f) {
    owner = f;
  }

  public void focusGained(FocusEvent e) {
    owner.onFile2FocusGained(e);
  }

}
