/*
 * Calls onRightFocus on the owning DiffWindow when the component gains focus; focus loss does
 * nothing.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DiffWindow_rightPane_focusAdapter extends FocusAdapter {
  private DiffWindow owner;

  DiffWindow_rightPane_focusAdapter(DiffWindow f) {
    owner = f;
  }

  public void focusGained(FocusEvent e) {
    owner.onRightFocus(e);
  }

}
