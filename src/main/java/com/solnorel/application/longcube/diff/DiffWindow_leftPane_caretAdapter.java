/*
 * Relays each caret update of the component it listens to into onLeftCaretMoved on the owning
 * DiffWindow.
 */
package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class DiffWindow_leftPane_caretAdapter implements CaretListener {
  private DiffWindow owner;

  DiffWindow_leftPane_caretAdapter(DiffWindow f) {
    owner = f;
  }

  public void caretUpdate(CaretEvent e) {
    owner.onLeftCaretMoved(e);
  }

}
