package com.solnorel.ui;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that can show the cell's text as its tool tip only
 * when the column is too narrow to show all of it. The renderers turn this on
 * under different names (setColumnToolTipEnabled, setHighlighting,
 * setDecorated, setCellTooltip) and read the flag of the same name.
 */
public class BaseCellRenderer extends DefaultTableCellRenderer {

   protected boolean columnToolTipEnabled = false;
   protected boolean columnToolTip = false;
   protected boolean columnToolTips = false;
   protected boolean cellTooltip = false;

   public void setColumnToolTipEnabled(boolean enabled) {
      columnToolTipEnabled = enabled;
   }

   public void setHighlighting(boolean enabled) {
      columnToolTip = enabled;
   }

   public void setDecorated(boolean enabled) {
      columnToolTips = enabled;
   }

   public void setCellTooltip(boolean enabled) {
      cellTooltip = enabled;
   }

   /**
    * Sets the tool tip to the text set on this renderer when that text is
    * wider than the given column of the table, and removes it otherwise.
    */
   public void updateColumnToolTip(JTable table, int column) {
      int width = table.getColumnModel().getColumn(column).getWidth();
      if (getPreferredSize().width > width)
         setToolTipText(getText());
      else
         setToolTipText(null);
   }

   public void updateCellTooltip(JTable table, int column) {
      updateColumnToolTip(table, column);
   }
}
