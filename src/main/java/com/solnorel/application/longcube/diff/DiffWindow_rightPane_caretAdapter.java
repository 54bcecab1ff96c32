/*
 * Relays each caret update of the component it listens to into onRightCaretMoved on the owning
 * DiffWindow.
 */
package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class DiffWindow_rightPane_caretAdapter implements CaretListener {
  private DiffWindow owner;

  DiffWindow_rightPane_caretAdapter(DiffWindow f) {
    owner = f;
  }
  public void caretUpdate(CaretEvent e) {
    owner.onRightCaretMoved(e);
  }
}
