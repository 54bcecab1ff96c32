/*
 * Lists one folder as a sortable five-column table, or the drive roots when no folder is set. The
 * first column is a three-state check box that shows and changes each entry's backup status.
 * fileList holds the Files and entries holds the matching FileEntry objects at the same model row,
 * while cacheMap keeps FileEntry objects by path across folders. setFolder rebuilds both lists.
 * refresh runs when the table gains focus; it drops vanished files, reloads changed ones and
 * appends new ones. Editing a check box writes the status and an include or exclude rule through
 * LocalBackupMain, then asks the controller to refresh its folder tree.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import com.solnorel.application.longcube.localbackup.BackupPanel;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.IconCache;
import com.solnorel.ui.BackgroundTask;
import com.solnorel.ui.BaseCellRenderer;
import com.solnorel.ui.TriStateCheckBox;
import com.solnorel.ui.UiColors;
import com.solnorel.ui.AppContext;
import com.solnorel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import sun.awt.shell.ShellFolder;

/**
 * 文件列表面板，可勾选需要备份的文件
 */
public class FileListPane extends JPanel{
  //---------------------------------------------------------------------------
  ImageIcon highlightLeft = new ImageIcon(UiColors.class.getResource("img/row20_highlight_left.png"));
  /**
   * With highlightLeft and highlightRight these nine images are the left cap, stretched middle and
   * right cap of the row backgrounds that FileTable.paintComponent draws for focused selection,
   * unfocused selection and hover.
   */
  ImageIcon highlightCenter= new ImageIcon(UiColors.class.getResource("img/row20_highlight_center.png"));
  ImageIcon highlightRight= new ImageIcon(UiColors.class.getResource("img/row20_highlight_right.png"));
  ImageIcon unfocusedLeft= new ImageIcon(UiColors.class.getResource("img/row20_nofocus_left.png"));
  ImageIcon unfocusedCenter= new ImageIcon(UiColors.class.getResource("img/row20_nofocus_center.png"));
  ImageIcon unfocusedRight=  new ImageIcon(UiColors.class.getResource("img/row20_nofocus_right.png"));
  ImageIcon hoverLeft= new ImageIcon(UiColors.class.getResource("img/row20_rollover_left.png"));
  ImageIcon hoverCenter= new ImageIcon(UiColors.class.getResource("img/row20_rollover_center.png"));
  ImageIcon hoverRight= new ImageIcon(UiColors.class.getResource("img/row20_rollover_right.png"));
  
  /**
   * Absolute path of the listed folder; null means the drive roots are listed. setFolder compares
   * against it to skip re-listing the same folder.
   */
  private File currentFolder = null;
  /**
   * Time of the last listing in milliseconds; refresh rescans a folder only when the folder's own
   * lastModified is later than this.
   */
  private long lastRefreshTime = 0;
  //---------------------------------------------------------------------------
  
  private UpdateTask pendingUpdate = null;
  // 第一列
  public static final int COLUMN_CHECK=0;
  // 名称列
  public static final int COLUMN_NAME=1;
  // 日期列
  public static final int COLUMN_DATE=2; 
  // 类型列
  public static final int COLUMN_TYPE=3; 
  // 大小列
  public static final int COLUMN_SIZE=4; 
  // 列数
  public static final int COLUMN_COUNT=5; 
  // 对齐方式
  private int[]columnAlignments={
      SwingConstants.CENTER,
      SwingConstants.LEFT,
      SwingConstants.LEFT,
      SwingConstants.LEFT,
      SwingConstants.RIGHT
  };
  // 列宽
  private int[]columnWidths={
      20,
      270,
      120,
      120,
      80
  };
  //---------------------------------------------------------------------------
  
  private String blankHeader =null;
  private String nameHeader =null;
  private String sizeHeader  =null;
  private String typeHeader =null;
  private String dateHeader =null; 
  //---------------------------------------------------------------------------
  
  private JPopupMenu contextMenu = new JPopupMenu();
  private JMenuItem  versionsItem= new JMenuItem();
  private JScrollPane scrollPane= new JScrollPane(); 
  
  //---------------------------------------------------------------------------
  private FileTable fileTable = null;
  /**
   * Model rows: fileList.get(i) is the File and entries.get(i) is its FileEntry, so every insert
   * or removal must touch both lists at the same index; the table model takes its row count from
   * fileList.
   */
  private  ArrayList  fileList = new ArrayList(50);
  private  ArrayList entries = new ArrayList(50);
  /**
   * Cache bound in entries; setFolder and refresh raise it to the length of any larger listing, so
   * it only grows.
   */
  private int maxCached = 3000;
  /**
   * Extra entries tolerated before trimming; with the defaults trimCache waits until the cache
   * holds 4001 keys and then evicts down to 3000.
   */
  private int cacheSlack = 1000;
  /**
   * Paths in the order they were first cached; index 0 is evicted first, and reusing a cached
   * entry does not move its key.
   */
  private ArrayList cacheOrder = new ArrayList(50); // array of keys
  /**
   * Path to FileEntry, so revisiting a folder reuses names, icons and types already worked out and
   * only rereads the backup state.
   */
  private HashMap cacheMap = new HashMap(50);
  //---------------------------------------------------------------------------
  
  BackupPanel controller = null;
  /**
   * Default-locale number format for the KB column and the byte count in the name tooltip.
   */
  NumberFormat sizeFormat = NumberFormat.getNumberInstance();
  Border emptyBorder = BorderFactory.createEmptyBorder();
  JCheckBox checkBox = new JCheckBox();
  /**
   * View row under the mouse, or -1 when none; set by RowHoverListener and read by
   * FileTable.paintComponent and CellRenderer.
   */
  int hoveredRow = -1;
  /**
   * True while the pointer is over column 0, so the check box of hoveredRow is drawn in its
   * hovered look.
   */
  boolean hoveringCheck = false;
  
  //------------------------------------------------------------------------------------------------
  public FileListPane(BackupPanel pControlParam){
    //文件查看器对象
    controller = pControlParam; 
    // Any exception while building the UI is printed and not rethrown, so construction still
    // completes.
    try{
      buildUi();
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
  }
  
  private void buildUi() throws Exception{
    // Must run before the FileTableModel below is built, because the model copies these header
    // strings into its headers array when it is created and would otherwise keep nulls.
    loadHeaderTitles();
    this.setBackground(Color.white);
    this.setBorder(emptyBorder);
    this.setLayout(new BorderLayout());
    this.add(scrollPane, BorderLayout.CENTER);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.getViewport().addMouseListener(new ExplorerClickListener(this));
    FileTableModel model = new FileTableModel();
    fileTable = new FileTable(model);
    fileTable.getTableHeader().setReorderingAllowed(false);
    fileTable.getTableHeader().setBackground(UiColors.headerBackground);
    FileRowSorter rowSorter = new FileRowSorter(model);
    fileTable.setRowSorter(rowSorter);
    // Starts sorted ascending by name, because toggling a column that is not yet the sort key
    // sorts it ascending.
    rowSorter.toggleSortOrder(1);
    // Selection changes are dropped while a cell is being edited, so clicking a check box does not
    // alter the selection that setValueAt applies the new state to.
    fileTable.setSelectionModel(new GuardedSelectionModel());
    fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    fileTable.setFillsViewportHeight(true);
    // Keeps the same files selected when a sort moves their rows.
    fileTable.setUpdateSelectionOnSort(true);
    fileTable.addKeyListener(new ExplorerKeyListener(this));
    fileTable.addFocusListener(new ExplorerFocusListener(this));
    scrollPane.getViewport().setBackground(fileTable.getBackground());
    scrollPane.getViewport().add(fileTable);
    fileTable.setComponentOrientation(AppContext.getFileChooser().getComponentOrientation());
    fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    fileTable.setShowGrid(false);
    // Stops typed keys from starting an edit of the check column.
    fileTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
    Font font = fileTable.getFont();
    fileTable.setIntercellSpacing(new Dimension(0, 0));
    // Rows are at least 20 pixels high to match the 20-pixel row images drawn by
    // FileTable.paintComponent. Zero intercell spacing makes the row margin 0, so row tops there
    // are plain sums of row heights.
    fileTable.setRowHeight( Math.max(font.getSize(),20));
    fileTable.addMouseListener(new ExplorerMouseListener(this));
    
    /**
     * 设置行悬停监听
     */
    RowHoverListener mouseListener = new RowHoverListener(fileTable);
    // One listener serves both roles: motion events track the hovered row and the check column,
    // and mouseExited clears them when the pointer leaves the table.
    fileTable.addMouseListener(mouseListener);
    fileTable.addMouseMotionListener(mouseListener);

    
    // Used for columns 1 to 4 because the model reports File.class for them. It is also set
    // directly on the check column below, since that column reports Boolean.class.
    CellRenderer renderer = new CellRenderer();
    fileTable.setDefaultRenderer(File.class, renderer);
    TableColumnModel columnModel = fileTable.getColumnModel();
    TableColumn[] tableColumns = new TableColumn[COLUMN_COUNT];
    // Only the check column gets a fixed 20-pixel width, the check-box editor and this renderer;
    // the other columns just get their preferred widths from columnWidths.
    for(int i = 0; i < COLUMN_COUNT; i++) {
      tableColumns[i] = columnModel.getColumn(i);
      tableColumns[i].setPreferredWidth(columnWidths[i]);
      if(i == COLUMN_CHECK) {
        tableColumns[i].setMaxWidth(columnWidths[i]);
        tableColumns[i].setMinWidth(columnWidths[i]);
        tableColumns[i].setResizable(false);
        checkBox.setOpaque(false);
        tableColumns[i].setCellEditor(new CheckBoxEditor(checkBox));
        tableColumns[i].setCellRenderer(renderer);
      } 
    }
    // Each header gets a HeaderRenderer so its text follows columnAlignments.
    columnModel.getColumn(0).setHeaderRenderer(new HeaderRenderer());
    columnModel.getColumn(1).setHeaderRenderer(new HeaderRenderer());
    columnModel.getColumn(4).setHeaderRenderer(new HeaderRenderer());
    columnModel.getColumn(3).setHeaderRenderer(new HeaderRenderer());
    columnModel.getColumn(2).setHeaderRenderer(new HeaderRenderer());
    
    versionsItem.setFocusable(false);
    versionsItem.setText(LocalizedStrings.localize("versions"));
    versionsItem.addActionListener(new ExplorerActionListener(this));

    contextMenu.setFocusable(false);
    contextMenu.add(versionsItem);
    // Registration lets the tooltips that CellRenderer sets on each cell be shown.
    ToolTipManager.sharedInstance().registerComponent(fileTable); 
  }
  //------------------------------------------------------------------------------------------------
  
//--------------------------------------------------------------------------------------
  protected void loadHeaderTitles() {
    // Header texts are the look and feel's file chooser headers in the shared chooser's locale;
    // the check column header is empty.
    Locale loc = AppContext.getFileChooser().getLocale();
    this.blankHeader = "";
    this.nameHeader     = UIManager.getString("FileChooser.fileNameHeaderText", loc);
    this.sizeHeader       = UIManager.getString("FileChooser.fileSizeHeaderText", loc);
    this.typeHeader   = UIManager.getString("FileChooser.fileTypeHeaderText", loc);
    this.dateHeader    = UIManager.getString("FileChooser.fileDateHeaderText", loc);
  }
  
  
  /**
   * Keeps the header's look by using the table header's default renderer and changes only the
   * label alignment; the plain cell renderer is used when there is no default. Indexing
   * columnAlignments by view column works because column reordering is turned off.
   */
  class HeaderRenderer extends DefaultTableCellRenderer {
    public HeaderRenderer() {
      super();
    }
    public Component getTableCellRendererComponent(
    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component c = null;
      TableCellRenderer defRenderer = table.getTableHeader().getDefaultRenderer();
      if (defRenderer != null) {
        c = defRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (c instanceof JLabel) {
          ((JLabel)c).setHorizontalAlignment(columnAlignments[column]);
        }
      }
       if (c != null) { 
        return c; 
      }
      c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      return c;
    }
  } 
  
  //------------------------------------------------------------------------------------------------
  public void setFolder(File folder) {
    // The same folder returns early and keeps the listing and selection. When null is passed while
    // roots are shown, currentFolder is null, so the test fails and the roots are listed again.
    if (currentFolder != null && currentFolder.equals(folder)) { 
      //already visiting this folder
      return; 
    }    
    if (folder != null) {
      currentFolder = folder.getAbsoluteFile(); 
    } else { 
      currentFolder = null; 
    }
    // Taken before listing, so a change to the folder during the listing makes its time later than
    // this and the next refresh rescans it.
    lastRefreshTime = System.currentTimeMillis();
    // Old rows are dropped from the selection and from both parallel lists before the new listing
    // is built.
    fileTable.clearSelection();
    fileList.clear();
    entries.clear();
    String key = null;
    if (currentFolder != null) {    
      // listFiles returns null when the path is not a readable directory, which leaves the table
      // empty.
      File[] list = currentFolder.listFiles();
      if (list != null) {   
        // Raising the bound before caching keeps trimCache from cutting the cache below the size
        // of this listing.
        if (list.length > maxCached) { 
          maxCached = list.length;
        }
        for(int i = 0; i < list.length; i++) {
          // Only entries that still exist when checked are listed.
          if (list[i].exists()) {             
            fileList.add(list[i]);
            key = list[i].getPath();
            FileEntry v = null;
            // A cached entry keeps its name, icon and type, and only its backup state is read
            // again; this path does not compare modification times the way refresh does.
            if (cacheMap.containsKey(key)) {              
              v = (FileEntry)cacheMap.get(key);            
              v.refreshState();
            }
            else {           
              v = new FileEntry(list[i]);
              cacheMap.put(key, v);
              cacheOrder.add(key);
              trimCache();
            }
            entries.add(v);            
          }
        }
      }
    }
    else {    
      // With no folder the roots are listed, skipping floppy drives and any root whose SystemInfo
      // drive type is not 2, 3 or 4.
      File[] roots = File.listRoots();
      if (roots != null) {
        if (roots.length > maxCached) { 
          maxCached = roots.length;
        }
        for(int i = 0; i < roots.length; i++) {
          //ignore floppy drives
          if (AppContext.getFileChooser().getFileSystemView().isFloppyDrive(roots[i])) { 
            continue; 
          }          
          LocalBackupMain.getSystemInfo();
          int type=SystemInfo.getDriveType(roots[i]);
          if ((type != 3) && ( type != 4)&& ( type != 2)) { 
            continue; 
          }
          if (roots[i].exists()) {
            fileList.add(roots[i]);
            key = roots[i].getPath();
            FileEntry v = null;
            if (cacheMap.containsKey(key)) {              
              v = (FileEntry)cacheMap.get(key);             
              v.refreshState();
            }
            else {             
              v = new FileEntry(roots[i]);
              cacheMap.put(key, v);
              cacheOrder.add(key);
              trimCache();
            }
            entries.add(v);
          }
          
        }
      }
    }   
    // The whole model changed, so the sorter rebuilds its row mapping and sorts again before the
    // table is laid out.
    fileTable.getRowSorter().allRowsChanged();
    fileTable.revalidate();
    this.invalidate();
    this.validate();
  }
  
  
  /**
   * Evicts the oldest keys in one batch. Nothing happens until the size exceeds maxCached +
   * cacheSlack, then keys are removed from index 0 until the size equals maxCached. With 3000 and
   * 1000, adding key 4001 trims straight back to 3000. Evicted entries still shown stay in
   * entries; only their reuse is lost.
   */
  private void trimCache() {
    if (cacheOrder.size() > maxCached + cacheSlack) {      
      while(cacheOrder.size() > maxCached) {
        cacheMap.remove(cacheOrder.get(0));
        cacheOrder.remove(0);
      }
    }
    
  }
  
  //------------------------------------------------------------------------------------------------
  public File[] getSelectedFiles() {
    // Selected view rows are mapped to model rows before reading fileList, so the result follows
    // the displayed order and is empty when nothing is selected.
    ArrayList out = new ArrayList();
    int[] sel = fileTable.getSelectedRows();
    for(int i = 0; i < sel.length; i++) {
      out.add(fileList.get(fileTable.convertRowIndexToModel(sel[i])));
    }
    int size = out.size();
    File[] ret = new File[size];
    for(int i = 0; i < size; i++) {
      ret[i] = (File)out.get(i);
    }
    return ret;
  }
  //------------------------------------------------------------------------------------------------
  public File getSelectedFile() {
    // File of the first selected view row, or null with no selection.
    int sel = fileTable.getSelectedRow();
    if (sel < 0) return null;
    return(File)fileList.get(fileTable.convertRowIndexToModel(sel));
  }
  //------------------------------------------------------------------------------------------------
  //选中文件
  public void selectFile(File file) {
    // Adds the file's row to the current selection without clearing it; a file not in the listing,
    // by File.equals, is ignored.
    if (fileList.contains(file)) {
      int modelRowIndex = fileList.indexOf(file);
      int viewRowIndex = fileTable.getRowSorter().convertRowIndexToView(modelRowIndex);
      fileTable.addRowSelectionInterval(viewRowIndex, viewRowIndex);
    }
  }
  
  //------------------------------------------------------------------------------------------------
  public void refresh() {
    // Brings the listing up to date in place rather than rebuilding it, and queues a repaint only
    // when dirtied shows that something changed.
    boolean dirtied = false;
    // If the listed folder has vanished, the nearest existing ancestor goes to the controller
    // instead of the rows being refreshed. When no ancestor exists, the walk ends at null and the
    // controller receives null.
    if (currentFolder != null && !currentFolder.exists()) {      
      dirtied = true;
      File foo = currentFolder;     
      while(foo != null && !foo.exists()) { 
        foo = foo.getParentFile(); 
      } 
      controller.setDirectory(foo);
    }
    else {      
      // file list
      for(int i = 0; i < fileList.size(); i++) {
        // A vanished file is removed from both lists and from the selection, and the sorter is
        // told of the deletion at model index i. The index then steps back, because the next row
        // has shifted into slot i.
        File file = (File)fileList.get(i);
        if (file != null) {          
          if (!file.exists()) {           
            dirtied = true;
            fileList.remove(file);
            entries.remove(i);
            int viewRowIndex = fileTable.getRowSorter().convertRowIndexToView(i);
            if (fileTable.isRowSelected(viewRowIndex)) {
              fileTable.removeRowSelectionInterval(viewRowIndex, viewRowIndex);
            }
            fileTable.getRowSorter().rowsDeleted(i, i);
            i--;
          } else {
            FileEntry fileEntry = (FileEntry)entries.get(i);
            // A file whose time differs from the one captured in its FileEntry is reloaded, which
            // also stores the new time so the next refresh sees no change.
            if (fileEntry != null && fileEntry.getLastModified().longValue() != file.lastModified()) {
              //file has been externally modified
              dirtied = true;
              fileEntry.reload();
            }
          }
        }
      }      
      // Root listings are always rescanned, so dirtied is always set for them; a folder is
      // rescanned only when its own time is later than lastRefreshTime.
      if (currentFolder == null || (currentFolder != null && currentFolder.lastModified() > lastRefreshTime)) {       
        dirtied = true;
        String key = null;
        if(currentFolder != null) {
          //具体路径
          File[] list = currentFolder.listFiles();
          if (list != null) {
            if (list.length > maxCached) {
              maxCached = list.length;
            }
            for(int i = 0; i < list.length; i++) {
              // Only files not yet listed are appended, at the end of the model. The sorter is
              // told of the single inserted row and, with sortsOnUpdates on, moves it to its
              // sorted place.
              if (!fileList.contains(list[i])) {
                if (list[i].exists()) {
                  fileList.add(list[i]);
                  //cache file entry here
                  key = list[i].getPath();
                  FileEntry fileEntry = null;
                  if (cacheMap.containsKey(key)) {                   
                    fileEntry = (FileEntry)cacheMap.get(key);                
                    fileEntry.refreshState();
                  }
                  else {                   
                    fileEntry = new FileEntry(list[i]);
                    cacheMap.put(key, fileEntry);
                    cacheOrder.add(key);
                    trimCache();
                  }
                  entries.add(fileEntry);
                  //add new file to table
                  fileTable.getRowSorter().rowsInserted(fileList.size() - 1, fileList.size() - 1);
                }
              }
            }
          }  
        } 
        //根目录列表
        else {
         File[] roots = File.listRoots();
         if (roots != null) {
           if (roots.length > maxCached) {
             maxCached = roots.length;
           }
           for(int i = 0; i < roots.length; i++) {
             //ignore floppy drives
             if (AppContext.getFileChooser().getFileSystemView().isFloppyDrive(roots[i])) {
               continue;
             }             
             LocalBackupMain.getSystemInfo();
             int type=SystemInfo.getDriveType(roots[i]);
             // The same drive filter as in setFolder: only non-floppy roots of drive type 2, 3 or
             // 4 are added.
             if ((type == 3) || (type == 4)|| (type == 2)) {
                if (!fileList.contains(roots[i])) {
                  if (roots[i].exists()) {
              
                    fileList.add(roots[i]);
                    key = roots[i].getPath();
                    FileEntry fileEntry = null;
                    if (cacheMap.containsKey(key)) {
                      //已缓存的
                      fileEntry = (FileEntry)cacheMap.get(key);                    
                      fileEntry.refreshState();
                    }
                    else {
                      //未缓存的
                      fileEntry = new FileEntry(roots[i]);
                      cacheMap.put(key, fileEntry);
                      cacheOrder.add(key);
                      trimCache();
                    }
                    entries.add(fileEntry);
                    fileTable.getRowSorter().rowsInserted(fileList.size() - 1, fileList.size() - 1);
                  }
                }
              }
            }
          }
         }
        }//end of else
        // Updated on every refresh of an existing folder or of the roots, even when nothing was
        // rescanned.
        lastRefreshTime = System.currentTimeMillis();
      } 
      if (dirtied) { 
        refreshTable();
      }
    }
    
    
    /**
     * 表格更新
     */
    public void refreshTable() {
      // Queued on the event thread; updateUI is skipped while a check box is being edited, so the
      // active editor is left in place.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (!fileTable.isEditing()) {
            fileTable.updateUI();
          }
        }
      }); 
    }
    //------------------------------------------------------------------------------------------------
    //焦点事件
    public void onFocusGained(FocusEvent e) {
      // Gaining focus swaps in the active selection colours and refreshes the listing, which is
      // how outside changes to the folder become visible here.
      fileTable.setSelectionBackground( IconCache.selectionBackground);
      fileTable.setSelectionForeground(IconCache.selectionForeground);
      refresh();
    }
    //------------------------------------------------------------------------------------------------
    //去掉焦点
    public void onFocusLost(FocusEvent e) {
      fileTable.setSelectionBackground(IconCache.inactiveSelectionBackground);
      fileTable.setSelectionForeground(IconCache.inactiveSelectionForeground);
    }
    //------------------------------------------------------------------------------------------------
    //鼠标事件1
    public void onMouseClicked(MouseEvent e) {
      // A left double-click outside the check column opens a directory through the controller. A
      // click where rowAtPoint finds no row (-1) clears the selection.
      if (SwingUtilities.isLeftMouseButton(e)) { 
        int row = fileTable.rowAtPoint(e.getPoint());
        int column = fileTable.columnAtPoint(e.getPoint());
        if (row >= 0 && row < fileTable.getRowCount()) {
          if (e.getClickCount() == 2 && column!=COLUMN_CHECK) {
            // go into folder
            File file = (File)fileList.get(fileTable.convertRowIndexToModel(row));
            if (file != null && file.isDirectory() && !file.isFile() && controller != null) {
              controller.setDirectory(file);
            }  
          }
        }
        else {
          fileTable.clearSelection();
        }
      }
    }
    //------------------------------------------------------------------------------------------------
    public void onViewportClicked(MouseEvent e) {
      if(e.getButton() == MouseEvent.BUTTON1) {
        fileTable.clearSelection();
      }
    }
    //------------------------------------------------------------------------------------------------
    public void onViewportPressed(MouseEvent e) {
      fileTable.requestFocusInWindow();
    }
    //------------------------------------------------------------------------------------------------
    public void onKeyPressed(KeyEvent keyEvent) {
      // Enter opens the selected directory. FileTable unbinds the table's own Enter action, so
      // Enter does not move the selection first.
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
        File file = getSelectedFile();
        if (file != null && file.isDirectory() && !file.isFile()) {
          // go into folder
          //出入目录
          controller.setDirectory(file);
        }
      }
    }
    //------------------------------------------------------------------------------------------------
    //鼠标点击事件
    public void onMouseRightPressed(MouseEvent e) {
      // A right press selects the row under the pointer unless it is already selected, which keeps
      // a multi-selection intact when the press lands inside it.
      fileTable.requestFocus();     
      if(e != null && e.getButton()==MouseEvent.BUTTON3) {
        // The row index is y divided by row height plus margin, which assumes equal row heights: y
        // = 45 with height 20 and margin 0 gives row 2. Rows past the end fail the count check and
        // are ignored.
        int row = e.getY() / (fileTable.getRowHeight() + fileTable.getRowMargin());
        if(row < fileTable.getRowCount() && !fileTable.isRowSelected(row)) fileTable.setRowSelectionInterval(row, row);
      }     
      showPopupIfTrigger(e);
    } 
    //--------------------------------------------------------
    public void onMouseReleased(MouseEvent e) {
      showPopupIfTrigger(e);
    }
    //------------------------------------------------------------------------------------------------
    private void showPopupIfTrigger(MouseEvent e) { 
      // Called on both press and release because platforms differ in which of them is the popup
      // trigger. The menu appears only when the row under the pointer is the single selected row
      // and that row is a plain file.
      if(e != null && e.isPopupTrigger()) {
        int row = e.getY() / (fileTable.getRowHeight() + fileTable.getRowMargin());      
        if(fileTable.isRowSelected(row) && fileTable.getSelectedRowCount() == 1) {
          File f = getSelectedFile();
          if(f != null && f.isFile()) contextMenu.show( e.getComponent(), e.getX(), e.getY());
        } 
      }
    }
    //------------------------------------------------------------------------------------------------
    public void onOpenBackup(ActionEvent e) {
      // Opens the version list of the selected file in the main window; directories and an empty
      // selection do nothing.
      File f = getSelectedFile();
      if(f != null && f.isFile()){
        LocalBackupMain.showVersionList(LocalBackupMain.getMainWindow(),f.getAbsolutePath()); 
      }
    }
  
    
    //------------------------------------------------------------------------------------------------
    class RowHoverListener extends MouseAdapter implements MouseMotionListener {
      /**
       * Tracks the hovered row and whether the pointer is in the check column. It repaints the
       * table only when one of them changes and never while a cell is being edited.
       */
      JTable table;
      RowHoverListener(JTable t) {
        table = t;
      } 
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        int row = table.rowAtPoint(p);
        int col = table.columnAtPoint(p);
        boolean doRepaint = false;
        if (col == 0) {
          if (!hoveringCheck) {
            hoveringCheck = true;
            doRepaint = true;
          } 
        }
        else if (hoveringCheck) {
          hoveringCheck = false;
          doRepaint = true;
        }
        if(row != hoveredRow) {
          hoveredRow = row;
          doRepaint = true;
        }
        if(doRepaint && !table.isEditing()) {
          table.repaint();
        }
      }
      public void mouseDragged(MouseEvent e) {}
      /**
       * Leaving the table clears the hover unless a cell is being edited; in that case the hover
       * stays until the next move.
       */
      public void mouseExited(MouseEvent e) {
        if (!table.isEditing() && hoveredRow!=-1) {
          hoveredRow = -1;
          hoveringCheck = false;
          if (!table.isEditing()) {
            table.repaint();
          }
        }
      }
    }
    
  
  //------------------------------------------------------------------------------------------------
  /**
   * 更新任务
   */
  class UpdateTask extends BackgroundTask {
    boolean cancelled = false;
    public UpdateTask() {
    }
    /**
     * Runs a full refresh and then clears pendingUpdate.
     */
    @Override
    public Object construct() {      
      refresh();      
      pendingUpdate = null;
      return null;
    }
    public void cancel() {
      cancelled = true;
    }
  }
  
  //------------------------------------------------------------------------------------------------
  /**
   * 排序器，文件夹排在文件之前
   */
  class FileRowSorter extends TableRowSorter {
    public FileRowSorter() {
    }
    /**
     * Every column gets a ColumnComparator because each model cell holds the whole FileEntry
     * rather than a value for that column.
     */
    public FileRowSorter(TableModel model) {
      super(model);
      setComparator(COLUMN_CHECK, new ColumnComparator(COLUMN_CHECK));
      setComparator(COLUMN_NAME, new ColumnComparator(COLUMN_NAME));
      setComparator(COLUMN_TYPE, new ColumnComparator(COLUMN_TYPE));
      setComparator(COLUMN_DATE, new ColumnComparator(COLUMN_DATE));
      setComparator(COLUMN_SIZE, new ColumnComparator(COLUMN_SIZE));
      // Only one sort key at a time; sortsOnUpdates re-sorts when rows are inserted or changed.
      setMaxSortKeys(1);
      setSortsOnUpdates(true);
    }
    
    class ColumnComparator implements Comparator<Object> {
      protected int column = 1;
      public ColumnComparator(int column) {
        this.column = column;
      }
      /**
       * Nulls sort first. The check column orders by state with the higher state first, and ties
       * put directories before files. Other columns put directories before files, then compare the
       * column's field. A descending sort reverses the whole result, so directories then come
       * last. Example: states 2 and 0 give compareTo 1, which is negated to -1, so the state 2
       * entry sorts first.
       */
      public int compare(Object o1, Object o2) {
        int result = 0;
        if (o1 == null) {
          result = (o2 == null) ? 0 : -1;
        }
        else if (o2 == null) {
          result = 1;
        }
        else if (o1 instanceof FileEntry && o2 instanceof FileEntry) {
          FileEntry first = (FileEntry)o1;
          FileEntry second = (FileEntry)o2;
          if (column == COLUMN_CHECK) {
            result = first.getState().compareTo(second.getState());
            if (result == 0) {
              if (first.isDirectory() && !first.isFile() && second.isFile()) result = -1;
              else if (first.isFile() && second.isDirectory() && !second.isFile()) result = 1;
            }
            else {
              // higher state first
              result = -result;
            }
          }
          else if (first.isDirectory() && !first.isFile() && second.isFile()) {
            result = -1;
          }
          else if (first.isFile() && second.isDirectory() && !second.isFile()) {
            result = 1;
          }
          else {
            switch(column) {
            case COLUMN_NAME: {
              // Names are compared case-insensitively by display name, and signum keeps the result
              // at -1, 0 or 1.
              result = Integer.signum(first.getDisplayName().compareToIgnoreCase(second.getDisplayName()));
              break;
            }
            case COLUMN_DATE: {
              // Date and size compare the values captured at construction or reload, not the live
              // file.
              result = first.getLastModified().compareTo(second.getLastModified());
              break;
            }
            case COLUMN_TYPE: {
              result = Integer.signum(first.getTypeName().compareToIgnoreCase(second.getTypeName()));
              break;
            }
            case COLUMN_SIZE: {
              result = first.getLength().compareTo(second.getLength());
              break;
            }
            default:
              break;
            }
          }
        }
        return result;
      }
    }
  }
  
  //------------------------------------------------------------------------------------------------
  class FileTable extends JTable {
    /**
     * Table that paints its own row backgrounds. Enter is unbound here so it does not start
     * editing, which leaves opening folders to onKeyPressed.
     */
    public FileTable(TableModel model){
      super(model);
      //stop return key from starting editing, return is used to open
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
          KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "none");
    }
    /**
     * Check and name cells use the default tooltip position. Other cells with a tooltip show it at
     * the cell's top-left corner, found by summing column widths and row heights: column 2 with
     * widths 20 and 270 and margin 0 gives x = 290. The cell is taken from the current mouse
     * position, not from the event.
     */
    public Point getToolTipLocation(MouseEvent e) {
      Point p=this.getMousePosition();
      if(p!=null){
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        if((row>=0 && row<getRowCount() ) && (col >=0 && col<getColumnCount())){
          if((convertColumnIndexToModel(col) == COLUMN_CHECK) || (convertColumnIndexToModel(col) == COLUMN_NAME)){          
            return super.getToolTipLocation(e);
          }
          if(getToolTipText(e)==null || getToolTipText(e).length() <= 0) return null;         
          int x = 0;
          int y = 0;
          for(int i = 0; i < col; i++) {
            x += getColumnModel().getColumn(i).getWidth() + getColumnModel().getColumnMargin();
          }
          for(int i = 0; i < row; i++) {
            y += getRowHeight(i) + getRowMargin();
          }
          return new Point(x, y);
        }
      }
      return null;
    }
    /**
     * Fills the background, draws the 20-pixel row images for selected rows (focused or unfocused
     * set) and then for the hovered row, and paints the cells with opaque off so the table's own
     * paint does not cover the images. For a width of 610 the middle image spans x 4 to 606, where
     * the right cap starts.
     */
    public void paintComponent(Graphics g) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setPaintMode();
      int[] selectedRows = getSelectedRows();
      
      if (selectedRows != null) {
        for(int selectedRow : selectedRows) {
          int y = 0;
          for(int i = 0; i < selectedRow; i++) {
            y += getRowHeight(i) + getRowMargin();
          }
          if(hasFocus()) {
            g.drawImage(highlightLeft.getImage(), 1, y, null);
            g.drawImage(highlightRight.getImage(), getWidth()-4, y, null);
            g.drawImage(highlightCenter.getImage(), 4, y, getWidth()-8, 20, null);
          }
          else{
            g.drawImage(unfocusedLeft.getImage(), 1, y, null);
            g.drawImage(unfocusedRight.getImage(), getWidth()-4, y, null);
            g.drawImage(unfocusedCenter.getImage(), 4, y, getWidth()-8, 20,  null);
          } 
        }
      }
      if(hoveredRow >= 0 && hoveredRow < getRowCount()) {
        int y = 0;
        for(int i = 0; i < hoveredRow; i++) {
          y += getRowHeight(i) + getRowMargin();
        }
        // A hovered row that is also selected gets the focused highlight even when the table has
        // no focus.
        if(!isRowSelected(hoveredRow)) {
          g.drawImage(hoverLeft.getImage(), 1, y, null);
          g.drawImage(hoverRight.getImage(), getWidth()-4, y, null);
          g.drawImage(hoverCenter.getImage(), 4, y, getWidth()-8, 20,  null);
        }
        else{
          g.drawImage(highlightLeft.getImage(), 1, y, null);
          g.drawImage(highlightRight.getImage(), getWidth()-4, y, null);
          g.drawImage(highlightCenter.getImage(), 4, y, getWidth()-8, 20,  null);
        }
      }   
      // Opacity is restored afterwards, so code outside this method still sees an opaque table.
      super.setOpaque(false);
      super.paintComponent(g);
      super.setOpaque(true);
    }
  }
  

  
  /**
   * getValueAt returns the row's FileEntry for every column, although column 0 reports
   * Boolean.class; renderers, the editor and comparators pick the field by column.
   */
  class FileTableModel extends AbstractTableModel {
    @SuppressWarnings("unchecked")
    String[] headers = {blankHeader,nameHeader,dateHeader,typeHeader,sizeHeader};
    @SuppressWarnings("unchecked")
    public int getRowCount() {      
      return fileList.size();
    }
    public int getColumnCount() {
      return COLUMN_COUNT;
    }    
    public String getColumnName(int column) {
      return headers[column];
    }
    public Class getColumnClass(int columnIndex) {     
      if(columnIndex==COLUMN_CHECK) return Boolean.class;     
      return File.class;
    }
    public Object getValueAt(int row, int column) {
      // A row past the end of fileList, or a failed lookup in entries, gives null, which
      // CellRenderer shows as an empty cell.
      if(row >= fileList.size()) return null;    
      try {
        return (FileEntry)entries.get(row);
      } catch(Exception e) {
        return null;
      }
    }
    /**
     * Only the check column is editable, and row is a model index. If its view row is selected,
     * the new value goes to every selected row: each FileEntry takes the state without rules, then
     * status and include or exclude rules are written once for the batch (2 for checked, 0 for
     * unchecked). Otherwise this row's FileEntry writes its own status and rule.
     */
    public void setValueAt(Object aValue,int row,int column) {  
      if(column == COLUMN_CHECK) {
        if (fileTable.isRowSelected(fileTable.convertRowIndexToView(row))) {
          //multiple selections
          int[] selected = fileTable.getSelectedRows();
          File[] files = new File[selected.length];        
          for (int i=0;i<selected.length;i++) {
            int modelIndex = fileTable.convertRowIndexToModel(selected[i]);
            files[i] = (File)fileList.get(modelIndex);
            ((FileEntry)entries.get(modelIndex)).setState( (Boolean) aValue,false);
          }
          if ((Boolean) aValue) {
            // all files in selection were checked
            LocalBackupMain.setFilesStatus(currentFolder,files,2);
            LocalBackupMain.getExclusionRules().addIncludeFiles(files);
          }
          else {
            // all files in selection were unchecked
            LocalBackupMain.setFilesStatus(currentFolder,files,0);
            LocalBackupMain.getExclusionRules().addExcludeFiles(files);
          }
          refreshTable();
          controller.refreshFolderTree();
        } else {
          //single selection
          File file = (File)fileList.get(row);          
          ((FileEntry)entries.get(row)).setState((Boolean) aValue);
          refreshTable();
          controller.refreshFolderTree();
        }
      }
    }
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      if(columnIndex== COLUMN_CHECK) return true;     
      return false;
    }
  }
  
  
  /**
   * Data for one row. The type flags, time and length are captured at construction and by reload.
   * The name, display name, icon, type, date and size text are worked out on first use and kept in
   * their fields.
   */
  class FileEntry {
    ShellFolder shellFolder = null;
    File file = null;
    Icon icon = null;
    String displayName = null;
    String name = null;
    String sizeText = null;
    Date date = null;
    String typeName = null;
    String description = null;
    boolean isFileFlag = true;
    boolean isDirectoryFlag = true;
    Long modified = 0L, length = 0L;
    /**
     * -1 means the state is not known yet, and getState then asks LocalBackupMain; 0, 1 and 2 are
     * drawn as unchecked, partly checked and checked.
     */
    Integer state = -1;
    FileEntry(File f) {
      file = f;
      isFileFlag = file.isFile();
      isDirectoryFlag = file.isDirectory();
      modified = file.lastModified();
      length = file.length();
      refreshState();
    }
    /**
     * Rereads the backup state from LocalBackupMain; called when a cached entry is reused and
     * before each cell is rendered.
     */
    public void refreshState() {
      state = LocalBackupMain.getFileStatus(file);
    }
    
    /**
     * Recomputes the captured fields and the shown values. With a ShellFolder, the name, icon and
     * type come from the shared file chooser and are cached in IconCache by drive, folder or file
     * name; without one, the icon and type are taken from IconCache by name.
     */
    public void reload() {
      isFileFlag = file.isFile();
      isDirectoryFlag = file.isDirectory();
      modified = file.lastModified();
      length = file.length();
      boolean foundShell = false;
      ShellFolder sf = null;
      try {
        sf = ShellFolder.getShellFolder(file);
        if (sf != null) {
          foundShell = true;
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      if (foundShell) {
        name = null;
        try {
          name = AppContext.getFileChooser().getName(file);
        } catch (Exception ex1) {}
        if (name == null) {
          name = file.getName();
        }
        if (file.isHidden()&& sf.getIcon(false) != null && !AppContext.getFileChooser().getFileSystemView().isDrive(file)) {          
          //dimmed icon for hidden files
          icon = new ImageIcon(AppContext.tintWithOffset(sf.getIcon(false),0.5,0.5,0.5, 127, 127, 127));
        }
        else {
          icon = null;
          try {
            icon = AppContext.getFileChooser().getIcon(file);
          }
          catch(Exception ex2) { }
          if (icon != null) {            
            if (AppContext.getFileChooser().getFileSystemView().isDrive(file)) {
              IconCache.cacheDriveIcon(icon);
            }
            else if(file.isDirectory()) {
              IconCache.cacheFolderIcon(icon);
            }
            else {
              IconCache.cacheFileIcon(file.getName(), icon);
            }
          }
          else {
            if(file.isDirectory()) {
              icon = IconCache.getFolderIcon();
            }
            else {
              icon = IconCache.getFileIcon();
            }
          }
        }
        // A missing file takes the type cached for its name, while an existing one asks the file
        // system view and caches the answer.
        if(!file.exists()) {
          typeName = IconCache.getCachedFileType(file.getName());
        }
        else {
          typeName = AppContext.getFileChooser().getFileSystemView().getSystemTypeDescription(file);
          if(AppContext.getFileChooser().getFileSystemView().isDrive(file)) IconCache.cacheDriveType(typeName);
          else if(file.isDirectory()) IconCache.cacheFolderType(typeName);
          else IconCache.cacheFileType(file.getName(), typeName);
        }
        //last modified date
        if (!file.exists() || AppContext.getFileChooser().getFileSystemView().isFileSystemRoot(file)) {
          // Missing files and file system roots show no date, and a lastModified of 0 also gives
          // none.
          date = null;
        } else {
          long lastModified = file.lastModified();
          date = (lastModified == 0) ? null : new Date(lastModified);
        }
      } else {
        //can't find shell folder, so use simpler methods
        displayName = file.getName(); 
        icon = IconCache.getIconForName(displayName);
        typeName = IconCache.getCachedFileType(displayName);
        long lastModified = file.lastModified();
        date = (lastModified == 0) ? null : new Date(lastModified);
      } 
      if (!file.exists() || !file.isFile()) {
        sizeText = null;      
      } else {
        if(file.length() == 0) {
          sizeText = "0 KB";
        } else {
          // Size in KB is length/1024 + 1: 1500 bytes gives 2 KB, 1 byte gives 1 KB, and 1024
          // bytes also gives 2 KB. Empty files show 0 KB, and directories and missing files show
          // no size.
          sizeText = sizeFormat.format(file.length()/1024 + 1) + " KB";
        }        
      }
    }

    public File getFile() {
      return file;
    }
    /**
     * Drives show their full path because a root's getName is empty; the result is kept after the
     * first call.
     */
    public String getDisplayName() {
      if(displayName != null) return displayName;
      if(AppContext.getFileChooser().getFileSystemView().isDrive(file)) {
        displayName = file.getPath();
      }
      else{
       displayName = file.getName();
      }
      return displayName;
    }
    /**
     * Name from the shared file chooser when a ShellFolder exists, otherwise the plain file name;
     * kept after the first call.
     */
    public String getName() {
      if(name != null) return name;
      boolean foundShell = false;
      try {
        ShellFolder sf = ShellFolder.getShellFolder(file);
        if (sf != null) {
          foundShell = true;
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      if (foundShell) {
        name = null;
        try {
          name = AppContext.getFileChooser().getName(file);
        }
        catch(Exception ex) {  }
        if(name == null) { 
          name = file.getName(); 
        }
      }
      else {        
        name = file.getName();
      }
      return name;
    }
    /**
     * A hidden non-drive file gets a dimmed copy of its shell icon; if there is none, icon stays
     * null, is tried again on the next call, and CellRenderer falls back to the generic file icon.
     * Other files get the chooser's icon, cached in IconCache by kind, or the generic folder or
     * file icon.
     */
    public Icon getIcon() {
      if (icon != null) { 
        return icon; 
      }
      if(file.isHidden() && !AppContext.getFileChooser().getFileSystemView().isDrive(file)) {
        if(shellFolder == null) {
          try {
            shellFolder = ShellFolder.getShellFolder(file);
          }
          catch(Exception ex) {
            ex.printStackTrace();
          }
        }
        if (shellFolder != null && shellFolder.getIcon(false) != null) {
          icon = new ImageIcon(AppContext.tintWithOffset(shellFolder.getIcon(false),0.5,0.5,0.5, 127, 127,127));
        }
      }else {        
        boolean foundShell = false;
        try {
          ShellFolder sf = ShellFolder.getShellFolder(file);
          if (sf != null) {
            foundShell = true;
          }
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
        if (foundShell) {
          icon = null;
          try {
            icon = AppContext.getFileChooser().getIcon(file);
          } catch(Exception ex1) { }
          if (icon != null) {
            if(AppContext.getFileChooser().getFileSystemView().isDrive(file)) {
              IconCache.cacheDriveIcon(icon);
            }
            else if(file.isDirectory()) {
              IconCache.cacheFolderIcon(icon);
            }
            else {
              IconCache.cacheFileIcon(file.getName(), icon);
            }
          }
          else {
            if(file.isDirectory()) icon = (IconCache.getFolderIcon());
            else icon = (IconCache.getFileIcon());
          }
        }
        else {
          if(file.isDirectory()) icon = (IconCache.getFolderIcon());
          else icon = (IconCache.getFileIcon());
        }
      }
      return icon;
    }
    public String getSizeText() {
      if(sizeText != null) return sizeText;
      if (!file.exists() || !file.isFile()) {
        sizeText = null;      
      } else {
        if(file.length() == 0) {
          sizeText = "0 KB";
        }
        else{ 
          sizeText = sizeFormat.format(file.length()/1024 + 1) + " KB";
        }        
      }
      return sizeText;
    }
    /**
     * Tries the IconCache type first (by file name, or the folder type). Only when that is null
     * for an existing file is the file system view asked, and its answer is cached.
     */
    public String getTypeName() {
      if(typeName != null) return typeName;
      if(file.isFile()) {
        typeName = IconCache.getCachedFileType(file.getName());
      }
      else {
        typeName = IconCache.getCachedFolderType();
      }
      if (typeName == null && file.exists()) {
        boolean foundShell = false;
        try {
          ShellFolder sf = ShellFolder.getShellFolder(file);
          if (sf != null) {
            foundShell = true;
          }
        }
        catch(Exception ex) {
          ex.printStackTrace();
        }
        if (foundShell) {
          typeName = AppContext.getFileChooser().getFileSystemView().getSystemTypeDescription(file);
          
          if(AppContext.getFileChooser().getFileSystemView().isDrive(file)) IconCache.cacheDriveType(typeName);
          else if(file.isDirectory()) IconCache.cacheFolderType(typeName);
          else IconCache.cacheFileType(file.getName(), typeName);
        }
        else {
          typeName = IconCache.getCachedFileType(file.getName());
        }
      }
      return typeName;
    }
    /**
     * Missing files, roots and a zero time give null; a null result is not kept and is worked out
     * again on the next call.
     */
    public Date getDate() {
      if(date != null) return date;
      if (!file.exists() || AppContext.getFileChooser().getFileSystemView().isFileSystemRoot(file)) {
        date = null;
      }
      else{
        long lastModified = file.lastModified();
        date = (lastModified == 0) ? null : new Date(lastModified);
      }
      return date;
    } 
    /**
     * Sets the state and at once writes the status and an include (2) or exclude (0) rule for this
     * one file.
     */
    public void setState(Boolean b) {
      if(b.booleanValue()) {
        state = 2; // fully backed up
        LocalBackupMain.setFileStatus(file,2);
        LocalBackupMain.getExclusionRules().addIncludeFile(file);
      }
      else{
        state = 0; // not backed up at all
        LocalBackupMain.setFileStatus(file,0);
        LocalBackupMain.getExclusionRules().addExcludeFile(file);
      }
    }
    /**
     * With handleRules false only the shown state changes; FileTableModel.setValueAt then writes
     * status and rules for the whole selection itself.
     */
    public void setState(Boolean b,boolean handleRules) {
      if(handleRules) {
        setState(b);
      }
      else{
       if(b.booleanValue()) state = 2; // fully backed up
       else state = 0; // not backed up at all
      }
    }
    public Integer getState() {
      if(state.intValue() == -1) state = LocalBackupMain.getFileStatus(file);
      return state;
    }
    public boolean isFile() { 
      return isFileFlag; 
    }
    public boolean isDirectory() { 
      return isDirectoryFlag; 
    }
    public Long getLastModified() { 
      return modified; 
    }
    public Long getLength() { 
      return length; 
    }
  }
  
  /**
   * 编辑时禁止改变选择
   */
  class GuardedSelectionModel extends DefaultListSelectionModel{
    /**
     * Each selection change below is dropped while the table is editing.
     */
    public GuardedSelectionModel() {
      super();
    }
    
   public void setSelectionInterval(int start, int end) {
     if (fileTable.isEditing()) 
       return;
     super.setSelectionInterval(start,end);
   }
   public void addSelectionInterval(int start, int end) {
     if (fileTable.isEditing()) 
       return;
     super.addSelectionInterval(start, end);
   }
   public void removeSelectionInterval(int start, int end){
     if(fileTable.isEditing()) 
       return;
     super.removeSelectionInterval(start, end);
   }
   public void clearSelection(){
     if(fileTable.isEditing()) 
       return;
     super.clearSelection(); 
   }
   public void moveLeadSelectionIndex(int leadIndex) {
     if(fileTable.isEditing()) 
       return;
     super.moveLeadSelectionIndex(leadIndex);
   }
   public void setLeadSelectionIndex(int leadIndex){
     if(fileTable.isEditing()) 
       return;
     super.setLeadSelectionIndex(leadIndex);
   }
  }
  
  /**
   * Check-box editor that receives a FileEntry rather than a Boolean. The box starts checked only
   * for state 2, so a click on a partly checked (1) or unchecked entry commits true, and a click
   * on a checked one commits false.
   */
  class CheckBoxEditor extends DefaultCellEditor{
    public CheckBoxEditor(JCheckBox checkBox) {
      super(checkBox);
      editorComponent = checkBox;
      delegate = new EditorDelegate() {
        public void setValue(Object value) {
          boolean selected = false;          
          if(value instanceof FileEntry) {
            switch(((FileEntry)value).getState().intValue()) {
              case 2: {
                selected = true;
                break;
              }
              case 1: {
                selected = false;
                break;
              }
              default: {
                selected = false;
              }
            }
          }
          ((JCheckBox)editorComponent).setSelected(selected);
        }
        public Object getCellEditorValue() {
          return ((JCheckBox)editorComponent).isSelected();
        }
      };
      // The delegate listens for the box's action, so each toggle stops editing and passes the new
      // Boolean to setValueAt.
      checkBox.addActionListener(delegate);
      checkBox.setRequestFocusEnabled(false);
    }
    public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column) {     
      delegate.setValue(value);
      if(editorComponent instanceof JCheckBox) ((JCheckBox)editorComponent).setOpaque(false);
      return editorComponent;
    }
  }
  /**
   * 单元格渲染器
   */
  class CellRenderer extends BaseCellRenderer {
    /**
     * Three-state box returned for the check column; the renderer itself draws the other columns.
     */
    TriStateCheckBox triStateBox = new TriStateCheckBox();
    CellRenderer() {
      super.setCellTooltip(true);
      triStateBox.setOpaque(false);
      this.setOpaque(false);
      // top, left, bottom, right
      this.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    }
    
    public Component getTableCellRendererComponent(
        JTable table, Object value,
        boolean isSelected, boolean hasFocus,
        int row, int column) {
      // The model column chooses the content, while alignment uses the view column; the two match
      // because columns cannot be reordered.
      int realCol = table.convertColumnIndexToModel(column);
      if(value == null) {
        setIcon(null);
        setText("");
        return this;
      }
      else{
        File f = (File)fileList.get(table.convertRowIndexToModel(row));
        FileEntry entry = (FileEntry)entries.get(table.convertRowIndexToModel(row));
        // The backup state is reread from LocalBackupMain each time a cell is painted, so changes
        // made elsewhere show on the next repaint.
        entry.refreshState();
        if(realCol == COLUMN_CHECK) {
          // The box is drawn hovered only on the hovered row and only while the pointer is in the
          // check column.
          if(row == hoveredRow && hoveringCheck) {
            triStateBox.setHovered(true);
          }
          else{
           triStateBox.setHovered(false);
          }
          boolean selected = false;
          boolean partial = false;
          // State 2 is checked, 1 is partly checked, and 0 or any other value is unchecked.
          switch(entry.getState().intValue()){
            case 2: {
              selected = true;
              break;
            }
            case 1: {
              selected = false;
              partial = true;
              break;
            }
            case 0: {
              selected = false;
              partial = false;
              break; 
            }
            default: {
              selected = false;
              partial=false;
              break;
            }
          }
          triStateBox.setSelected(selected);
          triStateBox.setPartiallySelected(partial);
          return triStateBox;
        }
        else{
          setHorizontalAlignment(columnAlignments[column]);
        }
        if(realCol == COLUMN_NAME) {
          setFont(table.getFont());
          setText(entry.getName());
          Icon icon = entry.getIcon();
          if (icon!=null)setIcon(icon);
          else setIcon(IconCache.getFileIcon()); 
        
        // The name tooltip lists display name, type and size in bytes for files only; directories
        // get no tooltip.
        boolean display = false;
        String tooltip = "<html>";
        if (entry!=null && entry.isFile()) {      
          if (!display) {
            display = true;
            tooltip += entry.getDisplayName() + "<br>";  
          }          
          String type=null;
          if(type==null) type=entry.getTypeName();
          // Falls back to a default type derived from the display name when no type is known.
          if(type==null) type = IconCache.getDefaultFileType(entry.getDisplayName());
          tooltip += LocalizedStrings.localize("type_colon") + type+"<br>";
          // The byte count is the length captured in the FileEntry, formatted with the default
          // number format's grouping.
          tooltip += LocalizedStrings.localize("size_colon") + sizeFormat.format(entry.getLength()) + LocalizedStrings.localize("_bytes"); 
        }         
        tooltip += "</html>";
        if (display) {
          setToolTipText(tooltip);
        }
        else {         
          setToolTipText(null);
        }       
        }
        else {              
          setIcon(null);
          Date temp = null;
          String tooltip = null;
          switch(realCol) {
          case COLUMN_SIZE: {
            if (entry!=null) tooltip = entry.getSizeText();
            else {
              if (!f.exists() || !f.isFile()) {
                tooltip = null;
              } 
              else {
                if (f.length() == 0) {
                  tooltip = "0 KB";
                }
                else {
                  tooltip = sizeFormat.format(f.length() / 1024 + 1) + " KB";
                }
              }
            }
            break;
          }
          case COLUMN_TYPE: {
            if (entry != null) {
              tooltip = entry.getTypeName();
              if (tooltip == null || tooltip.length() == 0) {
                tooltip = IconCache.getDefaultFileType(entry.getDisplayName());
              }
            }
            else {           
              boolean foundShell = false;
              try {
                ShellFolder sf = ShellFolder.getShellFolder(f);
                if (sf != null) {
                  foundShell = true;
                }
              }
              catch(Exception ex) {
                ex.printStackTrace();
              }
              if (!f.exists() || !foundShell) {
                tooltip = IconCache.getDefaultFileType(f.getName());
              } else {
                tooltip = AppContext.getFileChooser().getFileSystemView().getSystemTypeDescription(f);
              }
            }
            break;
          }
          case COLUMN_DATE: {            
            if (entry != null) {
              temp =entry.getDate();
            }
            else {
              if (!f.exists() || AppContext.getFileChooser().getFileSystemView().isFileSystemRoot(f)) {
                temp = null;
              }
              else {
                long lastModified = f.lastModified();
                temp =  (lastModified == 0) ? null : new Date(lastModified);
              }
            }
            // A missing date gives empty text instead of a formatted value.
            tooltip = (temp == null) ? "" : com.solnorel.util.Clock.formatDate(temp);
            break;
          } 
          }//end of switch
          setFont(table.getFont());  
          setText(tooltip); 
          // When cell tooltip mode is on, the base renderer sets the tooltip; otherwise the
          // tooltip is the file's full path.
          if(cellTooltip) {
            this.updateCellTooltip(table, column);
          }
          else {
            setToolTipText(f.toString());
          }
        }  
      }
     return this;
    }//end of renderer
  }//end of renderer
}
