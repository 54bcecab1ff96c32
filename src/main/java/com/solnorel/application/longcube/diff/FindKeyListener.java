/*
 * Passes key presses in the find text field to FindDialog.onKeyPressed, where Enter starts a
 * search.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

  class FindKeyListener extends KeyAdapter {
  private FindDialog dialog;
  FindKeyListener(FindDialog dialog) {
    this.dialog = dialog;
  }
  public void keyPressed(KeyEvent e) {
    dialog.onKeyPressed(e);
  }
}
