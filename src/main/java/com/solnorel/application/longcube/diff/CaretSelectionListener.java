package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class CaretSelectionListener implements CaretListener {
  private DiffWindow owner;

  CaretSelectionListener(DiffWindow f) {
    owner = f;
  }
  public void caretUpdate(CaretEvent e) {
    owner.onRightCaretMoved(e);
  }
}
