/*
 * Forwards focus-gained events from the find text field to FindDialog.onFocusGained, which selects
 * all its text.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

  class FindFocusListener extends FocusAdapter {
	  private FindDialog dialog;
	  FindFocusListener(FindDialog dialog) {
    this.dialog = dialog;
  }
  public void focusGained(FocusEvent e) {
    dialog.onFocusGained(e);
  }
}
