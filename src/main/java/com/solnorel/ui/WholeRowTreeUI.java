/*
 * Bounds come from the layout cache and then take the installed tree's full width, shifted down by
 * the top inset.
 */
package com.solnorel.ui;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Tree UI whose path bounds span the whole width of the tree.
 */
public class WholeRowTreeUI extends BasicTreeUI
{
   public Rectangle getPathBounds(JTree t, TreePath path)
   {
      // Returns null when the tree or the layout cache is missing, and wholeRowBounds passes on
      // null when the path has no bounds.
      if (t != null && treeState != null)
      {
         return wholeRowBounds(path, t.getInsets(), new Rectangle());
      }
      return null;
   }

   private Rectangle wholeRowBounds(TreePath path,
                                    Insets insets, Rectangle result)
   {
      result = treeState.getBounds(path, result);
      if (result != null)
      {
         // Example: a cached y of 40 with a top inset of 2 gives y 42, and the cached x is kept.
         result.width = tree.getWidth();
         result.y += insets.top;
      }
      return result;
   }
}
