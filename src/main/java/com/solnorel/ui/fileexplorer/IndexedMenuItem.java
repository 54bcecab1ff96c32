/*
 * Menu item that carries an integer index, set at construction, which listeners can read back
 * through getIndex.
 */
package com.solnorel.ui.fileexplorer;

import javax.swing.JMenuItem;

public class IndexedMenuItem extends JMenuItem
{

  /**
  * Index carried by this item
  */
  int index = -1;

  public IndexedMenuItem(String name, int index)
  {
    super(name);
    this.index = index;
  }

  public int getIndex()
  {
    return index;
  }
}
