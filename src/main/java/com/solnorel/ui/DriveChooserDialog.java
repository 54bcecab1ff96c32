/*
 * Shows a modal list of drives from SystemInfo.listDrives, leaving out floppy drives and, when a
 * positive type filter is given, drives of any other type. showDialog centres the dialog over its
 * owner and blocks in setVisible until onOk, onCancel or the window close button disposes it, then
 * returns the result code. The items array and the JList are rebuilt together by loadDrives and
 * refreshDrives and must keep the same order, since getSelectedFile maps the list's selected index
 * into items. A PeriodicWorker started by initComponents is stopped on each of those three exits.
 */
package com.solnorel.ui;

import com.solnorel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Convenience dialog that allows the user to select a drive.
 * 
 */

public class DriveChooserDialog extends JDialog {
	
	public final static int RESULT_NONE = 0;
	public final static int RESULT_OK = 1;
	public final static int RESULT_CANCEL = 2;
	
	/**
	 * Closing through the window's close button leaves this at RESULT_NONE, since only onOk and
	 * onCancel set it.
	 */
	private int result = RESULT_NONE;
	/**
	 * Holds the same drives, in the same order, as the JList model; indexes from the list are used
	 * directly on this array.
	 */
	private DriveItem[] items = null;
	private Window owner = null;
	
	// user ui components
	JPanel contentPanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout();
	Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	
	JList driveList = null;
	JPanel bottomPanel = new JPanel();
	BorderLayout bottomLayout = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	GridLayout buttonLayout = new GridLayout();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JScrollPane scrollPane = new JScrollPane();
	JPanel messagePanel = new JPanel();
	BorderLayout messageLayout = new BorderLayout();
	Border messageBorder = BorderFactory.createEmptyBorder(10, 10, 0, 10);
	JLabel messageLabel = new JLabel();
	
	String title = Messages.getString("Select_Drive");
	String message = null;
	/**
	 * Zero or a negative value keeps every non-floppy drive; a positive value keeps only drives
	 * whose SystemInfo.getDriveType equals it.
	 */
	int driveTypeFilter = -1;
	boolean modal = false;
	
	PeriodicWorker driveWorker = null;
		
	/**
	 * @param owner the parent dialog.
	 */
	public DriveChooserDialog(JDialog owner) {
		
		super(owner);
		this.owner = owner;
		
		try {
			initComponents();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The delegated constructor builds the whole dialog first, so modal is assigned after
	 * initComponents has run.
	 */
	public DriveChooserDialog(JDialog owner, boolean modal) {
		
		this(owner);
		this.modal = modal;
	}

	public DriveChooserDialog(JFrame owner) {
		
		super(owner);
		this.owner = owner;
		
		try {
			initComponents();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public DriveChooserDialog(JFrame owner, boolean modal) {
		
		this(owner);
		this.modal = modal;
	}
	
	
	public DriveChooserDialog(JComponent owner) {	
		
		super(SwingUtilities.getWindowAncestor(owner));
		this.owner = SwingUtilities.getWindowAncestor(owner);
		
		try {
			initComponents();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public DriveChooserDialog(JComponent owner, boolean modal) {
		
		this(owner);
		this.modal = modal;
	}
	
	public DriveChooserDialog(
			JFrame owner, 
			String title, 
			String message, 
			int driveTypeFilter) {
		
		// Title, message and filter are stored before initComponents because it reads all three,
		// for the window title, the message panel and loadDrives.
		super(owner);
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.driveTypeFilter = driveTypeFilter;
		
		try {
			initComponents();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public DriveChooserDialog(
			JFrame owner, 
			String title, 
			String message, 
			int driveTypeFilter,
			boolean modal) {
		
		this(owner, title, message, driveTypeFilter);
		this.modal = modal;
	}

	private void initComponents() throws Exception
    {  	
		// Must run first: it creates driveList, which the lines below configure and add to the
		// scroll pane.
		loadDrives();
		
		// The dialog is always made modal here, whichever constructor was used; showDialog sets it
		// again.
		setModal(true);
		setTitle(title);
		setPreferredSize(new Dimension(400, 300));
		
		contentPanel.setLayout(contentLayout);
		contentPanel.setBorder(contentBorder);
		bottomPanel.setLayout(bottomLayout);
		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(8);
		buttonLayout.setVgap(8);
		
		okButton.setText(Messages.getString("OK"));
		okButton.addActionListener(new OkListener(this));
		cancelButton.setText(Messages.getString("Cancel"));
		cancelButton.addActionListener(new CancelListener(this));
		
		driveList.setCellRenderer(new DriveCellRenderer());
		driveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		messagePanel.setBorder(messageBorder);
		messagePanel.setLayout(messageLayout);
		messagePanel.add(messageLabel, BorderLayout.CENTER);
		messageLabel.setText(message);
		
		getContentPane().add(messagePanel, BorderLayout.NORTH);
		// With no message, the north panel is hidden so it takes no space.
		if(message != null) {
			messagePanel.setVisible(true);
		} else {
			messagePanel.setVisible(false);
		}
		
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.getViewport().add(driveList);
		
		contentLayout.setHgap(8);
		contentLayout.setVgap(8);

		// start the background worker
		driveWorker = new PeriodicWorker(this);
		// The worker receives this dialog and is started only after the list and scroll pane
		// exist.
		driveWorker.execute();
		
		// Stops the worker when the user closes the window; the result is not changed here.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				driveWorker.stopLoop();
				driveWorker.cancel(true);
			}
		});
    }
	
	//-------------------------------------------------------------------------
	private void loadDrives() {
		
		// The floppy test uses the file system view of the file chooser obtained from AppContext.
		File[] drives = SystemInfo.listDrives();
		ArrayList<DriveItem> itemList = new ArrayList<DriveItem>();
		for(int i = 0; i < drives.length; i++) {
			
			// ** do not display floppy drives **
			if(AppContext.getFileChooser().getFileSystemView().isFloppyDrive(drives[i]))
				continue;
			
			if (driveTypeFilter > 0) {
				if (SystemInfo.getDriveType(drives[i]) == driveTypeFilter) {
					itemList.add(new DriveItem(drives[i]));
				}
			} else {
				itemList.add(new DriveItem(drives[i]));
			}
		}
		
		// Copies the list into the array that backs both items and the JList, keeping the order.
		items = new DriveItem[itemList.size()];
		for(int i = 0; i < itemList.size(); i++) {
			items[i] = itemList.get(i);
		}
		driveList = new JList(items);
		// Selecting the first drive lets OK succeed without a click whenever any drive is listed.
		if (itemList.size() > 0) // auto-select first one
			driveList.setSelectedIndex(0);
	}
	
	//-------------------------------------------------------------------------
	protected void refreshDrives(){
		// get the currently selected drive (we'll re-select
		// it after reloading the new values)
		File curSel = this.getSelectedFile();
		
		// now reload the drive list...
		scrollPane.getViewport().remove(driveList);
		
		// Same scan and filter as loadDrives; the old JList has already been taken out of the
		// viewport and is replaced below.
		File[] drives = SystemInfo.listDrives();
		ArrayList<DriveItem>itemList = new ArrayList<DriveItem>();
		for(int i = 0; i < drives.length; i++) {
			
			// ** do not display floppy drives **
			if(AppContext.getFileChooser().getFileSystemView().isFloppyDrive(drives[i]))
				continue;
			
			if (driveTypeFilter > 0) {
				if (SystemInfo.getDriveType(drives[i]) == driveTypeFilter) {
					itemList.add(new DriveItem(drives[i]));
				}
			} else {
				itemList.add(new DriveItem(drives[i]));
			}
		}
		
		items = new DriveItem[itemList.size()];
		for(int i = 0; i < itemList.size(); i++) {
			items[i] = itemList.get(i);
		}
		// A new JList does not carry over the old selection, renderer or selection mode, which is
		// why the selection is restored and both settings are reapplied below.
		driveList = new JList(items);
		
		// re-select the item...
		if(curSel != null){
			// Matches with File.compareTo. If the previously chosen drive is gone, nothing is
			// selected, so getSelectedFile returns null and OK shows the error until the user
			// picks again.
			for(int i = 0; i < items.length; i++){
				if(items[i].getFile().compareTo(curSel) == 0){
					driveList.setSelectedIndex(i);
					break;
				}
			}
		} else {
			// With no earlier selection, the first drive is chosen, as in loadDrives.
			if (itemList.size() > 0) // auto-select first one
				driveList.setSelectedIndex(0);
		}
			
		driveList.setCellRenderer(new DriveCellRenderer());
		driveList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane.getViewport().add(driveList);		
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Selects the specified drive in the drive list...
	 * @param dFile
	 */
	public void selectDrive(File dFile) {
		
		if (dFile == null)
			return;
		
		int idx = -1;
		
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				File f = items[i].getFile();
				// Compares absolute path strings rather than File objects.
				if (f != null && f.getAbsolutePath().equals(dFile.getAbsolutePath())) {
					idx = i;
					break;
				}
			}
		}
		
		driveList.setSelectedIndex(idx);
	}
	
	
	//-------------------------------------------------------------------------
	public int showDialog() {
		
		Dimension dlgSize = this.getPreferredSize();
		Dimension pSize = owner.getSize();
		Point pLoc = owner.getLocation();
		
		// For an owner 800 by 600 at (100, 50) and a 400 by 300 dialog, this gives (300, 200); a
		// negative result, which comes from an owner smaller than the dialog near the screen's top
		// or left, is clamped to 0.
		int mx = ((pSize.width - dlgSize.width) / 2) + pLoc.x;
		int my = ((pSize.height - dlgSize.height) / 2)+ pLoc.y;
		if(mx < 0)
			mx = 0;
		if(my < 0)
			my = 0;
		setLocation(mx, my);
		setModal(true);
		pack();
		// Blocks here while the modal dialog is shown, until it is disposed; result then holds
		// whatever onOk or onCancel set, or RESULT_NONE.
		setVisible(true);

		return result;
	}
	
	//-------------------------------------------------------------------------
	public void onOk(ActionEvent e) {
		
		// With nothing selected, the error is shown and the dialog stays open with the result
		// unchanged.
		if (this.getSelectedFile() == null) {
			JOptionPane.showMessageDialog(
					this, 
					Messages.getString("No_drive_has_been_selected_"), 
					Messages.getString("No_Drive_Selected"), 
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The result is set before dispose so that showDialog, resuming after setVisible, returns
		// it.
		result = RESULT_OK;
		driveWorker.stopLoop();
		driveWorker.cancel(true);
		this.dispose();
	}
	
	//-------------------------------------------------------------------------
	public void onRefresh(ActionEvent e){
		this.refreshDrives();
	}
	
	//-------------------------------------------------------------------------
	public void onCancel(ActionEvent e) {
		result = RESULT_CANCEL;
		driveWorker.stopLoop();
		driveWorker.cancel(true);
		this.dispose();
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Returns the dialog result code.
	 * @return one of RESULT_NONE, RESULT_OK or RESULT_CANCEL.
	 */
	public int getResult() {
		return result;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Returns the File handle for the selected drive.
	 * @return the File handle for the selected drive.
	 */
	public File getSelectedFile() {
		
		int i = driveList.getSelectedIndex();
		// getSelectedIndex gives -1 when nothing is selected, and this check turns that into null.
		if(i < 0 || i >= items.length)
			return null;
		
		return items[i].getFile();
	}
	
	
	//*************************************************************************
	class DriveCellRenderer extends JLabel implements ListCellRenderer {
		
		public DriveCellRenderer() {
			setOpaque(true);
		}
		/**
		 * One label is reused to paint every cell: a DriveItem shows its icon and display name,
		 * any other value only its text, with selection colours taken from IconCache.
		 */
		public Component getListCellRendererComponent(
				JList list, 
				Object value, 
				int index,
				boolean isSelected, 
				boolean cellHasFocus) {
			
			if (value instanceof DriveItem) {
				DriveItem item = (DriveItem)value;
				setIcon(item.icon());
				setText(item.displayName());
			}
			else {
				setIcon(null);
				setText(value.toString());
			}
			
			if (isSelected) {
				setBackground(IconCache.SELECTION_BACKGROUND);
				setForeground(IconCache.SELECTION_FOREGROUND);
			}
			else {
				setBackground(Color.WHITE);
				setForeground(Color.BLACK);
			}
			return this;
		}
	}
	
	//*************************************************************************
	class DriveItem {
		
		// the file
		private File file = null;
		// cached item
		private String cachedName = null;
		// cached icon
		private Icon cachedIcon = null;
			
		public DriveItem(File file) {	
			this.file = file;
		}
		
		//---------------------------------------------------------------------
		public String displayName() {
			
			// The first call asks the chooser for the system display name, ignoring any exception.
			// A null or empty answer falls back to the file's path, so the lookup runs at most
			// once per item.
			if (cachedName == null) {
				
				cachedName = null;
				try {
					cachedName = AppContext.getFileChooser().getName(file);
				}catch(Exception e){ /* do nothing */ }
				
				if(cachedName == null || cachedName.length() == 0)
					cachedName = file.getPath();
			}
			
			return cachedName;
		}
		
		//---------------------------------------------------------------------
		public Icon icon() {
			
			// A failed or null icon lookup falls back to the generic drive icon, so the lookup is
			// also attempted only once per item.
			if(cachedIcon == null) {
				cachedIcon = null;
				try {
					cachedIcon = AppContext.getFileChooser().getIcon(file);
				}catch(Exception e) { /* do nothing */ }
			}
			
			if(cachedIcon == null)
				cachedIcon = IconCache.getDriveIcon();
				
			return cachedIcon;
		}
		
		//---------------------------------------------------------------------
		public File getFile() {
			return file;
		}
	}
}
