/*
 * Renders each list entry as a File. It sets the platform icon from a shared JFileChooser, copies
 * the list's selection or normal colours and font, and then chooses the text to show.
 */
package com.solnorel.ui.fileexplorer;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JList;

import com.solnorel.ui.FileBrowserPanel;

//Cell renderer showing a file's icon and its full path (drives and the desktop by name)
public class FileCellRenderer extends javax.swing.DefaultListCellRenderer
{

  /**
   * A single JFileChooser is shared by all instances and supplies icons, drive checks and display
   * names.
   */
  private static final JFileChooser s_ui = new JFileChooser();

  @Override
  public Component getListCellRendererComponent(JList list, Object o, int param, boolean selected, boolean hasFocus)
  {
    File f = (File) o;
    try
    {
      // A null value throws NullPointerException here and the catch swallows it, so a null entry
      // still reaches the empty-text branch below.
      if (f.exists())
      {
        setIcon(s_ui.getIcon(f));
      }
    }
    catch (Exception ex)
    {
      // Ignore
    }

    if (selected)
    {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    }
    else
    {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }
    setFont(list.getFont());

    if (o instanceof Icon)
    {
      setIcon((Icon) o);
    }
    else if (o == null)
    {
      setText("");
    }
    else
    {
      // The desktop folder is matched by reference, so only that exact File object is shown by
      // name; a different File with the same path is shown as a path.
      if (f.exists() && (s_ui.getFileSystemView().isDrive(f) || f == FileBrowserPanel.getDesktopFolder()))
      {
        setText(s_ui.getName(f));
      }
      else
      {
        setText(f.getPath());
      }
    }
    return this;
  }
}
