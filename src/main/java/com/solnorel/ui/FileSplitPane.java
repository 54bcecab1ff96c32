package com.solnorel.ui;

import java.awt.Color;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The split pane between a folder tree and a file list.
 */
public class FileSplitPane extends JSplitPane
{
   public FileSplitPane()
   {
      setBorder(null);
   }

   /**
    * Sets the colour of the pane and of the divider between its two sides.
    */
   public void setSplitBackground(Color color)
   {
      setBackground(color);
      ((BasicSplitPaneUI) getUI()).getDivider().setBackground(color);
   }
}
