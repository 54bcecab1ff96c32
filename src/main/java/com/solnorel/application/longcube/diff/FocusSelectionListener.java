package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusSelectionListener extends FocusAdapter {
  private DiffWindow owner;

  FocusSelectionListener(DiffWindow f) {
    owner = f;
  }

  public void focusGained(FocusEvent e) {
    owner.onRightFocus(e);
  }

}
