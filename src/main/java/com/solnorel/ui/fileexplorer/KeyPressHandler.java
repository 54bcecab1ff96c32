/*
 * Passes every key press, unfiltered, to the owner's stopEditingOnEnter, so any check on the key
 * happens there.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyPressHandler extends KeyAdapter
{
  private FileExplorerPanel2 owner;

  KeyPressHandler(FileExplorerPanel2 o)
  {
    super();
    owner = o;
  }

  @Override
  public void keyPressed(KeyEvent e) {
      owner.stopEditingOnEnter(e);
  }
}
