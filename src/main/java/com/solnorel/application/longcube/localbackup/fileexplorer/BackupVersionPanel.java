/*
 * Shows the entries of one backup folder, or of the whole backup session when no folder is set, as
 * a sortable five-column table with a tri-state check column. setBackup pulls FileRecords from the
 * session storage, keeps them in the parallel lists backups and rows (same model index), and
 * reuses cached BackupRow objects by path. The check column reads and writes status in the
 * controller's tree model, so ticks here and in the tree stay in step. Mouse, key and focus
 * listeners route back into the on* methods, which open directories through the controller or show
 * a context menu for a single file. The hover fields hoveredRow and hoveringCheck are shared by
 * the hover handler, the cell renderer and the table's custom painting.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import com.solnorel.application.longcube.localbackup.LocalBackupDatabase.FileRecord;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.RestoreBrowserPanel;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.BaseCellRenderer;
import com.solnorel.ui.IconCache;
import com.solnorel.ui.TriStateCheckBox;
import com.solnorel.ui.UiColors;
import com.solnorel.util.Clock;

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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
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
 * Panel holding the scrollable backup table and its context menu; the RestoreBrowserPanel
 * controller owns the check-state tree model that the check column reflects.
 */
public class BackupVersionPanel extends JPanel
{
  /**
   * Each row background is drawn from three slices (left cap, stretched centre, right cap); this
   * trio is for selected rows while the table has focus.
   */
  ImageIcon highlightLeft=new ImageIcon(UiColors.class.getResource("img/row20_highlight_left.png"));
  ImageIcon highlightCenter=new ImageIcon(UiColors.class.getResource("img/row20_highlight_center.png"));
  ImageIcon highlightRight=new ImageIcon(UiColors.class.getResource("img/row20_highlight_right.png"));
  /**
   * Slices for selected rows while the table lacks focus.
   */
  ImageIcon unfocusedLeft=new ImageIcon(UiColors.class.getResource("img/row20_nofocus_left.png"));
  ImageIcon unfocusedCenter=new ImageIcon(UiColors.class.getResource("img/row20_nofocus_center.png"));
  ImageIcon unfocusedRight=new ImageIcon(UiColors.class.getResource("img/row20_nofocus_right.png"));
  /**
   * Slices for the row under the pointer when it is not selected.
   */
  ImageIcon hoverLeft=new ImageIcon(UiColors.class.getResource("img/row20_rollover_left.png"));
  ImageIcon hoverCenter=new ImageIcon(UiColors.class.getResource("img/row20_rollover_center.png"));
  ImageIcon hoverRight=new ImageIcon(UiColors.class.getResource("img/row20_rollover_right.png"));
  /**
   * Folder whose children are listed; null means every file of the current session is listed.
   */
  private FileRecord currentBackup=null;
  public static final int COLUMN_CHECK=0;
  public static final int COLUMN_NAME=1;
  public static final int COLUMN_DATE=2;
  public static final int COLUMN_TYPE=3;
  public static final int COLUMN_SIZE=4;
  public static final int COLUMN_COUNT=5;
  /**
   * Indexed by column number and used by both the header and cell renderers; this holds because
   * column reordering is turned off, so view and model column indexes match.
   */
  private int[] columnAlignments={JLabel.CENTER,JLabel.LEFT,JLabel.LEFT,JLabel.LEFT,JLabel.RIGHT};
  /**
   * Preferred widths in pixels; the check column's 20 is also fixed as its min and max width.
   */
  private int[] columnWidths={20,270,120,120,80};
  private String blankHeader=null;
  private String nameHeader=null;
  private String sizeHeader=null;
  private String typeHeader=null;
  private String dateHeader=null;
  private JPopupMenu contextMenu=new JPopupMenu();
  private JMenuItem versionsItem=new JMenuItem();
  private JScrollPane scrollPane=new JScrollPane();
  private BackupTable fileTable=null;
  /**
   * Holds FileRecords and must stay index-aligned with rows, since table model indexes select from
   * both lists.
   */
  private ArrayList backups=new ArrayList(50);
  /**
   * BackupRow display wrappers, one per entry of backups at the same index.
   */
  private ArrayList rows=new ArrayList(50);
  // row cache by path; trimmed back to maxCached once it grows past maxCached+cacheSlack
  private int maxCached=3000;
  private int cacheSlack=1000;
  /**
   * Paths in insertion order, oldest first; trimCache evicts from the front.
   */
  private ArrayList cacheOrder=new ArrayList(50);
  /**
   * Path to BackupRow; an entry is reused across listings while its last-modified time is
   * unchanged.
   */
  private HashMap cacheMap=new HashMap(50);
  RestoreBrowserPanel controller=null;
  NumberFormat sizeFormat=NumberFormat.getNumberInstance();
  Border emptyBorder=BorderFactory.createEmptyBorder();
  JCheckBox checkBox=new JCheckBox();
  /**
   * View row under the pointer, or -1 when the pointer is outside the table.
   */
  int hoveredRow=-1;
  /**
   * True while the pointer is over the check column, so the check box of hoveredRow can be drawn
   * in its hover state.
   */
  boolean hoveringCheck=false;
  public BackupVersionPanel(RestoreBrowserPanel controller)
  {
    this.controller=controller;
    try
    {
      // Any exception while building is printed and the panel keeps whatever parts were already
      // added.
      buildUi();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  private void buildUi() throws Exception
  {
    // Must run before BackupTableModel is created, because the model copies the header strings
    // into columnNames when it is constructed.
    loadHeaderTitles();
    this.setBackground(Color.white);
    this.setBorder(emptyBorder);
    this.setLayout(new BorderLayout());
    this.add(scrollPane, BorderLayout.CENTER);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    // Clicks on the empty viewport area below the last row reach onViewportClicked and
    // onViewportPressed.
    scrollPane.getViewport().addMouseListener(new ExplorerPaneClickListener(this));
    BackupTableModel model=new BackupTableModel();
    fileTable=new BackupTable(model);
    fileTable.getTableHeader().setReorderingAllowed(false);
    fileTable.getTableHeader().setBackground(UiColors.headerBackground);
    BackupRowSorter rowSorter=new BackupRowSorter(model);
    fileTable.setRowSorter(rowSorter);
    // Starts ascending by name; the sorter keeps just this one key because of setMaxSortKeys(1).
    rowSorter.toggleSortOrder(COLUMN_NAME);
    // Installed before the selection mode so the mode is applied to this guarded model.
    fileTable.setSelectionModel(new BackupVersionPanel.SelectionGuard());
    fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    fileTable.setFillsViewportHeight(true);
    fileTable.setUpdateSelectionOnSort(true);
    fileTable.addKeyListener(new ExplorerPaneKeyListener(this));
    fileTable.addFocusListener(new ExplorerPaneFocusListener(this));
    scrollPane.getViewport().setBackground(fileTable.getBackground());
    scrollPane.getViewport().add(fileTable);
    fileTable.setComponentOrientation(AppContext.getFileChooser().getComponentOrientation());
    fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    fileTable.setShowGrid(false);
    // Stops a key press from starting an edit, so only mouse clicks toggle the check column.
    fileTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
    Font rowFont=fileTable.getFont();
    fileTable.setIntercellSpacing(new Dimension(0,0));
    // Rows are at least 20 pixels high to match the 20-pixel row background images drawn in
    // BackupTable.paintComponent.
    fileTable.setRowHeight(Math.max(rowFont.getSize(),20));
    fileTable.addMouseListener(new ExplorerPaneMouseListener(this));
    // One handler serves as both mouse and motion listener, so enter, exit and move events all
    // update the shared hover fields.
    RowHoverHandler hoverHandler=new RowHoverHandler(fileTable);
    fileTable.addMouseListener(hoverHandler);
    fileTable.addMouseMotionListener(hoverHandler);
    BackupCellRenderer renderer=new BackupCellRenderer();
    fileTable.setDefaultRenderer(FileRecord.class, renderer);
    TableColumnModel columns=fileTable.getColumnModel();
    TableColumn column[]=new TableColumn[COLUMN_COUNT];
    // Works by model column index, which is safe here because no column has been moved yet and
    // reordering is off.
    for (int i=0;i<column.length;i++)
    {
      column[i]=columns.getColumn(i);
      column[i].setPreferredWidth(columnWidths[i]);
      if (i==COLUMN_CHECK)
      {
        column[i].setMaxWidth(columnWidths[i]);
        column[i].setMinWidth(columnWidths[i]);
        column[i].setResizable(false);
        checkBox.setOpaque(false);
        // The shared checkBox becomes the editor of the check column; it is transparent so the
        // custom row backgrounds show through.
        column[i].setCellEditor(new CheckBoxCellEditor(checkBox));
      }
      column[i].setCellRenderer(renderer);
    }
    (columns.getColumn(0)).setHeaderRenderer(new HeaderRenderer());
    (columns.getColumn(1)).setHeaderRenderer(new HeaderRenderer());
    (columns.getColumn(COLUMN_SIZE)).setHeaderRenderer(new HeaderRenderer());
    (columns.getColumn(COLUMN_TYPE)).setHeaderRenderer(new HeaderRenderer());
    (columns.getColumn(COLUMN_DATE)).setHeaderRenderer(new HeaderRenderer());
    versionsItem.setFocusable(false);
    versionsItem.setText(LocalizedStrings.localize("versions"));
    versionsItem.addActionListener(new ExplorerPaneActionListener(this));
    contextMenu.setFocusable(false);
    contextMenu.add(versionsItem);
    // Registration lets the tooltip manager query the table's tooltip text and location overrides.
    ToolTipManager.sharedInstance().registerComponent(fileTable);
  }
  protected void loadHeaderTitles()
  {
    // Headers come from the look-and-feel's file chooser strings in the chooser's locale, so they
    // follow the platform's wording.
    Locale locale=AppContext.getFileChooser().getLocale();
    blankHeader="";
    nameHeader=UIManager.getString("FileChooser.fileNameHeaderText", locale);
    sizeHeader=UIManager.getString("FileChooser.fileSizeHeaderText", locale);
    typeHeader=UIManager.getString("FileChooser.fileTypeHeaderText", locale);
    dateHeader=UIManager.getString("FileChooser.fileDateHeaderText", locale);
  }
  /**
   * Rebuilds both lists from storage. Selection is cleared first so old indexes don't point into
   * the new data. A cached row is reused when its timestamp equals the record's last-modified time
   * and only has its check state reset; otherwise a new row replaces it under the same path and
   * keeps its old place in cacheOrder.
   */
  public void setBackup(FileRecord backup)
  {
    this.currentBackup=backup;
    fileTable.clearSelection();
    backups.clear();
    rows.clear();
    FileRecord[] records=null;
    if (currentBackup==null)
    {
      records=LocalBackupMain.getStorage().getSession().getAllFiles();
    }
    else
    {
      records=LocalBackupMain.getStorage().getSession().listRecords(currentBackup.getPath());
    }
    if (records!=null)
    {
      // Raising the cap to the listing size keeps a large listing from evicting its own rows; with
      // 5000 records the cache trims only above 6000 and keeps the newest 5000.
      if (records.length>maxCached)
      {
        maxCached=records.length;
      }
      for (int i=0;i<records.length;i++)
      {
        backups.add(records[i]);
        BackupRow entry=null;
        String recordPath=records[i].getPath();
        if (cacheMap.containsKey(recordPath))
        {
          entry=(BackupRow)cacheMap.get(recordPath);
          if (entry.timestamp().longValue()==records[i].getLastModified())
          {
            // Forces checkState() to reload from the tree model, since ticks may have changed
            // while the folder was not shown.
            entry.resetCheckState();
          }
          else
          {
            cacheMap.remove(recordPath);
            entry=new BackupRow(records[i]);
            cacheMap.put(recordPath, entry);
          }
        }
        else
        {
          entry=new BackupRow(records[i]);
          cacheMap.put(recordPath, entry);
          cacheOrder.add(recordPath);
          // Trimming runs after each new path is added, so eviction always removes older paths
          // before rows of the current listing.
          trimCache();
        }
        rows.add(entry);
      }
    }
    // Makes the sorter rebuild its view-to-model mapping for the new row set and sort it again.
    fileTable.getRowSorter().allRowsChanged();
    fileTable.revalidate();
    this.invalidate();
    this.validate();
  }
  /**
   * Trims only after growth past maxCached+cacheSlack, then drops the oldest paths down to
   * maxCached; with the defaults it waits for 4001 entries and then removes the 1001 oldest, so
   * trimming runs in batches.
   */
  private void trimCache()
  {
    if (cacheOrder.size()>maxCached+cacheSlack)
    {
      while (cacheOrder.size()>maxCached)
      {
        cacheMap.remove(cacheOrder.get(0));
        cacheOrder.remove(0);
      }
    }
  }
  public void onAttach()
  {
  }
  /**
   * Reloads the same folder, which refetches records and refreshes cached rows whose timestamps
   * changed.
   */
  public void refresh()
  {
    setBackup(this.currentBackup);
  }
  /**
   * Selected view rows are mapped to model indexes so the sort order does not affect which records
   * are returned; the result follows the table's selection order and is empty when nothing is
   * selected.
   */
  public FileRecord[] getSelectedBackups()
  {
    ArrayList selections=new ArrayList();
    int[] rows=fileTable.getSelectedRows();
    for (int i=0;i<rows.length;i++)
    {
      selections.add(backups.get(fileTable.convertRowIndexToModel(rows[i])));
    }
    int count=selections.size();
    FileRecord[] itemArray=new FileRecord[count];
    for (int i=0;i<count;i++)
    {
      itemArray[i]=(FileRecord)selections.get(i);
    }
    return itemArray;
  }
  /**
   * Returns the record of the first selected row, or null when nothing is selected.
   */
  public FileRecord getSelectedBackup()
  {
    int rowNum=fileTable.getSelectedRow();
    if (rowNum<0)
    {
      return null;
    }
    FileRecord record=(FileRecord)backups.get(fileTable.convertRowIndexToModel(rowNum));
    return record;
  }
  /**
   * Locates the record by equals in model order, maps it to its sorted view row and adds that row
   * to the existing selection without clearing other rows; an absent record is ignored.
   */
  public void selectBackup(FileRecord record)
  {
    if (backups.contains(record))
    {
      int index=backups.indexOf(record);
      int row=fileTable.getRowSorter().convertRowIndexToView(index);
      fileTable.addRowSelectionInterval(row, row);
    }
  }
  /**
   * Deferred to the event thread and skipped during a check edit, because updateUI rebuilds the
   * table UI and would disturb the active editor.
   */
  public void refreshTable()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (!fileTable.isEditing())
        {
          fileTable.updateUI();
        }
      }
    });
  }
  /**
   * Switches the selection colours between active and inactive sets; BackupTable.paintComponent
   * makes the same focus choice for the row background images.
   */
  public void onFocusGained(FocusEvent evt)
  {
    this.fileTable.setSelectionBackground(IconCache.selectionBackground);
    this.fileTable.setSelectionForeground(IconCache.selectionForeground);
  }
  public void onFocusLost(FocusEvent evt)
  {
    this.fileTable.setSelectionBackground(IconCache.inactiveSelectionBackground);
    this.fileTable.setSelectionForeground(IconCache.inactiveSelectionForeground);
  }
  /**
   * A left click below the rows clears the selection; a double click on a directory, outside the
   * check column, asks the controller to show that directory. Double clicks on files do nothing
   * here.
   */
  public void onMouseClicked(MouseEvent evt)
  {
    if (SwingUtilities.isLeftMouseButton(evt))
    {
      int curRow=this.fileTable.rowAtPoint(evt.getPoint());
      int curColumn=this.fileTable.columnAtPoint(evt.getPoint());
      // rowAtPoint gives -1 for points below the last row, which this check treats as a click on
      // empty space.
      if (curRow < 0 || curRow >= this.fileTable.getRowCount())
      {
        this.fileTable.clearSelection();
      }
      else
      {
        if (evt.getClickCount()==2)
        {
          if (curColumn!=COLUMN_CHECK)
          {
            // The view row is converted to a model index because backups is in model order.
            FileRecord record=(FileRecord)backups.get(fileTable.convertRowIndexToModel(curRow));
            if (record!=null)
            {
              if (record.isDirectory())
              {
                if (controller!=null)
                {
                  controller.showNode(record);
                }
              }
            }
          }
        }
      }
    }
  }
  public void onViewportClicked(MouseEvent evt)
  {
    if (evt.getButton()==MouseEvent.BUTTON1)
    {
      this.fileTable.clearSelection();
    }
  }
  /**
   * Gives the table focus when the empty area is pressed, so the focused selection colours and key
   * handling take effect.
   */
  public void onViewportPressed(MouseEvent evt)
  {
    this.fileTable.requestFocusInWindow();
  }
  /**
   * Enter opens the selected entry through the controller; BackupTable removes JTable's own Enter
   * binding so the selection does not move first.
   */
  public void onKeyPressed(KeyEvent evt)
  {
    if (evt.getKeyCode()==KeyEvent.VK_ENTER)
    {
      FileRecord sourceRecord=getSelectedBackup();
      if (sourceRecord!=null)
      {
        controller.showNode(sourceRecord);
      }
    }
  }
  /**
   * A right press selects the row under the pointer unless that row is already selected, so
   * right-clicking inside a multi-row selection keeps it.
   */
  public void onMouseRightPressed(MouseEvent evt)
  {
    this.fileTable.requestFocus();
    if (evt!=null && evt.getButton()==MouseEvent.BUTTON3)
    {
      // Row index from the pointer's y position; with 20-pixel rows and no row margin, y=45 gives
      // 45/20 = row 2.
      int row=evt.getY()/(this.fileTable.getRowHeight()+this.fileTable.getRowMargin());
      if (!this.fileTable.isRowSelected(row))
      {
        this.fileTable.setRowSelectionInterval(row, row);
      }
    }
    // Called on both press and release, since the popup trigger arrives on press on some platforms
    // and on release on others.
    showPopupIfTrigger(evt);
  }
  public void onMouseReleased(MouseEvent evt)
  {
    showPopupIfTrigger(evt);
  }
  /**
   * The menu appears only when exactly one row is selected, that row is under the pointer, and its
   * record is a file.
   */
  private void showPopupIfTrigger(MouseEvent evt)
  {
    if (evt!=null && evt.isPopupTrigger())
    {
      int row=evt.getY()/(this.fileTable.getRowHeight()+this.fileTable.getRowMargin());
      if (this.fileTable.isRowSelected(row) && this.fileTable.getSelectedRowCount()==1)
      {
        FileRecord sourceRecord=getSelectedBackup();
        if (sourceRecord!=null && sourceRecord.isFile())
        {
          contextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
      }
    }
  }
  /**
   * Handler for the single context menu item; opens the version list for the selected file's path
   * and does nothing for directories or an empty selection.
   */
  public void onOpenBackup(ActionEvent evt)
  {
    FileRecord sourceRecord=getSelectedBackup();
    if (sourceRecord!=null)
    {
      if (sourceRecord.isFile())
      {
        LocalBackupMain.showVersionList(LocalBackupMain.getMainWindow(), sourceRecord.getPath());
      }
    }
  }

  /**
   * Header renderer that borrows the look-and-feel header renderer for styling and sets only the
   * alignment taken from columnAlignments.
   */
  class HeaderRenderer extends DefaultTableCellRenderer
  {
    public HeaderRenderer()
    {
      super();
    }
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column)
    {
      Component rendererComponent = null;
      TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
      if (defaultRenderer!=null)
      {
        rendererComponent = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Alignment is applied only when the default renderer returns a JLabel; otherwise its
        // component is returned unchanged.
        if (rendererComponent instanceof JLabel)
        {
          ((JLabel)rendererComponent).setHorizontalAlignment(columnAlignments[column]);
        }
      }
      if (rendererComponent!=null)
      {
        return rendererComponent;
      }
      // Reached only when the table header has no default renderer.
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }

  /**
   * Tracks the row and check column under the pointer in the panel's shared hover fields, which
   * the cell renderer and BackupTable.paintComponent read.
   */
  class RowHoverHandler extends MouseAdapter implements MouseMotionListener
  {
    JTable table;
    boolean repaintPending=false;
    RowHoverHandler(JTable table)
    {
      this.table=table;
    }
    /**
     * Repaints only when the hovered row or the check-column state changes, so motion within a
     * single cell causes no repaint.
     */
    public void mouseMoved(MouseEvent evt)
    {
      Point location=evt.getPoint();
      int row=table.rowAtPoint(location);
      int column=table.columnAtPoint(location);
      boolean repaint=false;
      if (column==COLUMN_CHECK)
      {
        if (!hoveringCheck)
        {
          hoveringCheck=true;
          repaint=true;
        }
      }
      else
      {
        if (hoveringCheck)
        {
          hoveringCheck=false;
          repaint=true;
        }
      }
      if (row!=hoveredRow)
      {
        hoveredRow=row;
        repaint=true;
      }
      if (repaint)
      {
        // Repaint is skipped during an edit so the check-box editor is not painted over.
        if (!table.isEditing())
        {
          table.repaint();
        }
      }
    }
    private void scheduleRepaint()
    {
      if (!repaintPending)
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            table.updateUI();
            repaintPending=false;
          }
        });
      }
    }
    public void mouseDragged(MouseEvent evt)
    {
    }
    /**
     * Clears the hover state when the pointer leaves the table so no hover background stays
     * behind; if an edit is active the state is kept.
     */
    public void mouseExited(MouseEvent evt)
    {
      if (!table.isEditing())
      {
        if (hoveredRow!=-1)
        {
          hoveredRow=-1;
          hoveringCheck=false;
          if (!table.isEditing())
          {
            table.repaint();
          }
        }
      }
    }
  }

  /**
   * Sorter that gives every column a BackupComparator; because getValueAt returns the whole
   * BackupRow for each column, the comparators receive rows rather than cell strings.
   */
  class BackupRowSorter extends TableRowSorter
  {
    public BackupRowSorter()
    {
      super();
    }
    public BackupRowSorter(TableModel model)
    {
      super(model);
      // The comparator for each column is created with that column's index so it knows which row
      // field to compare.
      setComparator(BackupVersionPanel.COLUMN_CHECK, new BackupComparator(BackupVersionPanel.COLUMN_CHECK));
      setComparator(BackupVersionPanel.COLUMN_NAME, new BackupComparator(BackupVersionPanel.COLUMN_NAME));
      setComparator(BackupVersionPanel.COLUMN_TYPE, new BackupComparator(BackupVersionPanel.COLUMN_TYPE));
      setComparator(BackupVersionPanel.COLUMN_DATE, new BackupComparator(BackupVersionPanel.COLUMN_DATE));
      setComparator(BackupVersionPanel.COLUMN_SIZE, new BackupComparator(BackupVersionPanel.COLUMN_SIZE));
      setMaxSortKeys(1);
      // Re-sorts after model updates, so a changed check state can move rows when the check column
      // is the sort key.
      setSortsOnUpdates(true);
    }
    /**
     * Compares BackupRow values: nulls first, then directories that are not files before files,
     * then the field of the sorted column. The sorter negates results for a descending sort, so
     * directories lead in ascending order and trail in descending order.
     */
    class BackupComparator implements Comparator<Object>
    {
      protected int sortColumn=1;
      public BackupComparator(int columnCode)
      {
        super();
        this.sortColumn=columnCode;
      }
      public int compare(Object o1, Object o2)
      {
        int result=0;
        // A null value sorts before any non-null value; two nulls are equal.
        if (o1==null)
        {
          if (o2==null)
          {
            result=0;
          }
          else
          {
            result=-1;
          }
        }
        else if (o2==null)
        {
          result=1;
        }
        else if ((o1 instanceof BackupRow) && (o2 instanceof BackupRow))
        {
          // Check-column order: checkState values are compared and the result is inverted, so
          // ascending lists checked (2) before partial (1) before unchecked (0). For example, 2
          // against 0 gives compareTo 1, which becomes -1. Rows with equal state then put
          // directories ahead of files.
          if (sortColumn==BackupVersionPanel.COLUMN_CHECK)
          {
            result=((BackupRow)o1).checkState().compareTo(((BackupRow)o2).checkState());
            if (result==0)
            {
              if (((BackupRow)o1).isDirectory() && (!((BackupRow)o1).isMarked()) && ((BackupRow)o2).isMarked())
              {
                result=-1;
              }
              else if (((BackupRow)o1).isMarked() && ((BackupRow)o2).isDirectory() && (!((BackupRow)o2).isMarked()))
              {
                result=1;
              }
            }
            else
            {
              result*=-1;
            }
          }
          else if (((BackupRow)o1).isDirectory() && (!((BackupRow)o1).isMarked()) && ((BackupRow)o2).isMarked())
          {
            result=-1;
          }
          else if (((BackupRow)o1).isMarked() && ((BackupRow)o2).isDirectory() && (!((BackupRow)o2).isMarked()))
          {
            result=1;
          }
          else
          {
            switch (sortColumn)
            {
              case BackupVersionPanel.COLUMN_NAME:
                // Name order ignores case, and the result is reduced to -1, 0 or 1.
                result=((BackupRow)o1).name().compareToIgnoreCase(((BackupRow)o2).name());
                if (result>0)
                {
                  result=1;
                }
                else if (result<0)
                {
                  result=-1;
                }
                break;
              case BackupVersionPanel.COLUMN_TYPE:
                result=((BackupRow)o1).typeDescription().compareToIgnoreCase(((BackupRow)o2).typeDescription());
                if (result>0)
                {
                  result=1;
                }
                else if (result<0)
                {
                  result=-1;
                }
                break;
              case BackupVersionPanel.COLUMN_DATE:
                // Date and size use Long.compareTo on the values captured when the row was built,
                // not on the live record.
                result=((BackupRow)o1).timestamp().compareTo(((BackupRow)o2).timestamp());
                break;
              case BackupVersionPanel.COLUMN_SIZE:
                result=((BackupRow)o1).sizeBytes().compareTo(((BackupRow)o2).sizeBytes());
                break;
              // Unknown columns compare as equal, which leaves their relative order to the sorter.
              default:
            }
          }
        }
        return result;
      }
      private int compareBackups(FileRecord backup1, FileRecord backup2)
      {
        int result=0;
        if (backup1==null)
        {
          if (backup2==null) result=0;
          else result=-1;
        }
        else if (backup2==null)
        {
          result=1;
        }
        else
        {
          boolean f1Dir=backup1.isDirectory();
          boolean f1File=backup1.isFile();
          boolean f2Dir=backup2.isDirectory();
          boolean f2File=backup2.isFile();
          if (sortColumn == BackupVersionPanel.COLUMN_CHECK)
          {
            boolean sel1=false;
            boolean par1=false;
            boolean sel2=false;
            boolean par2=false;
            switch (controller.getTreeModel().getStatus(backup1.getPath()))
            {
              case 0:
                sel1=false;
                par1=false;
                break;
              case 1:
                sel1=false;
                par1=true;
                break;
              case 2:
                sel1=true;
                par1=false;
                break;
            }
            switch (controller.getTreeModel().getStatus(backup2.getPath()))
            {
              case 0:
                sel2=false;
                par2=false;
                break;
              case 1:
                sel2=false;
                par2=true;
                break;
              case 2:
                sel2=true;
                par2=false;
                break;
            }
            if ((sel1 && sel2) || (par1 && par2) || ((!sel1 && !sel2 && !par1 && !par2)))
            {
              if (f1File==false && f1Dir==true && f2File==true)
              {
                result=-1;
              }
              else if (f1File==true && f2Dir==true && f2File==false)
              {
                result=+1;
              }
              else
              {
                result = 0;
              }
            }
            else if ((sel1 && !sel2) || (par1 && !sel2 && !par2))
            {
              result=-1;
            }
            else if ((!sel1 && sel2) || (!sel1 && !par1 && par2))
            {
              result=1;
            }
          }
          else if (f1File==false && f1Dir==true && f2File==true)
          {
            result=-1;
          }
          else if (f1File==true && f2Dir==true && f2File==false)
          {
            result=+1;
          }
          else if (sortColumn == BackupVersionPanel.COLUMN_SIZE)
          {
            long len1=backup1.getLength();
            long len2=backup2.getLength();
            if (len1<len2)
            {
              result=-1;
            }
            else if (len1>len2)
            {
              result=1;
            }
            else
            {
              result = 0;
            }
          }
          else if (sortColumn == BackupVersionPanel.COLUMN_DATE)
          {
            long d1=backup1.getLastModified();
            long d2=backup2.getLastModified();
            if (d1<d2)
            {
              result=-1;
            }
            else if (d1>d2)
            {
              result=1;
            }
            else
            {
              result = 0;
            }
          }
          else
          {
            String str1 = null;
            String str2 = null;
            switch (sortColumn)
            {
              case BackupVersionPanel.COLUMN_NAME:
                str1=backup1.getName();
                str2=backup2.getName();
                break;
              case BackupVersionPanel.COLUMN_TYPE:
                str1=backup1.getName();
                int lastDot = str1.lastIndexOf('.');
                if (lastDot >= 0)
                {
                  str1=str1.substring(lastDot+1);
                }
                else
                {
                  str1=null;
                }
                str2=backup2.getName();
                int lastDot2=str2.lastIndexOf('.');
                if (lastDot2 >= 0)
                {
                  str2=str2.substring(lastDot2+1);
                }
                else
                {
                  str2=null;
                }
                break;
              default:
                str1=backup1.getName();
                str2=backup2.getName();
                break;
            }
            if (str1==null)
            {
              if (str2==null)
              {
                result=0;
              }
              else
              {
                result=-1;
              }
            }
            else if (str2==null)
            {
              result=1;
            }
            else
            {
              result=str1.compareToIgnoreCase(str2);
              if (result>1)
              {
                result=1;
              }
              else if (result<-1)
              {
                result=-1;
              }
            }
          }
        }
        return result;
      }
    }
  }

  /**
   * Renderer for every column. The check column gets a TriStateCheckBox; the name column gets a
   * label, icon and HTML tooltip; the other columns get formatted text. It refreshes each row's
   * check state from the tree model whenever the row is painted.
   */
  class BackupCellRenderer extends BaseCellRenderer
  {
    TriStateCheckBox checkRenderer=new TriStateCheckBox();
    BackupCellRenderer()
    {
      super();
      // Turns on per-cell tooltips from BaseCellRenderer, used below for the date, type and size
      // columns.
      super.setCellTooltip(true);
      checkRenderer.setOpaque(false);
      // Transparent so the row background images painted by BackupTable show through the cells.
      this.setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    }
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      int modelColumn=table.convertColumnIndexToModel(column);
      // getValueAt returns null for rows past the end of the list; those cells are drawn blank.
      if (value==null)
      {
        this.setIcon(null);
        this.setText("");
        return this;
      }
      FileRecord backup=(FileRecord)backups.get(row);
      BackupRow backupItem=(BackupRow)rows.get(table.convertRowIndexToModel(row));
      // Reloads the tri-state value on every paint, so ticks made in the tree appear without
      // rebuilding the rows.
      backupItem.refreshCheckState();
      if (modelColumn == COLUMN_CHECK)
      {
        // The check box shows its hover look only in the hovered row, and only while the pointer
        // is in the check column.
        if ((row==hoveredRow) && hoveringCheck)
        {
          checkRenderer.setHovered(true);
        }
        else
        {
          checkRenderer.setHovered(false);
        }
        boolean selected=false;
        boolean partial=false;
        // Tree-model status 0, 1 and 2 map to unchecked, partial and checked; any other value
        // leaves the box unchecked.
        switch (backupItem.checkState())
        {
          case 0:
            selected=false;
            partial=false;
            break;
          case 1:
            selected=false;
            partial=true;
            break;
          case 2:
            selected=true;
            partial=false;
            break;
        }
        checkRenderer.setSelected(selected);
        checkRenderer.setPartiallySelected(partial);
        return checkRenderer;
      }
      setHorizontalAlignment(columnAlignments[column]);
      if (modelColumn == COLUMN_NAME)
      {
        this.setFont(table.getFont());
        // label() may use the shell display name, while name() is the raw record name; the raw
        // name is used for the tooltip and the type fallback.
        setText(backupItem.label());
        Icon icon=backupItem.icon();
        if (icon!=null)
        {
          setIcon(icon);
        }
        else
        {
          setIcon(IconCache.getDefaultFileIcon());
        }
        String tooltipStr="<html>";
        boolean validTip=false;
        // Only entries whose marked flag is set (set from isFile) get a tooltip, showing the name,
        // type and exact byte count; directories get none.
        if (backupItem!=null && backupItem.isMarked())
        {
          if (validTip==false)
          {
            tooltipStr=tooltipStr+backupItem.name()+"<br>";
          }
          String typeDesc=backupItem.typeDescription();
          if (typeDesc==null)
          {
            // Falls back to a type guessed from the file name when no description is known.
            typeDesc=IconCache.getDefaultFileType(backupItem.name());
          }
          tooltipStr=tooltipStr+LocalizedStrings.localize("type_colon")+typeDesc
                    +"<br>"+LocalizedStrings.localize("size_colon")+sizeFormat.format(backupItem.sizeBytes())
                    +LocalizedStrings.localize("_bytes");
          validTip=true;
        }
        tooltipStr=tooltipStr+"</html>";
        if (validTip)
        {
          this.setToolTipText(tooltipStr);
        }
        else
        {
          this.setToolTipText(null);
        }
      }
      else
      {
        this.setIcon(null);
        String cellStr=null;
        switch (modelColumn)
        {
          case COLUMN_DATE:
            Date date=null;
            if (backupItem!=null)
            {
              date=backupItem.modifiedDate();
            }
            // Rows whose last-modified value is 0 have no date and show an empty cell.
            cellStr=(date==null?"":Clock.formatDate(date));
            break;
          case COLUMN_TYPE:
            if (backupItem!=null)
            {
              cellStr=backupItem.typeDescription();
              // An empty or missing type description falls back to a name-based default.
              if (cellStr==null || cellStr.length()==0)
              {
                cellStr=IconCache.getDefaultFileType(backupItem.name());
              }
            }
            break;
          case COLUMN_SIZE:
            if (backupItem!=null)
            {
              // sizeText() is null for directories, so their size cell is blank.
              cellStr=backupItem.sizeText();
            }
            break;
        }
        this.setFont(table.getFont());
        this.setText(cellStr);
        if (cellTooltip)
        {
          updateCellTooltip(table, column);
        }
        else
        {
          setToolTipText(value.toString());
        }
      }
      return this;
    }
  }

  /**
   * Check-column editor built on a plain JCheckBox. It turns the row's tri-state value into a
   * two-state box and returns a Boolean, which BackupTableModel.setValueAt applies.
   */
  class CheckBoxCellEditor extends DefaultCellEditor
  {
    public CheckBoxCellEditor(final JCheckBox checkBox)
    {
      super(checkBox);
      editorComponent=checkBox;
      // The custom delegate replaces DefaultCellEditor's own, so the editor reads the BackupRow
      // value rather than a Boolean.
      delegate = new DefaultCellEditor.EditorDelegate()
      {
        public void setValue(Object value)
        {
          boolean selected=false;
          if (value instanceof BackupRow)
          {
            // Only status 2 counts as selected, so clicking a partial (1) or unchecked (0) box
            // checks it and clicking a checked box clears it.
            if (((BackupRow)value).checkState().intValue() == 2)
            {
              selected=true;
            }
            else
            {
              selected=false;
            }
          }
          checkBox.setSelected(selected);
        }
        public Object getCellEditorValue()
        {
          return checkBox.isSelected();
        }
      };
      // EditorDelegate.actionPerformed stops editing, so a single click on the box commits the new
      // value straight away.
      checkBox.addActionListener(delegate);
      // Keeps focus on the table when the box is clicked, so the table's focus colours and key
      // handling stay active.
      checkBox.setRequestFocusEnabled(false);
    }
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
      delegate.setValue(value);
      if (editorComponent instanceof JCheckBox)
      {
        // Transparent so the editor does not cover the row background image.
        editorComponent.setOpaque(false);
      }
      return editorComponent;
    }
  }

  /**
   * Model with one row per entry of backups; every cell's value is the BackupRow itself, and only
   * the check column can be edited.
   */
  class BackupTableModel extends AbstractTableModel
  {
    /**
     * Copied when the model is built, so header titles loaded after that time do not appear.
     */
    String[] columnNames={
      blankHeader,
      nameHeader,
      dateHeader,
      typeHeader,
      sizeHeader
    };
    public int getRowCount()
    {
      return backups.size();
    }
    public int getColumnCount()
    {
      return COLUMN_COUNT;
    }
    public String getColumnName(int columnIndex)
    {
      return columnNames[columnIndex];
    }
    /**
     * This class decides which default renderer or editor JTable picks, but buildUi sets a
     * renderer on every column and an editor on the check column.
     */
    public Class getColumnClass(int column)
    {
      if (column==COLUMN_CHECK)
      {
        return Boolean.class;
      }
      else
      {
        return File.class;
      }
    }
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // Guards reads that arrive after backups has shrunk and before the sorter catches up.
      if (rowIndex >= backups.size())
      {
        return null;
      }
      Object value=null;
      try
      {
        value=rows.get(rowIndex);
      }
      catch (Exception ex)
      {
        value=null;
      }
      return value;
    }
    /**
     * Applies a check-box edit. If the edited row is part of the selection, the new value goes to
     * every selected row and is written to the tree model in one call for the current folder;
     * otherwise only the edited row changes, through setChecked. Both paths then refresh the table
     * later and rebuild the controller's tree.
     */
    public void setValueAt(Object value, int row, int col)
    {
      if (col==COLUMN_CHECK)
      {
        // row is a model index, so it is converted to a view index before the selection is tested.
        if (fileTable.isRowSelected(fileTable.getRowSorter().convertRowIndexToView(row)))
        {
          // apply the new check state to every selected row
          int[] selectedRows=fileTable.getSelectedRows();
          String[] selectedPaths=new String[selectedRows.length];
          for (int i=0;i<selectedRows.length;i++)
          {
            int rowModelIndex=fileTable.convertRowIndexToModel(selectedRows[i]);
            selectedPaths[i]=((FileRecord)backups.get(rowModelIndex)).getPath();
            ((BackupRow)rows.get(rowModelIndex)).setCheckedPersist((Boolean)value, false);
          }
          String currentPath=null;
          if (currentBackup!=null)
          {
            currentPath=currentBackup.getPath();
          }
          // true writes status 2 (checked) and false writes 0 (unchecked) for all collected paths;
          // currentPath is null for the session-wide listing.
          if (((Boolean)value).booleanValue())
          {
            controller.getTreeModel().setStatusForPaths(currentPath, selectedPaths, 2);
          }
          else
          {
            controller.getTreeModel().setStatusForPaths(currentPath, selectedPaths, 0);
          }
          // Deferred so updateUI runs after the editor has finished with this edit.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              fileTable.updateUI();
            }
          });
          controller.rebuildTree();
        }
        else
        {
          FileRecord selectedFile=(FileRecord)backups.get(row);
          ((BackupRow)rows.get(row)).setChecked((Boolean)value);
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              fileTable.updateUI();
            }
          });
          controller.rebuildTree();
        }
      }
    }
    public boolean isCellEditable(int editRow, int editColumn)
    {
      if (editColumn==COLUMN_CHECK)
      {
        return true;
      }
      return false;
    }
  }

  /**
   * Ignores every selection change while a cell is being edited, so the click that starts a
   * check-box edit leaves the existing multi-row selection in place for setValueAt to read.
   */
  class SelectionGuard extends DefaultListSelectionModel
  {
    public SelectionGuard()
    {
      super();
    }
    public void setSelectionInterval(int index0, int index1)
    {
      if (fileTable.isEditing())
      {
        return;
      }
      super.setSelectionInterval(index0, index1);
    }
    public void addSelectionInterval(int index0, int index1)
    {
      if (fileTable.isEditing())
      {
        return;
      }
      super.addSelectionInterval(index0, index1);
    }
    public void removeSelectionInterval(int index0, int index1)
    {
      if (fileTable.isEditing())
      {
        return;
      }
      super.removeSelectionInterval(index0, index1);
    }
    public void clearSelection()
    {
      if (fileTable.isEditing())
      {
        return;
      }
      super.clearSelection();
    }
    public void moveLeadSelectionIndex(int newIndex)
    {
      if (fileTable.isEditing())
      {
        return;
      }
      super.moveLeadSelectionIndex(newIndex);
    }
    public void setLeadSelectionIndex(int newIndex)
    {
      if (fileTable.isEditing())
      {
        return;
      }
      super.setLeadSelectionIndex(newIndex);
    }
  }

  /**
   * JTable that paints its own row backgrounds from image slices and places tooltips over the
   * hovered cell for some columns.
   */
  class BackupTable extends JTable
  {
    public BackupTable(TableModel model)
    {
      super(model);
      // Removes JTable's default Enter action, which would move to the next row, so Enter reaches
      // the panel's key listener and opens the selected entry.
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,false), "none");
    }
    /**
     * Returns null, which lets Swing choose the position, when the pointer is outside the table or
     * over a cell with no tooltip. The check and name columns use the standard position; other
     * cells put the tooltip at their top-left corner.
     */
    public Point getToolTipLocation(MouseEvent evt)
    {
      Point location=this.getMousePosition();
      if (location==null)
      {
        return null;
      }
      int row=this.rowAtPoint(location);
      int col=this.columnAtPoint(location);
      if (row < 0 || row >= this.getRowCount() || col < 0 || col >= this.getColumnCount())
      {
        return null;
      }
      // Both checks use model indexes, which equal view indexes because reordering is disabled.
      if (convertColumnIndexToModel(col)==COLUMN_CHECK || convertColumnIndexToModel(col)==COLUMN_NAME)
      {
        return super.getToolTipLocation(evt);
      }
      if (getToolTipText(evt)==null || getToolTipText(evt).length()<=0)
      {
        return null;
      }
      // place the tooltip over the top-left corner of the hovered cell
      int x=0;
      int y=0;
      for (int currentColumn=0; currentColumn<col; currentColumn++)
      {
        // With widths 20 and 270 and no column margin, a cell in column 2 starts at x = 290.
        x+=this.getColumnModel().getColumn(currentColumn).getWidth()+this.getColumnModel().getColumnMargin();
      }
      for (int currentRow=0; currentRow<row; currentRow++)
      {
        y+=this.getRowHeight(currentRow)+this.getRowMargin();
      }
      return new Point(x,y);
    }
    /**
     * Paints the background and the row images first, then lets JTable draw the cells on top.
     * Hover is drawn after selection, so a hovered selected row repeats the selection image rather
     * than the hover image.
     */
    public void paintComponent(Graphics g)
    {
      g.setColor(this.getBackground());
      g.fillRect(0,0,this.getWidth(),this.getHeight());
      g.setPaintMode();
      int[] selected=this.getSelectedRows();
      if (selected!=null)
      {
        for (int i=0;i<selected.length;i++)
        {
          int row=selected[i];
          int y=0;
          // Row tops are summed from row heights and margins; with 20-pixel rows and no margin,
          // row 3 starts at y = 60.
          for (int j=0;j<row;j++)
          {
            y+=this.getRowHeight(j)+this.getRowMargin();
          }
          if (this.hasFocus())
          {
            g.drawImage(highlightLeft.getImage(),1,y,null);
            g.drawImage(highlightRight.getImage(),this.getWidth()-4,y,null);
            // The centre slice is stretched between the 4-pixel caps and drawn 20 pixels high,
            // matching the minimum row height set in buildUi.
            g.drawImage(highlightCenter.getImage(),4,y,this.getWidth()-8,20,null);
          }
          else
          {
            g.drawImage(unfocusedLeft.getImage(),1,y,null);
            g.drawImage(unfocusedRight.getImage(),this.getWidth()-4,y,null);
            g.drawImage(unfocusedCenter.getImage(),4,y,this.getWidth()-8,20,null);
          }
        }
      }
      if (hoveredRow>=0 && hoveredRow<this.getRowCount())
      {
        int hoverY=0;
        for (int i=0;i<hoveredRow;i++)
        {
          hoverY+=this.getRowHeight(i)+this.getRowMargin();
        }
        if (!this.isRowSelected(hoveredRow))
        {
          g.drawImage(hoverLeft.getImage(),1,hoverY,null);
          g.drawImage(hoverRight.getImage(),this.getWidth()-4,hoverY,null);
          g.drawImage(hoverCenter.getImage(),4,hoverY,this.getWidth()-8,20,null);
        }
        else
        {
          g.drawImage(highlightLeft.getImage(),1,hoverY,null);
          g.drawImage(highlightRight.getImage(),this.getWidth()-4,hoverY,null);
          g.drawImage(highlightCenter.getImage(),4,hoverY,this.getWidth()-8,20,null);
        }
      }
      // Marked non-opaque for the super call so the UI delegate does not fill the background over
      // the images just drawn; opacity is restored right after.
      this.setOpaque(false);
      super.paintComponent(g);
      this.setOpaque(true);
    }
  }

  /**
   * Display wrapper for one FileRecord. It caches the label, icon, size text, type text and date
   * the first time each is asked for, and keeps the row's tri-state check value in step with the
   * controller's tree model.
   */
  class BackupRow
  {
    ShellFolder shellFolder=null;
    FileRecord backup=null;
    Icon icon=null;
    String name=null;
    String label=null;
    String sizeText=null;
    Date modified=null;
    String typeText=null;
    String typeDescription=null;
    boolean marked=false;
    /**
     * Set from isDirectory and returned by isDirectory(); marked holds isFile.
     */
    boolean present=false;
    /**
     * Captured at construction; setBackup compares it with the record's current last-modified time
     * to decide whether this cached row can be reused.
     */
    Long timestamp=new Long(0);
    Long sizeBytes=new Long(0);
    // -1 = not loaded yet, 0 = unchecked, 1 = partially checked, 2 = checked
    Integer checkState=new Integer(-1);
    BackupRow(FileRecord record)
    {
      super();
      backup=record;
      name=record.getName();
      marked=record.isFile();
      present=record.isDirectory();
      timestamp=new Long(record.getLastModified());
      sizeBytes=new Long(record.getLength());
    }
    /**
     * Unconditional reload from the tree model, as opposed to checkState(), which loads only while
     * the value is -1.
     */
    public void refreshCheckState()
    {
      checkState=new Integer(controller.getTreeModel().getStatus(backup.getPath()));
    }
    /**
     * Updates both this row and the tree model for this single path.
     */
    public void setChecked(Boolean checked)
    {
      if (checked.booleanValue())
      {
        this.checkState=2;
        controller.getTreeModel().setStatus(backup.getPath(),2);
      }
      else
      {
        this.checkState=0;
        controller.getTreeModel().setStatus(backup.getPath(),0);
      }
    }
    /**
     * With updateTree false only the local value changes; setValueAt uses that path and then
     * writes all selected paths to the tree model in one call.
     */
    public void setCheckedPersist(Boolean checked, boolean updateTree)
    {
      if (updateTree)
      {
        this.setChecked(checked);
      }
      else
      {
        if (checked)
        {
          this.checkState=2;
        }
        else
        {
          this.checkState=0;
        }
      }
    }
    /**
     * Setting -1 makes the next checkState() call read from the tree model again.
     */
    public void resetCheckState()
    {
      checkState=new Integer(-1);
    }
    /**
     * Refreshes name, icon and type text from the record and the icon cache.
     */
    public void reloadDisplay()
    {
      name=backup.getName();
      icon=IconCache.getFileIcon(name);
      typeText=IconCache.getTypeDescription(name);
    }
    public FileRecord backup()
    {
      return backup;
    }
    public String name()
    {
      return name;
    }
    /**
     * Computed once and cached. A shell-backed existing file uses the file chooser's display name;
     * a missing file, a non-shell file, or a failed lookup uses the raw name.
     */
    public String label()
    {
      if (label==null)
      {
        if (backup.getFile()==null || !backup.getFile().exists())
        {
          label=name;
        }
        else
        {
          boolean isShell=false;
          try
          {
            if (ShellFolder.getShellFolder(backup.getFile())!=null)
            {
              isShell=true;
            }
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
          if (isShell)
          {
            label=null;
            try
            {
              label=AppContext.getFileChooser().getName(backup.getFile());
            }
            catch (Exception ex)
            {
            }
            if (label==null)
            {
              label=name;
            }
          }
          else
          {
            label=name;
          }
        }
      }
      return label;
    }
    /**
     * Resolved lazily and cached once non-null. Existing visible files or drives take the shell
     * icon and store it in IconCache by kind; hidden files get a dimmed shell icon; files not on
     * disk use cached folder or extension icons.
     */
    public Icon icon()
    {
      if (icon==null)
      {
        if (backup.getFile()!=null && backup.getFile().exists())
        {
          // Drives are treated as visible even when the file system reports them hidden.
          if (AppContext.getFileChooser().getFileSystemView().isDrive(backup.getFile()) || !backup.getFile().isHidden())
          {
            boolean isShell=false;
            try
            {
              if (ShellFolder.getShellFolder(backup.getFile())!=null)
              {
                isShell=true;
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            if (isShell)
            {
              icon=null;
              try
              {
                icon=AppContext.getFileChooser().getIcon(backup.getFile());
              }
              catch (Exception ex)
              {
              }
              if (icon!=null)
              {
                // Puts the fetched shell icon into IconCache under the entry's kind (drive, folder
                // or file).
                if (AppContext.getFileChooser().getFileSystemView().isDrive(backup.getFile()))
                {
                  IconCache.cacheDriveIcon(icon);
                }
                else if (backup.isDirectory())
                {
                  IconCache.cacheFolderIcon(icon);
                }
                else
                {
                  IconCache.cacheFileIcon(backup.getName(), icon);
                }
              }
              else if (backup.isDirectory())
              {
                icon=IconCache.getFolderIcon();
              }
              else
              {
                icon=IconCache.getDefaultFileIcon();
              }
            }
            else
            {
              if (backup.isDirectory())
              {
                icon=IconCache.getFolderIcon();
              }
              else
              {
                icon=IconCache.getFileIcon(backup.getName());
              }
            }
          }
          else
          {
            // hidden files get a dimmed copy of the shell icon
            if (shellFolder==null)
            {
              try
              {
                shellFolder=ShellFolder.getShellFolder(backup.getFile());
              }
              catch (Exception ex)
              {
                ex.printStackTrace();
              }
            }
            // If no shell icon is available, icon stays null, the renderer falls back to the
            // default file icon, and the next call tries again.
            if (shellFolder!=null && shellFolder.getIcon(false)!=null)
            {
              // The tint factors and offsets scale each colour channel by half and shift it toward
              // mid-grey, which dims the icon.
              icon=new javax.swing.ImageIcon(AppContext.tintImage(shellFolder.getIcon(false),0.5,0.5,0.5,127,127,127));
            }
          }
        }
        else
        {
          if (backup.isDirectory())
          {
            icon=IconCache.getFolderIcon();
          }
          else
          {
            icon=IconCache.getFileIcon(backup.getName());
          }
        }
      }
      return icon;
    }
    /**
     * Rounds up to whole kilobytes with one added: 1500 bytes gives 1500/1024+1 = 2 KB, and
     * exactly 1024 bytes also gives 2 KB. Zero-length files show 0 KB and directories have no size
     * text.
     */
    public String sizeText()
    {
      if (sizeText==null)
      {
        if (backup.isDirectory())
        {
          sizeText=null;
        }
        else if (backup.getLength()==0)
        {
          sizeText="0 KB";
        }
        else
        {
          sizeText=sizeFormat.format(backup.getLength()/1024+1)+" KB";
        }
      }
      return sizeText;
    }
    /**
     * Cached in typeText. It first asks IconCache by name; for an existing shell-backed file it
     * then asks the system description and stores the answer in IconCache; a missing file uses
     * cached folder or name-based descriptions. The result can be null.
     */
    public String typeDescription()
    {
      if (typeText==null)
      {
        if (backup.getFile()!=null && backup.getFile().exists())
        {
          typeText=IconCache.getTypeDescription(backup.getName());
          if (typeText==null && backup.getFile().exists())
          {
            boolean isShell=false;
            try
            {
              if (ShellFolder.getShellFolder(backup.getFile())!=null)
              {
                isShell=true;
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            if (isShell)
            {
              typeText=AppContext.getFileChooser().getFileSystemView().getSystemTypeDescription(backup.getFile());
              if (AppContext.getFileChooser().getFileSystemView().isDrive(backup.getFile()))
              {
                IconCache.cacheDriveType(typeText);
              }
              else if (backup.isDirectory())
              {
                IconCache.cacheFolderType(typeText);
              }
              else
              {
                IconCache.cacheFileType(backup.getName(), typeText);
              }
            }
          }
        }
        else
        {
          if (backup.isDirectory())
          {
            typeText=IconCache.getCachedFolderType();
          }
          else
          {
            typeText=IconCache.getTypeDescription(backup.getName());
          }
        }
      }
      return typeText;
    }
    public Date modifiedDate()
    {
      // A last-modified value of 0 is treated as unknown and leaves modified null; it is
      // recomputed on each call in that case.
      if (modified==null)
      {
        long time=backup.getLastModified();
        modified=(time==0L?null:new Date(time));
      }
      return modified;
    }
    /**
     * Loads the status from the tree model only while the value is -1, the marker left by the
     * constructor and resetCheckState.
     */
    public Integer checkState()
    {
      if (checkState.intValue()==-1)
      {
        checkState=new Integer(controller.getTreeModel().getStatus(backup.getPath()));
      }
      return checkState;
    }
    public boolean isMarked()
    {
      return marked;
    }
    public boolean isDirectory()
    {
      return present;
    }
    public Long timestamp()
    {
      return timestamp;
    }
    public Long sizeBytes()
    {
      return sizeBytes;
    }
  }
}
