package com.solnorel.application.longcube.diff;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class CaretUpdateListener implements CaretListener {
  private DiffWindow owner;

  CaretUpdateListener(DiffWindow f) {
    owner = f;
  }

  public void caretUpdate(CaretEvent e) {
    owner.onLeftCaretMoved(e);
  }

}
