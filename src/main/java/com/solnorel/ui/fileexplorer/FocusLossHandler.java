/*
 * Reacts only to focus loss, handing each such event to the owner's cancelEditingOnFocusLost; the
 * adapter ignores focus gains.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLossHandler extends FocusAdapter
{
  private FileExplorerPanel2 owner;

  FocusLossHandler(FileExplorerPanel2 o)
  {
    super();
    owner = o;
  }

  @Override
  public void focusLost(FocusEvent e)
  {
    owner.cancelEditingOnFocusLost(e);
  }
}
