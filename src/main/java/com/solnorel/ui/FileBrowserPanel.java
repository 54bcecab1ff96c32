/*
 * Builds a two-pane file browser: a folder tree beside a file list, plus a separate north bar with
 * back, forward, up, new-folder, address combo and go controls. Navigation from the up button, the
 * address combo and the history menus all ends in navigateTo. navigateTo sets the current
 * directory and updates the combo editor, the tree and the list together. A list of visited
 * directories with a cursor index backs the back and forward popups, which are rebuilt after each
 * move. The file chooser and the cached desktop folder are static and shared by every instance.
 */
package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solnorel.ui.fileexplorer.FileComboBox;
import com.solnorel.ui.fileexplorer.FolderTreePanel;
import com.solnorel.ui.fileexplorer.FileExplorerPanel2;
import com.solnorel.ui.fileexplorer.IndexedMenuItem;

import sun.awt.shell.ShellFolder;

public class FileBrowserPanel extends JPanel {

   /**
    * Static, so every panel shares one chooser. Its file system view handles the floppy, drive and
    * new-folder checks, and its getName supplies the history menu labels.
    */
   public static final JFileChooser fileChooser = new JFileChooser();
   /**
    * Cached lazily by getDesktopFolder and shared by all instances. It stays null if no root
    * resolves, and the lookup is then retried on the next call.
    */
   public static File desktopFolder = null;
   /**
    * Null until the first successful navigateTo, which compares against it with equals so that
    * moving again to the same path is ignored.
    */
   File currentDirectory = null;
   long timestamp = 0;

   // Layout related classes
   BorderLayout mainLayout = new BorderLayout();
   FileSplitPane splitPane = new FileSplitPane();
   FolderTreePanel directoryTree = new FolderTreePanel(this);
   FileExplorerPanel2 fileListPanel = new FileExplorerPanel2(this);
   /**
    * Visited directories as File objects, oldest first; any entries after historyIndex form the
    * forward history.
    */
   ArrayList history = new ArrayList();
   /**
    * Index of the current directory in history, or -1 while it is empty, so the first addToHistory
    * makes it 0.
    */
   int historyIndex = -1;
	/**
	 * Caps each of the back and forward popups at this many entries.
	 */
	int historyMenuLimit = 10;
   /**
    * This one listener instance is attached to every history menu item that updateHistoryMenus
    * creates.
    */
   HistoryItemListener historyListener = new HistoryItemListener(this); 
   // address and navigation bar
   JPanel northPanel = new JPanel();
   BorderLayout northLayout = new BorderLayout();
   JPanel addressPanel = new JPanel();
   BorderLayout addressPanelLayout = new BorderLayout();
   JPanel addressBar = new JPanel();
	JPanel navPanel = new JPanel();
	JPanel eastPanel = new JPanel();
   BorderLayout addressBarLayout = new BorderLayout();
   FlowLayout navLayout = new FlowLayout();
   JLabel addressLabel = new JLabel();
   FileComboBox addressComboBox = new FileComboBox();
   Border labelBorder = BorderFactory.createEmptyBorder(0,5,0,0);
   JButton goButton = new JButton();
   JToolBar goToolBar = new JToolBar();
   JToolBar navToolBar = new JToolBar();
   HistoryButtonGroup backMenu = new HistoryButtonGroup(); 
   /**
    * Clicks on this button are handled inside its HistoryButtonGroup, which replays the first menu
    * item, so no listener is added here.
    */
   JButton backButton = backMenu.getMainButton();
   JToggleButton backArrowButton = backMenu.getArrowToggleButton();
   HistoryButtonGroup forwardMenu = new HistoryButtonGroup(); 
   JButton forwardButton = forwardMenu.getMainButton();
   JToggleButton forwardArrowButton = forwardMenu.getArrowToggleButton();
   JButton upButton = new JButton();
   JButton newFolderButton = new JButton();
   Border navBorder = BorderFactory.createEmptyBorder(0,3,0,0);
   Border emptyBorder = BorderFactory.createEmptyBorder(0,0,0,0);
   JPanel labelPanel = new JPanel();
   FlowLayout labelLayout = new FlowLayout();
	Border addressBorder = BorderFactory.createEmptyBorder(1, 0, 0, 5);
   
   // Button icons
   ImageIcon goIcon = new ImageIcon(FileBrowserPanel.class.getResource("go.png"));
   ImageIcon goRolloverIcon = new ImageIcon(FileBrowserPanel.class.getResource("go2.png"));
   ImageIcon backIcon = new ImageIcon(FileBrowserPanel.class.getResource("back.png"));
   ImageIcon backRolloverIcon = new ImageIcon(FileBrowserPanel.class.getResource("back2.png"));
   ImageIcon forwardIcon = new ImageIcon(FileBrowserPanel.class.getResource("forward.png"));
   ImageIcon forwardRolloverIcon = new ImageIcon(FileBrowserPanel.class.getResource("forward2.png"));
   ImageIcon upIcon = new ImageIcon(FileBrowserPanel.class.getResource("up.png"));
   ImageIcon upRolloverIcon = new ImageIcon(FileBrowserPanel.class.getResource("up2.png"));
   ImageIcon newFolderIcon = new ImageIcon(FileBrowserPanel.class.getResource("newfolder.png"));
   ImageIcon newFolderRolloverIcon = new ImageIcon(FileBrowserPanel.class.getResource("newfolder2.png"));
   
   /**
    * Any exception from building, such as the IOException from resolving the canonical start
    * directory, is only printed, leaving the panel as far as it got.
    */
   public FileBrowserPanel() {
      try {
         buildLayout();
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }
   
   private void buildLayout() throws Exception {
      // Called first so that desktopFolder is cached before navigateTo compares against it and
      // before onUpPressed may move to it.
      getDesktopFolder();
      
      // Set layouts
      this.setLayout(mainLayout);
      this.add(splitPane, BorderLayout.CENTER);
      splitPane.add(directoryTree, JSplitPane.LEFT);
      splitPane.add(fileListPanel, JSplitPane.RIGHT);
		splitPane.setDividerLocation(220);
		splitPane.setDividerSize(5);

      // address bar and nav bar
      northPanel.setLayout(northLayout);
      northPanel.setMinimumSize(new Dimension(370,26));
		northPanel.setPreferredSize(new Dimension(370,26));
      northPanel.setOpaque(false);
      addressPanel.setBorder(addressBorder);
      addressPanel.setOpaque(false);
      addressBar.setOpaque(false);
      goToolBar.setBorder(emptyBorder);
      goToolBar.setOpaque(false);
      goButton.setMinimumSize(new Dimension(45,23));
		goButton.setPreferredSize(new Dimension(45,23));
      goButton.setOpaque(false);
      goButton.setIcon(goIcon);
      goButton.setRolloverIcon(goRolloverIcon);
      goButton.setRolloverSelectedIcon(goRolloverIcon);
      goButton.addActionListener(new GoButtonListener(this));
      goButton.setFocusable(false);
      navPanel.setOpaque(false);
      eastPanel.setOpaque(false);
      // back and forth buttons
      backButton.setMaximumSize(new Dimension(55,23));
      backButton.setMinimumSize(new Dimension(55,23));
      backButton.setOpaque(false);
		backButton.setPreferredSize(new Dimension(55,23));
      backButton.setBorderPainted(true);
      backButton.setIcon(backIcon);
      backButton.setRolloverIcon(backRolloverIcon);
      backButton.setRolloverSelectedIcon(backRolloverIcon);
      backButton.setMargin(new Insets(0,0,0,0));
      // Only the back button carries a text label next to its icon; forward, up and new-folder
      // show icons alone.
      backButton.setText(Messages.getString("Back"));
      backButton.setFocusable(false);
      navToolBar.setBorder(navBorder);
      navToolBar.setOpaque(false);
      navToolBar.setRollover(true);
      forwardButton.setMaximumSize(new Dimension(23,23));
      forwardButton.setMinimumSize(new Dimension(23,23));
      forwardButton.setOpaque(false);
		forwardButton.setPreferredSize(new Dimension(23,23));
      forwardButton.setBorderPainted(true);
      forwardButton.setIcon(forwardIcon);
      forwardButton.setRolloverIcon(forwardRolloverIcon);
      forwardButton.setRolloverSelectedIcon(forwardRolloverIcon);
      forwardButton.setMargin(new Insets(0,0,0,0));
      forwardButton.setText("");
      forwardButton.setFocusable(false);
      upButton.setMaximumSize(new Dimension(23,23));
      upButton.setMinimumSize(new Dimension(23,23));
      upButton.setOpaque(false);
		upButton.setPreferredSize(new Dimension(23,23));
      upButton.setIcon(upIcon);
      upButton.setRolloverIcon(upRolloverIcon);
      upButton.setRolloverSelectedIcon(upRolloverIcon);
      upButton.setMargin(new Insets(0,0,0,0));
      upButton.setText("");
      upButton.addActionListener(new UpButtonListener(this));
      upButton.setFocusable(false);
      newFolderButton.setMaximumSize(new Dimension(23,23));
      newFolderButton.setMinimumSize(new Dimension(23,23));
      newFolderButton.setOpaque(false);
		newFolderButton.setPreferredSize(new Dimension(23,23));
      newFolderButton.setIcon(newFolderIcon);
      newFolderButton.setRolloverIcon(newFolderRolloverIcon);
      newFolderButton.setRolloverSelectedIcon(newFolderRolloverIcon);
      newFolderButton.setMargin(new Insets(0,0,0,0));
      newFolderButton.setText("");
      newFolderButton.addActionListener(new NewFolderListener(this));
      newFolderButton.setFocusable(false);
      // address label, combo box, and go button
      addressComboBox.setMinimumSize(new Dimension(121, 23));
      addressComboBox.setPreferredSize(new Dimension(121, 23));
      addressComboBox.addItemListener(new AddressComboListener(this));
      addressLabel.setForeground(Color.darkGray);
      addressLabel.setMaximumSize(new Dimension(47, 23));
      addressLabel.setMinimumSize(new Dimension(47, 23));
      addressLabel.setPreferredSize(new Dimension(47, 23));
      labelPanel.setMaximumSize(new Dimension(47, 23));
      labelPanel.setMinimumSize(new Dimension(47, 23));
      labelPanel.setOpaque(false);
      labelPanel.setPreferredSize(new Dimension(47, 23));
      labelPanel.setLayout(labelLayout);
      labelLayout.setHgap(0);
      labelLayout.setVgap(0);
      // arrow buttons
      backArrowButton.setMaximumSize(new Dimension(12,23));
      backArrowButton.setMinimumSize(new Dimension(12,23));
		backArrowButton.setPreferredSize(new Dimension(12,23));
      forwardArrowButton.setMaximumSize(new Dimension(12,23));
      forwardArrowButton.setMinimumSize(new Dimension(12,23));
		forwardArrowButton.setPreferredSize(new Dimension(12,23));
      
      // subcomponent layouts
      northPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(187,187,187)));
      addressPanel.setLayout(addressPanelLayout);
      addressBar.setLayout(addressBarLayout);
      navPanel.setLayout(navLayout);
      eastPanel.setLayout(new BorderLayout(5, 5));
      navLayout.setHgap(0);
      navLayout.setVgap(0);
      addressLabel.setBorder(labelBorder);
      addressLabel.setText(Messages.getString("Address"));
      addressBarLayout.setHgap(3);
      goButton.setToolTipText(Messages.getString("Go_to"));
      goButton.setMargin(new Insets(0,0,0,0));
      goButton.setText(Messages.getString("Go"));
      goToolBar.setRollover(true);
      addressComboBox.setEditable(true);
      
      // sub-component parenting
      northPanel.add(addressPanel, BorderLayout.CENTER);
      addressPanel.add(addressBar, BorderLayout.CENTER);
      navPanel.add(navToolBar);
      navToolBar.add(backButton);
      navToolBar.add(backArrowButton);
      navToolBar.add(forwardButton);
      navToolBar.add(forwardArrowButton);
      navToolBar.add(upButton);
      navToolBar.add(newFolderButton);
      eastPanel.add(new ArrowToggleButton(1), BorderLayout.EAST);
      eastPanel.add(navPanel, BorderLayout.CENTER);
      addressBar.add(addressComboBox, BorderLayout.CENTER);
      goToolBar.add(goButton);
      addressBar.add(goToolBar, BorderLayout.EAST);
      labelPanel.add(addressLabel);
      addressBar.add(labelPanel, BorderLayout.WEST);
      addressPanel.add(eastPanel, BorderLayout.WEST);
			
      // add drives to address combo
      File desktop = getDesktopFolder();
      File[] roots = File.listRoots();
      // Roots are walked from last to first and floppy drives are skipped; the desktop folder is
      // added after them.
      for(int i=roots.length-1; i >= 0; i--) {
         if ( !fileChooser.getFileSystemView().isFloppyDrive(roots[i]) ) {
            addressComboBox.addFile(roots[i]);
         }
      }
      addressComboBox.addFile(desktop);

      // navigate to current directory
      File currentDirectory = new File(".");
      // The canonical path resolves ".", so later equals checks and history entries see a plain
      // absolute directory. Because history is recorded here, the start directory becomes entry 0.
      navigateTo(new File(currentDirectory.getCanonicalPath()), true);

   }

   /**
    * Find the Desktop. It is taken to be the parent shell folder of the
    * first root that is not a floppy drive.
    */
   public static File getDesktopFolder() {
      // The search runs only while no result is cached. Roots are tried in listing order with
      // floppies skipped, and a failing ShellFolder lookup is swallowed so the next root is tried.
      if(desktopFolder == null) {
         File parentShellFolder = null;
         File[] roots = File.listRoots();
			for(int i=0; i < roots.length; i++) {
				if ( !fileChooser.getFileSystemView().isFloppyDrive(roots[i]) ) {
					try {
						// The desktop is taken as the parent of the root's shell folder, and the
						// break keeps the first success.
						desktopFolder = ShellFolder.getShellFolder(roots[i]).getParentFile();
						break;
					}
					catch(Exception e) {
					}
				}
			}
      }
      return desktopFolder;
   }

   /**
    * buildLayout never adds the north panel to this panel, so the caller must place it.
    */
   public JPanel getNorthPanel() {
      return northPanel;
   }

   /**
    * Returns the static chooser that all panels share.
    */
   public JFileChooser getFileChooser() {
      return fileChooser;
   }

   /**
    * Ignores null, missing and non-directory targets, and the current directory itself. Otherwise
    * it shows the wait cursor and updates the combo editor, tree and file list in that order. It
    * records history only when addToHistory is true; history-menu navigation passes false.
    */
   public void navigateTo(File dir, boolean addToHistory) {
      if(dir == null) {
         return;
      }
      else if(dir.exists() && dir.isDirectory() && !dir.isFile()) {
         if(dir.equals(currentDirectory)) {
            return;
         }
         WaitCursor.showWaitCursor();
         currentDirectory = dir;
         // This is a reference comparison, so the up button is disabled only when dir is the
         // cached desktop File object itself, as onUpPressed passes at a drive root.
         if(dir != desktopFolder) {
            upButton.setEnabled(true);
         }
         else {
            upButton.setEnabled(false);
         }
         addressComboBox.updateEditor(dir, true);
         directoryTree.navigateTo(dir);
         fileListPanel.setDirectory(dir);
         if(addToHistory) {
            // Runs after currentDirectory is set, because addToHistory records that field.
            addToHistory();
         }
         WaitCursor.hideWaitCursor();
      }
   }
   
   /**
    * Asks both views to refresh without changing the current directory or the history.
    */
   public void refresh() {
      directoryTree.refreshTree();
      fileListPanel.refresh();
   }

   public void onAddressChanged(ItemEvent e) {
      // A selection change fires DESELECTED for the old item and SELECTED for the new one, so
      // acting only on SELECTED navigates once per change.
      if(e.getStateChange() == ItemEvent.SELECTED) {
         File f = null;
         // Entries added with addFile can come back as File objects; anything else, such as typed
         // text, is turned into a File through its string form.
         Object o = addressComboBox.getSelectedItem();         
         if ( o instanceof File )
            f = (File)o;
         else
            f = new File(o.toString());
            
         // Only existing directories are passed on, so a typed path to a file or a missing folder
         // leaves the view unchanged.
         if(f!=null && f.exists() && f.isDirectory() && !f.isFile()) {
            navigateTo(f, true);
         }
      }
   }

   /**
    * Invoked by GoButtonListener when the go button is pressed.
    */
   public void onGoPressed(ActionEvent e) {
      // Trigger the navigation action
      addressComboBox.commitEditorText(true);
   }

   /**
    * Creates the folder inside currentDirectory through the chooser's file system view. On
    * IOException it reports the error in a dialog and stops.
    */
   public void onNewFolderPressed(ActionEvent e) {
      File newDir = null;
      try {
         newDir = fileChooser.getFileSystemView().createNewFolder(currentDirectory);
      }
      catch(IOException ioe) {
         JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(this),
						Messages.getString("Failed_to_create_new_folder") +
						Messages.getString("_colon_") + ioe, Messages.getString("error"),
						JOptionPane.ERROR_MESSAGE);
         return;
      }
      // The refresh runs first so both views re-read the folder that now holds newDir. Only then
      // is the new folder selected and put into editing.
      refresh();
      fileListPanel.selectFile(newDir);
      fileListPanel.beginEditing(newDir);
   }

   /**
    * If the parent exists, moves to it. At a drive root, where getParentFile returns null, it
    * moves to the desktop folder instead; otherwise it does nothing.
    */
   public void onUpPressed(ActionEvent e) {
      if(currentDirectory != null) {
         File upDir = currentDirectory.getParentFile();
         if(upDir != null && upDir.exists()) {
            navigateTo(upDir, true);
         }
         else {
            if ( fileChooser.getFileSystemView().isDrive(currentDirectory) ) {
               navigateTo(desktopFolder, true);
            }
         }
      }
   }

   public void onHistoryItemSelected(ActionEvent e) {
      Object o = e.getSource();
      if(o != null && o instanceof IndexedMenuItem) {
         int index = ((IndexedMenuItem)o).getIndex();
         // The item's index points into history, so no new entry is recorded. Instead
         // updateHistoryMenus moves historyIndex there: with [A, B, C] at index 2, choosing B
         // (index 1) shows B and leaves C as the forward entry.
         navigateTo((File)history.get(index), false);
         updateHistoryMenus(index);
      }
   }

   /**
    * Drops every entry after historyIndex before appending, so a fresh move discards forward
    * history: [A, B, C] at index 1, then navigating to D, gives [A, B, D] at index 2.
    */
   private void addToHistory() {
      while((history.size()-1) > historyIndex) {
         history.remove(history.size()-1);
      }
      history.add(currentDirectory);
      historyIndex++;
      updateHistoryMenus(historyIndex);
   }

   /**
    * Rebuilds both popups around index. The back menu lists entries from index-1 down to 0, the
    * forward menu from index+1 upward, each nearest first and capped at historyMenuLimit.
    */
   private void updateHistoryMenus(int index) {
      historyIndex = index;
      backMenu.clearMenuItems();
      int i = 0;
      int itemCount = 0;
      if(historyIndex > 0) {
         // Nearest-first order matters because the group's main button replays its first item, so
         // a plain back click at index 3 goes to index 2.
         for(i=(historyIndex-1); i >= 0 && itemCount < historyMenuLimit; i--, itemCount++) {
            File f = (File)history.get(i);
            IndexedMenuItem item = new IndexedMenuItem(
               fileChooser.getName(f), i);
            item.addActionListener(historyListener);
            backMenu.addMenuItem(item);
         }
      }
      // forward menu
      itemCount = 0;
      forwardMenu.clearMenuItems();
      if(historyIndex < (history.size()-1)) {
         // The first forward item is likewise index+1, the target of a plain forward click.
         for(i=(historyIndex+1); i <= (history.size()-1) && itemCount < historyMenuLimit; i++, itemCount++) {
            File f = (File)history.get(i);
            IndexedMenuItem item = new IndexedMenuItem(
               fileChooser.getName(f), i);
            item.addActionListener(historyListener);
            forwardMenu.addMenuItem(item);
         }
      }
   }

   
}
