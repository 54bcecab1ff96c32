/*
 * Forwards the tree's focus events to the panel; losing focus ends arrow-key deferral and
 * navigates to any pending selection.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Simple class that delegates focus events to the FolderTreePanel.
 */
class TreeFocusAdapter extends FocusAdapter{
  private FolderTreePanel folderTree;
  TreeFocusAdapter(FolderTreePanel folderTree){
    this.folderTree = folderTree;
  }

  public void focusLost(FocusEvent e){
    folderTree.onFocusLost(e);
  }
  /**
   * Gaining focus has no effect.
   */
  public void focusGained(FocusEvent e){
    folderTree.onFocusGained(e);
  }
}
