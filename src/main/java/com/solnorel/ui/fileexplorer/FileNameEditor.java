package com.solnorel.ui.fileexplorer;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import com.solnorel.ui.FileBrowserPanel;

import sun.awt.shell.ShellFolder;

/**
* Combo box editor that shows a file's path or display name together with its icon
*/
public class FileNameEditor extends com.solnorel.ui.FileComboEditor
{

  /**
  * Shows the file in the editor: the desktop folder by its display name, other files by canonical path,
  * then sets the icon if the file exists
  */
  public void showFile(java.io.File itemFile)
  {
    String str = null;
    try
    {
      // Identity comparison: only the exact desktop folder instance gets its display name.
      if (itemFile == FileBrowserPanel.getDesktopFolder())
      {
        str = FileSystemView.getFileSystemView().getSystemDisplayName(itemFile);
      }
      else
      {
        str = itemFile.getCanonicalPath();
      }
    }
    catch (Exception ex)
    {
      // Try a workaround for Canonical path failure
      ShellFolder shellFolder = null;
      try
      {
        // Floppy drives are never looked up as shell folders; they fall through to the absolute
        // path.
        if (!FileSystemView.getFileSystemView().isFloppyDrive(itemFile))
        {
          try
          {
            shellFolder = ShellFolder.getShellFolder(itemFile);
          }
          catch (Exception ex2)
          {
            // Ignore
          }
        }
      }
      catch (Exception ex2)
      {
        // Ignore
      }
      // A resolvable shell folder shows its display name instead of a path.
      if (shellFolder != null)
      {
        str = FileSystemView.getFileSystemView().getSystemDisplayName(itemFile);
      }
      else
      {
        str = itemFile.getAbsolutePath();
      }
    }
    textField.setText(str);
    // Clears any selection and shows the start of a long path.
    textField.select(0, 0);
    textField.setCaretPosition(0);
    if (itemFile.exists())
    {
      Icon icon = fileChooser.getIcon(itemFile);
      iconLabel.setIcon(icon);
    }
    else
    {
      // Clears the icon so a missing file does not keep the previous file's icon.
      iconLabel.setIcon(null);
    }
  }

}
