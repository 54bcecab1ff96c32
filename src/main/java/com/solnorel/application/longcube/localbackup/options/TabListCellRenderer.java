/*
 * Renders each tab list entry with one reused label whose text is the entry's toString, and draws
 * a stretched background image behind selected entries. getListCellRendererComponent sets the
 * text, the highlight flag and the foreground colour for one cell, and paintComponent uses that
 * flag when the label is painted.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TabListCellRenderer extends JLabel
  implements ListCellRenderer
{
  ImageIcon backgroundIcon = new ImageIcon(LocalBackupMain.class.getResource("img/selected_tab_bg.png"));

  private boolean highlighted = false;

  public TabListCellRenderer() {
    this.setPreferredSize(new Dimension(100, 25));
    this.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
  }
  @Override
  public void paintComponent(Graphics g) {
    // The image is drawn before super.paintComponent so the text lands on top of it. It is
    // stretched to the label's current size.
    if ((this.highlighted) && 
      (this.backgroundIcon != null)) {
      Dimension size = getSize();
      g.drawImage(this.backgroundIcon.getImage(), 0, 0, size.width, size.height, this);
    }

    super.paintComponent(g);
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    this.setText(value.toString());
    this.setHighlighted(isSelected);

    if (isSelected)
      this.setForeground(list.getSelectionForeground());
    else {
      this.setForeground(list.getForeground());
    }
    return this;
  }
}
