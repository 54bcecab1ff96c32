package com.solnorel.ui.fileexplorer;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

/**
 * Class to delegate tree expansion events
 *
 */
class TreeExpansionHandler implements TreeExpansionListener{
  private FolderTreePanel folderTree;
  TreeExpansionHandler(FolderTreePanel folderTree){
    this.folderTree = folderTree;
  }

  /**
   * Forwarded to onTreeExpanded, which loads a folder's children on first expansion. Collapsing
   * needs no work.
   */
  public void treeExpanded(TreeExpansionEvent evt){
    folderTree.onTreeExpanded(evt);
  }

  public void treeCollapsed(TreeExpansionEvent evt){
    //nothing to do on collapse
  }
}
