/*
 * Shows the stored versions of one backed-up file in a modal table and lets the user restore a
 * selected version or compare two versions. Each FileRecord passed in becomes a VersionRow in the
 * shared rows list, whose order is the model order used by the table model, the cell renderer,
 * getVersion and the comparison handlers. A custom selection model re-checks the restore button
 * after every selection change. A popup menu on a single selected row offers comparison with the
 * previous, next or a chosen version. Comparison writes both versions to temporary files and hands
 * them to a DiffDialog, while restore passes the selected records to a RestoreDialog centred on
 * the main window.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import sun.awt.shell.ShellFolder;

import com.solnorel.application.longcube.diff.DiffDialog;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.BaseCellRenderer;
import com.solnorel.ui.HighlightTable;
import com.solnorel.ui.IconCache;
import com.solnorel.util.Clock;
import com.solnorel.util.FileUtil;

public class VersionsDialog extends JDialog
{
    /**
     * Builds one VersionRow per record in array order, so model row i always refers to
     * versions[i], and a null array gives an empty table. The dialog is modal, so making it
     * visible blocks the caller until it closes.
     */
    public VersionsDialog(Frame frame, String backupName, LocalBackupDatabase.FileRecord[] versions)
    {
        super(frame, true);

        this.backupName = backupName;
        if (versions != null)
        {
            for (int i=0; i<versions.length; i++)
            {
                LocalBackupDatabase.FileRecord entry = versions[i];
                this.rows.add(new VersionRow(entry));
            }
        }

        // Failures while building the components are only printed, and the constructor still
        // returns a dialog that may be partly built. pack must follow initComponents so the
        // preferred size of 600 by 450 set there is used.
        try
        {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            initComponents();
            pack();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same setup as the Frame constructor, but owned by another dialog so it can be opened from
     * inside a modal window.
     */
    public VersionsDialog(Dialog dialog, String backupName, LocalBackupDatabase.FileRecord[] versions)
    {
        super(dialog, true);

        this.backupName = backupName;
        if (versions != null)
        {
            for (int i=0; i<versions.length; i++)
            {
                LocalBackupDatabase.FileRecord entry = versions[i];
                this.rows.add(new VersionRow(entry));
            }
        }

        try
        {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            initComponents();
            pack();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Dialog Component Management -----------------------------------------------------------------

    public static final int COLUMN_NUMBER = 0;
    /**
     * Model column indices: the table model, the renderer and the tooltip placement all compare
     * against these, and COLUMN_COUNT fixes how many columns the model reports.
     */
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_SIZE = 2;
    public static final int COLUMN_TYPE = 3;
    public static final int COLUMN_DATE = 4;
    public static final int COLUMN_COUNT = 5;
    /**
     * Indexed by view column in both renderers, which lines up with the model constants only
     * because header reordering is turned off in initComponents. Numbers are centred and sizes
     * right aligned.
     */
    private int[] columnAlignments = new int[]{SwingConstants.CENTER, SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.LEFT, SwingConstants.LEFT};
    /**
     * Preferred widths in pixels, applied per column in initComponents; with
     * AUTO_RESIZE_SUBSEQUENT_COLUMNS the real widths can differ once the table is laid out.
     */
    private int[] columnWidths = new int[]{80, 150, 75, 130, 130};

    /**
     * Column titles filled by loadHeaderTitles. They must be set before VersionTableModel is
     * built, because its header array copies them at that moment.
     */
    private String versionHeader = null;
    
    private String nameHeader = null;
    private String sizeHeader = null;
    private String typeHeader = null;
    private String dateHeader = null;

    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    Border contentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    JPanel tablePanel = new JPanel();
    JPanel southPanel = new JPanel();
    JPanel buttonPanel = new JPanel();

    BorderLayout southLayout = new BorderLayout();
    BorderLayout tableLayout = new BorderLayout();
    FlowLayout buttonLayout = new FlowLayout();

    JButton restoreButton = new JButton();
    JButton closeButton = new JButton();

    private JScrollPane tableScrollPane = new JScrollPane();
    /**
     * Created in initComponents. Methods that read it, including updateRestoreButton reached
     * through the selection model, assume that has already run.
     */
    private VersionTable table = null;
    private JPopupMenu popupMenu = new JPopupMenu();
    private JMenuItem compareWithPreviousItem = new JMenuItem();
    private JMenuItem compareWithNextItem = new JMenuItem();
    private JMenuItem compareWithAnotherItem = new JMenuItem();

    /**
     * Raw list of VersionRow in the order the records reached the constructor; only the
     * constructors add to it.
     */
    private ArrayList rows = new ArrayList();

    /**
     * Default-locale grouping formatter shared by the size column text and the name tooltip.
     */
    NumberFormat sizeFormat = NumberFormat.getNumberInstance();
    JCheckBox optionCheckBox = new JCheckBox();

    boolean unusedFlag = false;
    int anchorRow = -1;

    String backupName = null;

    /**
     * Builds the layout, the table and the popup menu. The order matters: header titles must exist
     * before the model is built, and the table must be assigned before its selection model is
     * replaced.
     */
    private void initComponents() throws Exception
    {
        // Must run first, because the model created below copies the header strings when it is
        // constructed.
        loadHeaderTitles();

        setPreferredSize(new Dimension(600, 450));

        contentPanel.setLayout(contentLayout);
        contentPanel.setBorder(this.contentBorder);
        setTitle(LocalizedStrings.localize("versions") + " - " + backupName);

        contentLayout.setHgap(5);
        contentLayout.setVgap(5);

        southPanel.setLayout(southLayout);
        buttonPanel.setLayout(buttonLayout);
        tablePanel.setLayout(tableLayout);

        buttonLayout.setHgap(5);
        buttonLayout.setVgap(5);

        restoreButton.setText(LocalizedStrings.localize("restore"));
        // Starts disabled; RowSelectionModel turns it on whenever at least one row is selected.
        restoreButton.setEnabled(false);
        restoreButton.addActionListener(new PanelAActionListener(this));
        closeButton.setText(LocalizedStrings.localize("close"));
        closeButton.addActionListener(new PanelBActionListener(this));

        getContentPane().add(contentPanel);
        this.contentPanel.add(tablePanel, BorderLayout.CENTER);
        this.contentPanel.add(southPanel, java.awt.BorderLayout.SOUTH);
        this.southPanel.add(this.buttonPanel, java.awt.BorderLayout.EAST);
        this.buttonPanel.add(this.restoreButton);
        this.buttonPanel.add(this.closeButton);

        this.tablePanel.add(this.tableScrollPane, java.awt.BorderLayout.CENTER);

        final VersionTableModel model = new VersionTableModel();
        table = new VersionTable(model);

        // A fixed column order keeps view column indices equal to model indices, which the
        // renderers rely on when they index columnAlignments by view column.
        table.getTableHeader().setReorderingAllowed(false);

        table.getColumnModel().getColumn(0).setHeaderRenderer(new HeaderRenderer());
        table.getColumnModel().getColumn(1).setHeaderRenderer(new HeaderRenderer());
        table.getColumnModel().getColumn(2).setHeaderRenderer(new HeaderRenderer());
        table.getColumnModel().getColumn(3).setHeaderRenderer(new HeaderRenderer());
        table.getColumnModel().getColumn(4).setHeaderRenderer(new HeaderRenderer());
        
        // The custom model calls updateRestoreButton after every change. It is installed only
        // after table is assigned, because that method reads table.
        table.setSelectionModel(new RowSelectionModel());
        // With single selection, getSelectedRowCount is at most one, so restore gets at most one
        // version.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.setUpdateSelectionOnSort(true);

        this.tableScrollPane.getViewport().setBackground(table.getBackground());
        this.tableScrollPane.getViewport().add(table);
        // Copies the left-to-right or right-to-left orientation of the shared file chooser, so the
        // table reads like the chooser's list.
        table.setComponentOrientation(AppContext.getFileChooser().getComponentOrientation());

        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setShowGrid(false);
        table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        java.awt.Font font = table.getFont();
        // Zero spacing also sets the row margin to zero, and the mouse handlers and tooltip
        // placement use that margin when they turn pixel offsets into rows.
        table.setIntercellSpacing(new Dimension(0, 0));
        // Rows are at least 20 pixels high: a 12 point font gives rows of 20, a 24 point font rows
        // of 24.
        table.setRowHeight(Math.max(font.getSize(), 20));

        VersionCellRenderer cellRenderer = new VersionCellRenderer();
        // Every column also gets this renderer directly in the loop below, so the class-based
        // default is not what picks it.
        table.setDefaultRenderer(LocalBackupDatabase.FileRecord.class, cellRenderer);
        table.addMouseListener(new PanelMouseAdapter(this));

        TableColumnModel columnModel = table.getColumnModel();
        TableColumn[] columns = new TableColumn[COLUMN_COUNT];
        for (int i=0; i<COLUMN_COUNT; i++)
        {
            columns[i] = columnModel.getColumn(i);
            columns[i].setPreferredWidth(columnWidths[i]);
            columns[i].setCellRenderer(cellRenderer);
        }

        compareWithPreviousItem.setFocusable(false);
        compareWithPreviousItem.setText(LocalizedStrings.localize("compare_with_previous_version"));
        compareWithPreviousItem.addActionListener(new PanelCActionListener(this));

        compareWithNextItem.setFocusable(false);
        compareWithNextItem.setText(LocalizedStrings.localize("compare_with_next_version"));
        compareWithNextItem.addActionListener(new PanelDActionListener(this));

        compareWithAnotherItem.setFocusable(false);
        compareWithAnotherItem.setText(LocalizedStrings.localize("compare_with_another_version"));
        compareWithAnotherItem.addActionListener(new PanelEActionListener(this));

        popupMenu.setFocusable(false);
        popupMenu.add(compareWithPreviousItem);
        popupMenu.add(compareWithNextItem);
        popupMenu.add(compareWithAnotherItem);

        // Registering makes the shared tooltip manager ask the table for tooltip text and
        // positions, which the name column tooltip and VersionTable.getToolTipLocation supply.
        ToolTipManager.sharedInstance().registerComponent(table);
    }

    /**
     * Reads the version title from the application's localized strings and the other four from the
     * look and feel's file chooser keys in the chooser's locale, so the headings match the
     * standard file list.
     */
    protected void loadHeaderTitles()
    {
        Locale locale = AppContext.getFileChooser().getLocale();

        versionHeader = LocalizedStrings.localize("version");
        nameHeader = UIManager.getString("FileChooser.fileNameHeaderText", locale);
        sizeHeader = UIManager.getString("FileChooser.fileSizeHeaderText", locale);
        typeHeader = UIManager.getString("FileChooser.fileTypeHeaderText", locale);
        dateHeader = UIManager.getString("FileChooser.fileDateHeaderText", locale);
    }

    /**
     * Maps a model index to its record, and returns null for any index outside 0 to rows.size()-1.
     */
    private LocalBackupDatabase.FileRecord getVersion(int index)
    {
        LocalBackupDatabase.FileRecord version = null;

        if (index >= 0 && index < rows.size())
        {
            VersionRow row = (VersionRow) rows.get(index);
            version = row.getEntry(); 
        }

        return version;
    }

    /**
     * Keeps the restore button enabled exactly while the table has a selected row; every
     * selection-changing method of RowSelectionModel calls it.
     */
    private void updateRestoreButton()
    {
        if (table.getSelectedRowCount() > 0)
        {
            restoreButton.setEnabled(true);
        }
        else
        {
            restoreButton.setEnabled(false);
        }
    }

    /**
     * Collects the record of each selected row and opens a modal RestoreDialog for them. That
     * dialog is owned by the main window, not by this dialog.
     */
    public void restore(java.awt.event.ActionEvent e)
    {
        int[] rows = table.getSelectedRows();
        LocalBackupDatabase.FileRecord[] versions = new LocalBackupDatabase.FileRecord[rows.length];
        for (int i=0; i<rows.length; i++)
        {
            VersionRow row = (VersionRow) this.rows.get(rows[i]);
            versions[i] = row.getEntry();
        }

        RestoreDialog restoreDialog = new RestoreDialog(LocalBackupMain.getMainWindow(), versions);

        Dimension frameSize = restoreDialog.getPreferredSize();
        Dimension windowSize = LocalBackupMain.getMainWindow().getSize();
        Point windowLocation = LocalBackupMain.getMainWindow().getLocation();

        // Centres the restore dialog over the main window. For a window of 800 by 600 at (100, 50)
        // and a dialog of 400 by 300, x = (800-400)/2+100 = 300 and y = (600-300)/2+50 = 200.
        int x = (windowSize.width - frameSize.width) / 2 + windowLocation.x;
        int y = (windowSize.height - frameSize.height) / 2 + windowLocation.y;
        // Clamped so a dialog larger than the window is not placed above or left of the screen
        // origin; it can still reach past the right or bottom edge.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        restoreDialog.setLocation(x, y);

        // pack runs before setVisible so the dialog takes its packed size. setVisible then blocks
        // until the modal restore dialog closes.
        restoreDialog.setModal(true);
        restoreDialog.pack();
        restoreDialog.setVisible(true);
    }

    /**
     * Disposes rather than hides, matching the DISPOSE_ON_CLOSE set in the constructor.
     */
    public void close(java.awt.event.ActionEvent e)
    {
        dispose();
    }

    /**
     * A left click outside any row, such as in the empty area below the last row that
     * setFillsViewportHeight paints, clears the selection and so disables the restore button.
     */
    public void onTableClick(MouseEvent e)
    {
        if (SwingUtilities.isLeftMouseButton(e))
        {
            Point point = e.getPoint();
            int row = table.rowAtPoint(point);
            int column = table.columnAtPoint(point);

            if ((row < 0 || row >= table.getRowCount()))
            {
                table.clearSelection();
            }
        }
    }

    /**
     * Focuses the table. A right-button press first selects the row under the pointer so the popup
     * acts on that row, and then the press is offered to showPopupMenu.
     */
    public void onTableMousePressed(MouseEvent e)
    {
        table.requestFocus();
        if (e != null)
        {
            if (e.getButton() == MouseEvent.BUTTON3)
            {
                // Row index from the y coordinate: with 20 pixel rows and zero margin, y = 45
                // gives 45/20 = row 2.
                int row = e.getY() / (table.getRowHeight() + table.getRowMargin());
                // A row that is already selected is left alone, so a right click does not reset
                // the selection.
                if (row < table.getRowCount() && !table.isRowSelected(row))
                {
                    table.setRowSelectionInterval(row, row);
                }
            }
        }

        showPopupMenu(e);
    }

    /**
     * Platforms differ on whether the press or the release is the popup trigger, so both handlers
     * go through showPopupMenu.
     */
    public void onTableMouseReleased(MouseEvent e)
    {
        showPopupMenu(e);
    }

    /**
     * Shows the comparison menu only when the event is the platform's popup trigger, it lands on a
     * selected row, exactly one row is selected and the table has at least two rows. The first row
     * cannot compare with a previous version and the last cannot compare with a next one; middle
     * rows enable both. compareWithAnotherItem is never disabled here.
     */
    private void showPopupMenu(MouseEvent e)
    {
        if (e != null)
        {
            if (e.isPopupTrigger())
            {
                int row = e.getY() / (table.getRowHeight() + table.getRowMargin());
                if (table.isRowSelected(row))
                {
                    if (table.getSelectedRowCount() == 1)
                    {
                        if (table.getRowCount() >= 2)
                        {
                            if (row == 0)
                            {
                                compareWithPreviousItem.setEnabled(false);
                                compareWithNextItem.setEnabled(true);
                            }
                            else if (row == table.getRowCount() - 1)
                            {
                                compareWithPreviousItem.setEnabled(true);
                                compareWithNextItem.setEnabled(false);
                            }
                            else
                            {
                                compareWithPreviousItem.setEnabled(true);
                                compareWithNextItem.setEnabled(true);
                            }

                            popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares two versions by model index. Each version is written to its own temporary file, and
     * the DiffDialog is labelled with the paths, 1-based version numbers, sizes and timestamps.
     * The comparison itself is started later on the event thread.
     */
    private void compareVersions(int leftVersionIndex, int rightVersionIndex)
    {
        final LocalBackupDatabase.FileRecord leftVersion = getVersion(leftVersionIndex);
        final LocalBackupDatabase.FileRecord rightVersion = getVersion(rightVersionIndex);

        try
        {
            // extract both versions to temporary files for the diff view
            final File leftTemp = File.createTempFile(leftVersion.getName() + "_" + FileUtil.uniqueId(), ".tmp");
            // readContent writes the version's stored content into the temp file. Both temp names
            // start with the version's name plus FileUtil.uniqueId() and end in .tmp.
            leftVersion.readContent(leftTemp);
            final File rightTemp = File.createTempFile(rightVersion.getName() + "_" + FileUtil.uniqueId(), ".tmp");
            rightVersion.readContent(rightTemp);

            // The temporary files are removed only when the JVM exits, so each comparison leaves
            // two files on disk for the rest of the session.
            leftTemp.deleteOnExit();
            rightTemp.deleteOnExit();

            final DiffDialog diffDialog = new DiffDialog(this);

            diffDialog.pack();

            // The packed size is capped at the screen size only for the centring sums below; the
            // dialog itself is not resized. For a 1920 by 1080 screen and a packed 1000 by 1200
            // dialog, the height counts as 1080 and the dialog is placed at (460, 0).
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension boundingBox = toolkit.getScreenSize();
            Dimension windowSize = diffDialog.getSize();
            if (windowSize.height > boundingBox.height) windowSize.height = boundingBox.height;
            if (windowSize.width > boundingBox.width) windowSize.width = boundingBox.width;

            diffDialog.setComparisonTitle(leftVersion.getPath());
            // Shown version numbers are the model index plus one, so index 0 is labelled version
            // 1.
            diffDialog.setLeftFileName(leftVersion.getPath() + LocalizedStrings.localize("_(version_") + (leftVersionIndex + 1) + LocalizedStrings.localize(")"));
            diffDialog.setRightFileName(rightVersion.getPath() + LocalizedStrings.localize("_(version_") + (rightVersionIndex + 1) + LocalizedStrings.localize(")"));
            diffDialog.setLeftSize(leftVersion.getLength());
            diffDialog.setRightSize(rightVersion.getLength());
            diffDialog.setLeftModified(leftVersion.getLastModified());
            diffDialog.setRightModified(rightVersion.getLastModified());

            // Queued on the event dispatch thread instead of run here, so the comparison starts
            // from a later event, after this setup is done.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    diffDialog.startComparison(leftTemp, rightTemp);
                }
            });

            diffDialog.setLocation((boundingBox.width - windowSize.width) / 2, (boundingBox.height - windowSize.height) / 2);
            diffDialog.setVisible(true);
        }
        catch (IOException ex)
        {
            // Only an I/O failure, such as while creating or writing the temp files, is reported
            // to the user. Every other failure below is just printed, and once any exception is
            // caught the diff dialog is not shown.
            JOptionPane.showMessageDialog(VersionsDialog.this, LocalizedStrings.localize("failed_to_compare_files_error") + ex.getMessage(),
                    LocalizedStrings.localize("load_file_error"), JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
        catch (NoSuchProviderException ex)
        {
            ex.printStackTrace();
        }
        catch (BackupException2 ex)
        {
            ex.printStackTrace();
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        catch (NoSuchPaddingException ex)
        {
            ex.printStackTrace();
        }
        catch (InvalidKeyException ex)
        {
            ex.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            ex.printStackTrace();
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Compares the selected version with the one before it in model order, with the earlier
     * version on the left. Nothing happens for model row 0.
     */
    public void compareWithPrevious(java.awt.event.ActionEvent e)
    {
        int viewRow = table.getSelectedRow();
        // Converted to a model index because the comparison works on positions in rows.
        int modelRow = table.convertRowIndexToModel(viewRow);

        if (modelRow > 0)
        {
            compareVersions(modelRow - 1, modelRow);
        }
    }

    /**
     * Compares the selected version with the one after it, with the earlier version on the left.
     * The last row is skipped.
     */
    public void compareWithNext(java.awt.event.ActionEvent e)
    {
        int viewRow = table.getSelectedRow();
        int modelRow = table.convertRowIndexToModel(viewRow);

        if (modelRow < table.getRowCount() - 1)
        {
            compareVersions(modelRow, modelRow + 1);
        }
    }

    /**
     * Asks CompareVersionDialog for another version among the n rows, then keeps the lower index
     * on the left: selecting row 3 and choosing 1 compares 1 with 3. A negative result counts as
     * cancel and nothing happens.
     */
    public void compareWithAnother(java.awt.event.ActionEvent e)
    {
        int n = table.getRowCount();
        int viewRow = table.getSelectedRow();
        int modelRow = table.convertRowIndexToModel(viewRow);

        int index = CompareVersionDialog.showDialog(VersionsDialog.this, n, modelRow);
        if (index >= 0)
        {
            if (modelRow < index)
            {
                compareVersions(modelRow, index);
            }
            else
            {
                compareVersions(index, modelRow);
            }
        }
    }

    // renderers and models ------------------------------------------------------------------------

    class HeaderRenderer extends DefaultTableCellRenderer
    {
        public HeaderRenderer()
        {
            super();
        }

        /**
         * Gets the component from the header's own default renderer, so the look and feel's header
         * style is kept, and changes only the alignment. The cast expects that renderer to return
         * a JLabel.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component component = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JLabel label = (JLabel)component;
            label.setHorizontalAlignment(columnAlignments[column]);
            return component;
        }
    }

    /**
     * Draws every data cell from the VersionRow at the model row; the passed value is only checked
     * for null. The number column shows the view position, the name column shows an icon and an
     * HTML tooltip, and the other columns show text with alternating row shading.
     */
    class VersionCellRenderer extends BaseCellRenderer {
        DateFormat dateFormat;

        VersionCellRenderer()
        {
            super.setDecorated(true);
            // Date format fetched from Clock once, when the renderer is created, and reused for
            // every date cell.
            dateFormat = Clock.getDateTimeFormat();
            setOpaque(false);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int viewRow, int viewColumn)
        {
            // Rows are looked up by model index, while the number text and the shading use the
            // view index, so those follow what is on screen.
            int row = table.convertRowIndexToModel(viewRow);
            int column = table.convertColumnIndexToModel(viewColumn);

            // getValueAt returns null for a row index past the end of the list, and the cell is
            // then left blank.
            if (value == null)
            {
                setIcon(null);
                setText("");
                return this;
            }

            VersionRow versionRow = (VersionRow) rows.get(row);

            // Alignment by view column; the branch for the remaining columns sets it again below.
            setHorizontalAlignment(columnAlignments[viewColumn]);
            if (column == COLUMN_NUMBER)
            {
                setIcon(null);
                // For example, the third visible row shows 3.
                setText(Integer.toString(viewRow + 1));
                return this;
            }

            if (column == COLUMN_NAME)
            {
                setFont(table.getFont());
                setText(versionRow.getDisplayName());
                // Falls back to the default file icon when no icon could be found for this
                // version.
                Icon smallIcon = versionRow.getSmallIcon();
                if (smallIcon != null)
                {
                    setIcon(smallIcon);
                }
                else
                {
                    setIcon(IconCache.getDefaultFileIcon());
                }

                // Built as HTML so the name, type and size sit on separate lines. Only
                // regular-file entries get a tooltip, and for them the name line is always
                // included because toolTipSet starts false.
                String tooltip = "<html>";
                boolean toolTipSet = false;

                if (versionRow != null)
                {
                    if (versionRow.isRegularFileEntry())
                    {
                        if (!toolTipSet)
                        {
                            tooltip += versionRow.getName2() + "<br>";
                        }

                        String type = versionRow.getTypeText();
                        if (type == null)
                        {
                            // When no system type text is available, the description IconCache
                            // gives for the name is used.
                            type = IconCache.getTypeDescription(versionRow.getName2());
                        }

                        // Shows the exact byte count with grouping, unlike the rounded KB text in
                        // the size column; in an English locale 1500 bytes shows as 1,500 followed
                        // by the localized bytes suffix.
                        tooltip += LocalizedStrings.localize("type_colon") + type + "<br>" + LocalizedStrings.localize("size_colon") + sizeFormat.format(versionRow.getSize2()) + LocalizedStrings.localize("_bytes");
                        toolTipSet = true;
                    }
                }

                String tooltip2 = tooltip + "</html>";
                if (toolTipSet)
                {
                    setToolTipText(tooltip2);
                }

                return this;
            }

            String text = null;
            switch (column)
            {
                // Directories yield null size text, so their size cell is empty.
                case COLUMN_SIZE:
                    if (versionRow != null)
                    {
                        text = versionRow.getSizeText();
                    }
                    break;
                case COLUMN_TYPE:
                    if (versionRow != null)
                    {
                        text = versionRow.getTypeText();
                        // Missing or empty type text falls back to the description IconCache gives
                        // for the file name.
                        if (text == null || text.length()==0)
                        {
                            text = IconCache.getTypeDescription(versionRow.getName2());
                        }
                    }
                    break;
                case COLUMN_DATE:
                    Date date = null;
                    if (versionRow != null)
                    {
                        date = versionRow.getModifiedDate();
                    }
                    // A zero timestamp becomes null in getModifiedDate and shows as an empty cell.
                    text = (date == null) ? "" : dateFormat.format(date);
                    break;
            }

            setIcon(null);
            // A new five pixel side padding on each call replaces whatever border was set before.
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            // Size text goes to the trailing edge and the rest to the leading edge, so a
            // right-to-left orientation flips both.
            if (table.convertColumnIndexToModel(viewColumn) == VersionsDialog.COLUMN_SIZE)
            {
                setHorizontalAlignment(SwingConstants.TRAILING);
            }
            else
            {
                setHorizontalAlignment(SwingConstants.LEADING);
            }

            super.setForeground(table.getForeground());
            // Even view rows get a light blue background and odd rows the table background, giving
            // stripes that follow the visible order.
            if (viewRow % 2 == 0)
            {
                super.setBackground(new java.awt.Color(241, 246, 254));
            }
            else
            {
                super.setBackground(table.getBackground());
            }

            setFont(table.getFont());
            setText(text);

            // columnToolTips and updateColumnToolTip are inherited from the base renderer.
            // Otherwise the tooltip is value.toString(), where value is the VersionRow.
            if (columnToolTips)
            {
                updateColumnToolTip(table, viewColumn);
            }
            else
            {
                setToolTipText(value.toString());
            }

            return this;
        }
    }

    /**
     * Exposes the rows list to the table: every cell of a row returns the same VersionRow, and the
     * renderer takes the column's text from it.
     */
    class VersionTableModel extends AbstractTableModel {
        /**
         * Header titles copied from the dialog fields at construction; if loadHeaderTitles has not
         * run first, these stay null.
         */
        String[] columnHeaders =
                {
                        versionHeader,
                        nameHeader,
                        sizeHeader,
                        typeHeader,
                        dateHeader
                };

        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return COLUMN_COUNT;
        }

        public String getColumnName(int column)
        {
            return columnHeaders[column];
        }

        /**
         * Column 0 reports String and the others File. The renderer is set per column, so these
         * classes do not choose it.
         */
        public Class getColumnClass(int columnIndex)
        {
            if (columnIndex == COLUMN_NUMBER)
            {
                return String.class;
            }
            else
            {
                return File.class;
            }
        }

        /**
         * Returns the row object for any column. An index at or past the end, or any exception,
         * gives null, which the renderer draws as a blank cell.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            try
            {
                if (rowIndex < rows.size())
                {
                    return rows.get(rowIndex);
                }
                return null;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        /**
         * All cells are read only; together with autoStartsEdit turned off, typing never starts an
         * edit.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }
    }

    /**
     * Wraps one FileRecord with cached display values. A null cache field means the value is not
     * computed yet, and each getter fills its field on first use.
     */
    class VersionRow
    {
        /**
         * Copies the name, kind, timestamp and length once; the matching getters return these
         * copies, not fresh reads of the record.
         */
        VersionRow(LocalBackupDatabase.FileRecord entry)
        {
            this.entry = entry;
            this.name = entry.getName();

            this.isRegularFile = entry.isFile();
            this.isDirectory = entry.isDirectory();
            this.lastModified = entry.getLastModified();
            this.size = entry.getLength();
        }

        /**
         * Refreshes the name, icon and type text from IconCache; displayName and the size text
         * keep their cached values.
         */
        public void reload()
        {
            this.name = entry.getName();
            this.smallIcon = IconCache.getFileIcon(name);
            this.typeText = IconCache.getCachedFileType(name);
        }

        /**
         * A null argument leaves the flag unchanged.
         */
        public void setSelected(Boolean selected)
        {
            if (selected != null)
            {
                this.selected = selected.booleanValue();
            }
        }

        public LocalBackupDatabase.FileRecord getEntry()
        {
            return this.entry;
        }

        public String getName2()
        {
            return this.name;
        }

        /**
         * Uses the file chooser's name for the backing file when that file exists and the shell
         * knows it, and the stored name otherwise. The stored name is also used when the chooser
         * returns null or throws.
         */
        public String getDisplayName()
        {
            if (displayName == null)
            {
                if (entry.getFile() != null && entry.getFile().exists())
                {
                    boolean hasShellFolder = false;
                    try
                    {
                        if (ShellFolder.getShellFolder(entry.getFile()) != null)
                        {
                            hasShellFolder = true;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (hasShellFolder)
                    {
                        displayName = null;
                        try
                        {
                            displayName = AppContext.getFileChooser().getName(entry.getFile());
                        }
                        catch (Exception e)
                        {
                        }

                        if (displayName == null)
                        {
                            displayName = this.name;
                        }
                    }
                    else
                    {
                        this.displayName = this.name;
                    }
                }
                else
                {
                    this.displayName = this.name;
                }
            }

            return this.displayName;
        }

        /**
         * Resolves an icon once and caches it. Hidden files that are not drives get a tinted shell
         * icon, and have no icon if the shell has none. Other existing files use the chooser icon
         * and store it in IconCache as a drive, folder or per-name file icon, or fall back to the
         * folder or default file icon. Records without an existing file use the folder icon or the
         * per-name icon from IconCache.
         */
        public Icon getSmallIcon()
        {
            if (smallIcon == null)
            {
                if (entry.getFile() != null && entry.getFile().exists())
                {
                    if (!AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile()) && entry.getFile().isHidden())
                    {
                        if (shellFolder == null)
                        {
                            try
                            {
                                shellFolder = ShellFolder.getShellFolder(entry.getFile());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        if (shellFolder != null && shellFolder.getIcon(false) != null)
                        {
                            smallIcon = new ImageIcon(AppContext.tintWithOffset(shellFolder.getIcon(false), .5, .5, .5, 127, 127, 127));
                        }
                    }
                    else
                    {
                        boolean hasShellFolder = false;
                        try
                        {
                            if (ShellFolder.getShellFolder(entry.getFile()) != null)
                            {
                                hasShellFolder = true;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (hasShellFolder)
                        {
                            smallIcon = null;
                            try
                            {
                                this.smallIcon = AppContext.getFileChooser().getIcon(entry.getFile());
                            }
                            catch (Exception e)
                            {
                            }

                            if (this.smallIcon != null)
                            {
                                if (AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile()))
                                {
                                    IconCache.cacheDriveIcon(this.smallIcon);
                                }
                                else
                                {
                                    if (entry.isDirectory())
                                    {
                                        IconCache.cacheFolderIcon(this.smallIcon);
                                    }
                                    else
                                    {
                                        IconCache.cacheFileIcon(entry.getName(), this.smallIcon);
                                    }
                                }
                            }
                            else
                            {
                                if (entry.isDirectory())
                                {
                                    smallIcon = IconCache.getFolderIcon();
                                }
                                else
                                {
                                    smallIcon = IconCache.getDefaultFileIcon();
                                }
                            }
                        }
                        else
                        {
                            if (entry.isDirectory())
                            {
                                smallIcon = IconCache.getFolderIcon();
                            }
                            else
                            {
                                smallIcon = IconCache.getFileIcon(entry.getName());
                            }
                        }
                    }
                }
                else
                {
                    if (entry.isDirectory())
                    {
                        smallIcon = IconCache.getFolderIcon();
                    }
                    else
                    {
                        smallIcon = IconCache.getFileIcon(entry.getName());
                    }
                }
            }

            return this.smallIcon;
        }

        /**
         * Builds a larger tinted icon from the shell image for existing files; hidden non-drive
         * files get the same tint and offset as the small icon. With no shell image it tints the
         * cached smallIcon if that is an ImageIcon, or else reuses the smallIcon value as it
         * stands.
         */
        public Icon getLargeIcon()
        {
            if (largeIcon == null && entry.getFile() != null && entry.getFile().exists())
            {
                if (shellFolder == null)
                {
                    try
                    {
                        shellFolder = ShellFolder.getShellFolder(entry.getFile());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (shellFolder != null)
                {
                    Image icon = shellFolder.getIcon(false);

                    if (icon != null)
                    {
                        if (!AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile()) && entry.getFile().isHidden())
                        {
                            largeIcon = new ImageIcon(AppContext.tintWithOffset(icon, .5, .5, .5, 127, 127, 127));
                        }
                        else
                        {
                            largeIcon = new ImageIcon(AppContext.tintImage(icon, 0.592, 0.706, 0.882));
                        }
                    }
                }
            }

            if (largeIcon == null)
            {
                if (smallIcon instanceof ImageIcon)
                {
                    largeIcon = new ImageIcon(AppContext.tintImage(((ImageIcon) smallIcon).getImage(), 0.592, 0.706, 0.882));
                }
                else
                {
                    largeIcon = smallIcon;
                }
            }

            return this.largeIcon;
        }

        /**
         * Size in whole kilobytes, rounded up by adding one to the integer quotient: 1500 bytes
         * gives 1500/1024+1 = 2 KB, and exactly 1024 bytes also gives 2 KB. Zero-length files show
         * 0 KB. Directories get null, which is recomputed on each call because the cache stays
         * empty.
         */
        public String getSizeText()
        {
            if (sizeText == null)
            {
                if (entry.isDirectory())
                {
                    sizeText = null;
                }
                else
                {
                    if (entry.getLength() == 0)
                    {
                        sizeText = "0 KB";
                    }
                    else
                    {
                        sizeText = sizeFormat.format(entry.getLength() / 1024 + 1) + " KB";
                    }
                }
            }

            return this.sizeText;
        }

        /**
         * Prefers the type IconCache holds for the name. For an existing file with no cached type
         * it asks the file system view and caches the answer as a drive, folder or per-name file
         * type. Records without an existing file only consult the cache and may return null, which
         * the renderer covers with a type description.
         */
        public String getTypeText()
        {
            if (typeText == null)
            {
                if (entry.getFile() != null && entry.getFile().exists())
                {
                    typeText = IconCache.getCachedFileType(entry.getName());

                    if (typeText == null && entry.getFile().exists())
                    {
                        boolean hasShellFolder = false;

                        try
                        {
                            if (ShellFolder.getShellFolder(entry.getFile()) != null)
                            {
                                hasShellFolder = true;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (hasShellFolder)
                        {
                            typeText = AppContext.getFileChooser().getFileSystemView().getSystemTypeDescription(entry.getFile());

                            if (AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile()))
                            {
                                IconCache.cacheDriveType(typeText);
                            }
                            else
                            {
                                if (entry.isDirectory())
                                {
                                    IconCache.cacheFolderType(typeText);
                                }
                                else
                                {
                                    IconCache.cacheFileType(entry.getName(), typeText);
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (entry.isDirectory())
                    {
                        typeText = IconCache.getCachedFolderType();
                    }
                    else
                    {
                        typeText = IconCache.getCachedFileType(entry.getName());
                    }
                }
            }

            return typeText;
        }

        /**
         * A zero timestamp counts as unknown and stays null, so it is worked out again on every
         * call.
         */
        public Date getModifiedDate()
        {
            if (this.modifiedDate == null)
            {
                long time = entry.getLastModified();
                this.modifiedDate = (time == 0) ? null : new Date(time);
            }

            return this.modifiedDate;
        }

        public boolean isSelected()
        {
            return this.selected;
        }

        public boolean isRegularFileEntry()
        {
            return isRegularFile;
        }

        public boolean isDirectoryEntry()
        {
            return isDirectory;
        }

        public Long getLastModified()
        {
            return this.lastModified;
        }

        public Long getSize2()
        {
            return this.size;
        }

        /**
         * Shell folder of the backing file, looked up once and shared by getSmallIcon and
         * getLargeIcon.
         */
        ShellFolder shellFolder = null;
        LocalBackupDatabase.FileRecord entry = null;
        Icon smallIcon = null;
        Icon largeIcon = null;
        String name = null;
        String displayName = null;
        String sizeText = null;
        Date modifiedDate = null;
        String typeText = null;
        String extraText = null;
        boolean isRegularFile = false;
        boolean isDirectory = false;
        Long lastModified = 0L;
        Long size = 0L;
        boolean selected = false;
    }

    /**
     * Runs updateRestoreButton after each method that can change the selection, so the restore
     * button follows mouse, keyboard and programmatic changes alike.
     */
    class RowSelectionModel extends DefaultListSelectionModel
    {
        public RowSelectionModel()
        {
            super();
        }

        public void setSelectionInterval(int index0, int index1)
        {
            super.setSelectionInterval(index0, index1);
            updateRestoreButton();
        }

        public void addSelectionInterval(int index0, int index1)
        {
            super.addSelectionInterval(index0, index1);
            updateRestoreButton();
        }

        public void removeSelectionInterval(int index0, int index1)
        {
            super.removeSelectionInterval(index0, index1);
            updateRestoreButton();
        }

        public void clearSelection()
        {
            super.clearSelection();
            updateRestoreButton();
        }

        public void moveLeadSelectionIndex(int leadIndex)
        {
            super.moveLeadSelectionIndex(leadIndex);
            updateRestoreButton();
        }

        public void setLeadSelectionIndex(int leadIndex)
        {
            super.setLeadSelectionIndex(leadIndex);
            updateRestoreButton();
        }
    }

    /**
     * Table that unbinds Enter and places tooltips for most columns at the hovered cell's corner.
     */
    class VersionTable extends HighlightTable
    {
        public VersionTable(TableModel dm)
        {
            super(dm);
            // Mapping Enter to none in this input map removes JTable's default Enter action, which
            // moves to the next row.
            getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "none");
        }

        /**
         * Number and name cells use the default tooltip location near the pointer. Other cells
         * with tooltip text anchor the tip at the cell's top-left corner. Null lets Swing choose
         * when the pointer is off the table or the text is empty.
         */
        public java.awt.Point getToolTipLocation(MouseEvent event)
        {
            // Uses the current mouse position rather than the event point; null when the pointer
            // is no longer over the table.
            Point point = getMousePosition();
            if (point == null)
            {
                return null;
            }

            int row = rowAtPoint(point);
            int column = columnAtPoint(point);
            if (row < 0 || row >= getRowCount() || column < 0 || column >= getColumnCount())
            {
                return null;
            }

            if (convertColumnIndexToModel(column) == COLUMN_NUMBER ||
                convertColumnIndexToModel(column) == COLUMN_NAME)
            {
                return super.getToolTipLocation(event);
            }
            else
            {
                String toolTipText = getToolTipText(event);
                if (toolTipText != null && toolTipText.length()>0)
                {
                    int x = 0;
                    // Adds up the widths and column margins of the columns before this one: with
                    // widths 80 and 150 and zero margin, column 2 starts at x = 230.
                    for (int i=0; i<column; i++)
                    {
                        x += getColumnModel().getColumn(i).getWidth() + getColumnModel().getColumnMargin();
                    }
                    int y = 0;
                    // Rows above are summed the same way: with 20 pixel rows, row 3 starts at y =
                    // 60.
                    for (int i=0; i<row; i++)
                    {
                        y += (getRowHeight(i) + getRowMargin());
                    }

                    Point tipLocation = new Point(x, y);
                    return tipLocation;
                }
                else
                {
                    return null;
                }
            }            
        }
    }
}
