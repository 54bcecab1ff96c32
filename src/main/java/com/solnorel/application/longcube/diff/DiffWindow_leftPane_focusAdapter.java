/*
 * Calls onLeftFocus on the owning DiffWindow when the component gains focus; focus loss does
 * nothing.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DiffWindow_leftPane_focusAdapter extends FocusAdapter {
  private DiffWindow owner;

  DiffWindow_leftPane_focusAdapter(DiffWindow f) {
    owner = f;
  }

  public void focusGained(FocusEvent e) {
    owner.onLeftFocus(e);
  }
}
