package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusGainedListener extends FocusAdapter {
  private DiffWindow owner;

  FocusGainedListener(DiffWindow f) {
    owner = f;
  }

  public void focusGained(FocusEvent e) {
    owner.onLeftFocus(e);
  }
}
