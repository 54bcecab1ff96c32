/*
 * Passes both focus-gained and focus-lost events from the component it is registered on to the
 * matching methods of its owning FileExplorerPanel2.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler extends FocusAdapter
{
  private FileExplorerPanel2 owner;

  FocusHandler(FileExplorerPanel2 o)
  {
    super();
    owner = o;
  }

  @Override
  public void focusGained(FocusEvent e)
  {
    owner.onFocusGained(e);
  }

  @Override
  public void focusLost(FocusEvent e)
  {
    owner.onFocusLost(e);
  }
}
