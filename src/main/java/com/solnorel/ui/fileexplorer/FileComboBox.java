package com.solnorel.ui.fileexplorer;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JComboBox;

/**
* A fancy combo box to display a set of files in a drop down, and provides a location to enter/display
* filenames.
*/
public class FileComboBox extends JComboBox
{

  /**
   * Stays null while JComboBox's own constructor runs.
   */
  FileNameEditor editor;

  public FileComboBox()
  {
    // Assigned before initUi because setEditor and the key listener need it.
    this.editor = new FileNameEditor();
    initUi();
  }

  /**
  * Initialise the ui of this comboBox - specifically set the editor and cell renderer
  */
  private void initUi()
  {
    setRenderer(new FileCellRenderer());
    setEditor(editor);
    setEditable(true);
    // Enter commits the typed path, selecting it if it exists.
    editor.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent evt)
      {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
          commitEditorText(true);
      }
    });
  }

  /**
  * Passes the font on to the editor only
  */
  @Override
  public void setFont(Font font)
  {
    // JComboBox's constructor installs the look and feel, which calls setFont before editor is
    // assigned.
    if (editor != null)
    {
      editor.setFont(font);
    }
  }

  /**
  * Adds the typed path to the drop down if it names an existing file
  */
  public void commitEditorText(boolean triggerAction)
  {
    String fileName = editor.getText2();
    if (fileName != null)
    {
      fileName = fileName.trim();
      if (fileName != null)
      {
        File editValue = new File(fileName);
        // Nonexistent paths are ignored; the canonical path is used for the duplicate check.
        if (editValue.exists()) insertFile(editValue, triggerAction, true);
      }
    }
  }

  /**
  * Convenience method for adding a file to the top of the drop down.
  * @param file File being added
  */
  public void addFile(File file)
  {
    addFileWithSelect(file, false);
  }

  /**
  * Convenience method for adding a file to the top of the drop down.
  * @param file File being added
  * @param select If true, the drop down item is automatically 'selected'
  */
  public void addFileWithSelect(File file, boolean select)
  {
    // Absolute path is compared, not canonical.
    insertFile(file, select, false);
  }

  /**
  * Updates the display side of the combo box
  */
  public void updateEditor(File file, boolean select)
  {
    editor.showFile(file);
  }

  /**
  * Inserts an item at the top of the drop down unless its path is already listed.
  * @param file File being added
  * @param select If true, the drop down item is automatically 'selected'
  * @param isComparable If true the canonical path is used for the comparison, otherwise the absolute path
  */
  public void insertFile(File file, boolean select, boolean isComparable)
  {
    if (file == null)
    {
      return;
    }
    //If not already in the combo box:
    int itemCount = getItemCount();
    String path;
    if (isComparable)
    {
      try
      {
        path = file.getCanonicalPath();
      }
      catch (Exception e)
      {
        // getCanonicalPath can throw IOException; the absolute path is the fallback.
        path = file.getAbsolutePath();
      }
    }
    else
    {
      path = file.getAbsolutePath();
    }
    for (int x = 0; x < itemCount; x++)
    {
      // Matches against each item's getPath, so an existing path is selected rather than listed
      // twice.
      if (com.solnorel.util.FileUtil.isSamePath(path, ((File) getItemAt(x)).getPath()))
      {
        if (select)
        {
          setSelectedIndex(x);
          editor.showFile(file);
        }
        return;
      }
    }
    //We couldn't find an existing object and we must 'insert' it at top of list
    super.insertItemAt(file, 0);
    if (select)
    {
      setSelectedIndex(0);
      editor.showFile(file);
    }
  }

  /**
  * Sets the editor text to the file's absolute path
  */
  public void setEditorFile(File file)
  {
    if (file != null)
    {
      editor.setText2(file.getAbsolutePath());
    }
  }

  /**
  * Only adds items naming files that exist
  */
  @Override
  public void addItem(Object anObject)
  {
    if (anObject == null) return;
    // Existence is tested on toString, so a File item is checked by its own path.
    File f = new File(anObject.toString());
    if (f.exists())
    {
      super.addItem(anObject);
    }
  }

  /**
  * Only inserts files that do exist
  */
  @Override
  public void insertItemAt(Object anObject, int index)
  {
    // Null and nonexistent paths are dropped silently.
    if (anObject == null) return;
    File f = new File(anObject.toString());
    if (f.exists())
    {
      super.insertItemAt(anObject, index);
    }
  }

}
