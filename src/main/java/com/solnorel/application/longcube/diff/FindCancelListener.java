/*
 * Forwards Cancel button clicks to the owning FindDialog's onCancel, which disposes the dialog.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class FindCancelListener implements ActionListener {
  private FindDialog dialog;
  FindCancelListener(FindDialog dialog) {
    this.dialog = dialog;
  }
  public void actionPerformed(ActionEvent e) {
    dialog.onCancel(e);
  }
}
