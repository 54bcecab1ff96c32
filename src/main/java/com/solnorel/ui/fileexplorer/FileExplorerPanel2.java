package com.solnorel.ui.fileexplorer;

import com.solnorel.ui.AppContext;
import com.solnorel.ui.BackgroundTask;
import com.solnorel.ui.IconCache;
import com.solnorel.ui.Messages;
import com.solnorel.util.Clock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import sun.awt.shell.ShellFolder;

public class FileExplorerPanel2 extends JPanel {
	// Holds the FileBrowserPanel for this FileBrowser
	com.solnorel.ui.FileBrowserPanel owner = null;

	// For formatting file sizes
	NumberFormat sizeFormat = NumberFormat.getNumberInstance();

	// Indicates whether an edit is pending
	boolean editPending = false;

	// If the mouse is currently pressed, prohibit editing until released
	boolean mousePressed = false;

	// Indicates which row is currently being edited
	int editRow = -1;

	// Indicates which file is currently being edited
	File editFile = null;

	// The component responsible for delaying cell editing
	DelayedEditTask editTask = null;

	// The chooser in which this panel is displayed
	private JFileChooser chooser = null;

	// Current directory
	private File currentDirectory = null;

	// When the list was last refreshed
	private long lastRefresh = 0;

	// Pending background refresh task
	private RefreshTask refreshTask = null;

	// Column constants
	public static final int COL_NAME = 0;
	public static final int COL_SIZE = 1;
	public static final int COL_TYPE = 2;
	public static final int COL_DATE = 3;
	public static final int COL_ATTR = 4;
	/**
	 * The number of columns. The model, the width loop and the sorter all use it.
	 */
	public static final int COL_COUNT = 5;

	// Initial column widths
	private int[] columnWidths = new int[] { 150, 75, 130, 130, 60 };

	// Column names
	private String nameHeader = null;
	private String sizeHeader = null;
	private String typeHeader = null;
	private String dateHeader = null;
	private String attrHeader = null;

	// Name editor
	JTextField nameField = new JTextField();

	// Child components
	private JScrollPane scrollPane = new JScrollPane();
	private FileTable2 table = null;

	// The list of files currently being displayed
	private ArrayList files = new ArrayList(50);

	// Maximum number of cached entries
	private int cacheLimit = 3000;

	// For cache garbage collection ordering
	private ArrayList cacheOrder = new ArrayList(50);

	// The cache itself
	private HashMap entryCache = new HashMap(50);

	public FileExplorerPanel2(com.solnorel.ui.FileBrowserPanel aOwner) {
		owner = aOwner;
		// The chooser must be set before initComponents, because initHeaders reads its locale.
		chooser = owner.getFileChooser();
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		// The headers must be loaded first. FileTableModel copies them into columnNames when it is
		// constructed below.
		initHeaders();
		// Initialize JPanel properties
		setBackground(Color.white);
		setLayout(new BorderLayout());
		setBorder(new InsetBevelBorder());
		add(scrollPane, BorderLayout.CENTER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().addMouseListener(
				new ClickMouseHandler(this));

		// Create a table
		FileTableModel fm = new FileTableModel();
		// Column indexes 0 to 4 follow the COL_ constants. The loop below and columnWidths rely on
		// that order.
		table = new FileTable2(fm);
		FileRowSorter fs = new FileRowSorter(fm);
		table.setRowSorter(fs);
		table.setSelectionModel(new FileSelectionModel());
		table.setFillsViewportHeight(true);
		table.setUpdateSelectionOnSort(true);
		table.addKeyListener(new KeyHandler(this));
		table.addFocusListener(new FocusHandler(this));

		// Create and initialize the table
		scrollPane.getViewport().setBackground(table.getBackground());
		scrollPane.getViewport().add(table);
		table.setComponentOrientation(chooser.getComponentOrientation());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setShowGrid(false);
		// Typing in the table does not start an edit. Renaming only starts from the click and
		// delay path or from beginEditing.
		table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		Font font = table.getFont();
		table.setIntercellSpacing(new Dimension(0, 0));
		// The row height is at least 20 pixels, whatever the font size.
		table.setRowHeight(Math.max(font.getSize(), 20));

		// Install the mouse listener
		table.addMouseListener(new PressMouseHandler(this));

		// Initialize column widths
		TableColumnModel columnModel = table.getColumnModel();
		TableColumn[] columns = new TableColumn[FileExplorerPanel2.COL_COUNT];
		for (int i = 0; i < FileExplorerPanel2.COL_COUNT; i++) {
			columns[i] = columnModel.getColumn(i);
			columns[i].setPreferredWidth(columnWidths[i]);
		}

		// Set renderers and editors
		FileCellRenderer renderer = new FileCellRenderer();
		table.setDefaultRenderer(File.class, renderer);
		NameEditorPanel editorComponent = new NameEditorPanel();
		columns[0].setCellEditor(new NameCellEditor(editorComponent));

		// Register as a tooltip handler
		ToolTipManager.sharedInstance().registerComponent(table);

		// Install the name editor listeners
		nameField.addFocusListener(new FocusLossHandler(this));
		nameField.addKeyListener(new KeyPressHandler(this));
	}

	/**
	 * Initialize the headers for the table
	 */
	protected void initHeaders() {
		// Get the chooser's locale
		Locale locale = chooser.getLocale();
		nameHeader = UIManager.getString("FileChooser.fileNameHeaderText",
				locale);
		sizeHeader = UIManager.getString("FileChooser.fileSizeHeaderText",
				locale);
		typeHeader = UIManager.getString("FileChooser.fileTypeHeaderText",
				locale);
		dateHeader = UIManager.getString("FileChooser.fileDateHeaderText",
				locale);
		attrHeader = UIManager.getString("FileChooser.fileAttrHeaderText",
				locale);
	}

	/**
	 * Set the directory
	 * 
	 * @param newDir
	 */
	public void setDirectory(File newDir) {
		// If the directory no longer exists, keep the current one
		if (newDir != null && !newDir.exists()) {
			// A directory that no longer exists is replaced by the current one. If there is no
			// current one, the default directory is used below.
			newDir = currentDirectory;
		}

		// If we still do not have a directory, use the default
		if (newDir == null) {
			newDir = chooser.getFileSystemView().getDefaultDirectory();
		}

		// If the last directory was the same, return immediately
		if (currentDirectory != null && currentDirectory.equals(newDir)) {
			// Opening the same directory again keeps the selection, the edit and the list
			// unchanged.
			return;
		}

		// Cancel any editing
		cancelEditing();

		// Update the current directory
		currentDirectory = newDir;

		// Set the last refresh
		lastRefresh = System.currentTimeMillis();

		// Erase the selection, and old files list
		table.clearSelection();
		files.clear();

		// For the current directory, get all the files, and add them to the
		// files list
		File[] newFiles = currentDirectory.listFiles();
		// lastRefresh was taken before this listing. A file created during the listing makes the
		// directory newer than lastRefresh, and the next refresh() picks it up.
		if (newFiles != null) {
			for (int i = 0; i < newFiles.length; i++) {
				if (!chooser.getFileSystemView().isFloppyDrive(newFiles[i])) {
					files.add(newFiles[i]);
				}
			}
		}

		// Sort the files
		table.getRowSorter().allRowsChanged();

		// Cause a layout
		table.revalidate();
		invalidate();
		validate();
	}

	/**
	 * Gets the array of currently selected files. Knows how to handle sorting
	 * 
	 * @return
	 */
	public File[] getSelectedFiles() {
		// Create a temporary list for selected files
		ArrayList selectedFiles = new ArrayList();

		// For each file, add it to the list, using the sorted view index
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			// JTable.getValueAt takes view indexes, so sorted rows and moved columns are mapped to
			// the model by the table. Any column would return the same File.
			selectedFiles.add(table.getValueAt(rows[i], table
					.convertColumnIndexToView(0)));
		}

		// Create the array for the selected files
		int count = selectedFiles.size();
		File[] selections = new File[count];
		for (int i = 0; i < count; i++) {
			selections[i] = (File) selectedFiles.get(i);
		}
		return selections;
	}

	/**
	 * Gets the currently selected file. Knows how to handle sorting
	 * 
	 * @return
	 */
	public File getSelectedFile() {
		// Get the one row
		int row = table.getSelectedRow();
		// A row must be selected. handleKeyPressed checks getSelectedRow() >= 0 before calling
		// this.
		File selection = (File) ((File) table.getValueAt(row, table
				.convertColumnIndexToView(0)));
		return selection;
	}

	/**
	 * Select the given file.
	 * 
	 * @param file
	 *            The file to select
	 */
	public void selectFile(File file) {
		if (files.contains(file)) {
			// Get the row
			int row = files.indexOf(file);

			// Get the view index
			int viewRow = table.getRowSorter().convertRowIndexToView(row);

			// This adds to the current selection and does not replace it. A file not in the list
			// is ignored, and the match uses File.equals.
			table.addRowSelectionInterval(viewRow, viewRow);
		}
	}

	/**
	 * Refresh the file list
	 */
	public void refresh() {
		// Check the directory against the current file list. Remove anything not
		// in the directory. Update previous entries that have been modified.
		if (currentDirectory.exists()) {
			for (int i = 0; i < files.size(); i++) {
				// Get the entry
				File currentFile = (File) files.get(i);
				if (currentFile != null) {
					// Check if it has been deleted
					if (!currentFile.exists()) {
						// Remove it from the list, from the cache, and from the
						// sorted rows
						files.remove(currentFile);
						cacheOrder.remove(currentFile);
						entryCache.remove(currentFile);
						// The sorter is not told of the removal until rowsDeleted below, so it
						// still maps the old model index i. The view row has to be looked up
						// before that call.
						int row = table.getRowSorter().convertRowIndexToView(i);
						if (table.isRowSelected(row)) {
							table.removeRowSelectionInterval(row, row);
						}
						// The sorter takes a model index here. It is the index the file had in
						// files before the removal.
						table.getRowSorter().rowsDeleted(i, i);
						// The later entries shifted down one place, so i is stepped back to check
						// the entry that now sits at i.
						i--;
					} else {
						// Check if it is modified
						FileEntry entry = (FileEntry) entryCache
								.get(currentFile);
						if (entry != null
								&& entry.getLastModified() != currentFile
										.lastModified()) {
							// Refresh the entry
							entry.refresh();
						}
					}
				}
			}

			// Check if there are any new files in the directory
			if (currentDirectory.lastModified() > lastRefresh) {
				// There are, so add them to the list, and sort the table
				File[] directoryFiles = currentDirectory.listFiles();
				// This runs only when the directory was modified after lastRefresh, so an
				// unchanged directory is never listed again. New files are appended at the end and
				// reported one row at a time, and sortsOnUpdates puts them in sorted order.
				for (int i = 0; i < directoryFiles.length; i++) {
					if (!files.contains(directoryFiles[i])) {
						// Check if the file is a floppy drive
						if (!chooser.getFileSystemView().isFloppyDrive(
								directoryFiles[i])) {
							files.add(directoryFiles[i]);
							table.getRowSorter().rowsInserted(files.size() - 1,
									files.size() - 1);

						}
					}
				}

			}

			// Update the timestamp for this refresh
			lastRefresh = System.currentTimeMillis();
		} else {
			// The directory has been deleted, so navigate to the first parent
			// that exists
			File parentDirectory = currentDirectory;
			// This climbs to the nearest ancestor that exists. If none exists, nothing happens.
			while (parentDirectory != null && !parentDirectory.exists()) {
				parentDirectory = parentDirectory.getParentFile();
			}

			// Navigate there
			if (parentDirectory != null)
				owner.navigateTo(parentDirectory, true);
		}

		// Update the UI to repaint
		SwingUtilities.invokeLater(new Runnable() {
			// The repaint is queued on the event thread after the list changes.
			public void run() {
				table.updateUI();
			}
		});
	}

	private void cancelEditing() {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
			editRow = -1;
			editPending = false;
		}
	}

	/**
	 * Stop editing
	 */
	private void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * Begin editing
	 */
	private void startEditing() {
		// Check that the file to be edited is still at the row index we expect
		if (editRow >= 0 && editRow < table.getRowCount()) {
			// The file is compared by reference. A refresh, resort or rename between scheduling
			// and running the edit leaves a different File at editRow, and the edit is then
			// dropped.
			if (editPending
					&& editFile == (File) table.getValueAt(editRow, table
							.convertColumnIndexToView(0))) {
				// Scroll the cell to be edited into view
				table.scrollRectToVisible(table.getCellRect(editRow, 0, true));

				// Start editing
				table.editCellAt(editRow, table.convertColumnIndexToView(0));

				// Select all
				nameField.selectAll();

				// Request focus
				nameField.requestFocus();
			}
		}
	}

	/**
	 * Begin editing the given file
	 * 
	 * @param file
	 */
	public void beginEditing(File file) {
		// Get the row
		if ((files.contains(file))) {
			// editRow stores a view row, so the model index from files is converted.
			int row = (files.indexOf(file));

			// Initialize for editing
			editRow = table.getRowSorter().convertRowIndexToView(row);
			editPending = true;
			editFile = file;

			// Start editing immediately
			startEditing();
		}
	}

	/**
	 * Unlike cancelEditing, this keeps editRow and editPending as they are.
	 */
	public void cancelEditingOnFocusLost(FocusEvent e) {
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
	}

	/**
	 * Method to handle focus gained for this panel
	 * 
	 * @param e
	 */
	public void onFocusGained(FocusEvent e) {
		table.setSelectionBackground(IconCache.SELECTION_BACKGROUND);
		table.setSelectionForeground(IconCache.SELECTION_FOREGROUND);
		// Refresh this panel
		refresh();
	}

	/**
	 * Method to handle focus lost for this table
	 * 
	 * @param e
	 */
	public void onFocusLost(FocusEvent e) {
		table.setSelectionBackground(IconCache.INACTIVE_SELECTION_BACKGROUND);
		table.setSelectionForeground(IconCache.INACTIVE_SELECTION_FOREGROUND);
		// This clears the press flag so that editing is not left blocked when the release happens
		// outside the table.
		mousePressed = false;
	}

	/**
	 * Called when a mouse click occurs in the viewport of the scroll pane
	 */
	public void handleMouseClicked(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			int row = table.rowAtPoint(e.getPoint());
			if (row >= 0 && row < table.getRowCount()) {
				// If it is a double-click, navigate to it
				if (e.getClickCount() == 2) {
					File navigateToFile = (File) table.getValueAt(row, table
							.convertColumnIndexToView(0));
					// Only directories are opened. A double click on a file does nothing here.
					if (navigateToFile != null && navigateToFile.isDirectory()
							&& !navigateToFile.isFile() && owner != null) {
						// Navigate to the file
						owner.navigateTo(navigateToFile, true);
					}
				}

				// If it is a single left click, and the name column was hit,
				// then start editing
				else if (e.getClickCount() == 1) {
					int col = table.columnAtPoint(e.getPoint());
					if (table.convertColumnIndexToModel(col) == COL_NAME
							&& table.isRowSelected(row)) {
						// Start editing
						if (editPending && editRow == row) {
							editFile = (File) table.getValueAt(row, table
									.convertColumnIndexToView(0));
							editRow = row;
							// The second single click on a row that is already selected schedules
							// the edit after a delay instead of starting it. startEditing checks
							// editPending and editFile again when the delay ends, so a selection
							// change in the meantime cancels it.
							editTask = new DelayedEditTask();
							editTask.start();
						}
					}

					// If the row is selected, then set editPending
					if (table.isRowSelected(row) && editRow != row) {
						// The first click on a selected row only arms editing. A later single
						// click on the same row is needed to schedule it.
						editRow = row;
						editPending = true;
					}
				}
			}

			// Otherwise, clear the selection
			else {
				table.clearSelection();
			}
		}
	}

	public void clearSelectionOnButtonOne(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			// Clear the row selection
			table.clearSelection();
		}
	}

	public void focusOnPress(MouseEvent e) {
		table.requestFocusInWindow();
	}

	public FileEntry createEntry(File file) {
		FileEntry newEntry = null;

		// Check if it is shell-related and throws an exception if not
		boolean isShell = false;
		try {
			if (ShellFolder.getShellFolder(file) != null) {
				isShell = true;
			}
		} catch (Exception e) {
		}

		// If no exception was thrown, add it to the cache and return it
		if (isShell == true) {
			newEntry = new FileEntry(file);

			// Collect out
			while (cacheOrder.size() > cacheLimit) {
				// Entries are evicted oldest first. The loop runs only while the size is above
				// cacheLimit and the put follows it, so the cache can hold cacheLimit + 1 entries.
				entryCache.remove(cacheOrder.get(0));
				cacheOrder.remove(0);
			}

			// Add to cache
			entryCache.put(file, newEntry);
			cacheOrder.add(file);

		}
		// This is null when ShellFolder has no folder for the file or throws. Callers then fall
		// back to File and chooser values.
		return newEntry;
	}

	/**
	 * Used to handle ENTER in a cell editor
	 * 
	 * @param e
	 */
	public void stopEditingOnEnter(KeyEvent e) {
		if ((e.getKeyCode() == KeyEvent.VK_ENTER) && table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	public void handleKeyPressed(KeyEvent e) {
		// Check if a child was selected
		int keyCode = e.getKeyCode();
		if (keyCode == KeyEvent.VK_ENTER) {
			// Enter opens the selected directory. FileTable2 removes the table's own Enter binding
			// so that it does not act on the same key press.
			File selected = table.getSelectedRow() >= 0 ? getSelectedFile() : null;
			if (selected != null && selected.isDirectory() && !selected.isFile()) {
				owner.navigateTo(selected, true);
			}
		}

		// Check if the user hit the delete file
		else if (keyCode == KeyEvent.VK_DELETE && !e.isControlDown()) {
			// Get the selected file(s)
			File[] selections = getSelectedFiles();
			if (selections != null && selections.length > 0) {
				// Ask the user to confirm the deletion
				String message = null;
				if (selections.length == 1) {
					message = "Are you sure you want to delete '"
							+ selections[0].getName() + "'?";
				} else {
					message = "Are you sure you want to delete the selected "
							+ selections.length + " items?";
				}
				if (JOptionPane.showConfirmDialog(SwingUtilities
						.windowForComponent(this), message,
						"Confirm File Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					// Delete the files
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Get the selected file(s)
							File[] selections = getSelectedFiles();
							if (selections != null && selections.length > 0) {
								// For each file, delete
								for (int i = 0; i < selections.length; i++) {
									File f = selections[i];
									f.delete();
								}

								// Refresh the file table
								owner.refresh();
							}
						}
					});
				}
			}
		}
	}

	public void markMousePressed(MouseEvent e) {
		// Mark the mouse as pressed
		mousePressed = true;
	}

	public void markMouseReleased(MouseEvent e) {
		// Mark the mouse as released
		mousePressed = false;
	}

	/**
	 * ******************************************************
	 * Edit File Table Model
	 */
	class FileTableModel extends AbstractTableModel {
		// Names are holdovers from JFileChooser
		String[] columnNames = new String[] { nameHeader, // Name
				sizeHeader, // Size
				typeHeader, // Type
				dateHeader, // Date
				attrHeader }; // Attributes

		public int getRowCount() {
			return files.size();
		}

		public int getColumnCount() {
			return FileExplorerPanel2.COL_COUNT;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		/**
		 * All columns report File.class, so FileCellRenderer paints every column.
		 */
		public Class getColumnClass(int columnIndex) {
			return File.class;
		}

		/**
		 * Every column returns the same File for a row. The renderer and the comparators work out
		 * the column's text or key from it.
		 */
		public Object getValueAt(int row, int col) {
			if (row >= files.size())
				return null;
			try {
				return (File) files.get(row);
			} catch (Exception ex) {
				return null;
			}
		}

		public void setValueAt(Object value, int row, int column) {
			if (column == FileExplorerPanel2.COL_NAME) {
				// Get the file
				File oldFile = (File) getValueAt(row, column);
				String oldDisplayName = chooser.getName(oldFile);
				String oldFileName = oldFile.getName();

				// Get the file's name
				String newDisplayName = (String) value;

				// Rename the file to the new display name
				if (!newDisplayName.equals(oldDisplayName)) {
					String newFileName = newDisplayName;
					int fnl = oldFileName.length();
					int dnl = oldDisplayName.length();

					// Keeps the extension when the name was shown without it. Example: the file
					// "report.txt" shown as "report" has fnl 10 and dnl 6, and charAt(6) is '.',
					// so renaming to "summary" produces "summary.txt". If the display name already
					// holds the whole file name, fnl equals dnl and the typed text is used as is.
					if (fnl > dnl && oldFileName.charAt(dnl) == '.') {
						newFileName = newDisplayName + oldFileName.substring(dnl);
					}

					// Get the parent file system view
					FileSystemView fsv = chooser.getFileSystemView();

					// Create the new file with the new name
					File newFile = fsv.createFileObject(oldFile.getParentFile(), newFileName);
					// The file is renamed only when no file of the new name exists and the target
					// lies in the current directory.
					if (!newFile.exists()) {
						// Only rename if the new file is in the current
						// directory
						if (fsv.isParent(currentDirectory, newFile)) {
							oldFile.renameTo(newFile);
							// Refresh the panel
							refresh();

							// Select the new file
							selectFile(newFile);
						}
					} else {
						JOptionPane.showMessageDialog(SwingUtilities
								.windowForComponent(FileExplorerPanel2.this),
								"Failed to rename "
										+ oldFile.getName()
										+ ": A file with the same name you specified already exists. Specify a different file name.",
								"Error Renaming File or Folder",
								JOptionPane.ERROR_MESSAGE);
						table.requestFocus();
						editFile = oldFile;
						// row is a model index, and editRow must hold a view row.
						editRow = table.convertRowIndexToView(row);
						// After a name clash the editor reopens on the same file after 100 ms, so
						// the user can type a different name.
						editTask = new DelayedEditTask(100);
						editTask.start();
					}
				}
			}
		}

		/**
		 * This returns false while a button is held, so pressing or dragging over a selected name
		 * never opens the editor. onFocusLost resets the flag in case the release is missed.
		 */
		public boolean isCellEditable(int row, int col) {
			// Do not allow editing while the mouse is pressed
			if (mousePressed)
				return false;

			// Allow editing if the clicked col was 'name' and the row is
			// selected
			if (col == COL_NAME
					&& table.isRowSelected(table.convertRowIndexToView(row))) {
				// The row passed in is a model index. Selection is held in view rows, so it is
				// converted first.
				return true;
			}
			return false;
		}
	}

	/**
	 * ******************************************************
	 * Cell Renderer
	 * 
	 */
	class FileCellRenderer extends DefaultTableCellRenderer {
		int indent = 2;

		public FileCellRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean cellHasFocus,
				int row, int column) {
			// Convert the column
			int modelColumn = table.convertColumnIndexToModel(column);
			if (value != null && value instanceof File) {
				// Get the file
				File file = (File) value;

				// Get the stored entry
				FileEntry entry = (FileEntry) entryCache.get(file);

				// If the column was the file name, then we need to also paint
				// an icon
				if (modelColumn == FileExplorerPanel2.COL_NAME) {
					// A new panel is built for every paint of a name cell, so nothing set here
					// carries over to other rows.
					JLabel iconLabel = new JLabel(super.getIcon());
					JLabel displayName = new JLabel();
					JPanel basePanel = new JPanel(new BorderLayout());
					JPanel namePanel = new JPanel(new FlowLayout(
							FlowLayout.LEFT, 0, 0));
					basePanel
							.setBorder(BorderFactory.createEmptyBorder(0, 2, 0,
									2));
					basePanel.add(iconLabel, BorderLayout.WEST);
					basePanel.add(namePanel, BorderLayout.CENTER);
					namePanel.setOpaque(false);
					namePanel.add(displayName);
					displayName.setBorder(BorderFactory.createEmptyBorder(0,
							indent, 0, 0));

					// Set the selected state
					if (table.isRowSelected(row)) {
						displayName.setForeground(table.getSelectionForeground());
						displayName.setBackground(table.getSelectionBackground());
						displayName.setOpaque(true);
					}
					// Set the panel background
					if (row % 2 == 0) {
						// Even rows get a tinted background and odd rows the table background. The
						// other columns below use the same rule.
						basePanel.setBackground(new Color(241, 246, 254));
					} else {
						basePanel.setBackground(table.getBackground());
					}

					// Set the font
					displayName.setFont(table.getFont());

					// Set the icon and name for the file
					if (value instanceof File) {
						if (entry == null) {
							entry = createEntry(file);
						}
						if (entry != null) {
							displayName.setText(entry.getDisplayName());
							if (isSelected) {
								iconLabel.setIcon(entry.getSelectedIcon());
							} else {
								iconLabel.setIcon(entry.getIcon());
							}
						} else {
							boolean isShell = false;
							try {
								if (ShellFolder.getShellFolder(file) != null) {
									isShell = true;
								}
							} catch (Exception e) {
							}
							if (isShell == true) {
								displayName.setText(chooser.getName(file));
								iconLabel.setIcon(chooser.getIcon(file));
							} else {
								displayName.setText(file.getName());
								iconLabel.setIcon(null);
							}
						}
					}
					// Otherwise, just the name
					else {
						displayName.setText(value == null ? "" : value
								.toString());
					}

					// If the text is longer than the name column, then set a
					// tooltip to display it
					String tooltip = "<html>";
					boolean needsToolTip = false;
					String displayNameText = displayName.getText();
					int textWidth = SwingUtilities.computeStringWidth(
							getFontMetrics(getFont()), displayNameText);
					Insets basePanelInsets = basePanel.getBorder()
							.getBorderInsets(basePanel);
					Insets displayNameInsets = displayName.getInsets();
					int totalWidth = (textWidth + displayNameInsets.left
							+ displayNameInsets.right
							+ basePanelInsets.left + basePanelInsets.right + iconLabel
							.getPreferredSize().width);
					if (totalWidth > table.getColumnModel().getColumn(column)
							.getWidth()) {
						// Need to display a tooltip
						int prefWidth = table.getColumnModel().getColumn(
								column).getWidth()
								- (basePanelInsets.left
										+ basePanelInsets.right + iconLabel.getPreferredSize().width);
						// When the name does not fit, the label is limited to the column width
						// minus the icon and border. The text is then cut to the column, and the
						// full name goes into the tooltip.
						displayName.setPreferredSize(new Dimension(prefWidth,
								table.getRowHeight()));
						tooltip += displayNameText + "<br>";
						needsToolTip = true;
					} else {
						// Make sure the preferred width is at least the
						// calculated width
						displayName
								.setPreferredSize(new Dimension((int) displayName
										.getPreferredSize().getWidth() + 5, table
										.getRowHeight()));
					}
					// Files also get type and size in the tooltip. The name is added only when the
					// width check above has not already added it.
					if (entry != null && entry.isFile()) {
						if (needsToolTip == false)
						{
							tooltip += entry.getName();
							tooltip += "<br>";
						}
						tooltip += Messages.getString("Type:_")
								+ entry.getTypeText() + "<br>"
								+ Messages.getString("Size:_")
								+ sizeFormat.format(entry.getLength())
								+ Messages.getString("_bytes");
						needsToolTip = true;
					}
					tooltip += "</html>";
					// Set the tooltip
					if (needsToolTip) {
						basePanel.setToolTipText(tooltip);
					}
					return basePanel;
				}
				// Set the content
				else {
					// For any other column, display text
					String text = null;
					switch (modelColumn) {
					// Display the file size in kB
					case COL_SIZE:
						if (entry != null) {
							text = entry.getSizeText();
						} else {
							if (!file.exists() || !file.isFile()) {
								text = null;
								break;
							} else {
								if (file.length() == 0) {
									// An empty file is the only one shown as "0 KB".
									text = "0 KB";
									break;
								}
								// Sizes round up to the next whole KB, and an exact multiple gains
								// one. Example: 1 byte shows "1 KB", 1023 shows "1 KB", 1024 shows
								// "2 KB", 2048 shows "3 KB".
								text = sizeFormat.format((file.length() / 1024 + 1))
										+ " KB";
							}
							break;
						}
						break;

					// Display the file type
					case COL_TYPE:
						if (entry != null) {
							text = entry.getTypeText();
						} else {
							boolean isShell = false;
							try {
								if (ShellFolder.getShellFolder(file) != null) {
									isShell = true;
								}
							} catch (Exception e) {
							}
							if (!file.exists() || !isShell) {
								text = null;
							} else {
								text = chooser.getFileSystemView()
										.getSystemTypeDescription(file);
							}
						}
						break;

					// Display the last modified date
					case COL_DATE:
						Date date = null;
						if (entry != null) {
							date = entry.getDate();
						} else {
							if (!file.exists()
									|| chooser.getFileSystemView()
											.isFileSystemRoot(file)) {
								date = null;
							} else {
								long iValue = file.lastModified();
								// File.lastModified returns 0 when the time is unknown, and that
								// shows as a blank date.
								date = iValue == 0L ? null : new Date(iValue);
							}
						}
						text = (date == null) ? "" : Clock.formatDate(date);
						break;

					// Display the file attributes
					case COL_ATTR:
						if (entry != null) {
							text = entry.getAttributes();
						} else {
							if (!file.exists()
									|| chooser.getFileSystemView()
											.isFileSystemRoot(file)) {
								return null;
							} else {
								String attrText = "";
								if (!file.canWrite()) {
									attrText += "R";
								}
								if (file.isHidden()) {
									attrText += "H";
								}
								text = attrText;
							}
						}
						break;
					} // end switch

					// Add a little padding to the right
					setBorder(BorderFactory
							.createEmptyBorder(0, 5, 0, 5));

					// Handle alignment for each column type
					int i = table.convertColumnIndexToModel(column);
					// Size and attributes are aligned to the trailing edge, all other text columns
					// to the leading edge.
					if ((i == COL_SIZE) || (i == COL_ATTR)) {
						setHorizontalAlignment(SwingConstants.TRAILING);
					} else {
						setHorizontalAlignment(SwingConstants.LEADING);
					}

					// Set the color
					super.setForeground(table.getForeground());

					// Set the background
					// If the row is even, use a light blue background
					// otherwise use the table's background color
					if (row % 2 == 0) {
						super.setBackground(new Color(241, 246, 254));
					} else {
						super.setBackground(table.getBackground());
					}

					// Set the font
					setFont(table.getFont());
					setText(text);
					return this;
				}
			}
			return this;
		}
	}

	/**
	 * ******************************************************
	 * Edit File Table
	 * 
	 */
	class FileTable2 extends JTable {
		/**
		 * Constructor.
		 * 
		 * @param dm
		 */
		public FileTable2(TableModel dm) {
			super(dm);
			// Need to disable ENTER key binding since it conflicts with our
			// handling
			this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
							0, false), "none");

		}
	}

	/**
	 * ******************************************************
	 * Cell editor
	 * 
	 */
	class NameCellEditor extends AbstractCellEditor implements TableCellEditor {
		final NameEditorPanel panel;

		public NameCellEditor(NameEditorPanel newPanel) {
			this.panel = newPanel;
		}

		/**
		 * Mouse edits start only on a single click of a row that is already selected. Other events
		 * use AbstractCellEditor's default.
		 */
		public boolean isCellEditable(EventObject evt) {
			if (evt instanceof MouseEvent) {
				MouseEvent mouseEvt = (MouseEvent) evt;
				int clickedRow = table.rowAtPoint(mouseEvt.getPoint());

				// Must be click count of 1 and the row must be selected
				return (mouseEvt.getClickCount() == 1 && table
						.isRowSelected(clickedRow));
			}
			return super.isCellEditable(evt);
		}

		// Implement the one CellEditor method that AbstractCellEditor doesn't.
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// Set the values, and return
			if (value instanceof File) {
				// The cached selected icon is used when there is an entry. Otherwise the chooser's
				// plain icon is shown.
				FileEntry entry = (FileEntry) entryCache.get((File) value);
				if (entry != null) {
					panel.setIcon(entry.getSelectedIcon());
				} else {
					panel.setIcon(chooser.getIcon((File) value));
				}
				panel.setText(chooser.getName((File) value));
				panel.setText(chooser.getName((File) value));
			}
			return panel;
		}

		// Implement the one method defined by TableCellEditor.
		public Object getCellEditorValue() {
			return panel.getText();
		}
	}

	/**
	 * ******************************************************
	 * Name editor panel
	 * 
	 */
	class NameEditorPanel extends JPanel {
		JLabel iconLabel = new JLabel();

		public NameEditorPanel() {
			super();
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			setLayout(new BorderLayout());
			add(iconLabel, BorderLayout.WEST);
			nameField.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(IconCache.SELECTION_BACKGROUND),
					BorderFactory.createEmptyBorder(1, 3, 1, 3)));
			add(nameField, BorderLayout.CENTER);
		}

		public void setIcon(Icon icon) {
			iconLabel.setIcon(icon);
		}

		public void setText(String text) {
			nameField.setText(text);
		}

		public String getText() {
			return nameField.getText();
		}
	}

	/**
	 * ****************************************************** FileSelectionModel.
	 * Selection model that cancels a pending edit when the edited row leaves
	 * the selection.
	 */
	class FileSelectionModel extends DefaultListSelectionModel {
		/**
		 * Constructor.
		 */
		public FileSelectionModel() {
		}

		/**
		 * editRow holds a view row. A new single interval that leaves it out resets the pending
		 * edit. This is what drops a delayed edit when the user clicks elsewhere before it starts.
		 */
		public void setSelectionInterval(int index0, int index1) {
			super.setSelectionInterval(index0, index1);

			// If the edited row is outside the new selection, cancel any edits
			if (editRow < index0 || editRow > index1) {
				// Cancel any edits
				editRow = -1;
				editPending = false;
			}
		}

		public void addSelectionInterval(int index0, int index1) {
			super.addSelectionInterval(index0, index1);
		}

		public void removeSelectionInterval(int index0, int index1) {
			super.removeSelectionInterval(index0, index1);
			// If the edited row is removed from the selection, stop editing
			if (editRow >= index0 && editRow <= index1) {
				// Cancel any edits
				editRow = -1;
				editPending = false;
			}
		}

		public void clearSelection() {
			super.clearSelection();

			// Cancel any edits
			editRow = -1;
			editPending = false;
		}

		public void moveLeadSelectionIndex(int index) {
			super.moveLeadSelectionIndex(index);
		}

		public void setLeadSelectionIndex(int index) {
			super.setLeadSelectionIndex(index);
		}
	}

	/**
	 * **********************************************************
	 * Different sorting options based on column
	 * 
	 */
	class FileRowSorter extends TableRowSorter {
		public FileRowSorter() {
		}

		/**
		 * Constructor.
		 * 
		 * @param model
		 */
		@SuppressWarnings("unchecked")
		public FileRowSorter(TableModel model) {
			super(model);

			// Set a comparator for columns
			setComparator(COL_NAME, new ColumnComparator(COL_NAME));
			setComparator(COL_TYPE, new ColumnComparator(COL_TYPE));
			setComparator(COL_DATE, new ColumnComparator(COL_DATE));
			setComparator(COL_SIZE, new ColumnComparator(COL_SIZE));
			setComparator(COL_ATTR, new ColumnComparator(COL_ATTR));
			// One sort key for each of the five columns.
			setMaxSortKeys(5);
			// Sorting happens again after rowsInserted and rowsDeleted, which refresh() relies on
			// to keep new files in order.
			setSortsOnUpdates(true);
		}

		/**
		 * ************************************************
		 * Custom comparator for sorting
		 * 
		 */
		class ColumnComparator implements Comparator<Object> {
			protected int column = 0;

			public ColumnComparator(int column) {
				this.column = column;
			}

			/**
			 * Null sorts before any value. Values that are not Files compare equal.
			 */
			public int compare(Object one, Object two) {
				int result = 0;

				// For null objects, a null object is always less than a non-null
				// object
				if (one == null) {
					if (two == null) {
						result = 0;
					} else {
						result = -1;
					}
				} else if (two == null) {
					result = 1;
				}

				// For two File objects, compare the names
				else if (one instanceof File && two instanceof File) {
					result = compareFiles((File) one, (File) two);
				}

				return result;
			}

			// Compares two files
			private int compareFiles(File file1, File file2) {
				int result = 0;

				// Get cached entries
				FileEntry entry1 = (FileEntry) entryCache.get(file1);
				FileEntry entry2 = (FileEntry) entryCache.get(file2);

				if (file1 == null) {
					if (file2 == null) {
						result = 0;
					} else {
						result = -1;
					}
				} else if (file2 == null) {
					result = 1;
				} else {
					// Get directory status for the two files, using the
					// entries if they exist
					boolean file1IsDir = false;
					boolean file1IsFile = false;
					if (entry1 != null) {
						file1IsDir = entry1.isDirectory();
						file1IsFile = entry1.isFile();
					} else {
						file1IsDir = file1.isDirectory();
						file1IsFile = file1.isFile();
					}

					boolean file2IsDir = false;
					boolean file2IsFile = false;
					if (entry2 != null) {
						file2IsDir = entry2.isDirectory();
						file2IsFile = entry2.isFile();
					} else {
						file2IsDir = file2.isDirectory();
						file2IsFile = file2.isFile();
					}

					// If file1 directory and file2 file, then file2
					// > file1
					if (!file1IsFile && file1IsDir && file2IsFile) {
						result = -1;
						return result;
					}
					// If file2 directory and file1 file, then file1
					// > file2
					else if (file1IsFile && file2IsDir && !file2IsFile) {
						result = 1;
						return result;
					}

					// If they are both directories or both files, then
					// continue
					if ((file1IsDir && file2IsDir)
							|| (file1IsFile && file2IsFile)) {
						// For file length, need to compare the lengths
						if (column == COL_SIZE) {
							// Get the length of both
							long length1 = 0;
							// The cached length and time are used when there is an entry, so
							// sorting does not query the disk for cached files.
							if (entry1 != null) {
								length1 = entry1.getLength();
							} else {
								length1 = file1.length();
							}
							long length2 = 0;
							if (entry2 != null) {
								length2 = entry2.getLength();
							} else {
								length2 = file2.length();
							}

							// Now compare the lengths
							if (length1 < length2) {
								result = -1;
							} else if (length1 > length2) {
								result = 1;
							} else {
								result = 0;
							}

							return result;
						}
						// If we are comparing last modified dates, we need to
						// compare the dates
						else if (column == COL_DATE) {
							// Get the last modified time of both
							long date1 = 0;
							if (entry1 != null) {
								date1 = entry1.getLastModified();
							} else {
								date1 = file1.lastModified();
							}

							long date2 = 0;
							if (entry2 != null) {
								date2 = entry2.getLastModified();
							} else {
								date2 = file2.lastModified();
							}

							// Now compare the dates
							if (date1 < date2) {
								result = -1;
							} else if (date1 > date2) {
								result = 1;
							} else {
								result = 0;
							}

							return result;
						}

						// Otherwise, compare alphabetically
						else {
							String fName1 = null;
							String fName2 = null;

							switch (column) {
							// Sorting by type or attributes creates cache entries for the files it
							// compares. A sort of a large directory can therefore fill the cache
							// and evict older entries.
							case COL_TYPE:
								if (entry1 == null) {
									entry1 = createEntry(file1);
								}
								if (entry2 == null) {
									entry2 = createEntry(file2);
								}

								if (entry1 != null) {
									fName1 = entry1.getTypeText().toLowerCase();
								} else {
									fName1 = "";
								}
								if (entry2 != null) {
									fName2 = entry2.getTypeText().toLowerCase();
								} else {
									fName2 = "";
								}

								break;

							// For attributes, compare the permissions
							case COL_ATTR:
								if (entry1 == null) {
									entry1 = createEntry(file1);
								}
								if (entry2 == null) {
									entry2 = createEntry(file2);
								}

								if (entry1 != null) {
									fName1 = entry1.getAttributes();
								} else {
									fName1 = "";
								}
								if (entry2 != null) {
									fName2 = entry2.getAttributes();
								} else {
									fName2 = "";
								}

								break;

							// For the name column, compare the names
							case COL_NAME:
								// Get the names of the two files, using the
								// entries if they exist
								if (entry1 != null) {
									// Names compare in lower case, so "B" and "b" sort together.
									fName1 = entry1.getName().toLowerCase();
								} else {
									fName1 = file1.getName().toLowerCase();
								}
								if (entry2 != null) {
									fName2 = entry2.getName().toLowerCase();
								} else {
									fName2 = file2.getName().toLowerCase();
								}
								break;

							// For any other column, compare the file names
							default:
								fName1 = file1.getName().toLowerCase();
								fName2 = file2.getName().toLowerCase();
								break;
							}

							if (fName1 == null) {
								if (fName2 == null) {
									result = 0;
								} else {
									result = -1;
								}
							} else if (fName2 == null) {
								result = 1;
							} else {
								// Compare
								int comparison = fName1.compareTo(fName2);
								if (comparison == 0) {
									result = 0;
								} else if (comparison > 0) {
									result = 1;
								} else {
									result = -1;
								}
							}
						}
					}
				}
				return result;
			}
		}
	}

	/**
	 * The description of what a file entry should consist of to be placed in a
	 * cache for faster sorting and listing
	 * 
	 */
	class FileEntry {
		ShellFolder shellFolder = null;

		File file = null;

		Icon icon = null;

		ImageIcon selectedIcon = null;

		String name = null;

		String displayName = null;

		String sizeText = null;

		Date date = null;

		String typeText = null;

		String spare = null;

		String attributes = null;

		boolean isFileFlag = true;

		boolean isDirectoryFlag = true;

		long lastModified = 0;

		long length = 0;

		/**
		 * Only the flags, time and length are read here. Names, icons and texts are filled in
		 * lazily by the getters or all at once by refresh().
		 */
		FileEntry(File aFile) {
			// Set the file
			file = aFile;
			isFileFlag = aFile.isFile();
			isDirectoryFlag = aFile.isDirectory();
			lastModified = aFile.lastModified();
			length = aFile.length();
		}

		/**
		 * This reloads every field. It is called when the file's modification time differs from
		 * the one stored in lastModified.
		 */
		public void refresh() {
			// Get booleans and timestamps
			isFileFlag = file.isFile();
			isDirectoryFlag = file.isDirectory();
			lastModified = file.lastModified();
			length = file.length();

			// Check if it is shell-related and throws an exception if not
			boolean isShell = false;
			ShellFolder shellFolder = null;
			try {
				shellFolder = ShellFolder.getShellFolder(file);
				if (shellFolder != null) {
					isShell = true;
				}
			} catch (Exception e) {
			}
			// If it is part of or a shell, initialize
			if (isShell == true) {
				// Get the display name
				displayName = chooser.getName(file);

				// Icon
				if (file.isHidden()) {
					icon = new ImageIcon(AppContext.tintWithOffset(shellFolder
							.getIcon(false), 0.5, 0.5, 0.5, 127, 127, 127));
					selectedIcon = new ImageIcon(AppContext.tintWithOffset(shellFolder
							.getIcon(false), 0.5, 0.5, 0.5, 127, 127, 127));
				} else {
					icon = chooser.getIcon(file);
					selectedIcon = new ImageIcon(AppContext.tint(shellFolder
							.getIcon(false), 0.592, 0.706, 0.882));
				}

				// Type
				if (!file.exists()) {
					typeText = null;
				} else {
					typeText = chooser.getFileSystemView()
							.getSystemTypeDescription(file);
				}

				// Date
				if (!file.exists()
						|| chooser.getFileSystemView().isFileSystemRoot(file)) {
					date = null;
				} else {
					long iValue = file.lastModified();
					date = iValue == 0L ? null : new Date(iValue);
				}

				// Attr
				if (!file.exists()
						|| chooser.getFileSystemView().isFileSystemRoot(file)) {
					attributes = null;
				} else {
					attributes = "";
					if (!file.canWrite()) {
						attributes += "R";
					}
					if (file.isHidden()) {
						attributes += "H";
					}
				}
			}

			// If it is not part of the shell, initialize
			else {
				name = file.getName();
				icon = null;
				typeText = null;

				// Get the date
				long iValue = file.lastModified();
				date = iValue == 0L ? null : new Date(iValue);

				// Get the attributes
				attributes = "";
				if (!file.canWrite()) {
					attributes += "R";
				}
				if (file.isHidden()) {
					attributes += "H";
				}
			}

			// Size
			if (!file.exists() || !file.isFile()) {
				sizeText = null;
			} else {
				if (file.length() == 0) {
					sizeText = "0 KB";
				} else {
					sizeText = sizeFormat.format((file.length() / 1024 + 1))
							+ " KB";
				}
			}
		}

		public File getFile() {
			return file;
		}

		public String getName() {
			if (name == null) {
				// A drive uses its full path, because a root path has no name element for getName
				// to return.
				if (chooser.getFileSystemView().isDrive(file)) {
					name = file.getPath();
				} else {
					name = file.getName();
				}
			}
			return name;
		}

		public String getDisplayName() {
			// A null field means "not computed". A value that stays null, such as the type of a
			// missing file, is looked up again on every call.
			if (displayName == null) {
				displayName = chooser.getName(file);
			}
			return displayName;
		}

		public Icon getIcon() {
			if (icon == null) {
				if (file.isHidden()) {
					if (shellFolder == null) {
						try {
							shellFolder = ShellFolder.getShellFolder(file);
						} catch (Exception e) {
						}
					}
					if (shellFolder != null) {
						icon = new ImageIcon(AppContext.tintWithOffset(shellFolder
								.getIcon(false), 0.5, 0.5, 0.5, 127, 127, 127));
					}
				} else {
					icon = chooser.getIcon(file);
				}
			}
			return icon;
		}

		public Icon getSelectedIcon() {
			if (selectedIcon == null) {
				if (shellFolder == null) {
					try {
						shellFolder = ShellFolder.getShellFolder(file);
					} catch (Exception e) {
					}
				}
				if (shellFolder != null) {
					if (file.isHidden()) {
						selectedIcon = new ImageIcon(AppContext.tintWithOffset(shellFolder
								.getIcon(false), 0.5, 0.5, 0.5, 127, 127, 127));
					} else {
						selectedIcon = new ImageIcon(AppContext.tint(shellFolder
								.getIcon(false), 0.592, 0.706, 0.882));
					}
				}
			}
			return selectedIcon;
		}

		public String getSizeText() {
			if (sizeText == null) {
				// Set the size
				if (!file.exists() || !file.isFile()) {
					sizeText = null;
				} else {
					if (file.length() == 0) {
						sizeText = "0 KB";
					} else {
						sizeText = sizeFormat
								.format((file.length() / 1024 + 1))
								+ " KB";
					}
				}
			}
			return sizeText;
		}

		public String getTypeText() {
			if (typeText == null) {
				// Set the type
				if (!file.exists()) {
					typeText = null;
				} else {
					typeText = chooser.getFileSystemView()
							.getSystemTypeDescription(file);
				}
			}
			return typeText;
		}

		public Date getDate() {
			if (date == null) {
				// Set the date
				if (!file.exists()
						|| chooser.getFileSystemView().isFileSystemRoot(file)) {
					date = null;
				} else {
					long iValue = file.lastModified();
					date = iValue == 0L ? null : new Date(iValue);
				}
			}
			return date;
		}

		public String getAttributes() {
			if (attributes == null) {
				// Set the attributes
				if (!file.exists()
						|| chooser.getFileSystemView().isFileSystemRoot(file)) {
					attributes = null;
				} else {
					attributes = "";
					if (!file.canWrite()) {
						attributes += "R";
					}
					if (file.isHidden()) {
						attributes += "H";
					}
				}
			}
			return attributes;
		}

		public boolean isFile() {
			return isFileFlag;
		}

		public boolean isDirectory() {
			return isDirectoryFlag;
		}

		public long getLastModified() {
			return lastModified;
		}

		public long getLength() {
			return length;
		}
	}

	/**
	 * ******************************************* DelayedEditTask is used to
	 * wait a specified interval before starting an edit.
	 * 
	 */
	class DelayedEditTask extends BackgroundTask {
		long delayMillis = 500;

		public DelayedEditTask() {

		}

		public DelayedEditTask(long millis) {
			delayMillis = millis;
		}

		@Override
		public Object doWork() {
			try {
				// An interrupted sleep still leads to the edit attempt.
				Thread.sleep(delayMillis);
			} catch (Exception e) {
			}

			// startEditing touches Swing components, so it is run on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					startEditing();
				}
			});
			return null;
		}
	}

	/**
	 * ****************************************************** RefreshTask is used
	 * to refresh the file list in the background.
	 * 
	 */
	class RefreshTask extends BackgroundTask {
		boolean cancelled = false;

		public RefreshTask() {

		}

		/**
		 * This follows the same steps as refresh() and clears refreshTask when it finishes.
		 */
		@Override
		public Object doWork() {
			// Check the directory against the current file list. Remove
			// anything not in the directory. Update previous entries that
			// have been modified.
			if (currentDirectory.exists()) {
				for (int i = 0; i < files.size(); i++) {
					// Get the entry
					File currentFile = (File) files.get(i);
					if (currentFile != null) {
						// Check if it has been deleted
						if (!currentFile.exists()) {
							// Remove it from the list, from the cache, and from
							// the sorted rows
							files.remove(currentFile);
							cacheOrder.remove(currentFile);
							entryCache.remove(currentFile);
							int row = table.getRowSorter()
									.convertRowIndexToView(i);
							if (table.isRowSelected(row)) {
								table.removeRowSelectionInterval(row, row);
							}
							table.getRowSorter().rowsDeleted(row, row);
							i--;
						} else {
							// Check if it is modified
							FileEntry entry = (FileEntry) entryCache
									.get(currentFile);
							if (entry != null
									&& entry.getLastModified() != currentFile
											.lastModified()) {
								// Refresh the entry
								entry.refresh();
							}
						}
					}
				}

				// Check if there are any new files in the directory
				if (currentDirectory.lastModified() > lastRefresh) {
					// There are, so add them to the list, and sort the table
					File[] directoryFiles = currentDirectory.listFiles();
					for (int i = 0; i < directoryFiles.length; i++) {
						if (!files.contains(directoryFiles[i])) {
							files.add(directoryFiles[i]);
							table.getRowSorter().rowsInserted(files.size() - 1,
									files.size() - 1);
						}
					}
				}

				// Update the timestamp for this refresh
				lastRefresh = System.currentTimeMillis();
			} else {
				// The directory has been deleted, so navigate to the first
				// parent that exists
				File parentDirectory = currentDirectory;
				while (parentDirectory != null && !parentDirectory.exists()) {
					parentDirectory = parentDirectory.getParentFile();
				}
				if (parentDirectory != null)
					owner.navigateTo(parentDirectory, true);
			}

			// Update the UI to repaint
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					table.updateUI();
				}
			});

			// Mark the refresh task as done
			refreshTask = null;
			return null;
		}

		public void cancel() {
			// Mark this task as cancelled
			cancelled = true;
		}
	}
}
