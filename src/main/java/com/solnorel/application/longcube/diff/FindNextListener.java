/*
 * Forwards Find Next button clicks to FindDialog.onFindNext, which runs the same search as
 * pressing Enter.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class FindNextListener implements ActionListener {
  private FindDialog dialog;
  FindNextListener(FindDialog dialog) {
    this.dialog = dialog;
  }
  public void actionPerformed(ActionEvent e) {
    dialog.onFindNext(e);
  }
}
