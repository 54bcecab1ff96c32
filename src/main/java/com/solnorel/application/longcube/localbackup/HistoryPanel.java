/*
 * Shows the local backup history log as a sortable, read-only table with refresh, export and clear
 * buttons. Each cell in a row holds that row's BackupLogEntry from the cached histories array, and
 * the sorter's comparators and the cell renderer pick the field to compare or draw from the model
 * column. reloadHistory refetches from the shared log store only when its update stamp changes; it
 * runs at construction, on collapse, on refresh and after clearing. Double-click or Enter opens
 * the selected entry's report after mapping the sorted view row back to a model row.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.log.BackupLogStore;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.BaseCellRenderer;
import com.solnorel.ui.HighlightTable;
import com.solnorel.ui.UiColors;
import com.solnorel.util.Clock;

public class HistoryPanel extends JPanel implements Collapsible{
	//column constants
	public static final int COLUMN_ICON=0;
	public static final int COLUMN_EVENT=1;
	public static final int COLUMN_OUTCOME=2;
	public static final int COLUMN_START_TIME=3;
	public static final int COLUMN_END_TIME=4;
	public static final int COLUMN_REMARK=5;
	/**
	 * Number of model columns; it bounds the column setup loop, and columnWidths must hold at
	 * least this many entries.
	 */
	public static final int COLUMN_COUNT=6;
	public static final int SORT_NONE=0;
	public static final int SORT_ASCENDING=1;
	public static final int SORT_DESCENDING=2;
	/**
	 * Preferred pixel widths indexed by model column; with auto-resize off their sum of 684 pixels
	 * is the table's full width, and the icon column is pinned to its 20.
	 */
	private int[] columnWidths={20,100,125,130,130,179};
	/**
	 * Header titles filled by loadColumnTitles; they must be set before HistoryTableModel is
	 * built, because its columnNames array copies them at construction.
	 */
	private String iconTitle=null;
	private String eventTitle=null;
	private String outcomeTitle=null;
	private String startTimeTitle=null;
	private String endTimeTitle=null;
	private String remarkTitle=null;
	/**
	 * Lazily built wrapper returned by getPanel, holding this panel plus the three buttons.
	 */
	MessagePanel toolBar=null;
	BorderLayout layout=new BorderLayout();
	ImageIcon backupIcon=new ImageIcon(HistoryPanel.class.getResource("img/backup.png")); 
	ImageIcon restoreIcon=new ImageIcon(HistoryPanel.class.getResource("img/restore.png")); 
	ImageIcon diagnosisIcon=new ImageIcon(HistoryPanel.class.getResource("img/diagnosis.png"));
	JScrollPane scrollPane=new JScrollPane();
	HistoryTableModel tableModel;
	HistoryTable table=new HistoryTable();;
	/**
	 * Entries shown by the table, replaced wholesale by reloadHistory; model row indexes point
	 * straight into this array.
	 */
	BackupLogEntry[] histories=null;
	/**
	 * Store update stamp seen at the last fetch; starting at -1 makes the first reload fetch
	 * whenever the store reports any other stamp.
	 */
	long lastChangeStamp=-1;
	JButton clearButton=new JButton();
	JButton refreshButton=new JButton();
	JButton exportButton=new JButton();
	public HistoryPanel() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initComponents() throws Exception {
		// Titles are loaded first because the table model created further down copies them into
		// its column names.
		loadColumnTitles();
		this.setLayout(layout);
		this.setOpaque(false);
		layout.setHgap(10);
		layout.setVgap(10);
		scrollPane.getViewport().setBackground(Color.white); 
		// Clicks on the empty viewport area reach the scroll pane rather than the table, and
		// deselect rows there.
		scrollPane.addMouseListener(new PanelClearSelectionListener(this));
		clearButton.setIcon(new ImageIcon(HistoryPanel.class.getResource("img/clear_history.png")));
		clearButton.setText(LocalizedStrings.localize("clear_history"));
		clearButton.addActionListener(new ClearHistoryListener(this));
		refreshButton.setIcon(new ImageIcon(HistoryPanel.class.getResource("img/refresh.png")));
		refreshButton.setText(LocalizedStrings.localize("refresh"));
		refreshButton.addActionListener(new RefreshHistoryListener(this));
		exportButton.setText(LocalizedStrings.localize("export_history"));
		exportButton.addActionListener(new ExportHistoryListener(this));
		table.addMouseListener(new RowDoubleClickListener(this));
		table.addKeyListener(new EnterKeyListener(this));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.add(scrollPane, BorderLayout.CENTER);
		scrollPane.getViewport().add(table); 
		tableModel=new HistoryTableModel();
		table.setModel(tableModel);
		HistoryRowSorter sorter=new HistoryRowSorter(tableModel);
		table.setRowSorter(sorter);
		// Toggling the start-time column twice makes it ascending and then descending, so the
		// first view lists the largest begin time at the top.
		sorter.toggleSortOrder(COLUMN_START_TIME);
		sorter.toggleSortOrder(COLUMN_START_TIME);
		// Columns keep their preferred widths instead of stretching to the viewport; a narrower
		// viewport gets a horizontal scroll bar.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setUpdateSelectionOnSort(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setBackground(UiColors.HEADER_BACKGROUND);
		table.setShowHorizontalLines(false);
		table.setShowVerticalLines(false);
		table.setIntercellSpacing(new Dimension(0,0));
		table.setRowHeight(20);
		HistoryCellRenderer renderer=new HistoryCellRenderer();
		// Every model column reports BackupLogEntry as its class, so this one renderer draws every
		// cell.
		table.setDefaultRenderer(BackupLogEntry.class, renderer);
		TableColumnModel columnModel=table.getColumnModel();
		TableColumn[] columns=new TableColumn[COLUMN_COUNT];
		for(int i=0;i<COLUMN_COUNT;i++){
			columns[i]=columnModel.getColumn(i);
			columns[i].setPreferredWidth(columnWidths[i]);
			// Only the icon column is fixed at 20 pixels; the others start at their preferred
			// width and stay resizable.
			if(i==COLUMN_ICON){
				columns[i].setMaxWidth(columnWidths[i]);
				columns[i].setMinWidth(columnWidths[i]);
				columns[i].setResizable(false);
			}
		}
		//register tooltip for JTable;
		ToolTipManager.sharedInstance().registerComponent(table);
		//load all history
		reloadHistory();
	}
	
	protected void loadColumnTitles(){
		// The icon column header is left blank.
		iconTitle="";
		eventTitle=LocalizedStrings.localize("event");
		outcomeTitle=LocalizedStrings.localize("outcome");
		startTimeTitle=LocalizedStrings.localize("start_time");
		endTimeTitle=LocalizedStrings.localize("end_time");
		remarkTitle=LocalizedStrings.localize("remark");;
	}
	
	private void reloadHistory(){
		BackupLogStore store=LocalBackupMain.getHistoryLog();
		// Refetches only when the store's stamp differs from the cached one, then tells the sorter
		// all rows changed so it rebuilds its view-to-model mapping for the new array.
		if(lastChangeStamp!=store.getLatestUpdate()){
			lastChangeStamp=store.getLatestUpdate();
			histories=store.getEntries();
			table.getRowSorter().allRowsChanged();
			table.revalidate();
		}
		// The clear button is re-evaluated on every call, enabled only while at least one entry is
		// cached.
		if(histories!=null&&histories.length>0){
			clearButton.setEnabled(true);
		}else{
			clearButton.setEnabled(false);
		}
	}
	/* (non-Javadoc)
	 * @see com.solnorel.application.longcube.localbackup.Collapsible#collapse()
	 */
	@Override
	public void collapse() {
		// Collapsing the section rereads the log if its update stamp has changed.
		reloadHistory();
	}

	/* (non-Javadoc)
	 * @see com.solnorel.application.longcube.localbackup.Collapsible#expand()
	 */
	@Override
	public void expand() {
		
	}

	/* (non-Javadoc)
	 * @see com.solnorel.application.longcube.localbackup.Collapsible#refresh()
	 */
	@Override
	public void refresh() {
		
	}

	/* (non-Javadoc)
	 * @see com.solnorel.application.longcube.localbackup.Collapsible#getPanel()
	 */
	@Override
	public JPanel getPanel() {
		// Built once, so later calls return the same wrapper and the buttons are added a single
		// time, in the order refresh, export, clear.
		if(toolBar==null){
			toolBar=new MessagePanel();	
			toolBar.addContent(this);
			toolBar.addButton(refreshButton);
			toolBar.addButton(exportButton);
			toolBar.addButton(clearButton);
		}
		return toolBar;
	}
	/**
	 * lets the user pick an XML file for the history export, creates it
	 * and remembers its directory.
	 */
	public void exportHistory(ActionEvent event){
		// The file chooser is shared through AppContext, so its mode, title, button text and
		// filter are set again on every export.
		AppContext.getFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
		AppContext.getFileChooser().setDialogTitle(LocalizedStrings.localize("export_history"));
		AppContext.getFileChooser().setApproveButtonText(LocalizedStrings.localize("save"));
		FileFilter filter=new FileFilter(){
			@Override
			public boolean accept(File file) {
				// Lists directories so the user can navigate, plus files whose name ends in .xml
				// in any letter case; a null file is rejected.
				if(file!=null){
					if(file.isDirectory()){
						return true;
					}
					String name=file.getName().toUpperCase();
					if(name.endsWith(".XML")){
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
			@Override
			public String getDescription() {
				return "XML file";
			}
		};
		AppContext.getFileChooser().setFileFilter(filter);
		String directory=LocalBackupMain.getStringValue("history.export.directory");
		// The remembered directory is used only when it still exists as a directory; otherwise the
		// chooser keeps its current one.
		if(directory!=null){
			File f=new File(directory);
			if(f.exists()&&f.isDirectory()){
				AppContext.getFileChooser().setCurrentDirectory(f);
			}
		}
		// An open dialog is shown with a save button label; only approval continues.
		int response=AppContext.getFileChooser().showOpenDialog(this);
		if(response==JFileChooser.APPROVE_OPTION){
			File selectedFile=AppContext.getFileChooser().getSelectedFile();
			// A name without the extension gets .xml appended, e.g. history becomes history.xml,
			// while Backup.XML is kept as typed.
			if(!selectedFile.getName().toUpperCase().endsWith(".XML")){
				selectedFile=new File(selectedFile.getAbsolutePath()+".xml");
			}
			if(selectedFile!=null){
				// The log store writes the export, and the parent directory is then saved so the
				// next export starts there.
				LocalBackupMain.getHistoryLog().exportTo(selectedFile.getAbsolutePath());
				File parent=selectedFile.getParentFile();
				if(parent!=null){
					LocalBackupMain.setStringValue("history.export.directory", parent.getAbsolutePath());
				}
			}
		}
	}
	
	public void clearHistory(ActionEvent event){
		int response=JOptionPane.showConfirmDialog(this, 
				LocalizedStrings.localize("do_you_really_want_to_clear_the_history"), 
				LocalizedStrings.localize("clear_history"),
				JOptionPane.YES_NO_OPTION);
		// Nothing changes unless the user answers yes to the confirmation.
		if(response==JOptionPane.YES_OPTION){
			LocalBackupMain.getHistoryLog().clear();
			// After clearing, reloadHistory refetches if the store reports a new stamp and
			// disables the clear button once no entries remain.
			reloadHistory();
		}
	}
	
	public void refreshHistory(ActionEvent event){
		reloadHistory();
	}
	
	public void clearSelection(MouseEvent event){
		// Only left clicks clear the selection; other buttons leave it untouched.
		if(SwingUtilities.isLeftMouseButton(event)){
			table.clearSelection();
		}
	}
	
	public void openSelectedRow(MouseEvent event){
		if(SwingUtilities.isLeftMouseButton(event)){
			int rowIndex=table.getSelectedRow();
			// A selection inside the view's row range opens only on a double-click; with no
			// selection getSelectedRow returns -1 and the selection is cleared instead.
			if(rowIndex>=0&&rowIndex<table.getRowCount()){
				if(event.getClickCount()==2){
					// The view row is converted because the sorter reorders rows; e.g. under the
					// default descending start-time sort, view row 0 is the entry with the largest
					// begin time, wherever it sits in histories.
					LocalBackupMain.openBackupReport(histories[table.convertRowIndexToModel(rowIndex)]);
				}
			}else{
				table.clearSelection();
			}
		}
	}
	public void openSelectedRowOnEnter(KeyEvent event){
		// Any key other than Enter is ignored; Enter opens the selected row if there is one.
		if(event.getKeyCode()==KeyEvent.VK_ENTER){
			int rowIndex=table.getSelectedRow();
			if(rowIndex>=0&&rowIndex<table.getRowCount()){
				LocalBackupMain.openBackupReport(histories[table.convertRowIndexToModel(rowIndex)]);
			}
		}
	}
	
	/**
	 * Sorts rows by comparing whole entries, with one comparator per column choosing the field; up
	 * to six sort keys are kept and rows re-sort when the model reports updates.
	 */
	class HistoryRowSorter extends TableRowSorter{
		
		public HistoryRowSorter(){
			super();
		}
		
		public HistoryRowSorter(TableModel model){
			super(model);
			setComparator(COLUMN_ICON, new ColumnComparator(COLUMN_ICON));
			setComparator(COLUMN_EVENT, new ColumnComparator(COLUMN_EVENT));
			setComparator(COLUMN_OUTCOME, new ColumnComparator(COLUMN_OUTCOME));
			setComparator(COLUMN_START_TIME, new ColumnComparator(COLUMN_START_TIME));
			setComparator(COLUMN_END_TIME, new ColumnComparator(COLUMN_END_TIME));
			setComparator(COLUMN_REMARK, new ColumnComparator(COLUMN_REMARK));
			setMaxSortKeys(COLUMN_COUNT);
			setSortsOnUpdates(true);
		}
		
		/**
		 * Receives BackupLogEntry cell values; nulls sort first, and any pair that is not two
		 * entries compares as equal.
		 */
		class ColumnComparator implements Comparator<Object>{

			protected int sortColumn = COLUMN_START_TIME;
			public ColumnComparator(int column) {
				sortColumn = column;
			}
			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object o1, Object o2 ) {
				int result=0;
				if(o1==null){
					if(o2==null){
						result=0;
					}else{
						result=-1;
					}
				}else{
					if(o2==null){
						result=1;
					}else{
						if((o1 instanceof BackupLogEntry)&&(o2 instanceof BackupLogEntry)){
							result=compareEntries((BackupLogEntry)o1,(BackupLogEntry)o2);
						}
					}
				}
				return result;
			}
			
			private int compareEntries(BackupLogEntry entry1,BackupLogEntry entry2){
				int result=0;
				if(entry1==null){
					if(entry2==null){
						result=0;
					}else{
						result=-1;
					}
				}else{
					if(entry2==null){
						result=1;
					}else{
						// Type and outcome compare in reverse, so a larger number sorts first when
						// ascending; event, start time, end time and remark compare in natural
						// order, with a null remark before any text.
						switch(sortColumn){
						case COLUMN_ICON:{
							// E.g. types 3 and 1 give -1, so type 3 comes before type 1 in
							// ascending order.
							if(entry1.getType()>entry2.getType()){
								result=-1;
							}else if(entry1.getType()==entry2.getType()){
								result=0;
							}else{
								result=1;
							}	
						}break;
						case COLUMN_EVENT:{
							int c=entry1.getEvent().compareTo(entry2.getEvent());
							if(c<0){
								result=-1;
							}else if(c==0){
								result=0;
							}else{
								result=1;
							}
						}break;
						case COLUMN_OUTCOME:{
							if(entry1.getOutcome()>entry2.getOutcome()){
								result=-1;
							}else if(entry1.getOutcome()==entry2.getOutcome()){
								result=0;
							}else{
								result=1;
							}	
						}break;
						case COLUMN_START_TIME:{
							if(entry1.getBeginTime()>entry2.getBeginTime()){
								result=1;
							}else if(entry1.getBeginTime()==entry2.getBeginTime()){
								result=0;
							}else{
								result=-1;
							}	
						}break;
						case COLUMN_END_TIME:{
							if(entry1.getEndTime()>entry2.getEndTime()){
								result=1;
							}else if(entry1.getEndTime()==entry2.getEndTime()){
								result=0;
							}else{
								result=-1;
							}	
						}break;
						case COLUMN_REMARK:{
							String remark1=entry1.getRemark();
							String remark2=entry2.getRemark();
							if(remark1==null&&remark2==null){
								result=0;
							}else if(remark1==null&&remark2!=null){
								result=-1;
							}else if(remark1!=null&&remark2==null){
								result=1;
							}else{
								int c=remark1.compareTo(remark2);
								if(c>0){
									result=1;
								}else if(c<0){
									result=-1;
								}else{
									result=0;
								}
							}
						}break;
						}
					}
				}
				return result;
			}
		}
	}
	/**
	 * Read-only model whose row count is the length of histories and whose every cell in a row is
	 * that row's entry, whatever the column.
	 */
	class HistoryTableModel extends AbstractTableModel{
		
		/**
		 * Titles are copied when the model is built, so later changes to the title fields do not
		 * reach the header.
		 */
		String[] columnNames={
				iconTitle,
				eventTitle,
				outcomeTitle,
				startTimeTitle,
				endTimeTitle,
				remarkTitle
		};

		public HistoryTableModel(){
			super();
			
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			if(histories!=null){
				return histories.length;
			}else{
				return 0;
			}
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return COLUMN_COUNT;
		}
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class getColumnClass(int columnIndex) {
			return BackupLogEntry.class;
		}
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows past the end of the current array yield null, which the renderer draws as a
			// blank cell.
			if(rowIndex>=histories.length) return null;
			try{
				return histories[rowIndex];
			}catch(Exception e){
				return null;
			}
		}
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		
	}

	/**
	 * One shared component draws every cell, so icon, text, border and tooltip are set again on
	 * each call.
	 */
	class HistoryCellRenderer extends BaseCellRenderer {

		int alignment=LEFT;

		HistoryCellRenderer(){
			super.setHighlighting(true);
			this.setOpaque(false);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			int modelColumn=table.convertColumnIndexToModel(column);
			// A null cell gets no icon and no text and returns early, before the border and
			// tooltip are set.
			if(value==null){
				setIcon(null);
				setText("");
				return this;
			}
			// The entry is read again through the table with view indexes, which map to the same
			// entry as value.
			BackupLogEntry entry=(BackupLogEntry) table.getValueAt(row, column);
			String text="";
			// The icon is cleared first so the reused component does not keep the previous cell's
			// icon.
			setIcon(null);
			switch(modelColumn){
			case COLUMN_ICON:{
				if(entry!=null){
					// Types 1, 2 and 3 get the backup, restore and diagnosis icons; any other type
					// shows none.
					switch(entry.getType()){
					case 1:{
						setIcon(backupIcon);
					}break;
					case 2:{
						setIcon(restoreIcon);
					}break;
					case 3:{
						setIcon(diagnosisIcon);
					}break;
					}
				}else{
					
					setIcon(null); 
				}
			}break;
			case COLUMN_EVENT:{
				if(entry!=null){
					text=entry.getEvent();
				}else{
					text="";
				}
			}break;
			case COLUMN_OUTCOME:{
				if(entry!=null){
					text=entry.getOutcomeText();
				}else{
					text="";
				}
			}break;
			case COLUMN_START_TIME:{
				if(entry!=null){
					// A begin time of zero or less is shown as an empty cell rather than
					// formatted.
					if(entry.getBeginTime()>0){
						text=Clock.formatTime(entry.getBeginTime());
					}else{
						text="";
					}
				}else{
					text="";
				}
			}break;
			case COLUMN_END_TIME:{
				if(entry!=null){
					if(entry.getEndTime()>0){
						text=Clock.formatTime(entry.getEndTime());
					}else{
						text="";
					}
				}else{
					text="";
				}
			}break;
			case COLUMN_REMARK:{
				if(entry!=null){
					text=entry.getRemark();
				}else{
					text="";
				}
			}break;
			}
			// Text columns get 5 pixels of side padding, the narrow icon column 2.
			if(modelColumn!=COLUMN_ICON){
				setBorder(BorderFactory.createEmptyBorder(0,5, 0, 5));
			}else{
				setBorder(BorderFactory.createEmptyBorder(0,2, 0, 2));
			}
			setFont(table.getFont());
			setText(text);
			// columnToolTip comes from BaseCellRenderer; when it is off, the tooltip is the
			// entry's toString.
			if (columnToolTip) {
				updateColumnToolTip(table, column);
			} else {
				setToolTipText(value.toString());
			}
			return this;
		}
		
	}
	
	class HistoryTable extends HighlightTable{
		
		public HistoryTable(){
			super();
			// Removes the table's own Enter binding, which would move the selection to the next
			// row, so the Enter key listener opens the row that was selected.
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
				put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "none");
		}
	}


}
