/*
 * Shows a line-aligned comparison of two text files in a Swing frame with two panes, a toolbar,
 * menus, a status bar and an overview strip. Files are read either on the calling thread through
 * loadFiles or on a LoadDocumentThread worker. The worker hands the line arrays to showDiff on the
 * event thread, which fills both styled documents, records each changed run as a block in
 * diffModel and marks it in both line highlighters. Navigation keeps currentDiff inside the block
 * list and scrolls the left pane, and the right pane's vertical bar follows it through paired
 * listeners. The leftFocused and rightFocused flags, set by focus events, choose the pane that
 * find, copy and go-to-line act on.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import com.solnorel.ui.PathLabel;
import com.solnorel.util.Clock;
import com.solnorel.util.FileUtil;

/**
 * Window showing the line by line differences between two files.
 **/
public class DiffWindow
    extends JFrame {
  /**
   * Model holding the differences
   */
  DiffBlockList diffModel = new DiffBlockList();
  /**
   * Index of the selected difference, -1 when none is selected
   */
  int currentDiff = -1;
  /**
   * Paths last confirmed in the file selector, which onCompare reloads from; both stay null until
   * a selection is confirmed, and onCompare reports that case as an error.
   */
  String leftPath = null; //path of the left file
  String rightPath = null; //path of the right file

  /**
   * Only onLeftFocus and onRightFocus change these flags, and both start false, so until a pane
   * has had focus, find and go-to-line do nothing useful and copySelection reads the right pane.
   */
  boolean leftFocused = false; //whether the left pane has the focus
  boolean rightFocused = false; //whether the right pane has the focus
  /**
   * Stored by findText so that onFindNext can repeat the last search with the same text, direction
   * and case setting; onFindNext does nothing while lastSearchText is null.
   */
  String lastSearchText = null; //text of the last search
  boolean searchCaseSensitive = false; //whether the search is case sensitive
  boolean searchForward = true; //search direction, true for forward

  /**
   * Images are loaded from resources beside the class while the window is constructed; getResource
   * gives null for a missing file, and the ImageIcon URL constructor cannot take null, so these
   * images must be on the classpath.
   */
  ImageIcon openIcon = new ImageIcon(DiffWindow.class.getResource("img/openFile.png"));
  ImageIcon logoIcon = new ImageIcon(DiffWindow.class.getResource("img/diff_logo32.png"));
  ImageIcon refreshIcon = new ImageIcon(DiffDialog.class.getResource("img/refresh.png"));
  ImageIcon detailsIcon = new ImageIcon(DiffDialog.class.getResource("img/details.png"));

  /**
   * One selector instance serves both onOpenFiles and reloadFiles; its getFile1Path and
   * getFile2Path are read only after showDialog returns OK_OPTION.
   */
  FileSelectionDialog fileSelector = new FileSelectionDialog(this);

  //dialog shown while the files are loading
  ProgressDialog loadingIndicator = new ProgressDialog(this);

  JPanel contentPane;
  BorderLayout mainLayout = new BorderLayout();
  JMenuBar menuBar = new JMenuBar();
  JMenu fileMenu = new JMenu();
  JMenuItem exitMenuItem = new JMenuItem();
  JMenu helpMenu = new JMenu();
  JMenuItem aboutMenuItem = new JMenuItem();
  JToolBar toolBar = new JToolBar();
  JButton selectFilesButton = new JButton();
  JLabel statusLabel = new JLabel();
  JSplitPane splitPane = new JSplitPane();
  JScrollPane leftScroll = new JScrollPane();
  JScrollPane rightScroll = new JScrollPane();
  JPanel leftContainer = new JPanel();
  JPanel rightContainer = new JPanel();
  /**
   * Both documents are built on this one context, so the styles that initStyles adds to it are
   * available to the left and right panes alike.
   */
  StyleContext styleContext = new StyleContext(); //document styles
  /**
   * Set by initStyles near the end of initUi; showDiff picks one of them for every run of text it
   * inserts.
   */
  Style noneStyle = null;
  Style normalStyle = null;
  Style addedStyle = null;
  Style deletedStyle = null;
  Style modifiedStyle = null;
  DefaultStyledDocument leftDocument = new DefaultStyledDocument(styleContext);
  DefaultStyledDocument rightDocument = new DefaultStyledDocument(styleContext);
  JTextPane leftPane = new JTextPane(leftDocument);
  JTextPane rightPane = new JTextPane(rightDocument);

  //highlights whole lines
  LineHighlighter leftHighlighter = new LineHighlighter(this, leftPane, new Color(255, 255, 128));
  /**
   * Both panes use the same highlight colour, and showDiff passes each block's index and line
   * range to both highlighters so the marks match on the two sides.
   */
  LineHighlighter rightHighlighter = new LineHighlighter(this, rightPane, new Color(255, 255, 128));
  BorderLayout leftContainerLayout = new BorderLayout();
  BorderLayout rightContainerLayout = new BorderLayout();

  //overview bar of the differences
  DiffMapPanel overviewBar = new DiffMapPanel(diffModel);

  JPanel leftPanel = new JPanel();
  JPanel rightPanel = new JPanel();
  BorderLayout leftPanelLayout = new BorderLayout();
  BorderLayout rightPanelLayout = new BorderLayout();
  //labels showing the file names
  PathLabel leftNameLabel = new PathLabel();
  PathLabel rightNameLabel = new PathLabel();

  /**
   * Each navigation action exists twice, as a toolbar button and as an Edit menu item, and
   * updateNavigationButtons enables or disables each pair together.
   */
  JButton firstDiffButton = new JButton();
  JButton prevDiffButton = new JButton();
  JButton nextDiffButton = new JButton();
  JButton lastDiffButton = new JButton();
  JPanel leftHeader = new JPanel();
  BorderLayout leftHeaderLayout = new BorderLayout();
  Border spareHeaderBorder = BorderFactory.createEmptyBorder(3, 5, 3, 5);
  JPanel rightHeader = new JPanel();
  BorderLayout rightHeaderLayout = new BorderLayout();
  Border rightHeaderBorder = BorderFactory.createEmptyBorder(3, 5, 3, 5);
  Border leftHeaderBorder = BorderFactory.createEmptyBorder(3, 5, 3, 5);
  JPanel leftInfoPanel = new JPanel();
  GridLayout leftInfoLayout = new GridLayout();
  JPanel rightInfoPanel = new JPanel();
  GridLayout rightInfoLayout = new GridLayout();
  JLabel leftSizeLabel = new JLabel();
  JLabel leftModifiedLabel = new JLabel();
  JLabel rightSizeLabel = new JLabel();
  JLabel rightModifiedLabel = new JLabel();
  /**
   * Its selected state, read in toggleDetails, decides whether the size and date rows of both
   * headers are visible.
   */
  JToggleButton detailsToggle = new JToggleButton();

  JPanel toolBarPanel = new JPanel();
  FlowLayout toolBarLayout = new FlowLayout();
  Border toolBarBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);
  JButton currentButton = new JButton();
  JMenuItem selectFilesItem = new JMenuItem();
  JPanel statusPanel = new JPanel();
  BorderLayout statusLayout = new BorderLayout();
  JPanel statusRightPanel = new JPanel();
  FlowLayout statusFlowLayout = new FlowLayout();
  /**
   * Shows the one-based current block over the block count; lineLabel next to it shows the caret
   * line over the aligned row count.
   */
  JLabel diffCountLabel = new JLabel();
  JLabel lineLabel = new JLabel();
  Border leftStatusBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, SystemColor.control,
      SystemColor.control, new Color(165, 163, 151));
  Border rightStatusBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, SystemColor.control,
      SystemColor.control, new Color(165, 163, 151));
  Border diffCountBorder = BorderFactory.createCompoundBorder(
      BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, SystemColor.control,
                                      SystemColor.control, new Color(165, 163, 151)),
      BorderFactory.createEmptyBorder(0, 3, 0, 3));
  Border lineLabelBorder = BorderFactory.createCompoundBorder(
      BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, SystemColor.control,
                                      SystemColor.control, new Color(165, 163, 151)),
      BorderFactory.createEmptyBorder(0, 3, 0, 3));

  Border statusPanelBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
  Border leftPaneBorder = BorderFactory.createEmptyBorder(3, 10, 3, 5);
  Border rightPaneBorder = BorderFactory.createEmptyBorder(3, 10, 3, 5);
  JMenu editMenu = new JMenu();
  JMenuItem firstItem = new JMenuItem();
  JMenuItem nextItem = new JMenuItem();
  JMenuItem currentItem = new JMenuItem();
  JMenuItem previousItem = new JMenuItem();
  JMenuItem lastItem = new JMenuItem();
  /**
   * Context menu holding only Copy, shown by showPopup in either pane; the caret handlers enable
   * its item together with copyItem.
   */
  private JPopupMenu popupMenu = new JPopupMenu();
  private JMenuItem copyPopupItem = new JMenuItem();
  JMenuItem copyItem = new JMenuItem();
  JMenuItem goToLineItem = new JMenuItem();
  JMenuItem findItem = new JMenuItem();
  JMenuItem findNextItem = new JMenuItem();

  /**
   * Header backgrounds swap between these two colours in onLeftFocus and onRightFocus to show
   * which pane commands act on; initUi paints the left header active.
   */
  Color activeColor = new Color(0, 84, 227);
  Color inactiveColor = new Color(122, 150, 223);
  JButton refreshButton = new JButton();

  /**
   * Any Exception thrown while building the UI is printed and the constructor still returns.
   * Closing the frame ends the JVM because of EXIT_ON_CLOSE.
   */
  public DiffWindow() {
    try {
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      initUi();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Configures every component, wires the listeners and assembles the layout, then installs the
   * styles, makes the panes read-only, pairs the scroll bars and disables navigation through
   * resetDiffIndex. showDiff depends on the styles and highlighters set up here.
   */
  private void initUi() throws Exception {
    setIconImage(logoIcon.getImage());
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(mainLayout);
    this.setSize(new Dimension(800, 600));
    this.setTitle(Messages.getMessage("SimpleDiff"));
    statusLabel.setText("");
    fileMenu.setMnemonic('F');
    fileMenu.setText(Messages.getMessage("File"));
    exitMenuItem.setMnemonic('X');
    exitMenuItem.setText(Messages.getMessage("Exit"));
    exitMenuItem.addActionListener(new DiffWindow_exitMenuItem_actionAdapter(this));
    helpMenu.setMnemonic('H');
    helpMenu.setText(Messages.getMessage("Help"));
    aboutMenuItem.setMnemonic('A');
    aboutMenuItem.setText(Messages.getMessage("About_SimpleDiff"));
    aboutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
    aboutMenuItem.addActionListener(new DiffWindow_aboutMenuItem_actionAdapter(this));
    // Replacing the default highlighter means the caret also adds its selection highlight to
    // LineHighlighter.
    leftPane.setHighlighter(leftHighlighter);
    leftPane.setBorder(leftPaneBorder);
    leftPane.setText("");
    leftPane.addFocusListener(new DiffWindow_leftPane_focusAdapter(this));
    leftPane.addMouseListener(new DiffWindow_leftPane_mouseAdapter(this));
    leftPane.addCaretListener(new DiffWindow_leftPane_caretAdapter(this));
    leftContainer.setLayout(leftContainerLayout);
    rightContainer.setLayout(rightContainerLayout);
    rightPane.setHighlighter(rightHighlighter);
    rightPane.setBorder(rightPaneBorder);
    rightPane.setText("");
    rightPane.addFocusListener(new DiffWindow_rightPane_focusAdapter(this));
    rightPane.addMouseListener(new DiffWindow_rightPane_mouseAdapter(this));
    rightPane.addCaretListener(new DiffWindow_rightPane_caretAdapter(this));
    splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    leftPanel.setLayout(leftPanelLayout);
    rightPanel.setLayout(rightPanelLayout);
    leftNameLabel.setFont(new Font(com.solnorel.application.longcube.Messages.getMessage("default_font_name"),
                                   Font.BOLD, 11));
    leftNameLabel.setForeground(Color.white);
    leftNameLabel.setText("[1]");
    leftNameLabel.setPreferredSize(new Dimension(10, 16));
    rightNameLabel.setFont(new Font(com.solnorel.application.longcube.Messages.getMessage("default_font_name"),
                                    Font.BOLD, 11));
    rightNameLabel.setForeground(Color.white);
    rightNameLabel.setText("[2]");
    rightNameLabel.setPreferredSize(new Dimension(10, 16));
    selectFilesButton.addActionListener(new DiffWindow_ready_actionAdapter(this));
    toolBar.setFloatable(false);
    // Toolbar buttons cannot take focus, so clicking one leaves keyboard focus, and with it
    // leftFocused or rightFocused, on the pane the user was working in.
    firstDiffButton.setFocusable(false);
    firstDiffButton.setToolTipText(Messages.getMessage("First_Difference"));
    firstDiffButton.setIcon(new ImageIcon(DiffWindow.class.getResource("img/arrow_first.png")));
    firstDiffButton.setText("");
    firstDiffButton.addActionListener(new DiffWindow_exit_actionAdapter(this));
    prevDiffButton.setFocusable(false);
    prevDiffButton.setToolTipText(Messages.getMessage("Previous_Difference"));
    prevDiffButton.setIcon(new ImageIcon(DiffWindow.class.getResource("img/arrow_previous.png")));
    prevDiffButton.setText("");
    prevDiffButton.addActionListener(new DiffWindow_edit_actionAdapter(this));
    currentButton.setFocusable(false);
    currentButton.addActionListener(new DiffWindow_compare_actionAdapter(this));
    currentButton.setToolTipText(Messages.getMessage("Current_Difference"));
    currentButton.setIcon(new ImageIcon(DiffWindow.class.getResource("img/curr_diff.png")));
    currentButton.setText("");
    nextDiffButton.setFocusable(false);
    nextDiffButton.setToolTipText(Messages.getMessage("Next_Difference"));
    nextDiffButton.setIcon(new ImageIcon(DiffWindow.class.getResource("img/arrow_next.png")));
    nextDiffButton.setText("");
    nextDiffButton.addActionListener(new DiffWindow_navMenu_actionAdapter(this));
    lastDiffButton.setFocusable(false);
    lastDiffButton.setToolTipText(Messages.getMessage("Last_Difference"));
    lastDiffButton.setIcon(new ImageIcon(DiffWindow.class.getResource("img/arrow_last.png")));
    lastDiffButton.setText("");
    lastDiffButton.addActionListener(new DiffWindow_highlight_actionAdapter(this));
    leftHeader.setLayout(leftHeaderLayout);
    selectFilesButton.setText("");
    selectFilesButton.setFocusable(false);
    rightHeader.setLayout(rightHeaderLayout);
    rightHeader.setBackground(inactiveColor);
    rightHeader.setBorder(rightHeaderBorder);
    leftHeader.setBackground(activeColor);
    leftHeader.setBorder(leftHeaderBorder);
    leftInfoPanel.setLayout(leftInfoLayout);
    leftInfoLayout.setColumns(1);
    leftInfoLayout.setHgap(3);
    leftInfoLayout.setRows(2);
    leftInfoLayout.setVgap(3);
    rightInfoPanel.setLayout(rightInfoLayout);
    rightInfoLayout.setColumns(1);
    rightInfoLayout.setHgap(3);
    rightInfoLayout.setRows(2);
    rightInfoLayout.setVgap(3);
    leftSizeLabel.setText(Messages.getMessage("Size_colon_"));
    leftSizeLabel.setForeground(Color.WHITE);
    leftModifiedLabel.setText(Messages.getMessage("Modified_colon_"));
    leftModifiedLabel.setForeground(Color.WHITE);
    leftHeaderLayout.setHgap(3);
    leftHeaderLayout.setVgap(3);
    rightHeaderLayout.setHgap(3);
    rightHeaderLayout.setVgap(3);
    rightSizeLabel.setForeground(Color.white);
    rightSizeLabel.setText(Messages.getMessage("Size_colon_"));
    rightModifiedLabel.setForeground(Color.white);
    rightModifiedLabel.setText(Messages.getMessage("Modified_colon_"));
    detailsToggle.setIcon(detailsIcon);
    detailsToggle.setFocusable(false);
    detailsToggle.setToolTipText(Messages.getMessage("Show_File_Size_and_Modified_Date"));
    detailsToggle.setSelected(false);
    detailsToggle.addActionListener(new DiffWindow_swap_actionAdapter(this));
    // Fixed scroll bar policies keep each viewport's size independent of its content, so the same
    // vertical value shows the same aligned rows on both sides.
    leftScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    leftScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    leftScroll.setAutoscrolls(true);
    // The viewport's view is a plain JPanel rather than a Scrollable, so this unit increment is
    // what arrow and wheel scrolling use.
    leftScroll.getVerticalScrollBar().setUnitIncrement(8);
    rightScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    rightScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    rightScroll.setAutoscrolls(true);
    rightScroll.getVerticalScrollBar().setUnitIncrement(8);
    toolBarPanel.setLayout(toolBarLayout);
    toolBarLayout.setAlignment(FlowLayout.LEFT);
    toolBarLayout.setHgap(0);
    toolBarLayout.setVgap(0);
    toolBarPanel.setBorder(toolBarBorder);
    selectFilesItem.setToolTipText(Messages.getMessage("Select_Files"));
    selectFilesItem.setMnemonic('S');
    selectFilesItem.setText(Messages.getMessage("Select_Files_"));
    selectFilesItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK, false));
    selectFilesItem.addActionListener(new DiffWindow_save_actionAdapter(this));
    statusPanel.setLayout(statusLayout);
    statusRightPanel.setLayout(statusFlowLayout);
    statusFlowLayout.setHgap(2);
    statusFlowLayout.setVgap(0);
    diffCountLabel.setBorder(diffCountBorder);
    diffCountLabel.setPreferredSize(new Dimension(150, 19));
    diffCountLabel.setText(Messages.getMessage("Difference_colon_0_0"));
    lineLabel.setBorder(lineLabelBorder);
    lineLabel.setPreferredSize(new Dimension(150, 19));
    lineLabel.setText(Messages.getMessage("Line_colon_0_0"));
    statusPanel.setBorder(statusPanelBorder);
    editMenu.setMnemonic('E');
    editMenu.setText(Messages.getMessage("Edit"));
    firstItem.setMnemonic('F');
    firstItem.setText(Messages.getMessage("First_Difference"));
    // Alt with the arrow keys and Alt+Enter drive difference navigation from the keyboard,
    // reaching the same actions as the toolbar buttons.
    firstItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK, false));
    firstItem.addActionListener(new DiffWindow_toggle_actionAdapter(this));
    nextItem.setMnemonic('N');
    nextItem.setText(Messages.getMessage("Next_Difference"));
    nextItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK, false));
    nextItem.addActionListener(new DiffWindow_load_actionAdapter(this));
    currentItem.setMnemonic('C');
    currentItem.setText(Messages.getMessage("Current_Difference"));
    currentItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_MASK, false));
    currentItem.addActionListener(new DiffWindow_clear_actionAdapter(this));
    previousItem.setMnemonic('P');
    previousItem.setText(Messages.getMessage("Previous_Difference"));
    previousItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK, false));
    previousItem.addActionListener(new DiffWindow_filter_actionAdapter(this));
    lastItem.setMnemonic('L');
    lastItem.setText(Messages.getMessage("Last_Difference"));
    lastItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK, false));
    lastItem.addActionListener(new DiffWindow_close_actionAdapter(this));
    copyItem.setMnemonic('Y');
    copyItem.setText(Messages.getMessage("Copy"));
    copyItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false));
    copyItem.addActionListener(new DiffWindow_copyMenu_actionAdapter(this));
    goToLineItem.setMnemonic('G');
    goToLineItem.setText(Messages.getMessage("Go_to_Line_"));
    goToLineItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK, false));
    goToLineItem.addActionListener(new DiffWindow_goToLineItem_actionAdapter(this));
    findItem.setMnemonic('F');
    findItem.setText(Messages.getMessage("Find_"));
    findItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK, false));
    findItem.addActionListener(new DiffWindow_findItem_actionAdapter(this));
    findNextItem.setMnemonic('N');
    findNextItem.setText(Messages.getMessage("Find_Next"));
    findNextItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, false));
    findNextItem.addActionListener(new DiffWindow_findNextItem_actionAdapter(this));
    rightInfoPanel.setOpaque(false);
    leftInfoPanel.setOpaque(false);
    refreshButton.setIcon(refreshIcon);
    refreshButton.setToolTipText(Messages.getMessage("Refresh_files"));
    refreshButton.setFocusable(false);
    refreshButton.addActionListener(new DiffWindow_refreshButton_actionAdapter(this));
    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    fileMenu.add(selectFilesItem);
    fileMenu.addSeparator();
    fileMenu.add(exitMenuItem);
    menuBar.add(helpMenu);
    helpMenu.add(aboutMenuItem);
    this.setJMenuBar(menuBar);
    selectFilesButton.setIcon(openIcon);
    selectFilesButton.setToolTipText(Messages.getMessage("Select_Files"));
    toolBar.add(selectFilesButton);
    toolBar.add(refreshButton);
    toolBar.add(new JSeparator(JSeparator.VERTICAL));
    toolBar.add(firstDiffButton);
    toolBar.add(prevDiffButton);
    toolBar.add(currentButton);
    toolBar.add(nextDiffButton);
    toolBar.add(lastDiffButton);
    toolBar.add(new JSeparator(JSeparator.VERTICAL));
    toolBar.add(detailsToggle);
    toolBarPanel.add(toolBar);

    //add the components
    contentPane.add(splitPane, BorderLayout.CENTER);
    overviewBar.setPreferredSize(new Dimension(10, 20));
    contentPane.add(overviewBar, BorderLayout.EAST);
    // Each pane fills a BorderLayout panel that is the viewport's view; that panel does not track
    // the viewport width, so it takes the pane's preferred width and long lines scroll sideways
    // instead of wrapping.
    leftScroll.getViewport().add(leftContainer);
    leftContainer.add(leftPane, BorderLayout.CENTER);
    splitPane.add(leftPanel, "left");
    splitPane.add(rightPanel, "right");
    leftPanel.add(leftScroll, BorderLayout.CENTER);
    rightPanel.add(rightScroll, BorderLayout.CENTER);
    rightScroll.getViewport().add(rightContainer);
    rightContainer.add(rightPane, BorderLayout.CENTER);
    leftPanel.add(leftHeader, BorderLayout.NORTH);
    rightPanel.add(rightHeader, BorderLayout.NORTH);
    leftHeader.add(leftNameLabel, BorderLayout.NORTH);
    leftHeader.add(leftInfoPanel, BorderLayout.CENTER);
    leftInfoPanel.add(leftSizeLabel);
    leftInfoPanel.add(leftModifiedLabel);
    rightHeader.add(rightNameLabel, BorderLayout.NORTH);
    rightHeader.add(rightInfoPanel, BorderLayout.CENTER);
    rightInfoPanel.add(rightSizeLabel);
    rightInfoPanel.add(rightModifiedLabel);
    contentPane.add(toolBarPanel, BorderLayout.NORTH);
    contentPane.add(statusPanel, BorderLayout.SOUTH);
    statusPanel.add(statusLabel, BorderLayout.CENTER);
    statusPanel.add(statusRightPanel, BorderLayout.EAST);
    statusRightPanel.add(diffCountLabel);
    statusRightPanel.add(lineLabel);
    editMenu.add(copyItem);
    editMenu.addSeparator();
    editMenu.add(firstItem);
    editMenu.add(previousItem);
    editMenu.add(currentItem);
    editMenu.add(nextItem);
    editMenu.add(lastItem);
    editMenu.addSeparator();
    editMenu.add(findItem);
    editMenu.add(findNextItem);
    editMenu.add(goToLineItem);
    // A weight of 0.5 splits any extra width evenly, so the two panes stay about the same size
    // when the frame is resized.
    splitPane.setResizeWeight(0.5);
    // The size and date rows start hidden, matching detailsToggle's unselected state.
    leftInfoPanel.setVisible(false);
    rightInfoPanel.setVisible(false);
    overviewBar.setTopMargin(45);
    initStyles();
    // Read-only panes still keep a caret and a selection, which find, copy and the line label rely
    // on.
    leftPane.setEditable(false);
    rightPane.setEditable(false);
    //keep the vertical scrolling of both panes in step
    leftScroll.getVerticalScrollBar().addAdjustmentListener(new DiffWindow_leftVertical_adjustmentAdapter());
    rightScroll.getVerticalScrollBar().addAdjustmentListener(new DiffWindow_rightVertical_adjustmentAdapter());
    leftScroll.getHorizontalScrollBar().addAdjustmentListener(new DiffWindow_leftHorizontal_adjustmentAdapter());
    rightScroll.getHorizontalScrollBar().addAdjustmentListener(new DiffWindow_rightHorizontal_adjustmentAdapter());
    copyItem.setEnabled(false);
    // Popup and item cannot take focus, so choosing Copy leaves focus, and the focused flag, on
    // the pane whose selection is copied.
    copyPopupItem.setFocusable(false);
    copyPopupItem.setText(Messages.getMessage("Copy"));
    copyPopupItem.addActionListener(new DiffWindow_preview_actionAdapter(this));
    copyPopupItem.setEnabled(false);
    popupMenu.setFocusable(false);
    popupMenu.add(copyPopupItem);

    // The model is still empty at this point, so this disables every navigation button and menu
    // item.
    resetDiffIndex();
  }

  /**
   * All five styles use 12-point Monospaced text and differ only in colour, so characters line up
   * in columns within each pane; none and normal have the same attributes, and none is used only
   * for a type code outside 0 to 3.
   */
  void initStyles() {
    noneStyle = styleContext.addStyle("none", null);
    StyleConstants.setFontFamily(noneStyle, "Monospaced");
    StyleConstants.setFontSize(noneStyle, 12);
    StyleConstants.setForeground(noneStyle, new Color(51, 51, 51));

    normalStyle = styleContext.addStyle("normal", null);
    StyleConstants.setFontFamily(normalStyle, "Monospaced");
    StyleConstants.setFontSize(normalStyle, 12);
    StyleConstants.setForeground(normalStyle, new Color(51, 51, 51));

    addedStyle = styleContext.addStyle("added", null);
    StyleConstants.setFontFamily(addedStyle, "Monospaced");
    StyleConstants.setFontSize(addedStyle, 12);
    StyleConstants.setForeground(addedStyle, new Color(0, 128, 0));

    deletedStyle = styleContext.addStyle("deleted", null);
    StyleConstants.setFontFamily(deletedStyle, "Monospaced");
    StyleConstants.setFontSize(deletedStyle, 12);
    StyleConstants.setForeground(deletedStyle, new Color(192, 0, 0));

    modifiedStyle = styleContext.addStyle("modified", null);
    StyleConstants.setFontFamily(modifiedStyle, "Monospaced");
    StyleConstants.setFontSize(modifiedStyle, 12);
    StyleConstants.setForeground(modifiedStyle, new Color(0, 0, 192));
  }

  /**
   * Loads the two files and shows their differences in the window.
   *
   * @param leftFileName String
   * @param rightFileName String
   * @throws TooManyLinesException
   * @throws LineTooLongException
   */
  public void loadFiles(String leftFileName, String rightFileName) throws TooManyLinesException,
      LineTooLongException {
    // Only converts the names to File objects; reading and comparing happen in the File overload,
    // on the caller's thread.
    loadFiles(new File(leftFileName), new File(rightFileName));
  }

  /**
   * Loads the two files and shows their differences in the window.
   *
   * @param leftFile File
   * @param rightFile File
   * @throws TooManyLinesException
   * @throws LineTooLongException
   */
  public void loadFiles(File leftFile, File rightFile) throws TooManyLinesException, LineTooLongException {
    // Reads and compares on the calling thread, unlike LoadDocumentThread, and leaves the name,
    // size and date labels as they were; a TooManyLinesException or LineTooLongException from
    // reading reaches the caller before either document is touched.
    String[] leftLines = LineDiff.readLinesFromFile(leftFile, false);
    String[] rightLines = LineDiff.readLinesFromFile(rightFile, false);
    showDiff(leftLines, rightLines);
    return;
  }

  /**
   * Compares the two arrays of lines and shows their differences in the window.
   *
   * @param leftLines String[]
   * @param rightLines String[]
   */
  public void showDiff(String[] leftLines, String[] rightLines) {
    // Clearing both documents and all highlights first keeps text and marks from the previous
    // comparison out of the new one.
    try {
      leftDocument.remove(0, leftDocument.getLength());
      rightDocument.remove(0, rightDocument.getLength());
      leftHighlighter.removeAllHighlights();
      rightHighlighter.removeAllHighlights();
      // The engine's aligned arrays replace the inputs, and each index then means the same display
      // row on both sides, which is why one type per row styles both documents.
      LineDiff engine = new LineDiff(leftLines, rightLines);
      leftLines = engine.getLeftLines(); //aligned lines of the left side
      rightLines = engine.getRightLines(); //aligned lines of the right side
      // Everything below fills both documents row by row, which needs one entry per index on each
      // side.
      if (leftLines.length == rightLines.length) {
        int diffCount = 0; //number of differences
        diffModel.clear();
        // The aligned row count stored here is read back through getSelected as the total in the
        // line label and as the divisor in gotoDiff's scroll calculation.
        diffModel.setSelected(leftLines.length);
        // Start offsets and sizes are character counts in the documents, one per character of a
        // line plus one for its newline, and give each block's position for addBlock.
        long leftStart = 0;
        long leftSize = 0; //characters read so far on the left
        long rightStart = 0;
        long rightSize = 0; //characters read so far on the right
        int start = 0; //first line of the difference, 0 based
        int end = 0;
        //line types: 0 same, 1 added, 2 deleted, 3 modified
        int currentType = 0;
        // Rows of the same type collect here and go into the documents as one run with one style
        // when the type changes.
        StringBuffer leftBuffer = new StringBuffer();
        StringBuffer rightBuffer = new StringBuffer();
        for (int i = 0; i < leftLines.length; i++) {
          int thisType = engine.getLineType(i);
          // Runs are flushed only when the type changes; if the first row is already a change, an
          // empty normal run is inserted and start becomes 0.
          if (currentType != thisType) { //the type changes, flush the lines collected so far
            Style thisStyle = null;
            // Type codes 0 to 3 map to the normal, added, deleted and modified styles; any other
            // code is shown in noneStyle.
            switch (currentType) {
              case 0:
                thisStyle = normalStyle;
                break;
              case 1:
                thisStyle = addedStyle;
                break;
              case 2:
                thisStyle = deletedStyle;
                break;
              case 3:
                thisStyle = modifiedStyle;
                break;
              default:
                thisStyle = noneStyle;
                break;
            }
            leftDocument.insertString(leftDocument.getLength(), leftBuffer.toString(), thisStyle);
            rightDocument.insertString(rightDocument.getLength(), rightBuffer.toString(), thisStyle);
            leftBuffer = new StringBuffer();
            rightBuffer = new StringBuffer();
            // Leaving an unchanged run begins a new block: its offset is where the unchanged text
            // ended, and the sizes and start line reset.
            if (currentType == 0) {
              leftStart += leftSize;
              rightStart += rightSize;
              leftSize = 0;
              rightSize = 0;
              start = i;
            }
            else {
              // A change-to-change switch, such as added straight to modified, records and resets
              // nothing, so neighbouring changed runs form one block whose sizes span them all and
              // whose type is that of the last run.
              if (thisType == 0) { //back to unchanged lines, record the difference
                // The block ends on the row before the first unchanged row, so end is inclusive.
                end = i - 1;
                diffModel.addBlock(leftStart, leftSize, rightStart, rightSize,
                                   start, end, currentType);
                // The block's index, counted by diffCount, goes with its inclusive line range to
                // both highlighters, so each side marks the same rows under the same number.
                leftHighlighter.highlightLines(diffCount, start, end);
                rightHighlighter.highlightLines(diffCount, start, end);
                diffCount++;
              }
            }
            currentType = thisType;
          }
          // The last row gets no trailing newline, so each document ends exactly at its final
          // line, while the size below still adds one for that row.
          if (i < leftLines.length - 1) {
            leftBuffer.append(leftLines[i] + "\n");
            rightBuffer.append(rightLines[i] + "\n");
          }
          else {
            leftBuffer.append(leftLines[i]);
            rightBuffer.append(rightLines[i]);
          }
          // Sizes add one for a newline on every row, matching the appended text on every row
          // except the last.
          leftSize += leftLines[i].length() + 1;
          rightSize += rightLines[i].length() + 1;
        }
        // The final run is never flushed inside the loop, so it is inserted here with the same
        // mapping from type to style.
        Style thisStyle = null;
        switch (currentType) {
          case 0:
            thisStyle = normalStyle;
            break;
          case 1:
            thisStyle = addedStyle;
            break;
          case 2:
            thisStyle = deletedStyle;
            break;
          case 3:
            thisStyle = modifiedStyle;
            break;
          default:
            thisStyle = noneStyle;
            break;
        }
        leftDocument.insertString(leftDocument.getLength(), leftBuffer.toString(), thisStyle);
        rightDocument.insertString(rightDocument.getLength(), rightBuffer.toString(), thisStyle);
        // When the rows end inside a change there was no return to type 0 to record the block, so
        // it is closed here at the last row.
        if (currentType != 0) {
          end = leftLines.length - 1;
          diffModel.addBlock(leftStart, leftSize, rightStart, rightSize,
                             start, end, currentType);
          leftHighlighter.highlightLines(diffCount, start, end);
          rightHighlighter.highlightLines(diffCount, start, end);
        }
      }
    }
    catch (Exception ex) {
      // A BadLocationException from insertString or any other Exception in the comparison is
      // printed, and the method carries on, so the carets, labels and navigation below are still
      // reset.
      ex.printStackTrace();
    }
    // Selecting the empty range at 0 puts both carets at the top; a caret already there fires no
    // caret event, so the line label is also set directly below.
    leftPane.select(0, 0);
    rightPane.select(0, 0);
    overviewBar.repaint();
    // No block is selected until the posted task below calls gotoDiff(0).
    resetDiffIndex();
    int p0 = leftPane.getCaretPosition();
    Element root = leftPane.getDocument().getDefaultRootElement();
    // getElementIndex gives the zero-based paragraph under the caret, so the label starts at 1,
    // followed by the aligned row count.
    lineLabel.setText(Messages.getMessage("Line_colon_") + (root.getElementIndex(p0) + 1)
                      + "/" + diffModel.getSelected());
    // Posted behind the events already queued, such as the revalidation the inserts cause, so
    // gotoDiff reads the scroll bar maximum for the new text; with no blocks, including two empty
    // inputs, it resets the count label and reports the files as identical.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (diffModel.getBlockCount() == 0) {
          diffCountLabel.setText(Messages.getMessage("Difference_colon_0_0"));
          JOptionPane.showMessageDialog(DiffWindow.this, Messages.getMessage("The_two_files_are_identical_"),
                                        Messages.getMessage("Compare_Files"), JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          gotoDiff(0);
        }
      }
    });
  }

  /**
   * Sets the name shown above the left pane.
   *
   * @param fileName String
   */
  public void setLeftName(String fileName) {
    // The [1] and [2] prefixes match the placeholders set in initUi and tell the left and right
    // files apart.
    leftNameLabel.setText("[1] " + fileName);
  }

  /**
   * Sets the name shown above the right pane.
   *
   * @param fileName String
   */
  public void setRightName(String fileName) {
    rightNameLabel.setText("[2] " + fileName);
  }

  /**
   * Sets the size of the left file, in bytes.
   *
   * @param length long
   */
  public void setLeftSize(long length) {
    // The label shows the fixed size prefix followed by the text FileUtil.formatSize gives for the
    // byte count, replacing any earlier value.
    leftSizeLabel.setText(Messages.getMessage("Size_colon_") + FileUtil.formatSize(length));
  }

  /**
   * Sets the size of the right file, in bytes.
   *
   * @param length long
   */
  public void setRightSize(long length) {
    rightSizeLabel.setText(Messages.getMessage("Size_colon_") + FileUtil.formatSize(length));
  }

  /**
   * Sets the last modification time of the left file, in milliseconds.
   *
   * @param date long
   */
  public void setLeftModified(long date) {
    // Takes milliseconds, the unit File.lastModified returns, and shows Clock.formatTime's text
    // after the prefix.
    leftModifiedLabel.setText(Messages.getMessage("Modified_colon_") + Clock.formatTime(date));
  }

  /**
   * Sets the last modification time of the right file, in milliseconds.
   *
   * @param date long
   */
  public void setRightModified(long date) {
    rightModifiedLabel.setText(Messages.getMessage("Modified_colon_") + Clock.formatTime(date));
  }

  void exitMenuItem_actionPerformed(ActionEvent e) {
    // Ends the JVM at once, the same outcome as closing the frame with EXIT_ON_CLOSE.
    System.exit(0);
  }

  void aboutMenuItem_actionPerformed(ActionEvent e) {
    // Centres the dialog on the frame: x is half the spare width plus the frame's left edge, so an
    // 800-wide frame at x 100 with a 300-wide dialog gives 350; a negative result is clamped to 0.
    AboutDialog aboutDlg = new AboutDialog(this);
    Dimension dialogSize = aboutDlg.getPreferredSize();
    Dimension frameSize = this.getSize();
    Point loc = this.getLocation();
    int x = (frameSize.width - dialogSize.width) / 2 + loc.x;
    int y = (frameSize.height - dialogSize.height) / 2 + loc.y;
    if (x < 0) {
      x = 0;
    }
    if (y < 0) {
      y = 0;
    }
    aboutDlg.setLocation(x, y);
    // Modal, so setVisible blocks here until the dialog is closed.
    aboutDlg.setModal(true);
    aboutDlg.pack();
    aboutDlg.setVisible(true);
  }

  /**
   * A background load starts only on OK; cancelling keeps the current paths and comparison.
   */
  public void onOpenFiles(ActionEvent e) {
    if (fileSelector.showDialog() == JOptionPane.OK_OPTION) {
      leftPath = fileSelector.getFile1Path();
      rightPath = fileSelector.getFile2Path();
      // Reading happens on the worker so that the event thread stays free to show the loading
      // dialog.
      LoadDocumentThread loadThread = new LoadDocumentThread(leftPath, rightPath);
      loadThread.start();
    }
  }

  /**
   * Called after every new comparison so navigation starts again from no selection.
   */
  private void resetDiffIndex() {
    currentDiff = -1;
    updateNavigationButtons();
  }

  /**
   * First and previous are enabled only when a block precedes the selection, next and last only
   * when one follows; with currentDiff at -1 everything is enabled so any button can pick a
   * starting block, and with no blocks everything is disabled.
   */
  private void updateNavigationButtons() {
    if (diffModel.getBlockCount() == 0) { //no differences
      firstDiffButton.setEnabled(false);
      prevDiffButton.setEnabled(false);
      currentButton.setEnabled(false);
      nextDiffButton.setEnabled(false);
      lastDiffButton.setEnabled(false);
      firstItem.setEnabled(false);
      previousItem.setEnabled(false);
      currentItem.setEnabled(false);
      nextItem.setEnabled(false);
      lastItem.setEnabled(false);
    }
    else if (currentDiff == -1) { //no difference selected yet
      firstDiffButton.setEnabled(true);
      prevDiffButton.setEnabled(true);
      currentButton.setEnabled(true);
      nextDiffButton.setEnabled(true);
      lastDiffButton.setEnabled(true);
      firstItem.setEnabled(true);
      previousItem.setEnabled(true);
      currentItem.setEnabled(true);
      nextItem.setEnabled(true);
      lastItem.setEnabled(true);
    }
    else if (currentDiff == 0 && currentDiff == diffModel.getBlockCount() - 1) { //only one difference
      firstDiffButton.setEnabled(false);
      prevDiffButton.setEnabled(false);
      currentButton.setEnabled(true);
      nextDiffButton.setEnabled(false);
      lastDiffButton.setEnabled(false);
      firstItem.setEnabled(false);
      previousItem.setEnabled(false);
      currentItem.setEnabled(true);
      nextItem.setEnabled(false);
      lastItem.setEnabled(false);
    }
    else if (currentDiff == 0) { //the first difference is selected
      firstDiffButton.setEnabled(false);
      prevDiffButton.setEnabled(false);
      currentButton.setEnabled(true);
      nextDiffButton.setEnabled(true);
      lastDiffButton.setEnabled(true);
      firstItem.setEnabled(false);
      previousItem.setEnabled(false);
      currentItem.setEnabled(true);
      nextItem.setEnabled(true);
      lastItem.setEnabled(true);
    }
    else if (currentDiff == diffModel.getBlockCount() - 1) {
      firstDiffButton.setEnabled(true);
      prevDiffButton.setEnabled(true);
      currentButton.setEnabled(true);
      nextDiffButton.setEnabled(false);
      lastDiffButton.setEnabled(false);
      firstItem.setEnabled(true);
      previousItem.setEnabled(true);
      currentItem.setEnabled(true);
      nextItem.setEnabled(false);
      lastItem.setEnabled(false);
    }
    else {
      firstDiffButton.setEnabled(true);
      prevDiffButton.setEnabled(true);
      currentButton.setEnabled(true);
      nextDiffButton.setEnabled(true);
      lastDiffButton.setEnabled(true);
      firstItem.setEnabled(true);
      previousItem.setEnabled(true);
      currentItem.setEnabled(true);
      nextItem.setEnabled(true);
      lastItem.setEnabled(true);
    }
  }

  private void gotoDiff(int i) {
    // Out-of-range requests stop at an end: nextDiff on the last of 5 blocks asks for 5 and stays
    // at index 4.
    if (i < 0) {
      currentDiff = 0;
    }
    else if (i > diffModel.getBlockCount() - 1) {
      currentDiff = diffModel.getBlockCount() - 1;
    }
    else {
      currentDiff = i;
    }
    //scroll so that the first line of the difference is in the middle of the view
    leftScroll.getVerticalScrollBar().setValue(leftScroll.getVerticalScrollBar().getMaximum()
                                               * diffModel.getFirstLine(currentDiff)
                                               / (diffModel.getSelected() != 0 ? diffModel.getSelected() : 1) -
                                               leftScroll.getVerticalScrollBar().getVisibleAmount() / 2);
    // The count label is one-based, so index 0 of 3 blocks reads 1/3.
    diffCountLabel.setText(Messages.getMessage("Difference_colon_") +
                           (currentDiff + 1) + "/" +
                           diffModel.getBlockCount());
    // Must come after currentDiff is set, because every enabled state is derived from it.
    updateNavigationButtons();
    leftPane.repaint();
    rightPane.repaint();
    return;
  }

  public int getCurrentDiff() {
    return currentDiff;
  }

  public void firstDiff(ActionEvent e) {
    gotoDiff(0);
  }

  /**
   * From -1, the state with no selection, this asks for -2, which gotoDiff turns into block 0.
   */
  public void prevDiff(ActionEvent e) {
    gotoDiff(currentDiff - 1);
  }

  /**
   * Scrolls back to the selected block; from -1 the request clamps to block 0.
   */
  public void currentDiff(ActionEvent e) {
    gotoDiff(currentDiff);
  }

  /**
   * From -1 this asks for 0, so the first press selects the first block.
   */
  public void nextDiff(ActionEvent e) {
    gotoDiff(currentDiff + 1);
  }

  public void lastDiff(ActionEvent e) {
    gotoDiff(diffModel.getBlockCount() - 1);
  }

  /**
   * The menu handlers only forward to the toolbar handlers, so both routes behave the same.
   */
  public void onFirstDiffMenu(ActionEvent e) {
    firstDiff(e);
  }

  public void onPrevDiffMenu(ActionEvent e) {
    prevDiff(e);
  }

  public void onCurrentDiffMenu(ActionEvent e) {
    currentDiff(e);
  }

  public void onNextDiffMenu(ActionEvent e) {
    nextDiff(e);
  }

  public void onLastDiffMenu(ActionEvent e) {
    lastDiff(e);
  }

  /**
   * Shows or hides the size and date rows of both headers together, and uses a larger top margin
   * for the overview bar while they are shown.
   */
  public void toggleDetails(ActionEvent e) {
    if (detailsToggle.isSelected()) {
      overviewBar.setTopMargin(72);
      leftInfoPanel.setVisible(true);
      rightInfoPanel.setVisible(true);
    }
    else {
      overviewBar.setTopMargin(42);
      leftInfoPanel.setVisible(false);
      rightInfoPanel.setVisible(false);
    }
  }

  /**
   * Lets the user select two files and loads them.
   *
   * @param actionEvent ActionEvent
   */
  public void reloadFiles(ActionEvent actionEvent) {
    // Same flow as onOpenFiles: paths are stored and a worker loads them only when the selector
    // returns OK.
    if (fileSelector.showDialog() == JOptionPane.OK_OPTION) {
      leftPath = fileSelector.getFile1Path();
      rightPath = fileSelector.getFile2Path();
      LoadDocumentThread loadThread = new LoadDocumentThread(leftPath, rightPath);
      loadThread.start();
    }
  }

  /**
   * Moves the caret to the start of a line.
   *
   * @param pane JTextPane
   * @param lineNumber int line number, the first line is 1; values below 1 mean line 1 and values
   * past the end mean the last line
   */
  public void gotoLine(JTextPane pane, int lineNumber) {
    Element root = pane.getDocument().getDefaultRootElement();
    int index = Math.max(lineNumber, 1);
    index = Math.min(index, root.getElementCount());
    Element lineElement = root.getElement(index - 1);
    int startOffset = lineElement.getStartOffset();
    pane.setCaretPosition(startOffset);
  }

  /**
   * Searches the focused document for the given text, starting at the caret.
   *
   * @param lookupText String
   * @param forward boolean
   * @param caseSensitive boolean
   */
  public void findText(String lookupText, boolean forward, boolean caseSensitive) {
    // Settings are stored before anything else so that Find Next repeats this search even when it
    // fails.
    lastSearchText = lookupText;
    searchForward = forward;
    searchCaseSensitive = caseSensitive;
    // Case-insensitive searches lowercase both the pattern and the text, so plain indexOf and
    // lastIndexOf can compare them.
    String searchStr = lookupText;
    if (!caseSensitive) {
      searchStr = lookupText.toLowerCase();
    }
    // Forward searches the text from the caret to the end, backward the text from the start up to
    // the caret; while neither pane has had focus, text stays null.
    String text = null; //text to search in
    if (leftFocused) {
      if (forward) {
        try {
          text = leftPane.getDocument().getText(leftPane.getCaretPosition(),
                                                leftPane.getDocument().getLength() -
                                                leftPane.getCaretPosition()
              );
        }
        catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
      else {
        try {
          text = leftPane.getDocument().getText(0, leftPane.getCaretPosition());
        }
        catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
    }
    else if (rightFocused) {
      if (forward) {
        try {
          text = rightPane.getDocument().getText(rightPane.getCaretPosition(),
                                                 rightPane.getDocument().getLength() -
                                                 rightPane.getCaretPosition()
              );
        }
        catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
      else {
        try {
          text = rightPane.getDocument().getText(0, rightPane.getCaretPosition());
        }
        catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
    }
    // An empty slice, with the caret at the end going forward or at the start going backward, is
    // reported as not found without searching.
    if (text == null || text.length() == 0) {
      JOptionPane
          .showMessageDialog(this, Messages.getMessage("Cannot_find_") + "'" + lastSearchText + "'",
                             Messages.getMessage("Find"), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    if (!caseSensitive) {
      text = text.toLowerCase();
    }
    if (forward) {
      // The index is relative to the slice, so the caret offset is added back: caret 10 and "foo"
      // found at 5 select 15 to 18, and select leaves the caret at 18, so the next forward search
      // begins after this match.
      int search = text.indexOf(searchStr);
      if (search >= 0) {
        if (leftFocused) {
          int position = leftPane.getCaretPosition();
          leftPane.select(position + search, position + search + searchStr.length());
        }
        else if (rightFocused) {
          int position = rightPane.getCaretPosition();
          rightPane.select(position + search, position + search + searchStr.length());
        }
      }
      else {
        JOptionPane
            .showMessageDialog(this, Messages.getMessage("Cannot_find_") + "'" + lastSearchText + "'",
                               Messages.getMessage("Find"), JOptionPane.INFORMATION_MESSAGE);
      }
    }
    else {
      // The slice begins at offset 0, so the index is already a document offset, and the last
      // match in it is the nearest one before the caret.
      int search = text.lastIndexOf(searchStr);
      if (search >= 0) {
        if (leftFocused) {
          // Putting the caret at the match end and moving it to the start selects the match with
          // the caret at its start, so the next backward search stops before it.
          leftPane.setCaretPosition(search + searchStr.length());
          leftPane.moveCaretPosition(search);
        }
        else if (rightFocused) {
          rightPane.setCaretPosition(search + searchStr.length());
          rightPane.moveCaretPosition(search);
        }
      }
      else {
        JOptionPane
            .showMessageDialog(this, Messages.getMessage("Cannot_find_") + "'" + lastSearchText + "'",
                               Messages.getMessage("Find"), JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * isPopupTrigger is true on press on some platforms and on release on others, which is why both
   * mouse handlers of each pane call this.
   */
  private void showPopup(MouseEvent e) {
    if (e != null && e.isPopupTrigger()) {
      // Opens the menu at the click point inside whichever pane was clicked.
      popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  /**
   * Keeps the line label on the caret's one-based line over the aligned row count, and enables
   * both Copy items only while the left pane has a non-empty selection.
   */
  public void onLeftCaretMoved(CaretEvent e) {
    int p0 = leftPane.getCaretPosition();
    Element root = leftPane.getDocument().getDefaultRootElement();
    lineLabel.setText(Messages.getMessage("Line_colon_") + (root.getElementIndex(p0) + 1)
                      + "/" + diffModel.getSelected());
    String text = leftPane.getSelectedText();
    if (text != null && text.length() > 0) {
      copyPopupItem.setEnabled(true);
      copyItem.setEnabled(true);
    }
    else {
      copyPopupItem.setEnabled(false);
      copyItem.setEnabled(false);
    }
  }

  /**
   * Shares lineLabel and the Copy items with onLeftCaretMoved, so whichever pane's caret moved
   * last decides what they show.
   */
  public void onRightCaretMoved(CaretEvent e) {
    int p0 = rightPane.getCaretPosition();
    Element root = rightPane.getDocument().getDefaultRootElement();
    lineLabel.setText(Messages.getMessage("Line_colon_") + (root.getElementIndex(p0) + 1)
                      + "/" + diffModel.getSelected());
    String text = rightPane.getSelectedText();
    if (text != null && text.length() > 0) {
      copyPopupItem.setEnabled(true);
      copyItem.setEnabled(true);
    }
    else {
      copyPopupItem.setEnabled(false);
      copyItem.setEnabled(false);
    }
  }

  public void onLeftMouse(MouseEvent e) {
    showPopup(e);
  }

  public void onRightMouse(MouseEvent e) {
    showPopup(e);
  }

  public void onLeftMouseReleased(MouseEvent e) {
    showPopup(e);
  }

  public void onRightMouseReleased(MouseEvent e) {
    showPopup(e);
  }

  /**
   * Copies from the left pane when it was focused last and from the right pane in every other
   * case, including when neither pane has been focused yet.
   */
  public void copySelection(ActionEvent e) {
    String str = null;
    if (leftFocused) {
      str = leftPane.getSelectedText();
    }
    else {
      str = rightPane.getSelectedText();
    }
    StringSelection ss = new StringSelection(str);
    // The clipboard owner is null, so no notice comes back when another application replaces the
    // contents.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
  }

  public void onCopyMenu(ActionEvent e) {
    copySelection(e);
  }

  /**
   * Opens the line dialog centred over the focused side's panel and moves that pane's caret;
   * nothing happens while neither pane has been focused. getLocationOnScreen needs the panel to be
   * showing, which holds while the window is visible.
   */
  public void onGoToLine(ActionEvent e) {
    if (leftFocused) {
      GoToLineDialog dlg = new GoToLineDialog(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = leftPanel.getSize();
      Point loc = leftPanel.getLocationOnScreen();
      dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x,
                      (frmSize.height - dlgSize.height) / 2 + loc.y);
      dlg.setModal(true);
      dlg.pack();
      dlg.setVisible(true);
      // Only an OK result moves the caret; gotoLine clamps numbers outside the document.
      if (dlg.getResult() == JOptionPane.OK_OPTION) {
        gotoLine(leftPane, dlg.getLineNumber());
      }
    }
    else if (rightFocused) {
      GoToLineDialog dlg = new GoToLineDialog(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = rightPanel.getSize();
      Point loc = rightPanel.getLocationOnScreen();
      dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x,
                      (frmSize.height - dlgSize.height) / 2 + loc.y);
      dlg.setModal(true);
      dlg.pack();
      dlg.setVisible(true);
      if (dlg.getResult() == JOptionPane.OK_OPTION) {
        gotoLine(rightPane, dlg.getLineNumber());
      }
    }
  }

  /**
   * Only these two handlers change the flags, so they keep naming the last focused pane while
   * focus sits in a menu or dialog.
   */
  public void onLeftFocus(FocusEvent e) {
    leftFocused = true;
    rightFocused = false;
    leftHeader.setBackground(activeColor);
    rightHeader.setBackground(inactiveColor);
  }

  public void onRightFocus(FocusEvent e) {
    leftFocused = false;
    rightFocused = true;
    leftHeader.setBackground(inactiveColor);
    rightHeader.setBackground(activeColor);
  }

  /**
   * Centres the find dialog on the frame with the same arithmetic and clamping as the About
   * dialog, and fills in the last search text.
   */
  public void onFind(ActionEvent e) {
    FindDialog dlg = new FindDialog(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    int x = (frmSize.width - dlgSize.width) / 2 + loc.x;
    int y = (frmSize.height - dlgSize.height) / 2 + loc.y;
    if (x < 0) {
      x = 0;
    }
    if (y < 0) {
      y = 0;
    }
    dlg.setLocation(x, y);
    dlg.setFindText(lastSearchText);
    dlg.pack();
    dlg.setVisible(true);
  }

  /**
   * Repeats the stored search from the current caret position; does nothing before the first find.
   */
  public void onFindNext(ActionEvent e) {
    if (lastSearchText != null) {
      findText(lastSearchText, searchForward, searchCaseSensitive);
    }
  }

  /**
   * Thread loading the two files.
   */
  class LoadDocumentThread
      extends Thread {
    /**
     * The worker keeps its own copies of the paths, so a later change to the window's leftPath or
     * rightPath does not affect a load already running.
     */
    String leftPath;
    String rightPath;

    public LoadDocumentThread(String left, String right) {
      setName("LoadDocumentThread");
      leftPath = left;
      rightPath = right;
      // Runs one step below normal priority so reading large files gives way to the event thread.
      setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Posts its Swing work to the event thread in order: show the loading dialog, then either the
     * comparison with its file labels or an error message, then hide the dialog. Posted tasks run
     * in posting order, so the final hide comes after the result. Only the file reading runs on
     * this thread.
     */
    public void run() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          loadingIndicator.showCentered();
        }
      });
      try {
        // The File objects are final so the posted task can read each file's length and date on
        // the event thread after the lines were read.
        final File left = new File(leftPath);
        final File right = new File(rightPath);
        final String[] leftLines = LineDiff.readLinesFromFile(left, false);
        final String[] rightLines = LineDiff.readLinesFromFile(right, false);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // showDiff runs first, and then the name, size and date labels are filled from the
            // same File objects.
            showDiff(leftLines, rightLines);
            setLeftName(leftPath);
            setLeftSize(left.length());
            setLeftModified(left.lastModified());
            setRightName(rightPath);
            setRightSize(right.length());
            setRightModified(right.lastModified());
          }
        });
      }
      catch (final LineTooLongException ex) {
        // The indicator is hidden before the modal error box opens, so the message is not shown
        // under it; the final posted task hides it a second time.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            loadingIndicator.hideDialog();
            JOptionPane.showMessageDialog(DiffWindow.this,
                                          Messages.getMessage("File_open_failed_colon_") +
                                          ex.toString(),
                                          Messages.getMessage("error"),
                                          JOptionPane.ERROR_MESSAGE);
          }
        });
        ex.printStackTrace();
      }
      catch (final TooManyLinesException ex) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            loadingIndicator.hideDialog();
            JOptionPane.showMessageDialog(DiffWindow.this,
                                          Messages.getMessage("File_open_failed_colon_") +
                                          ex.toString(),
                                          Messages.getMessage("error"),
                                          JOptionPane.ERROR_MESSAGE);
          }
        });
        ex.printStackTrace();
      }
      // Reached after success or after either of the two caught failures.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          loadingIndicator.hideDialog();
        }
      });
    }
  }

  /**
   * Reloads the last chosen pair without the selector, after checking that both paths are set and
   * both files exist, and reports the first problem it finds.
   */
  public void onCompare(ActionEvent actionEvent) {
    if (leftPath == null || rightPath == null) {
      JOptionPane.showMessageDialog(DiffWindow.this,
                                    Messages.getMessage("No_files_have_been_selected_"),
                                    Messages.getMessage("No_Files_Selected"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    // The left file is checked first, and each failed check returns before the next one is made.
    File leftFile = new File(leftPath);
    File rightFile = new File(rightPath);
    if (!leftFile.exists()) {
      JOptionPane.showMessageDialog(DiffWindow.this,
                                    Messages.getMessage("File_") + leftPath +
                                    Messages.getMessage("_does_not_exist_"),
                                    Messages.getMessage("File_Not_Exist"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (!rightFile.exists()) {
      JOptionPane.showMessageDialog(DiffWindow.this,
                                    Messages.getMessage("File_") + rightPath +
                                    Messages.getMessage("_does_not_exist_"),
                                    Messages.getMessage("File_Not_Exist"),
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    LoadDocumentThread loadThread = new LoadDocumentThread(leftPath, rightPath);
    loadThread.start();
  }

  /**
   * Copies the left bar's value to the right bar; setting a bar to the value it already holds
   * fires no event, so the right listener's copy back ends the exchange.
   */
  class DiffWindow_leftVertical_adjustmentAdapter
      implements java.awt.event.AdjustmentListener {
    public DiffWindow_leftVertical_adjustmentAdapter() {
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
      int position = leftScroll.getVerticalScrollBar().getValue();
      rightScroll.getVerticalScrollBar().setValue(position);
    }
  }

  /**
   * Mirror of the left listener, so scrolling either pane moves both to the same vertical offset.
   */
  class DiffWindow_rightVertical_adjustmentAdapter
      implements java.awt.event.AdjustmentListener {
    public DiffWindow_rightVertical_adjustmentAdapter() {
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
      int position = rightScroll.getVerticalScrollBar().getValue();
      leftScroll.getVerticalScrollBar().setValue(position);
    }
  }

  class DiffWindow_leftHorizontal_adjustmentAdapter
      implements java.awt.event.AdjustmentListener {
    public DiffWindow_leftHorizontal_adjustmentAdapter() {
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
    }
  }

  class DiffWindow_rightHorizontal_adjustmentAdapter
      implements java.awt.event.AdjustmentListener {
    public DiffWindow_rightHorizontal_adjustmentAdapter() {
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
    }
  }
}
