/*
 * Runs a Swing dialog for editing an ordered list of backup rules: a rule table sits in the top
 * half of a vertical split pane, and the bottom half shows either the details form or a "no rules"
 * hint with a link that starts a new rule. Rules are read by RuleLoader into the shared `rules`
 * list, which the table model, both cell renderers and every editing method use directly.
 * Selecting a row goes through a guarding selection model and loads the rule into the form, while
 * later form edits raise the `changed` flag through setChanged. saveRule checks the form and
 * writes it into the rule whose id is selectedRuleId, or inserts a new rule after the locked
 * rules. onOk saves any pending edit, stores the whole list, reloads the exclusion rules and may
 * offer to switch advanced rules on.
 */
package com.solnorel.application.longcube.localbackup.ruleset;

import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.HtmlPanel;
import com.solnorel.ui.BaseCellRenderer;
import com.solnorel.ui.UiColors;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.FileList;
import com.solnorel.ui.DatePickerDialog;
import com.solnorel.util.Clock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RuleEditor extends JDialog
{

    private static RuleEditor instance = null;
    /**
     * Model column indices in display order. The table model and both renderers test the same
     * numbers as literals, so reordering columns means changing those literals and columnTitles
     * together with these constants.
     */
    public static final int COL_NAME = 0;
    public static final int COL_ENABLED = 1;
    public static final int COL_LOCKED = 2;
    public static final int COL_CONTROL = 3;
    public static final int COL_TYPE = 4;
    public static final int COL_FILTER = 5;
    public static final int COL_FILE = 6;
    public static final int COL_COUNT = 7;
    /**
     * Preferred pixel widths per model column, in COL_* order. initTable reads exactly seven
     * entries, so this array must keep at least seven values.
     */
    private int columnWidths[] = {
        130, 60, 90, 60, 60, 120, 210
    };
    /**
     * Header titles, captured once by the RuleTableModel constructor in initTable; changing these
     * fields after that point does not alter the header.
     */
    private String columnNameTitle;
    private String columnEnabledTitle;
    private String columnLockedTitle;
    private String columnControlTitle;
    private String columnTypeTitle;
    private String columnFilterTitle;
    private String columnFileTitle;
    /**
     * Background used by both renderers for unselected rows whose rule is locked on top, so the
     * locked group stands out from the rest.
     */
    private Color lockedRuleColor;
    /**
     * The ordered rule list shared by the table model, renderers and editing code; its order is
     * the order saveRules writes out. saveRule inserts new rules after the locked ones, and
     * setValueAt moves a rule across the boundary when its lock changes, so locked rules stay
     * grouped first.
     */
    private ArrayList rules;
    /**
     * Id of the rule shown in the form, or -1 when none is. For a fresh rule it holds the random
     * id from createNewRule, which no entry in `rules` carries until saveRule adds it.
     */
    private int selectedRuleId;
    /**
     * Set while loadRule fills the form, so that the item listeners fired by its setSelected calls
     * cannot mark the form as changed.
     */
    private boolean updatingFields;
    /**
     * Unsaved-edit flag, changed only through setChanged, which keeps saveRuleButton enabled
     * exactly when this is true.
     */
    private boolean changed;
    /**
     * Raised by saveRule around its own list and selection updates so that RuleSelectionModel lets
     * them through without a discard prompt.
     */
    private boolean suppressPrompt;
    /**
     * Start folder for the shared file chooser; onAddFile replaces it with the chooser's folder
     * after each accepted pick.
     */
    private File browseDirectory;
    JPanel mainPanel;
    BorderLayout mainLayout;
    JSplitPane splitPane;
    JPanel buttonBar;
    Border mainBorder;
    JButton cancelButton;
    JButton okButton;
    BorderLayout buttonLayout;
    Border buttonBarBorder;
    JPanel southPanel;
    BorderLayout southLayout;
    Border buttonBarPadding;
    GridLayout buttonGridLayout;
    JPanel tablePanel;
    JPanel detailsPanel;
    BorderLayout tableLayout;
    JPanel tableAreaPanel;
    JPanel rightPanel;
    BorderLayout rightLayout;
    JPanel toolbarPanel;
    GridLayout toolbarLayout;
    JButton newRuleButton;
    JButton moveDownButton;
    JButton moveUpButton;
    JButton deleteRuleButton;
    JScrollPane tableScroll;
    BorderLayout tableAreaLayout;
    JTable ruleTable;
    BorderLayout detailsLayout;
    TitledBorder detailsBorder;
    JPanel filterPanel;
    JPanel typePanel;
    JPanel rulePanel;
    TitledBorder rulePanelBorder;
    Border ruleTypeBorder;
    TitledBorder typeBorder;
    Border applyToBorder;
    TitledBorder applyBorder;
    Border filterBorder;
    GridLayout rulePanelLayout;
    ButtonGroup ruleTypeGroup;
    JRadioButton excludeRadio;
    JRadioButton includeRadio;
    BorderLayout filterPanelLayout;
    JPanel dateRow;
    JPanel sizeRow;
    JPanel nameFilterPanel;
    JPanel selectedFilesPanel;
    JPanel allFilesPanel;
    BorderLayout filterOptionsLayout;
    BorderLayout nameRowLayout;
    BorderLayout sizeRowLayout;
    BorderLayout dateRowLayout;
    JCheckBox nameCheckBox;
    JCheckBox sizeCheckBox;
    JCheckBox dateCheckBox;
    ButtonGroup applyGroup;
    JRadioButton allFilesRadio;
    JRadioButton selectedFilesRadio;
    FlowLayout allFilesLayout;
    BorderLayout selectedFilesLayout;
    JPanel selectedRadioPanel;
    JPanel fileListPanel;
    FlowLayout radioLayout;
    BorderLayout fileListLayout;
    JPanel fileButtonArea;
    BorderLayout fileButtonsLayout;
    JScrollPane fileListScroll;
    FileList fileList;
    JPanel fileButtonsPanel;
    GridLayout fileButtonsGrid;
    JButton addFileButton;
    JButton removeFileButton;
    Border fileListBorder;
    JPanel nameRowContainer;
    BorderLayout nameLayout;
    JCheckBox includeSubfoldersCheckBox;
    JComboBox nameOperatorCombo;
    JTextField nameFilterField;
    JComboBox sizeOperatorCombo;
    JTextField sizeValueField;
    JComboBox dateOperatorCombo;
    JTextField dateValueField;
    JPanel nameOperatorPanel;
    BorderLayout nameOperatorLayout;
    JPanel sizeOperatorPanel;
    BorderLayout sizeOperatorLayout;
    JPanel dateOperatorPanel;
    BorderLayout dateOperatorLayout;
    JLabel kbLabel;
    JButton dateButton;
    /**
     * Chosen modified date in epoch milliseconds; 0 means no date, and saveRule refuses an enabled
     * date filter while it is 0.
     */
    long selectedDateMillis;
    JButton saveRuleButton;
    JPanel ruleNamePanel;
    Border ruleNameBorder;
    JTextField ruleNameField;
    JPanel noRulesPanel;
    HtmlPanel noRulesHtml;
    BorderLayout noRulesLayout;
    TitledBorder hintBorder;
    Border noRulesBorder;
    GridBagLayout noRulesGridLayout;
    JPanel filterOptionsPanel;
    Border filterOptionsBorder;
    FlowLayout filterOptionsFlow;
    JCheckBox applyToFolderCheckBox;
    JCheckBox caseSensitiveCheckBox;
    JPanel nameCheckPanel;
    BorderLayout nameCheckLayout;
    JPanel nameOperatorWrapper;
    BorderLayout nameOperatorWrapLayout;
    JPanel nameValuePanel;
    BorderLayout nameValueLayout;
    JLabel separatorHintLabel;

    /**
     * Creates every component and layout object, then lays them out in initComponents. An
     * exception during layout is printed rather than thrown, so the caller still gets a dialog
     * that may be only partly built.
     */
    public RuleEditor(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        columnNameTitle = "Rule Name";
        columnEnabledTitle = "Enabled";
        columnLockedTitle = "Locked on Top";
        columnControlTitle = "Control";
        columnTypeTitle = "Type";
        columnFilterTitle = "Filter";
        columnFileTitle = "File";
        lockedRuleColor = new Color(221, 221, 221);
        rules = new ArrayList();
        selectedRuleId = -1;
        updatingFields = false;
        changed = false;
        suppressPrompt = false;
        browseDirectory = new File(System.getProperty("user.home"));
        mainPanel = new JPanel();
        mainLayout = new BorderLayout();
        // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the table goes on top and the details or
        // hint panel goes below.
        splitPane = new JSplitPane(0);
        buttonBar = new JPanel();
        mainBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        cancelButton = new JButton();
        okButton = new JButton();
        buttonLayout = new BorderLayout();
        buttonBarBorder = BorderFactory.createEmptyBorder(10, 10, 0, 10);
        southPanel = new JPanel();
        southLayout = new BorderLayout();
        buttonBarPadding = BorderFactory.createEmptyBorder(10, 200, 10, 10);
        buttonGridLayout = new GridLayout();
        tablePanel = new JPanel();
        detailsPanel = new JPanel();
        tableLayout = new BorderLayout();
        tableAreaPanel = new JPanel();
        rightPanel = new JPanel();
        rightLayout = new BorderLayout();
        toolbarPanel = new JPanel();
        toolbarLayout = new GridLayout();
        newRuleButton = new JButton();
        moveDownButton = new JButton();
        moveUpButton = new JButton();
        deleteRuleButton = new JButton();
        tableScroll = new JScrollPane();
        tableAreaLayout = new BorderLayout();
        ruleTable = new JTable();
        detailsLayout = new BorderLayout();
        detailsBorder = new TitledBorder("Rule Details");
        filterPanel = new JPanel();
        typePanel = new JPanel();
        rulePanel = new JPanel();
        rulePanelBorder = new TitledBorder("");
        ruleTypeBorder = new TitledBorder("Rule Type");
        typeBorder = new TitledBorder("");
        applyToBorder = new TitledBorder("Apply to Directories or Files");
        applyBorder = new TitledBorder("");
        filterBorder = new TitledBorder("Filter");
        rulePanelLayout = new GridLayout();
        ruleTypeGroup = new ButtonGroup();
        excludeRadio = new JRadioButton();
        includeRadio = new JRadioButton();
        filterPanelLayout = new BorderLayout();
        dateRow = new JPanel();
        sizeRow = new JPanel();
        nameFilterPanel = new JPanel();
        selectedFilesPanel = new JPanel();
        allFilesPanel = new JPanel();
        filterOptionsLayout = new BorderLayout();
        nameRowLayout = new BorderLayout();
        sizeRowLayout = new BorderLayout();
        dateRowLayout = new BorderLayout();
        nameCheckBox = new JCheckBox();
        sizeCheckBox = new JCheckBox();
        dateCheckBox = new JCheckBox();
        applyGroup = new ButtonGroup();
        allFilesRadio = new JRadioButton();
        selectedFilesRadio = new JRadioButton();
        allFilesLayout = new FlowLayout();
        selectedFilesLayout = new BorderLayout();
        selectedRadioPanel = new JPanel();
        fileListPanel = new JPanel();
        radioLayout = new FlowLayout();
        fileListLayout = new BorderLayout();
        fileButtonArea = new JPanel();
        fileButtonsLayout = new BorderLayout();
        fileListScroll = new JScrollPane();
        fileList = new FileList();
        fileButtonsPanel = new JPanel();
        fileButtonsGrid = new GridLayout();
        addFileButton = new JButton();
        removeFileButton = new JButton();
        fileListBorder = BorderFactory.createEmptyBorder(0, 20, 0, 0);
        nameRowContainer = new JPanel();
        nameLayout = new BorderLayout();
        includeSubfoldersCheckBox = new JCheckBox();
        nameOperatorCombo = new JComboBox();
        nameFilterField = new JTextField();
        sizeOperatorCombo = new JComboBox();
        sizeValueField = new JTextField();
        dateOperatorCombo = new JComboBox();
        dateValueField = new JTextField();
        nameOperatorPanel = new JPanel();
        nameOperatorLayout = new BorderLayout();
        sizeOperatorPanel = new JPanel();
        sizeOperatorLayout = new BorderLayout();
        dateOperatorPanel = new JPanel();
        dateOperatorLayout = new BorderLayout();
        kbLabel = new JLabel();
        dateButton = new JButton();
        selectedDateMillis = 0L;
        saveRuleButton = new JButton();
        ruleNamePanel = new JPanel();
        ruleNameBorder = new TitledBorder("Name");
        ruleNameField = new JTextField();
        noRulesPanel = new JPanel();
        noRulesHtml = new HtmlPanel();
        noRulesLayout = new BorderLayout();
        hintBorder = new TitledBorder("");
        noRulesBorder = new TitledBorder("No Backup Rules");
        noRulesGridLayout = new GridBagLayout();
        filterOptionsPanel = new JPanel();
        filterOptionsBorder = BorderFactory.createEmptyBorder(0, 20, 0, 0);
        filterOptionsFlow = new FlowLayout();
        applyToFolderCheckBox = new JCheckBox();
        caseSensitiveCheckBox = new JCheckBox();
        nameCheckPanel = new JPanel();
        nameCheckLayout = new BorderLayout();
        nameOperatorWrapper = new JPanel();
        nameOperatorWrapLayout = new BorderLayout();
        nameValuePanel = new JPanel();
        nameValueLayout = new BorderLayout();
        separatorHintLabel = new JLabel();
        try
        {
            // 2 is DISPOSE_ON_CLOSE: closing the window frees the dialog just as onCancel does,
            // and nothing is saved.
            setDefaultCloseOperation(2);
            initComponents();
            pack();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Non-modal convenience constructor with the default title; initComponents later replaces the
     * title anyway.
     */
    public RuleEditor(Frame owner)
    {
        this(owner, "Advanced Rules", false);
    }

    public RuleEditor()
    {
        // With no owner given, a new hidden Frame serves as the parent window.
        this(new Frame(), "Advanced Rules", false);
    }

    /**
     * Configures and assembles the widgets, then calls initTable and loadRules last. That order
     * matters: the model and the guarding selection model must be installed before loadRules
     * selects row 0.
     */
    private void initComponents()
        throws Exception
    {
        setResizable(true);
        setTitle("Advanced Backup Rules");
        // pack() in the constructor runs after this call, so the 700 by 600 preferred size sets
        // the initial window size.
        setPreferredSize(new Dimension(700, 600));
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(mainBorder);
        mainLayout.setHgap(10);
        mainLayout.setVgap(10);
        buttonBar.setLayout(buttonGridLayout);
        cancelButton.setText(LocalizedStrings.localize("cancel"));
        cancelButton.addActionListener(new CancelButtonHandler(this));
        okButton.setText(LocalizedStrings.localize("ok"));
        okButton.addActionListener(new RuleCommandHandler(this));
        splitPane.setBorder(buttonBarBorder);
        southPanel.setLayout(southLayout);
        buttonBar.setBorder(buttonBarPadding);
        buttonGridLayout.setHgap(10);
        tablePanel.setLayout(tableLayout);
        tablePanel.setPreferredSize(new Dimension(630, 150));
        rightPanel.setLayout(rightLayout);
        toolbarPanel.setLayout(toolbarLayout);
        newRuleButton.setText(LocalizedStrings.localize("New_Rule"));
        newRuleButton.addActionListener(new RuleActionHandler(this));
        saveRuleButton.setText(LocalizedStrings.localize("Save_Rule"));
        saveRuleButton.addActionListener(new RuleFieldActionHandler(this));
        moveDownButton.setText(LocalizedStrings.localize("Move_Down"));
        moveDownButton.addActionListener(new MoveDownButtonHandler(this));
        moveUpButton.setText(LocalizedStrings.localize("Move_Up"));
        moveUpButton.addActionListener(new RuleSaveActionHandler(this));
        deleteRuleButton.setText(LocalizedStrings.localize("Delete"));
        deleteRuleButton.addActionListener(new DeleteRuleButtonHandler(this));
        // A one-column, five-row grid holds the five toolbar buttons added below in order: new,
        // save, delete, up, down.
        toolbarLayout.setColumns(1);
        toolbarLayout.setHgap(3);
        toolbarLayout.setRows(5);
        toolbarLayout.setVgap(3);
        tableAreaPanel.setLayout(tableAreaLayout);
        tableLayout.setHgap(5);
        tableLayout.setVgap(5);
        detailsPanel.setLayout(detailsLayout);
        detailsPanel.setBorder(detailsBorder);
        rulePanel.setBorder(ruleTypeBorder);
        rulePanel.setLayout(rulePanelLayout);
        typePanel.setBorder(applyToBorder);
        typePanel.setLayout(filterPanelLayout);
        filterPanel.setBorder(filterBorder);
        filterPanel.setLayout(filterOptionsLayout);
        // The two rule-type radios sit side by side in a single row.
        rulePanelLayout.setColumns(2);
        rulePanelLayout.setRows(1);
        excludeRadio.setText(LocalizedStrings.localize("Exlude_files_in_backup"));
        // Include is the default rule type; loadRule and setNewRuleFields reset it for each rule
        // shown.
        includeRadio.setSelected(true);
        includeRadio.setText(LocalizedStrings.localize("Include_files_in_backup"));
        // Only includeRadio gets an item listener. Because both radios share ruleTypeGroup,
        // choosing exclude deselects include and still fires this listener.
        includeRadio.addItemListener(new RuleTypeItemRelay(this));
        nameFilterPanel.setLayout(nameRowLayout);
        sizeRow.setLayout(sizeRowLayout);
        dateRow.setLayout(dateRowLayout);
        dateCheckBox.setPreferredSize(new Dimension(100, 23));
        dateCheckBox.setText(LocalizedStrings.localize("Modified_Date"));
        dateCheckBox.addItemListener(new ModifiedDateCheckHandler(this));
        allFilesRadio.setSelected(true);
        allFilesRadio.setText(LocalizedStrings.localize("All_Files_in_internal_hard_drives"));
        allFilesRadio.addItemListener(new AllFilesRadioHandler(this));
        allFilesPanel.setLayout(allFilesLayout);
        // 0 is FlowLayout.LEFT, so the radio hugs the left edge with no gaps.
        allFilesLayout.setAlignment(0);
        allFilesLayout.setHgap(0);
        allFilesLayout.setVgap(0);
        nameFilterPanel.setToolTipText("");
        sizeCheckBox.setPreferredSize(new Dimension(100, 23));
        sizeCheckBox.setText(LocalizedStrings.localize("File_Size"));
        sizeCheckBox.addItemListener(new FileSizeCheckHandler(this));
        nameCheckBox.setPreferredSize(new Dimension(100, 23));
        nameCheckBox.setText(LocalizedStrings.localize("File_Name"));
        nameCheckBox.addItemListener(new FileNameCheckHandler(this));
        selectedFilesPanel.setLayout(selectedFilesLayout);
        selectedFilesRadio.setText(LocalizedStrings.localize("Selected_File(s)"));
        selectedFilesRadio.addItemListener(new RuleItemFilterHandler(this));
        selectedRadioPanel.setLayout(radioLayout);
        radioLayout.setAlignment(0);
        radioLayout.setHgap(0);
        radioLayout.setVgap(0);
        fileListPanel.setLayout(fileListLayout);
        fileListLayout.setHgap(5);
        fileListLayout.setVgap(5);
        fileButtonArea.setLayout(fileButtonsLayout);
        fileButtonsPanel.setLayout(fileButtonsGrid);
        fileButtonsGrid.setColumns(1);
        fileButtonsGrid.setHgap(3);
        fileButtonsGrid.setRows(2);
        fileButtonsGrid.setVgap(3);
        addFileButton.setText(LocalizedStrings.localize("Add_"));
        addFileButton.addActionListener(new AddFileButtonHandler(this));
        removeFileButton.setText(LocalizedStrings.localize("Remove"));
        removeFileButton.addActionListener(new RuleButtonHandler(this));
        fileListScroll.setPreferredSize(new Dimension(2, 30));
        fileListPanel.setBorder(fileListBorder);
        nameRowContainer.setLayout(nameLayout);
        includeSubfoldersCheckBox.setText(LocalizedStrings.localize("Include_sub-folders"));
        includeSubfoldersCheckBox.addItemListener(new IncludeSubfoldersItemRelay(this));
        tableAreaPanel.setPreferredSize(new Dimension(780, 200));
        nameFilterField.setText("");
        nameFilterField.addKeyListener(new RuleKeyTypedHandler(this));
        sizeValueField.setText("");
        sizeValueField.addKeyListener(new SizeValueKeyHandler(this));
        // The date text is display only: saveRule reads selectedDateMillis, which only onPickDate
        // and loadRule set, and never parses this field.
        dateValueField.setEditable(false);
        dateValueField.setText("");
        filterOptionsLayout.setHgap(5);
        filterOptionsLayout.setVgap(5);
        nameOperatorPanel.setLayout(nameOperatorLayout);
        sizeOperatorPanel.setLayout(sizeOperatorLayout);
        dateOperatorPanel.setLayout(dateOperatorLayout);
        nameOperatorLayout.setHgap(5);
        nameOperatorLayout.setVgap(5);
        sizeOperatorLayout.setHgap(5);
        sizeOperatorLayout.setVgap(5);
        dateOperatorLayout.setHgap(5);
        dateOperatorLayout.setVgap(5);
        // The three operator combos share a fixed size; their item lists are filled in initTable.
        nameOperatorCombo.setPreferredSize(new Dimension(90, 19));
        nameOperatorCombo.addItemListener(new RuleItemStateHandler(this));
        sizeOperatorCombo.setPreferredSize(new Dimension(90, 19));
        sizeOperatorCombo.addItemListener(new RuleItemToggleHandler(this));
        dateOperatorCombo.setPreferredSize(new Dimension(90, 19));
        dateOperatorCombo.addItemListener(new DateOperatorItemRelay(this));
        buttonLayout.setHgap(5);
        buttonLayout.setVgap(5);
        kbLabel.setText(LocalizedStrings.localize("KB"));
        dateButton.setText(LocalizedStrings.localize("Date_"));
        dateButton.addActionListener(new RuleMenuActionHandler(this));
        ruleNamePanel.setBorder(ruleNameBorder);
        ruleNameField.setPreferredSize(new Dimension(150, 20));
        ruleNameField.setText("");
        ruleNameField.addKeyListener(new RuleNameKeyRelay(this));
        fileList.addListSelectionListener(new RuleSelectionHandler(this));
        tableScroll.getViewport().setBackground(Color.white);
        noRulesPanel.setLayout(noRulesGridLayout);
        noRulesPanel.setBorder(noRulesBorder);
        noRulesPanel.setPreferredSize(new Dimension(10, 200));
        filterOptionsPanel.setBorder(filterOptionsBorder);
        filterOptionsPanel.setLayout(filterOptionsFlow);
        applyToFolderCheckBox.setText(LocalizedStrings.localize("Apply_filter_to_folder"));
        applyToFolderCheckBox.addItemListener(new ApplyToFolderHandler(this));
        caseSensitiveCheckBox.setText(LocalizedStrings.localize("Case_sensitive"));
        caseSensitiveCheckBox.addItemListener(new RuleItemCheckHandler(this));
        filterOptionsFlow.setAlignment(0);
        filterOptionsFlow.setVgap(0);
        nameCheckPanel.setLayout(nameCheckLayout);
        nameOperatorWrapper.setLayout(nameOperatorWrapLayout);
        nameValuePanel.setLayout(nameValueLayout);
        separatorHintLabel.setText(LocalizedStrings.localize("_Separate_text_with_semicolon_e_g_jpg_pdf_doc_"));
        nameFilterField.setToolTipText(LocalizedStrings.localize("Enter_file_name_filter_value_here"));
        // Assembly begins: the split pane fills the main panel and the OK/Cancel bar sits at the
        // bottom right above a one-pixel top rule.
        getContentPane().add(mainPanel);
        mainPanel.add(splitPane, "Center");
        buttonBar.add(okButton);
        buttonBar.add(cancelButton);
        southPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.BORDER_COLOR));
        mainPanel.add(southPanel, "South");
        southPanel.add(buttonBar, "East");
        tablePanel.add(tableAreaPanel, "Center");
        tableAreaPanel.add(tableScroll, "Center");
        tableScroll.getViewport().add(ruleTable);
        toolbarPanel.add(newRuleButton);
        toolbarPanel.add(saveRuleButton);
        toolbarPanel.add(deleteRuleButton);
        toolbarPanel.add(moveUpButton);
        toolbarPanel.add(moveDownButton);
        // The details form starts as the bottom component; loadRules and onDeleteRule swap in
        // noRulesPanel when the list is empty.
        splitPane.add(detailsPanel, "bottom");
        ruleTypeGroup.add(includeRadio);
        ruleTypeGroup.add(excludeRadio);
        rulePanel.add(includeRadio);
        rulePanel.add(excludeRadio);
        nameRowContainer.add(ruleNamePanel, "West");
        ruleNamePanel.add(ruleNameField);
        typePanel.add(selectedFilesPanel, "Center");
        applyGroup.add(allFilesRadio);
        filterPanel.add(nameFilterPanel, "North");
        selectedFilesPanel.add(fileListPanel, "Center");
        selectedRadioPanel.add(selectedFilesRadio);
        selectedRadioPanel.add(includeSubfoldersCheckBox);
        typePanel.add(allFilesPanel, "North");
        allFilesPanel.add(allFilesRadio);
        detailsPanel.add(nameRowContainer, "North");
        applyGroup.add(selectedFilesRadio);
        fileButtonsPanel.add(addFileButton);
        fileButtonsPanel.add(removeFileButton);
        fileListPanel.add(fileListScroll, "Center");
        selectedFilesPanel.add(selectedRadioPanel, "North");
        fileListScroll.getViewport().add(fileList);
        fileListPanel.add(fileButtonArea, "East");
        fileButtonArea.add(fileButtonsPanel, "North");
        // 0 is single selection, so onRemoveFile acts on at most one entry.
        fileList.setSelectionMode(0);
        filterPanel.add(sizeRow, "Center");
        nameFilterPanel.add(nameOperatorPanel, "Center");
        sizeRow.add(sizeCheckBox, "West");
        sizeRow.add(sizeOperatorPanel, "Center");
        dateRow.add(dateCheckBox, "West");
        dateRow.add(dateOperatorPanel, "Center");
        dateOperatorPanel.add(dateValueField, "Center");
        dateOperatorPanel.add(dateOperatorCombo, "West");
        dateOperatorPanel.add(dateButton, "East");
        nameRowContainer.add(rulePanel, "Center");
        sizeOperatorPanel.add(sizeOperatorCombo, "West");
        sizeOperatorPanel.add(kbLabel, "East");
        sizeOperatorPanel.add(sizeValueField, "Center");
        filterPanel.add(dateRow, "South");
        detailsPanel.add(typePanel, "Center");
        nameRowContainer.add(filterPanel, "South");
        splitPane.add(tablePanel, "top");
        // A weight of 1.0 in both directions with anchor 10 (CENTER) and fill 0 (NONE) centers the
        // HTML hint in its panel.
        noRulesPanel.add(noRulesHtml, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        tablePanel.add(rightPanel, "East");
        rightPanel.add(toolbarPanel, "North");
        nameFilterPanel.add(filterOptionsPanel, "South");
        filterOptionsPanel.add(caseSensitiveCheckBox);
        filterOptionsPanel.add(applyToFolderCheckBox);
        nameCheckPanel.add(nameCheckBox, "North");
        nameFilterPanel.add(nameCheckPanel, "West");
        nameOperatorWrapper.add(nameOperatorCombo, "North");
        nameOperatorPanel.add(nameOperatorWrapper, "West");
        nameOperatorPanel.add(nameValuePanel, "Center");
        nameValuePanel.add(nameFilterField, "North");
        nameValuePanel.add(separatorHintLabel, "Center");
        noRulesHtml.setHtml(LocalizedStrings.localize("No_backup_rules_are_defined_Click_a_href_http_new_rule_here_a_to_add_new_backup_rule_"));
        // Clicking the link registered as "new_rule" in the hint text calls createNewRule
        // directly, without the discard prompt that onNewRule adds.
        noRulesHtml.registerHandler("new_rule", new HtmlPanel.LinkHandler() {

            @Override
            public void performAction()
            {
                createNewRule();
            }

        });
        initTable();
        loadRules();
    }

    /**
     * Fills the operator combos and sets up the rule table. The item order in each combo fixes the
     * index-to-operator mapping that loadRule and saveRule depend on.
     */
    private void initTable()
    {
        // The name combo indices 0 to 3 map one-to-one onto name operator codes 0 to 3.
        nameOperatorCombo.addItem("equals");
        nameOperatorCombo.addItem("starts with");
        nameOperatorCombo.addItem("ends with");
        nameOperatorCombo.addItem("contains");
        nameOperatorCombo.setSelectedIndex(0);
        // Size and date combos map index 0 to operator code 1 and index 1 to code 2, in both
        // loadRule and saveRule.
        sizeOperatorCombo.addItem("samller than");
        sizeOperatorCombo.addItem("larger than");
        sizeOperatorCombo.setSelectedIndex(0);
        dateOperatorCombo.addItem("earlier than");
        dateOperatorCombo.addItem("later than");
        dateOperatorCombo.setSelectedIndex(0);
        RuleTableModel model = new RuleTableModel();
        ruleTable.setModel(model);
        // Header dragging is allowed, so the view column order can differ from the model order.
        ruleTable.getTableHeader().setReorderingAllowed(true);
        // 0 is AUTO_RESIZE_OFF, so the widths from columnWidths hold and the scroll pane scrolls
        // sideways when needed.
        ruleTable.setAutoResizeMode(0);
        ruleTable.setShowHorizontalLines(false);
        ruleTable.setShowVerticalLines(false);
        ruleTable.setIntercellSpacing(new Dimension(0, 0));
        ruleTable.setRowHeight(17);
        StringCellRenderer stringRenderer = new StringCellRenderer();
        CheckBoxCellRenderer checkBoxRenderer = new CheckBoxCellRenderer();
        // Renderers are chosen by getColumnClass: the Enabled and Locked columns report Boolean
        // and get the check box renderer; all others get the string renderer.
        ruleTable.setDefaultRenderer(String.class, stringRenderer);
        ruleTable.setDefaultRenderer(Boolean.class, checkBoxRenderer);
        // The custom model asks before discarding unsaved edits on every selection change.
        RuleSelectionModel selectionModel = new RuleSelectionModel();
        ruleTable.setSelectionModel(selectionModel);
        selectionModel.addListSelectionListener(new RuleSelectionChangeHandler(this));
        TableColumnModel columnModel = ruleTable.getColumnModel();
        // Seven is the model's column count, matching getColumnCount and the length of
        // columnWidths.
        TableColumn columns[] = new TableColumn[7];
        for(int i = 0; i < 7; i++)
        {
            columns[i] = columnModel.getColumn(i);
            columns[i].setPreferredWidth(columnWidths[i]);
        }

        ToolTipManager.sharedInstance().registerComponent(ruleTable);
        // Resets the form to a blank rule; that call leaves changed set, but loadRules clears it
        // again right after.
        setNewRuleFields();
    }

    /**
     * Clears cached file statuses in LocalBackupMain, then reloads the rule list from RuleLoader;
     * a null array counts as no rules.
     */
    private void loadRules()
    {
        LocalBackupMain.clearFileStatusCaches();
        rules.clear();
        RuleLoader loader = new RuleLoader();
        Rule list[] = loader.loadRules();
        if(list != null)
        {
            for(int i = 0; i < list.length; i++)
                rules.add(list[i]);

        }
        // With no rules, the hint panel replaces the form and updateRuleButtons disables delete
        // and both move buttons, since no row is selected.
        if(rules.size() == 0)
        {
            splitPane.add(noRulesPanel, "bottom");
            updateRuleButtons();
        } else
        {
            splitPane.add(detailsPanel, "bottom");
            // Selecting row 0 goes through RuleSelectionModel. changed is still true from
            // setNewRuleFields, but selectedRuleId is -1, so confirmDiscardChanges passes without
            // prompting.
            ruleTable.setRowSelectionInterval(0, 0);
        }
        // Starts clean no matter what the field setup above flagged.
        setChanged(false);
    }

    /**
     * Copies the list in display order into an array and hands it to the store behind the
     * exclusion rules, so the saved order is the on-screen order.
     */
    private void saveRules()
    {
        Rule list[] = new Rule[rules.size()];
        for(int i = 0; i < rules.size(); i++)
            list[i] = (Rule)rules.get(i);

        LocalBackupMain.getExclusionRules().getRuleStore().saveRules(list);
    }

    /**
     * Fills the form from a rule. Choosing the rule that is already shown does nothing, so a
     * reselect does not wipe edits, and a refused discard prompt leaves the form as it was.
     */
    private void loadRule(Rule rule)
    {
        if(selectedRuleId == rule.getId())
            return;
        if(!confirmDiscardChanges())
            return;
        // Editable rules are unlocked before filling. Read-only rules are locked only at the end,
        // after the per-filter enable calls below have run, so the final state is fully locked.
        if(rule.isEditable())
            setRuleEditable(true);
        // While this flag is set, setChanged(true) from the item listeners fired by the
        // setSelected calls below is ignored.
        updatingFields = true;
        selectedRuleId = rule.getId();
        ruleNameField.setText(rule.getName());
        // Type 1 shows as include; any other value, including unknown codes, shows as exclude.
        if(rule.getType() == 1)
            includeRadio.setSelected(true);
        else
            excludeRadio.setSelected(true);
        FileNameCriterion nameFilter = rule.getNameFilter();
        if(nameFilter == null)
        {
            nameCheckBox.setSelected(false);
            setFilterEnabled(false);
            nameOperatorCombo.setSelectedIndex(0);
            nameFilterField.setText("");
            nameFilterField.setToolTipText("");
            applyToFolderCheckBox.setSelected(false);
            caseSensitiveCheckBox.setSelected(false);
        } else
        {
            nameCheckBox.setSelected(true);
            setFilterEnabled(true);
            // Name operator codes 0 to 3 select the matching combo entry; an unknown code falls
            // back to index 0.
            switch(nameFilter.getOperator())
            {
            case 0:
                nameOperatorCombo.setSelectedIndex(0);
                break;

            case 1:
                nameOperatorCombo.setSelectedIndex(1);
                break;

            case 2:
                nameOperatorCombo.setSelectedIndex(2);
                break;

            case 3:
                nameOperatorCombo.setSelectedIndex(3);
                break;

            default:
                nameOperatorCombo.setSelectedIndex(0);
                break;
            }
            // The value text doubles as the tooltip, so a long pattern list can be read in full by
            // hovering.
            nameFilterField.setText(nameFilter.describeValue());
            nameFilterField.setToolTipText(nameFilter.describeValue());
            applyToFolderCheckBox.setSelected(nameFilter.isApplyToFolder());
            caseSensitiveCheckBox.setSelected(nameFilter.isCaseSensitive());
        }
        FileSizeCriterion sizeFilter = rule.getSizeFilter();
        if(sizeFilter == null)
        {
            sizeCheckBox.setSelected(false);
            setSizeEnabled(false);
            sizeOperatorCombo.setSelectedIndex(0);
            sizeValueField.setText("");
        } else
        {
            sizeCheckBox.setSelected(true);
            setSizeEnabled(true);
            // Size code 1 maps to index 0 and code 2 to index 1; any other code shows index 0.
            switch(sizeFilter.getOperator())
            {
            case 1:
                sizeOperatorCombo.setSelectedIndex(0);
                break;

            case 2:
                sizeOperatorCombo.setSelectedIndex(1);
                break;

            default:
                sizeOperatorCombo.setSelectedIndex(0);
                break;
            }
            sizeValueField.setText(sizeFilter.describeValue());
        }
        FileDateCriterion dateFilter = rule.getDateFilter();
        if(dateFilter == null)
        {
            dateCheckBox.setSelected(false);
            setDateEnabled(false);
            dateOperatorCombo.setSelectedIndex(0);
            dateValueField.setText("");
            selectedDateMillis = 0L;
        } else
        {
            dateCheckBox.setSelected(true);
            setDateEnabled(true);
            switch(dateFilter.getOperator())
            {
            case 1:
                dateOperatorCombo.setSelectedIndex(0);
                break;

            case 2:
                dateOperatorCombo.setSelectedIndex(1);
                break;

            default:
                dateOperatorCombo.setSelectedIndex(0);
                break;
            }
            // The stored time goes into selectedDateMillis so that saving without opening the
            // picker keeps the same date.
            selectedDateMillis = dateFilter.getModifiedTime();
            dateValueField.setText(Clock.formatTime(selectedDateMillis));
        }
        // For all-folders rules the file list is emptied and disabled. Otherwise it is rebuilt
        // from the stored paths, with a null array leaving it empty.
        if(rule.isApplyToAllFolders())
        {
            allFilesRadio.setSelected(true);
            setFileListEnabled(false);
            includeSubfoldersCheckBox.setSelected(false);
            fileList.clearFiles();
            fileList.updateUI();
            setFileListEnabled(false);
        } else
        {
            selectedFilesRadio.setSelected(true);
            fileList.clearFiles();
            String folders[] = rule.getFolders();
            if(folders != null)
            {
                for(int i = 0; i < folders.length; i++)
                    fileList.addFile(new File(folders[i]));

            }
            fileList.updateUI();
            includeSubfoldersCheckBox.setSelected(rule.isIncludeSubFolders());
            setFileListEnabled(true);
        }
        // A freshly loaded rule has nothing to save yet.
        saveRuleButton.setEnabled(false);
        if(!rule.isEditable())
            setRuleEditable(false);
        updatingFields = false;
    }

    /**
     * Switches every input of the form between editable and read-only together. The remove-file
     * button is not set from the flag but recomputed by updateFileButtons from the radio and list
     * selection.
     */
    private void setRuleEditable(boolean editable)
    {
        ruleNameField.setEditable(editable);
        includeRadio.setEnabled(editable);
        excludeRadio.setEnabled(editable);
        nameCheckBox.setEnabled(editable);
        nameOperatorCombo.setEnabled(editable);
        nameFilterField.setEditable(editable);
        caseSensitiveCheckBox.setEnabled(editable);
        applyToFolderCheckBox.setEnabled(editable);
        sizeCheckBox.setEnabled(editable);
        sizeOperatorCombo.setEnabled(editable);
        sizeValueField.setEditable(editable);
        dateCheckBox.setEnabled(editable);
        dateOperatorCombo.setEnabled(editable);
        dateValueField.setEditable(editable);
        dateButton.setEnabled(editable);
        allFilesRadio.setEnabled(editable);
        selectedFilesRadio.setEnabled(editable);
        fileList.setEnabled(editable);
        addFileButton.setEnabled(editable);
        updateFileButtons();
        includeSubfoldersCheckBox.setEnabled(editable);
        saveRuleButton.setEnabled(editable);
    }

    /**
     * Resets the form to a blank include rule. It first enables every control, then fills
     * defaults, then disables the name, size, date and file groups whose check boxes or radio are
     * now off.
     */
    private void setNewRuleFields()
    {
        ruleNameField.setEditable(true);
        includeRadio.setEnabled(true);
        excludeRadio.setEnabled(true);
        nameCheckBox.setEnabled(true);
        setFilterEnabled(true);
        sizeCheckBox.setEnabled(true);
        setSizeEnabled(true);
        dateCheckBox.setEnabled(true);
        setDateEnabled(true);
        allFilesRadio.setEnabled(true);
        selectedFilesRadio.setEnabled(true);
        setFileListEnabled(true);
        saveRuleButton.setEnabled(true);
        selectedDateMillis = 0L;
        ruleNameField.setText("");
        includeRadio.setSelected(true);
        excludeRadio.setSelected(false);
        nameCheckBox.setSelected(false);
        nameOperatorCombo.setSelectedIndex(0);
        nameFilterField.setText("");
        nameFilterField.setToolTipText("");
        applyToFolderCheckBox.setSelected(false);
        caseSensitiveCheckBox.setSelected(false);
        setFilterEnabled(false);
        sizeCheckBox.setSelected(false);
        sizeOperatorCombo.setSelectedIndex(0);
        sizeValueField.setText("");
        setSizeEnabled(false);
        dateCheckBox.setSelected(false);
        dateOperatorCombo.setSelectedIndex(0);
        dateValueField.setText("");
        selectedDateMillis = 0L;
        setDateEnabled(false);
        allFilesRadio.setSelected(true);
        selectedFilesRadio.setSelected(false);
        includeSubfoldersCheckBox.setSelected(false);
        fileList.clearFiles();
        fileList.updateUI();
        setFileListEnabled(false);
        // Marks the blank form as unsaved. After createNewRule has set an id, leaving the
        // untouched new rule therefore prompts; ignored while updatingFields is set.
        setChanged(true);
        // Adding to the "bottom" position replaces whatever bottom component is there, such as the
        // no-rules hint.
        splitPane.add(detailsPanel, "bottom");
    }

    /**
     * Enables or disables the name-filter inputs as a group; nameCheckBox itself is left alone so
     * it can turn them back on.
     */
    private void setFilterEnabled(boolean enabled)
    {
        nameOperatorCombo.setEnabled(enabled);
        nameFilterField.setEnabled(enabled);
        nameFilterField.setEditable(enabled);
        caseSensitiveCheckBox.setEnabled(enabled);
        applyToFolderCheckBox.setEnabled(enabled);
    }

    /**
     * The same group toggle for the size inputs and their KB label.
     */
    private void setSizeEnabled(boolean enabled)
    {
        sizeOperatorCombo.setEnabled(enabled);
        sizeValueField.setEnabled(enabled);
        sizeValueField.setEditable(enabled);
        kbLabel.setEnabled(enabled);
    }

    /**
     * The same group toggle for the date inputs and the date picker button.
     */
    private void setDateEnabled(boolean enabled)
    {
        dateOperatorCombo.setEnabled(enabled);
        dateValueField.setEnabled(enabled);
        dateValueField.setEditable(enabled);
        dateButton.setEnabled(enabled);
    }

    /**
     * Enables the folder list, its add button and the sub-folder option; the remove button follows
     * updateFileButtons, which also reads the radio and the list selection.
     */
    private void setFileListEnabled(boolean enabled)
    {
        fileList.setEnabled(enabled);
        addFileButton.setEnabled(enabled);
        updateFileButtons();
        includeSubfoldersCheckBox.setEnabled(enabled);
    }

    /**
     * Toggling a filter check box enables or disables its group and marks the rule as changed; the
     * size and date handlers below work the same way.
     */
    public void onFileNameToggled(ItemEvent itemevent)
    {
        setFilterEnabled(nameCheckBox.isSelected());
        setChanged(true);
    }

    public void onModifiedDateToggled(ItemEvent itemevent)
    {
        setDateEnabled(dateCheckBox.isSelected());
        setChanged(true);
    }

    public void onFileSizeToggled(ItemEvent itemevent)
    {
        setSizeEnabled(sizeCheckBox.isSelected());
        setChanged(true);
    }

    /**
     * Wired to selectedFilesRadio, it fires on both select and deselect, so switching to all files
     * disables the list. It does not mark the rule as changed itself.
     */
    public void onSelectedFilesToggled(ItemEvent itemevent)
    {
        setFileListEnabled(selectedFilesRadio.isSelected());
    }

    /**
     * Commits a pending edit first. If saveRule fails validation, changed stays true and the
     * dialog stays open so the user can fix the field.
     */
    public void onOk(ActionEvent actionevent)
    {
        if(selectedRuleId != -1 && isChanged())
        {
            saveRule();
            if(isChanged())
                return;
        }
        // Writes the whole list, including lock and enabled toggles made in the table, then
        // reloads the exclusion rules and flags the backup list as changed.
        saveRules();
        LocalBackupMain.getExclusionRules().reloadRules();
        LocalBackupMain.setBooleanValue("backup.list.changed", true);
        // The offer appears only when advanced-rule scanning is off. In showConfirmDialog, 0
        // selects YES_NO_OPTION and 3 selects QUESTION_MESSAGE; the returned 0 means Yes.
        if(!LocalBackupMain.getBooleanValue("backup.scan_computer_using_advanced_rules") && JOptionPane.showConfirmDialog(this, LocalizedStrings.localize("The_advanced_rules_are_not_enabled_to_update_file_selection_during_backup_br_They_will_only_take_effect_when_they_are_enabled_br_br_Do_you_want_to_enable_advanced_rule_now_"), LocalizedStrings.localize("Enable_Advanced_Rules"), 0, 3) == 0)
            LocalBackupMain.setBooleanValue("backup.scan_computer_using_advanced_rules", true);
        dispose();
    }

    /**
     * Closes without writing anything to the store.
     */
    public void onCancel(ActionEvent actionevent)
    {
        dispose();
    }

    private boolean isChanged()
    {
        return changed;
    }

    /**
     * Raising the flag is ignored while loadRule is filling fields; clearing always applies. The
     * save button tracks the flag in both cases.
     */
    private void setChanged(boolean value)
    {
        if(value)
        {
            if(updatingFields)
                return;
            changed = true;
            saveRuleButton.setEnabled(true);
        } else
        {
            changed = false;
            saveRuleButton.setEnabled(false);
        }
    }

    /**
     * Returns true when it is fine to leave the current rule. It prompts only when a rule id is
     * set and there are unsaved edits. Yes clears the flag; No, or closing the prompt (which
     * returns -1), keeps the edits and returns false.
     */
    private boolean confirmDiscardChanges()
    {
        if(selectedRuleId != -1 && isChanged())
        {
            if(JOptionPane.showConfirmDialog(this, LocalizedStrings.localize("You_have_not_saved_the_change_If_you_proceed_the_change_will_be_discarded_Do_you_really_want_to_proceed_"), LocalizedStrings.localize("Change_Not_Saved"), 0) == 0)
            {
                setChanged(false);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    /**
     * Starts a new rule in the form under a fresh random id, which joins `rules` only when
     * saveRule runs.
     */
    private void createNewRule()
    {
        int newId = -1;
        boolean hasDupID;
        // Pick a random id above 1023 that no existing rule uses
        do
        {
            newId = -1;
            // Math.random() times Integer.MAX_VALUE, truncated, gives 0 to 2147483646. Draws at or
            // below 1023 are retried, so this never produces ids 0 through 1023; for example a
            // draw of 0.0000001 gives 214 and is redrawn.
            for(; newId <= 1023; newId = (int)(Math.random() * 2147483647D));
            hasDupID = false;
            for(int i = 0; i < rules.size(); i++)
            {
                Rule rule = (Rule)rules.get(i);
                if(newId == rule.getId())
                {
                    hasDupID = true;
                    break;
                }
            }

        } while(hasDupID);
        selectedRuleId = newId;
        setNewRuleFields();
        detailsPanel.updateUI();
        ruleNameField.requestFocus();
    }

    /**
     * Offers to discard unsaved edits before replacing the form with a blank rule.
     */
    public void onNewRule(ActionEvent actionevent)
    {
        if(!confirmDiscardChanges())
            return;
        createNewRule();
    }

    /**
     * Deletes the selected row after confirmation; system rules are refused with an error message.
     * With three rules, deleting row 2 leaves two and selects row 1; deleting the only rule shows
     * the hint panel and clears the selected id.
     */
    public void onDeleteRule(ActionEvent actionevent)
    {
        int index = ruleTable.getSelectedRow();
        if(index < 0 || index >= rules.size())
            return;
        Rule r = (Rule)rules.get(index);
        if(r.isSystemRule())
        {
            JOptionPane.showMessageDialog(this, LocalizedStrings.localize("The_selected_rule_is_a_system_rule__It_cannot_be_deleted_"), LocalizedStrings.localize("error"), 0);
            return;
        }
        if(JOptionPane.showConfirmDialog(this, LocalizedStrings.localize("Do_you_really_want_to_delete_the_selected_rule_"), LocalizedStrings.localize("Delete_Rule"), 0) != 0)
            return;
        rules.remove(index);
        if(index < rules.size())
        {
            // The next rule has slid into the same index, so that row is selected and loaded in
            // turn.
            ruleTable.getSelectionModel().setSelectionInterval(index, index);
        } else
        {
            int last = index - 1;
            if(last >= 0 && last < rules.size())
            {
                ruleTable.getSelectionModel().setSelectionInterval(last, last);
            } else
            {
                selectedRuleId = -1;
                setChanged(false);
                splitPane.add(noRulesPanel, "bottom");
            }
            updateRuleButtons();
        }
        ruleTable.updateUI();
    }

    /**
     * Swaps the selected rule with the one above it; row 0 is a no-op. Keeping locked and unlocked
     * rules apart relies on updateRuleButtons disabling the button at the group boundary.
     */
    public void onMoveUp(ActionEvent actionevent)
    {
        int index = ruleTable.getSelectedRow();
        if(index <= 0 || index >= rules.size())
            return;
        Object obj = rules.get(index);
        rules.remove(index);
        rules.add(index - 1, obj);
        ruleTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
        ruleTable.updateUI();
    }

    /**
     * Swaps the selected rule with the one below it; the last row is a no-op.
     */
    public void onMoveDown(ActionEvent actionevent)
    {
        int index = ruleTable.getSelectedRow();
        if(index < 0 || index >= rules.size() - 1)
        {
            return;
        } else
        {
            Object obj = rules.get(index);
            rules.remove(index);
            rules.add(index + 1, obj);
            ruleTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
            ruleTable.updateUI();
            return;
        }
    }

    /**
     * Shows a modal date picker centered over this dialog and clamped to the screen origin. With
     * this dialog 700 by 600 at (100, 50) and a 300 by 250 picker, it opens at (300, 225).
     */
    public void onPickDate(ActionEvent actionevent)
    {
        DatePickerDialog dialog = new DatePickerDialog(this);
        Dimension size = dialog.getPreferredSize();
        Dimension rsize = getSize();
        Point posP = getLocation();
        int posX = (rsize.width - size.width) / 2 + posP.x;
        int posY = (rsize.height - size.height) / 2 + posP.y;
        if(posX < 0)
            posX = 0;
        if(posY < 0)
            posY = 0;
        dialog.setLocation(posX, posY);
        dialog.setModal(true);
        dialog.pack();
        // The picker opens on the current filter date, or on today when none is set.
        if(selectedDateMillis > 0L)
            dialog.setDateMillis(selectedDateMillis);
        else
            dialog.setDateMillis(System.currentTimeMillis());
        // The picker is modal, so this blocks until it closes. A null result leaves the date and
        // the changed flag as they were.
        dialog.setVisible(true);
        Date date = dialog.getSelectedDate();
        if(date != null)
        {
            selectedDateMillis = date.getTime();
            dateValueField.setText(date.toString());
            setChanged(true);
        }
    }

    /**
     * Sets the delete and move buttons for the selected row. Delete is off for system rules, and a
     * move is only offered toward a neighbor in the same locked group. For rows [locked, locked,
     * unlocked] with row 1 selected, up is enabled and down is disabled.
     */
    private void updateRuleButtons()
    {
        int index = ruleTable.getSelectedRow();
        if(index < 0 || index >= rules.size())
        {
            deleteRuleButton.setEnabled(false);
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
            return;
        }
        Rule rule = (Rule)rules.get(index);
        if(rule.isSystemRule())
            deleteRuleButton.setEnabled(false);
        else
            deleteRuleButton.setEnabled(true);
        if(ruleTable.getRowCount() == 1)
        {
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        } else
        if(index == 0)
        {
            moveUpButton.setEnabled(false);
            Rule next = (Rule)rules.get(index + 1);
            if(rule.isLocked() == next.isLocked())
                moveDownButton.setEnabled(true);
            else
                moveDownButton.setEnabled(false);
        } else
        if(index == ruleTable.getRowCount() - 1)
        {
            Rule previous = (Rule)rules.get(index - 1);
            if(rule.isLocked() == previous.isLocked())
                moveUpButton.setEnabled(true);
            else
                moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        } else
        {
            Rule previous = (Rule)rules.get(index - 1);
            Rule next = (Rule)rules.get(index + 1);
            if(rule.isLocked() == previous.isLocked())
                moveUpButton.setEnabled(true);
            else
                moveUpButton.setEnabled(false);
            if(rule.isLocked() == next.isLocked())
                moveDownButton.setEnabled(true);
            else
                moveDownButton.setEnabled(false);
        }
    }

    /**
     * Remove is usable only in selected-files mode while a list entry is selected.
     */
    private void updateFileButtons()
    {
        if(!selectedFilesRadio.isSelected())
        {
            removeFileButton.setEnabled(false);
            return;
        }
        if(fileList.getSelectedIndex() >= 0)
            removeFileButton.setEnabled(true);
        else
            removeFileButton.setEnabled(false);
    }

    /**
     * Reuses the shared application file chooser, so its folder and mode are set on each call.
     * Mode 2 accepts files and directories, and the returned 0 means the user approved the pick.
     */
    public void onAddFile(ActionEvent actionevent)
    {
        AppContext.getFileChooser().setCurrentDirectory(browseDirectory);
        AppContext.getFileChooser().setFileSelectionMode(2);
        if(AppContext.getFileChooser().showDialog(this, "Add") == 0)
        {
            browseDirectory = AppContext.getFileChooser().getCurrentDirectory();
            fileList.addFile(AppContext.getFileChooser().getSelectedFile());
            fileList.updateUI();
            setChanged(true);
        }
        updateFileButtons();
    }

    /**
     * Removes the selected entry and moves the selection up when the last one was removed;
     * removing index 2 of three entries selects index 1.
     */
    public void onRemoveFile(ActionEvent actionevent)
    {
        int index = fileList.getSelectedIndex();
        if(index >= 0)
        {
            fileList.removeAt(index);
            if(index >= fileList.getFiles().length)
                fileList.setSelectedIndex(index - 1);
            fileList.updateUI();
            setChanged(true);
        }
        updateFileButtons();
    }

    public void onSaveRule(ActionEvent actionevent)
    {
        saveRule();
    }

    /**
     * Builds a rule from the form in this order: name, name filter, size filter, date filter,
     * folders. Any failed check shows a message, focuses the field concerned and returns with
     * changed still set, which is how onOk knows to stay open.
     */
    private void saveRule()
    {
        String ruleNameStr = ruleNameField.getText();
        int ruleTypeValue = 1;
        FileNameCriterion nameFilter = null;
        FileSizeCriterion sizeFilter = null;
        FileDateCriterion dateFilter = null;
        boolean applyToAllFolders = true;
        File selectedFolders[] = null;
        boolean includeSubfolders = false;
        applyToAllFolders = allFilesRadio.isSelected();
        selectedFolders = fileList.getFiles();
        includeSubfolders = includeSubfoldersCheckBox.isSelected();
        if(ruleNameStr == null)
        {
            JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Rule_name_cannot_be_empty_"), LocalizedStrings.localize("error"), 0);
            ruleNameField.requestFocus();
            return;
        }
        ruleNameStr = ruleNameStr.trim();
        if(ruleNameStr == null || ruleNameStr.length() == 0)
        {
            JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Rule_name_cannot_be_empty_"), LocalizedStrings.localize("error"), 0);
            ruleNameField.requestFocus();
            return;
        }
        // Type code 1 means include and 2 means exclude, the same codes loadRule and the table
        // model read.
        if(includeRadio.isSelected())
            ruleTypeValue = 1;
        else
            ruleTypeValue = 2;
        if(nameCheckBox.isSelected())
        {
            nameFilter = new FileNameCriterion();
            int combo = nameOperatorCombo.getSelectedIndex();
            if(combo < 0)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_select_an_file_name_option_"), LocalizedStrings.localize("error"), 0);
                nameCheckBox.requestFocus();
                return;
            }
            // Name combo index n becomes operator code n.
            switch(combo)
            {
            case 0:
                nameFilter.setOperator(0);
                break;

            case 1:
                nameFilter.setOperator(1);
                break;

            case 2:
                nameFilter.setOperator(2);
                break;

            case 3:
                nameFilter.setOperator(3);
                break;
            }
            String filterValue = nameFilterField.getText();
            if(filterValue == null)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_sepcify_the_file_name_filter_value_"), LocalizedStrings.localize("error"), 0);
                nameFilterField.requestFocus();
                return;
            }
            filterValue = filterValue.trim();
            if(filterValue == null || filterValue.length() == 0)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_sepcify_the_file_name_filter_value_"), LocalizedStrings.localize("error"), 0);
                nameFilterField.requestFocus();
                return;
            }
            nameFilter.setPatterns(filterValue);
            nameFilter.setApplyToFolder(applyToFolderCheckBox.isSelected());
            nameFilter.setCaseSensitive(caseSensitiveCheckBox.isSelected());
        }
        if(sizeCheckBox.isSelected())
        {
            sizeFilter = new FileSizeCriterion();
            int combo = sizeOperatorCombo.getSelectedIndex();
            if(combo < 0)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_select_a_file_size_option_"), LocalizedStrings.localize("error"), 0);
                sizeCheckBox.requestFocus();
                return;
            }
            // Size combo index 0 becomes operator 1 and index 1 becomes operator 2, the reverse of
            // loadRule.
            switch(combo)
            {
            case 0:
                sizeFilter.setOperator(1);
                break;

            case 1:
                sizeFilter.setOperator(2);
                break;
            }
            String sizeText = sizeValueField.getText();
            if(sizeText == null)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_sepcify_the_file_size_filter_value_"), LocalizedStrings.localize("error"), 0);
                sizeValueField.requestFocus();
                return;
            }
            sizeText = sizeText.trim();
            if(sizeText == null || sizeText.length() == 0)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_sepcify_the_file_size_filter_value_"), LocalizedStrings.localize("error"), 0);
                sizeValueField.requestFocus();
                return;
            }
            // The value is whole kilobytes: "12" parses, while "1.5" or "12KB" fail Long.parseLong
            // and are rejected.
            long size = 0L;
            try
            {
                size = Long.parseLong(sizeText);
            }
            catch(NumberFormatException ex)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("The_file_size_must_be_an_integer_"), LocalizedStrings.localize("error"), 0);
                sizeValueField.requestFocus();
                return;
            }
            sizeFilter.setSizeKb(size);
        }
        if(dateCheckBox.isSelected())
        {
            dateFilter = new FileDateCriterion();
            int combo = dateOperatorCombo.getSelectedIndex();
            if(combo < 0)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_select_a_file_modified_date_option_"), LocalizedStrings.localize("error"), 0);
                dateOperatorCombo.requestFocus();
                return;
            }
            switch(combo)
            {
            case 0:
                dateFilter.setOperator(1);
                break;

            case 1:
                dateFilter.setOperator(2);
                break;
            }
            // A date filter needs a date chosen through the picker or kept from loadRule; 0 counts
            // as none.
            if(selectedDateMillis == 0L)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Please_sepcify_the_file_modified_date_filter_value_"), LocalizedStrings.localize("error"), 0);
                dateButton.requestFocus();
                return;
            }
            dateFilter.setModifiedTime(selectedDateMillis);
        }
        if(!applyToAllFolders && (selectedFolders == null || selectedFolders.length == 0))
        {
            // Option type 0 is Yes/No and message type 2 is a warning. Only an explicit No (1)
            // cancels; closing the prompt returns -1 and the rule is saved with no folders.
            if(JOptionPane.showConfirmDialog(this, LocalizedStrings.localize("Directories_are_not_sepcified__Do_you_want_to_save_the_rule_"), LocalizedStrings.localize("Warning"), 0, 2) == 1)
            {
                addFileButton.requestFocus();
                return;
            }
        }
        // Keeps the selection change below from prompting about the very edits being saved, since
        // changed is only cleared at the end.
        suppressPrompt = true;
        Rule rule = null;
        boolean newRule = true;
        // An existing rule with the selected id is updated in place; otherwise a new Rule is
        // created with that id.
        for(int i = 0; i < rules.size(); i++)
        {
            Rule ar = (Rule)rules.get(i);
            if(ar.getId() == selectedRuleId)
            {
                rule = ar;
                newRule = false;
                break;
            }
        }

        if(rule == null)
        {
            rule = new Rule(selectedRuleId);
        }
        rule.setName(ruleNameStr);
        rule.setType(ruleTypeValue);
        rule.setNameFilter(nameFilter);
        rule.setSizeFilter(sizeFilter);
        rule.setDateFilter(dateFilter);
        // The folder list is rebuilt from scratch. The sub-folder option and the paths are only
        // written when the rule is limited to selected folders.
        rule.clearFolders();
        rule.setApplyToAllFolders(applyToAllFolders);
        if(!applyToAllFolders)
        {
            rule.setIncludeSubFolders(includeSubfolders);
            for(int i = 0; i < selectedFolders.length; i++)
                rule.addFolder(selectedFolders[i].getAbsolutePath());

        }
        // New rules go after the locked group: with [locked, locked, unlocked] the rule lands at
        // index 2. The single-selection model makes the add replace the old selection.
        if(newRule)
        {
            int index = 0;
            // New rules go right after the rules locked on top
            for(index = 0; index < rules.size() && ((Rule)rules.get(index)).isLocked(); index++);
            rules.add(index, rule);
            ruleTable.addRowSelectionInterval(index, index);
        }
        ruleTable.updateUI();
        // Clearing the flag here, after the list change, is what tells onOk that the save
        // succeeded.
        setChanged(false);
        updateRuleButtons();
        suppressPrompt = false;
    }

    public void onFileListSelectionChanged(ListSelectionEvent listselectionevent)
    {
        updateFileButtons();
    }

    /**
     * Loads the rule at the selected row into the form, then refreshes the rule buttons; loadRule
     * ignores a row whose rule is already shown.
     */
    public void onRuleSelected(ListSelectionEvent listselectionevent)
    {
        int row = ruleTable.getSelectedRow();
        if(row >= 0 && row < rules.size())
            loadRule((Rule)rules.get(row));
        updateRuleButtons();
    }

    /**
     * Each key or item callback from here down only marks the form as changed, and each is a no-op
     * while updatingFields is set during loadRule.
     */
    public void onNameKeyTyped(KeyEvent keyevent)
    {
        setChanged(true);
    }

    public void onNameOperatorChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    public void onSizeOperatorChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    public void onDateOperatorChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    public void onSizeKeyTyped(KeyEvent keyevent)
    {
        setChanged(true);
    }

    public void onApplyToFolderChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    public void onRuleNameKeyTyped(KeyEvent keyevent)
    {
        setChanged(true);
    }

    public void onCaseSensitiveChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    public void onIncludeSubfoldersChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    /**
     * Fires for both radios, because the listener sits on includeRadio and the group deselects it
     * whenever exclude is picked.
     */
    public void onRuleTypeChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    /**
     * Its listener is on allFilesRadio, and the button group deselects that radio when selected
     * files is picked, so either choice lands here.
     */
    public void onAllFilesChanged(ItemEvent itemevent)
    {
        setChanged(true);
    }

    // Asks before leaving a rule with unsaved changes, unless a save is in progress
    class RuleSelectionModel extends DefaultListSelectionModel
    {

        /**
         * Each mutating override here applies the same guard: unless a save is running, a refused
         * discard prompt drops the call, so the table keeps its old selection.
         */
        @Override
        public void addSelectionInterval(int index0, int index1)
        {
            if(!suppressPrompt && !confirmDiscardChanges())
            {
                return;
            } else
            {
                super.addSelectionInterval(index0, index1);
                return;
            }
        }

        @Override
        public void clearSelection()
        {
            if(!suppressPrompt && !confirmDiscardChanges())
            {
                return;
            } else
            {
                super.clearSelection();
                return;
            }
        }

        @Override
        public void insertIndexInterval(int index, int length, boolean before)
        {
            if(!suppressPrompt && !confirmDiscardChanges())
            {
                return;
            } else
            {
                super.insertIndexInterval(index, length, before);
                return;
            }
        }

        @Override
        public void moveLeadSelectionIndex(int leadIndex)
        {
            if(!suppressPrompt && !confirmDiscardChanges())
            {
                return;
            } else
            {
                super.moveLeadSelectionIndex(leadIndex);
                return;
            }
        }

        @Override
        public void setAnchorSelectionIndex(int anchorIndex)
        {
            if(!suppressPrompt && !confirmDiscardChanges())
            {
                return;
            } else
            {
                super.setAnchorSelectionIndex(anchorIndex);
                return;
            }
        }

        @Override
        public void setLeadSelectionIndex(int leadIndex)
        {
            if(!suppressPrompt && !confirmDiscardChanges())
            {
                return;
            } else
            {
                super.setLeadSelectionIndex(leadIndex);
                return;
            }
        }

        /**
         * When index1 is already selected, setting the same interval changes nothing in the base
         * model, so the rule is loaded here directly. A confirmed prompt above has already cleared
         * changed, so loadRule's own check then passes silently.
         */
        @Override
        public void setSelectionInterval(int index0, int index1)
        {
            if(!suppressPrompt && !confirmDiscardChanges())
                return;
            if(isSelectedIndex(index1))
            {
                Rule rule = (Rule)rules.get(index1);
                loadRule(rule);
            }
            super.setSelectionInterval(index0, index1);
        }

        /**
         * 0 is SINGLE_SELECTION, so at most one rule row is ever selected.
         */
        public RuleSelectionModel()
        {
            setSelectionMode(0);
        }
    }

    /**
     * Exposes `rules` as seven read-mostly columns. Only the Enabled and Locked cells can be
     * edited, and those edits change the Rule objects directly without raising the form's changed
     * flag; onOk's saveRules writes them out.
     */
    class RuleTableModel extends AbstractTableModel
    {

        String columnTitles[];

        @Override
        public int getRowCount()
        {
            return rules.size();
        }

        @Override
        public int getColumnCount()
        {
            return 7;
        }

        @Override
        public String getColumnName(int column)
        {
            return columnTitles[column];
        }

        @Override
        public Class getColumnClass(int column)
        {
            // Enabled and Locked report Boolean so the table uses the check box renderer and a
            // check box editor for them.
            if(column == 2)
                return Boolean.class;
            if(column == 1)
                return Boolean.class;
            else
                return String.class;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            if(row >= rules.size())
                return null;
            try
            {
                com.solnorel.application.longcube.localbackup.ruleset.Rule rule = (com.solnorel.application.longcube.localbackup.ruleset.Rule)rules.get(row);
                if(column == 0)
                    return rule.getName();
                if(column == 1)
                    return rule.isEnabled();
                if(column == 2)
                    return rule.isLocked();
                if(column == 4)
                    switch(rule.getType())
                    {
                    case 1:
                        return LocalizedStrings.localize("Include");

                    case 2:
                        return LocalizedStrings.localize("Exclude");

                    default:
                        return LocalizedStrings.localize("Undefined");
                    }
                else
                if(column == 3)
                {
                    if(rule.isSystemRule())
                        return LocalizedStrings.localize("System");
                    else
                        return LocalizedStrings.localize("User");
                } else
                if(column == 5)
                    return rule.describeFilters();
                if(column == 6)
                    return rule.describeFolders();
            }
            catch(Exception ex)
            {
                return null;
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int row, int column)
        {
            if(row >= rules.size())
                return;
            try
            {
                com.solnorel.application.longcube.localbackup.ruleset.Rule rule = (com.solnorel.application.longcube.localbackup.ruleset.Rule)rules.get(row);
                if(column == 2)
                {
                    if(value instanceof Boolean)
                    {
                        rule.setLocked(((Boolean)value).booleanValue());
                        // Keep locked rules grouped at the top of the list
                        if(rule.isLocked())
                        {
                            int moveTo;
                            // Walks up past unlocked rules. With [L0, U1, U2], locking row 2 stops
                            // at index 1, giving [L0, L2, U1].
                            for(moveTo = row; moveTo > 0 && !((Rule)rules.get(moveTo - 1)).isLocked(); moveTo--);
                            if(moveTo != row)
                            {
                                rules.remove(row);
                                rules.add(moveTo, rule);
                                ruleTable.getSelectionModel().setSelectionInterval(moveTo, moveTo);
                                ruleTable.updateUI();
                            }
                        } else
                        {
                            int moveTo;
                            // Walks down past locked rules. With [L0, L1, U2], unlocking row 0
                            // stops at index 1, giving [L1, L0, U2].
                            for(moveTo = row; moveTo < rules.size() - 1 && ((Rule)rules.get(moveTo + 1)).isLocked(); moveTo++);
                            if(moveTo != row)
                            {
                                rules.remove(row);
                                rules.add(moveTo, rule);
                                ruleTable.getSelectionModel().setSelectionInterval(moveTo, moveTo);
                                ruleTable.updateUI();
                            }
                        }
                        updateRuleButtons();
                    }
                } else
                if(column == 1 && (value instanceof Boolean))
                {
                    rule.setEnabled(((Boolean)value).booleanValue());
                    return;
                }
            }
            catch(Exception ignore)
            {
                return;
            }
        }

        /**
         * System rules can only be enabled or disabled; other rules can also be locked. All other
         * columns are read-only.
         */
        @Override
        public boolean isCellEditable(int row, int column)
        {
            if(((Rule)rules.get(row)).isSystemRule())
            {
                if(column == 2)
                    return false;
                if(column == 1)
                    return true;
            }
            if(column == 2)
                return true;
            return column == 1;
        }

        RuleTableModel()
        {
            columnTitles = (new String[] {
                columnNameTitle, columnEnabledTitle, columnLockedTitle, columnControlTitle, columnTypeTitle, columnFilterTitle, columnFileTitle
            });
        }
    }

    /**
     * Draws text cells with padding, shading unselected locked rows with lockedRuleColor. The view
     * row indexes `rules` directly, so rows must stay in list order.
     */
    class StringCellRenderer extends BaseCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
        {
            table.convertColumnIndexToModel(column);
            com.solnorel.application.longcube.localbackup.ruleset.Rule rule = (com.solnorel.application.longcube.localbackup.ruleset.Rule)rules.get(row);
            // 10 is SwingConstants.LEADING, aligning text to the start of the cell.
            setHorizontalAlignment(10);
            if(obj == null)
            {
                setIcon(null);
                setText("");
            } else
            if(obj instanceof String)
            {
                setText((String)obj);
            }
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            if(isSelected)
            {
                super.setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else
            {
                super.setForeground(table.getForeground());
                if(rule.isLocked())
                    super.setBackground(lockedRuleColor);
                else
                    super.setBackground(table.getBackground());
            }
            setFont(table.getFont());
            // The constructor turns the column tooltip on, so the inherited column tooltip path
            // runs rather than echoing the cell text.
            if(columnToolTipEnabled)
                updateColumnToolTip(table, column);
            else
                setToolTipText((String)obj);
            return this;
        }

        StringCellRenderer()
        {
            super.setColumnToolTipEnabled(true);
        }
    }

    /**
     * Draws Boolean cells with one shared, centered JCheckBox that is reconfigured on every call;
     * null counts as unchecked, and locked rows get the same shading as text cells.
     */
    class CheckBoxCellRenderer extends DefaultTableCellRenderer
    {

        JCheckBox checkBox;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
        {
            table.convertColumnIndexToModel(column);
            com.solnorel.application.longcube.localbackup.ruleset.Rule rule = (com.solnorel.application.longcube.localbackup.ruleset.Rule)rules.get(row);
            if(obj == null)
                checkBox.setSelected(false);
            else
            if(obj instanceof Boolean)
                checkBox.setSelected(((Boolean)obj).booleanValue());
            if(isSelected)
            {
                checkBox.setForeground(table.getSelectionForeground());
                checkBox.setBackground(table.getSelectionBackground());
            } else
            {
                checkBox.setForeground(table.getForeground());
                if(rule.isLocked())
                    checkBox.setBackground(lockedRuleColor);
                else
                    checkBox.setBackground(table.getBackground());
            }
            return checkBox;
        }

        CheckBoxCellRenderer()
        {
            checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(0);
        }
    }

}
