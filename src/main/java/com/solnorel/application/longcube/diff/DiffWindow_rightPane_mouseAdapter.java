/*
 * Sends mouse presses to onLeftMouseReleased and mouse releases to onRightMouseReleased on the
 * owning DiffWindow; all other mouse events are ignored.
 */
package com.solnorel.application.longcube.diff;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DiffWindow_rightPane_mouseAdapter extends MouseAdapter {
  private DiffWindow owner;

  DiffWindow_rightPane_mouseAdapter(DiffWindow f) {
    owner = f;
  }

  public void mousePressed(MouseEvent e) {
    owner.onLeftMouseReleased(e);
  }

  public void mouseReleased(MouseEvent e) {
    owner.onRightMouseReleased(e);
  }

}
