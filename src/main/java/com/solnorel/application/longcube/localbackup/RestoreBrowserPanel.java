/*
 * Lays out a split view with a folder tree on the left and a backup-version list on the right.
 * Both panes get a reference to this panel, so selection can flow back through showNode. showNode
 * pushes the chosen record to both panes under a wait cursor. refresh reloads both panes and looks
 * up the selection again by path in the current storage session. A static, lazily computed root
 * folder is taken from the filesystem roots.
 */
package com.solnorel.application.longcube.localbackup;

import com.solnorel.application.longcube.localbackup.fileexplorer.BackupVersionPanel;
import com.solnorel.application.longcube.localbackup.fileexplorer.RestoreFolderTreePane;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.FileSplitPane;
import com.solnorel.ui.WaitCursor;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JPanel;

import sun.awt.shell.ShellFolder;

/**
 * This class is the component in main UI for displaying and operating
 * backup records in the local backup storage 
 */
public class RestoreBrowserPanel extends JPanel {
    /**
     * Shared by all instances. It stays null until findRootFolder succeeds, so a failed lookup is
     * tried again on the next call.
     */
    private static File rootFolder= null;

    private BackupStatusManager treeModel= new BackupStatusManager();
    LocalBackupDatabase.FileRecord selectedNode= null;
    long timestamp= 0;
    
    BorderLayout layout= new BorderLayout();
    FileSplitPane splitPane= new FileSplitPane();
    RestoreFolderTreePane treePane= new RestoreFolderTreePane(this);
    BackupVersionPanel fileListPane= new BackupVersionPanel(this);
    
    public RestoreBrowserPanel() {
        super();
        try {
            init();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        
    }

    private void init() throws Exception {
        findRootFolder();
        setLayout(layout);
        add(splitPane, BorderLayout.CENTER);
        splitPane.add(treePane, "left");
        splitPane.add(fileListPane, "right");
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(3);
        showNode(null);
    }
    
    /**
     * Walks File.listRoots in order and skips roots that the file chooser's view reports as floppy
     * drives. It caches the shell-folder parent of the first root whose lookup does not throw.
     * Exceptions are printed and the loop moves on to the next root.
     */
    public static File findRootFolder() {
        if (rootFolder == null) {
            File root = null;
            File[] roots = File.listRoots();
            for (int i = 0; i < roots.length; ++i) {
                try {
                    if (!AppContext.getFileChooser().getFileSystemView().isFloppyDrive(roots[i])) {
                        try {
                            root = ShellFolder.getShellFolder(roots[i]).getParentFile();
                            rootFolder=root;
                            break;
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    } 
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
        return rootFolder;
    }
    
    public BackupStatusManager getTreeModel() {
        return treeModel;
    }
    
    public void resetTreeModel() {
        treeModel.reset();
    }
    
    /**
     * Returns early when an equal record is already selected. A null argument is still processed
     * while nothing is selected, which is how init shows the empty view.
     */
    public void showNode(LocalBackupDatabase.FileRecord node) {
        if (selectedNode != null && selectedNode.equals(node)) 
            return;
        selectedNode= node;
        
        WaitCursor.showWaitCursor();
        treePane.selectEntry(node);
        fileListPane.setBackup(node);
        WaitCursor.hideWaitCursor();
    }
    
    public void refresh() {
        treePane.reload();
        fileListPane.onAttach();
        // Swaps the held record for the one found again by its path in the current storage session
        // before passing it to showNode.
        if (selectedNode != null)
            selectedNode= LocalBackupMain.getStorage().getSession().findRecord(selectedNode.getPath(), false);
        showNode(selectedNode);
    }
    
    public void resetView() {
        treePane.refresh();
        fileListPane.refresh();
    }
    
    public void rebuildTree() {
        treePane.repaintTree();
    }
    
    public void refreshFiles() {
        fileListPane.refreshTable();
    }
}
