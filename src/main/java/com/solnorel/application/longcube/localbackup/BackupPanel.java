/*
 * Swing panel that shows a folder tree beside a file list in a white split pane and keeps both on
 * one current directory. setDirectory pushes each new directory to the tree and the list under a
 * wait cursor, and the refresh methods forward to the two panes. getDefaultDirectory caches, in a
 * static field, the parent shell folder of the first non-floppy root.
 */
package com.solnorel.application.longcube.localbackup;

import com.solnorel.application.longcube.localbackup.fileexplorer.BackupFolderTreePane;
import com.solnorel.application.longcube.localbackup.fileexplorer.FileListPane;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.FileSplitPane;
import com.solnorel.ui.WaitCursor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javax.swing.JPanel;

import sun.awt.shell.ShellFolder;

public class BackupPanel extends JPanel {
    // The default directory
    public static File defaultDirectory = null;

    // The panel's current directory
    File currentDirectory = null;

    long timestamp = 0;

    // On-screen components
    BorderLayout layout = new BorderLayout();
    FileSplitPane splitPane = new FileSplitPane();
    /**
     * Both panes are built during field initialization with a reference to this panel, before the
     * constructor body runs initComponents.
     */
    BackupFolderTreePane folderTree = new BackupFolderTreePane(this);
    FileListPane fileListPane = new FileListPane(this);

//-----------------------------------------------------------------------------
// Constructor
//-----------------------------------------------------------------------------

    public BackupPanel() {
        // A failure while building the layout is only printed, leaving the panel with whatever
        // components were added before it.
        try {
            initComponents();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

//-----------------------------------------------------------------------------
// Components Initialization
//-----------------------------------------------------------------------------

    /**
     * Inits on-screen components
     * @throws Exception if initialization fails
     */
    private void initComponents() throws Exception {
        // Called for its side effect of filling the static default-directory cache; the returned
        // value is not used here.
        getDefaultDirectory();

        setLayout(layout);

        add(splitPane, BorderLayout.CENTER);
        
        splitPane.setSplitBackground(Color.white);
        splitPane.add(folderTree, "left");
        splitPane.add(fileListPane, "right");
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(3);
        
        // currentDirectory is still null, so setDirectory skips its early return and both panes
        // are told to show null.
        setDirectory(null);
    }

//-----------------------------------------------------------------------------
// File Chooser Stuff
//-----------------------------------------------------------------------------

    /**
     * Gets the default directory, the parent shell folder of the first
     * non-floppy root
     */
    public static File getDefaultDirectory() {
        // The scan runs only while the cache is null; if no root qualifies the cache stays null
        // and the scan repeats on the next call.
        if (defaultDirectory == null) {
            File[] drives = File.listRoots();
            for(int i = 0; i < drives.length; i++) {
                try {
                    // Roots that the file chooser's file system view reports as floppy drives are
                    // skipped, as is any root whose check throws.
                    if (!AppContext.getFileChooser().getFileSystemView().isFloppyDrive(drives[i])) {
                        try {
                        defaultDirectory = ShellFolder.
                        getShellFolder(drives[i]).getParentFile();
                        break;         
                        }catch (Exception e) {e.printStackTrace();}
                    }
                } catch (Exception e) {
                e.printStackTrace();
                }
            }
        }
        return defaultDirectory;
    }

    /**
     * Sets the current directory shown by the tree and the file list
     * @param directory the directory to show
     */
    
    public void setDirectory(File directory) {
        // Returns early only when the new directory equals a non-null current one, so passing null
        // again reloads both panes.
        if ((currentDirectory != null) && currentDirectory.equals(directory)) {
            return;
        }
        currentDirectory = directory;
        WaitCursor.showWaitCursor();
        folderTree.selectFile(directory);
        fileListPane.setFolder(directory);
        WaitCursor.hideWaitCursor();
    }
    
    public void refresh() {
        folderTree.refreshChildren();
        fileListPane.refresh();
    }

    public void refreshFolderTree() {
        folderTree.updateTreeUI();
    }

    public void refreshFileList() {
        fileListPane.refreshTable();
    }
}
