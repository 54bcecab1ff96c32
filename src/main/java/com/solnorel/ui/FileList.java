/*
 * Keeps File objects in the model this list displays; getFiles returns them in list order as an
 * array.
 */
package com.solnorel.ui;

import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * A list of files and folders, shown by their paths.
 */
public class FileList extends JList
{
   DefaultListModel model = new DefaultListModel();

   public FileList()
   {
      setModel(model);
   }

   public void addFile(File file)
   {
      model.addElement(file);
   }

   public void removeAt(int index)
   {
      model.remove(index);
   }

   public void clearFiles()
   {
      model.clear();
   }

   public File[] getFiles()
   {
      // Sized to the model, so copyInto fills each slot; an empty list gives an empty array.
      File[] files = new File[model.size()];
      model.copyInto(files);
      return files;
   }
}
