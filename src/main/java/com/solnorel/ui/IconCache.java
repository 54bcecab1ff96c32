package com.solnorel.ui;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Icons and type descriptions of drives, folders and files, kept once they
 * have been read from the system, so that entries that no longer exist (e.g.
 * in a backup) can be shown like the ones that do. Files are kept by their
 * extension. Until the system has given one, the look and feel's icons are
 * used. Also holds the selection colours of the file lists.
 */
public class IconCache {

   public static final Color SELECTION_BACKGROUND = UiColors.SELECTED_FOCUSED_BACKGROUND;
   public static final Color SELECTION_FOREGROUND = UiColors.SELECTED_FOCUSED_FOREGROUND;
   public static final Color INACTIVE_SELECTION_BACKGROUND = UiColors.SELECTED_UNFOCUSED_BACKGROUND;
   public static final Color INACTIVE_SELECTION_FOREGROUND = UiColors.SELECTED_UNFOCUSED_FOREGROUND;
   public static final Color selectionBackground = SELECTION_BACKGROUND;
   public static final Color selectionForeground = SELECTION_FOREGROUND;
   public static final Color inactiveSelectionBackground = INACTIVE_SELECTION_BACKGROUND;
   public static final Color inactiveSelectionForeground = INACTIVE_SELECTION_FOREGROUND;

   private static Icon driveIcon = null;
   private static Icon folderIcon = null;
   private static String driveType = null;
   private static String folderType = null;
   private static HashMap fileIcons = new HashMap();
   private static HashMap fileTypes = new HashMap();

   /** The extension of a file name, lower case, or "" when it has none. */
   private static String extension(String fileName) {
      int dot = fileName.lastIndexOf('.');
      return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
   }

   //-------------------------------------------------------------------------
   // icons

   public static synchronized Icon getDriveIcon() {
      return driveIcon != null ? driveIcon : UIManager.getIcon("FileView.hardDriveIcon");
   }

   public static synchronized Icon getFolderIcon() {
      return folderIcon != null ? folderIcon : UIManager.getIcon("FileView.directoryIcon");
   }

   public static Icon getFileIcon() {
      return UIManager.getIcon("FileView.fileIcon");
   }

   public static Icon getDefaultFileIcon() {
      return getFileIcon();
   }

   /** The icon kept for files with this name's extension, else the plain file icon. */
   public static synchronized Icon getFileIcon(String fileName) {
      Icon icon = (Icon) fileIcons.get(extension(fileName));
      return icon != null ? icon : getFileIcon();
   }

   public static Icon getIconForName(String fileName) {
      return getFileIcon(fileName);
   }

   public static synchronized void cacheDriveIcon(Icon icon) {
      driveIcon = icon;
   }

   public static synchronized void cacheFolderIcon(Icon icon) {
      folderIcon = icon;
   }

   public static synchronized void cacheFileIcon(String fileName, Icon icon) {
      fileIcons.put(extension(fileName), icon);
   }

   //-------------------------------------------------------------------------
   // type descriptions

   public static synchronized void cacheDriveType(String type) {
      driveType = type;
   }

   public static synchronized void cacheFolderType(String type) {
      folderType = type;
   }

   public static synchronized void cacheFileType(String fileName, String type) {
      fileTypes.put(extension(fileName), type);
   }

   /** The type kept for files with this name's extension, or null. */
   public static synchronized String getCachedFileType(String fileName) {
      return (String) fileTypes.get(extension(fileName));
   }

   /** The type kept for folders, or null. */
   public static synchronized String getCachedFolderType() {
      return folderType;
   }

   /** A type made from the extension, e.g. "PDF File", or "File" without one. */
   public static String getDefaultFileType(String fileName) {
      String extension = extension(fileName);
      return extension.length() == 0 ? "File" : extension.toUpperCase() + " File";
   }

   /** The type kept for files with this name's extension, else one made from the extension. */
   public static String getTypeDescription(String fileName) {
      String type = getCachedFileType(fileName);
      return type != null ? type : getDefaultFileType(fileName);
   }
}
