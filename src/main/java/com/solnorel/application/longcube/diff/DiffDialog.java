/*
 * Shows two texts side by side in a modal Swing dialog, colours each row by the change type
 * LineDiff reports, and lets the user step through differences, search and copy. Files are read
 * either on the caller's thread through compareFiles or on a DocumentLoader thread through
 * startComparison, and both paths end in compareLines. compareLines fills the two styled
 * documents, records each changed run of rows in the shared DiffBlockList and passes each run's
 * row range to both LineHighlighters. The overview bar, the navigation methods and the status
 * labels all read that block list, so it must be filled before gotoDifference runs. Paired
 * vertical scroll listeners keep both panes at the same scroll value, and focus handlers decide
 * which pane find, copy and go-to-line act on.
 */
package com.solnorel.application.longcube.diff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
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
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import com.solnorel.ui.PathLabel;

/**
 * The dialog is modal and disposes itself on close; each listener object created in initUi is
 * given this instance.
 */
public class DiffDialog extends JDialog {
  /**
   * The same list is given to overviewBar below, so clearing and refilling it in compareLines
   * changes what the bar draws after its repaint.
   */
  DiffBlockList differences = new DiffBlockList();
  /**
   * Index of the selected difference block, or -1 when none is selected; gotoDifference clamps it
   * into the block range and updateButtonStates reads it.
   */
  int currentDiff = -1;
  String leftPath = null;
  String rightPath = null;
  /**
   * The focus handlers set at most one of these two flags. Both stay false until a pane first
   * gains focus, and until then find reports no match and go-to-line does nothing.
   */
  boolean leftFocused = false;
  boolean rightFocused = false;
  /**
   * findText stores the query here, together with its direction and case rule, so findNext can
   * repeat it; null means no search has run yet.
   */
  String searchText = null;
  boolean searchCaseSensitive = false;
  boolean searchForward = true;
  boolean maximized = false;
  /**
   * toggleMaximize overwrites these from the dialog's actual bounds before any restore reads them.
   */
  Point restoreLocation = new Point(0, 0);
  int restoreWidth = 800;
  int restoreHeight = 600;
  /**
   * Icons are resolved relative to this class's package on the classpath.
   */
  ImageIcon maximizeIcon = new ImageIcon(DiffDialog.class.getResource("img/win_maximize.png"));
  ImageIcon restoreIcon = new ImageIcon(DiffDialog.class.getResource("img/win_restore.png"));
  ImageIcon detailsIcon = new ImageIcon(DiffDialog.class.getResource("img/details.png"));
  ImageIcon logoIcon = new ImageIcon(DiffDialog.class.getResource("img/diff_logo32.png"));
  /**
   * DocumentLoader shows this indicator while reading files and hides it when loading ends.
   */
  ProgressDialog loadingIndicator = new ProgressDialog(this);

  JPanel contentPane;
  BorderLayout contentLayout = new BorderLayout();
  JToolBar navToolBar = new JToolBar();
  JToolBar maximizeToolBar = new JToolBar();
  JLabel statusLabel = new JLabel();
  JSplitPane splitPane = new JSplitPane();
  JScrollPane leftScroll = new JScrollPane();
  JScrollPane rightScroll = new JScrollPane();
  JPanel leftHolder = new JPanel();
  JPanel rightHolder = new JPanel();
  /**
   * Both documents share this style context, so the named styles added in initStyles are usable in
   * each.
   */
  StyleContext styleContext = new StyleContext();
  Style noneStyle = null;
  Style normalStyle = null;
  Style addedStyle = null;
  Style deletedStyle = null;
  Style modifiedStyle = null;
  /**
   * The panes are built on these documents, so compareLines can insert styled runs directly into
   * the documents.
   */
  DefaultStyledDocument leftDocument = new DefaultStyledDocument(styleContext);
  DefaultStyledDocument rightDocument = new DefaultStyledDocument(styleContext);
  JTextPane leftPane = new JTextPane(leftDocument);
  JTextPane rightPane = new JTextPane(rightDocument);
  /**
   * Each highlighter is installed on its pane in initUi, and compareLines gives it the row range
   * of every difference block.
   */
  LineHighlighter leftHighlighter = new LineHighlighter(this, leftPane, new Color(255, 255, 128));
  LineHighlighter rightHighlighter = new LineHighlighter(this, rightPane, new Color(255, 255, 128));
  BorderLayout leftLayout = new BorderLayout();
  BorderLayout rightLayout = new BorderLayout();
  /**
   * The bar is built on the block list that compareLines fills; compareLines repaints it after
   * each comparison.
   */
  DiffMapPanel overviewBar = new DiffMapPanel(differences);
  JPanel leftPanel = new JPanel();
  JPanel rightPanel = new JPanel();
  BorderLayout leftPanelLayout = new BorderLayout();
  BorderLayout rightPanelLayout = new BorderLayout();
  PathLabel leftLabel = new PathLabel();
  PathLabel rightLabel = new PathLabel();
  JButton firstButton = new JButton();
  JButton previousButton = new JButton();
  JButton nextButton = new JButton();
  JButton lastButton = new JButton();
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
  JToggleButton detailsToggle = new JToggleButton();
  JButton maximizeButton = new JButton();
  JPanel toolBarPanel = new JPanel();
  BorderLayout toolBarLayout = new BorderLayout();
  Border toolBarBorder = BorderFactory.createEmptyBorder(0, 5, 0, 5);
  JButton currentButton = new JButton();
  JPanel statusPanel = new JPanel();
  BorderLayout statusLayout = new BorderLayout();
  JPanel statusRightPanel = new JPanel();
  FlowLayout statusFlowLayout = new FlowLayout();
  JLabel differenceLabel = new JLabel();
  JLabel lineLabel = new JLabel();
  Border spareBevelBorder = BorderFactory.createBevelBorder(1,
          Color.white, SystemColor.control, SystemColor.control,
          new Color(165, 163, 151));
  Border spareBevelBorder2 = BorderFactory.createBevelBorder(1,
          Color.white, SystemColor.control, SystemColor.control,
          new Color(165, 163, 151));
  Border leftStatusBorder = BorderFactory.createCompoundBorder(
          BorderFactory.createBevelBorder(1,
          Color.white, SystemColor.control, SystemColor.control,
          new Color(165, 163, 151)), BorderFactory.createEmptyBorder(0, 3, 0, 3));
  Border rightStatusBorder = BorderFactory.createCompoundBorder(
          BorderFactory.createBevelBorder(1,
          Color.white, SystemColor.control, SystemColor.control,
          new Color(165, 163, 151)), BorderFactory.createEmptyBorder(0, 3, 0, 3));
  Border statusPanelBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
  Border leftPaneBorder = BorderFactory.createEmptyBorder(3, 10, 3, 5);
  Border rightPaneBorder = BorderFactory.createEmptyBorder(3, 10, 3, 5);
  /**
   * A popup with a single copy entry, raised from mouse events on either pane and enabled or
   * disabled together with the menu copy item.
   */
  private JPopupMenu contextMenu = new JPopupMenu();
  private JMenuItem contextCopyItem = new JMenuItem();
  JMenuBar menuBar = new JMenuBar();
  JMenu fileMenu = new JMenu();
  JMenuItem closeItem = new JMenuItem();
  JMenu helpMenu = new JMenu();
  JMenuItem aboutItem = new JMenuItem();
  JMenu editMenu = new JMenu();
  JMenuItem firstItem = new JMenuItem();
  JMenuItem nextItem = new JMenuItem();
  JMenuItem currentItem = new JMenuItem();
  JMenuItem previousItem = new JMenuItem();
  JMenuItem lastItem = new JMenuItem();
  JMenuItem copyItem = new JMenuItem();
  JMenuItem goToLineItem = new JMenuItem();
  JMenuItem findItem = new JMenuItem();
  JMenuItem findNextItem = new JMenuItem();
  /**
   * Header background for the focused side; inactiveColor marks the other side.
   */
  Color activeColor = new Color(0, 84, 227);
  Color inactiveColor = new Color(122, 150, 223);

  /**
   * Exceptions from initUi or pack are printed rather than passed to the caller, so a failure can
   * leave a partly built dialog.
   */
  public DiffDialog(Frame frame) {
    super(frame, Messages.getMessage("SimpleDiff"), true);
    try {
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      initUi();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Same set-up as the Frame constructor, for use over another dialog.
   */
  public DiffDialog(Dialog dialog) {
    super(dialog, Messages.getMessage("SimpleDiff"), true);
    try {
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      initUi();
      pack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Component initialization.
   *
   * @throws Exception
   */
  private void initUi() throws Exception {
    setIconImage(logoIcon.getImage());
    // The cast holds because a JDialog's default content pane is a JPanel.
    contentPane = (JPanel)this.getContentPane();
    contentPane.setLayout(contentLayout);
    // pack in the constructors sizes the dialog from this 800 by 600 preferred size.
    contentPane.setPreferredSize(new Dimension(800, 600));
    setTitle(Messages.getMessage("SimpleDiff"));
    statusLabel.setText("");
    // The highlighters are installed before any text arrives, so compareLines can hand them row
    // ranges straight away.
    leftPane.setHighlighter(leftHighlighter);
    leftPane.setBorder(leftPaneBorder);
    leftPane.setText("");
    leftPane.addFocusListener(new DiffViewerFocusListenerA(this));
    leftPane.addMouseListener(new DiffViewerMouseListenerAB(this));
    leftPane.addCaretListener(new DiffViewerCaretListenerA(this));
    leftHolder.setLayout(leftLayout);
    rightHolder.setLayout(rightLayout);
    rightPane.setHighlighter(rightHighlighter);
    rightPane.setBorder(rightPaneBorder);
    rightPane.setText("");
    rightPane.addFocusListener(new DiffViewerFocusListenerB(this));
    rightPane.addMouseListener(new DiffViewerMouseListenerCD(this));
    rightPane.addCaretListener(new DiffViewerCaretListenerB(this));
    splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    leftPanel.setLayout(leftPanelLayout);
    rightPanel.setLayout(rightPanelLayout);
    leftLabel.setFont(new java.awt.Font(com.solnorel.application.longcube.Messages.getMessage("default_font_name"), Font.BOLD, 11));
    leftLabel.setForeground(Color.white);
    leftLabel.setText("[1]");
    leftLabel.setPreferredSize(new Dimension(10, 16));
    rightLabel.setFont(new java.awt.Font(com.solnorel.application.longcube.Messages.getMessage("default_font_name"), Font.BOLD, 11));
    rightLabel.setForeground(Color.white);
    rightLabel.setText("[2]");
    rightLabel.setPreferredSize(new Dimension(10, 16));
    // Neither toolbar can be dragged. The toolbar buttons cannot take focus, so clicking them
    // leaves keyboard focus on the text pane and keeps leftFocused or rightFocused as they were.
    navToolBar.setFloatable(false);
    maximizeToolBar.setFloatable(false);
    firstButton.setFocusable(false);
    firstButton.setToolTipText(Messages.getMessage("First_Difference"));
    firstButton.setIcon(new ImageIcon(DiffDialog.class.getResource("img/arrow_first.png")));
    firstButton.setText("");
    firstButton.addActionListener(new DiffViewerActionListenerC(this));
    previousButton.setFocusable(false);
    previousButton.setToolTipText(Messages.getMessage("Previous_Difference"));
    previousButton.setIcon(new ImageIcon(DiffDialog.class.getResource("img/arrow_previous.png")));
    previousButton.setText("");
    previousButton.addActionListener(new ActionRelayD(this));
    currentButton.setFocusable(false);
    currentButton.addActionListener(new DiffViewerActionListenerE(this));
    currentButton.setToolTipText(Messages.getMessage("Current_Difference"));
    currentButton.setIcon(new ImageIcon(DiffDialog.class.getResource("img/curr_diff.png")));
    currentButton.setText("");
    nextButton.setFocusable(false);
    nextButton.setToolTipText(Messages.getMessage("Next_Difference"));
    nextButton.setIcon(new ImageIcon(DiffDialog.class.getResource("img/arrow_next.png")));
    nextButton.setText("");
    nextButton.addActionListener(new ActionRelayF(this));
    lastButton.setFocusable(false);
    lastButton.setToolTipText(Messages.getMessage("Last_Difference"));
    lastButton.setIcon(new ImageIcon(DiffDialog.class.getResource("img/arrow_last.png")));
    lastButton.setText("");
    lastButton.addActionListener(new ActionRelayG(this));
    leftHeader.setLayout(leftHeaderLayout);
    rightHeader.setLayout(rightHeaderLayout);
    // The left header starts in the active colour, even though neither focus flag is set yet.
    rightHeader.setBackground(inactiveColor);
    rightHeader.setBorder(rightHeaderBorder);
    leftHeader.setBackground(activeColor);
    leftHeader.setBorder(leftHeaderBorder);
    leftInfoPanel.setLayout(leftInfoLayout);
    // Two rows hold size and modified date; they stay hidden until the details toggle is selected.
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
    detailsToggle.setText("");
    detailsToggle.setIcon(detailsIcon);
    detailsToggle.setFocusable(false);
    detailsToggle.setToolTipText(Messages.getMessage("Show_File_Size_and_Modified_Date"));
    detailsToggle.setSelected(false);
    detailsToggle.addActionListener(new DiffViewerActionListenerM(this));
    maximizeButton.setText("");
    maximizeButton.setIcon(maximizeIcon);
    maximizeButton.setFocusable(false);
    maximizeButton.setToolTipText(Messages.getMessage("Maximize"));
    maximizeButton.addActionListener(new ActionRelayN(this));
    // Scroll bars are always shown, so a viewport never changes height when its text becomes wider
    // or narrower, which keeps the two vertical scroll values comparable.
    leftScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    leftScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    leftScroll.setAutoscrolls(true);
    // One arrow click scrolls 8 pixels.
    leftScroll.getVerticalScrollBar().setUnitIncrement(8);
    rightScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    rightScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    rightScroll.setAutoscrolls(true);
    rightScroll.getVerticalScrollBar().setUnitIncrement(8);
    toolBarPanel.setLayout(toolBarLayout);
    toolBarPanel.setBorder(toolBarBorder);
    statusPanel.setLayout(statusLayout);
    statusRightPanel.setLayout(statusFlowLayout);
    statusFlowLayout.setHgap(2);
    statusFlowLayout.setVgap(0);
    differenceLabel.setBorder(leftStatusBorder);
    differenceLabel.setPreferredSize(new Dimension(150, 19));
    differenceLabel.setText(Messages.getMessage("Difference_colon_0_0"));
    lineLabel.setBorder(rightStatusBorder);
    lineLabel.setPreferredSize(new Dimension(150, 19));
    lineLabel.setText(Messages.getMessage("Line_colon_0_0"));
    statusPanel.setBorder(statusPanelBorder);
    this.setJMenuBar(menuBar);
    menuBar.add(fileMenu);
    fileMenu.setMnemonic('F');
    fileMenu.setText(Messages.getMessage("File"));
    closeItem.setMnemonic('C');
    closeItem.setText(Messages.getMessage("Close"));
    closeItem.addActionListener(new DiffViewerActionListenerA(this));
    fileMenu.add(closeItem);
    menuBar.add(editMenu);
    editMenu.setMnemonic('E');
    editMenu.setText(Messages.getMessage("Edit"));
    firstItem.setMnemonic('F');
    firstItem.setText(Messages.getMessage("First_Difference"));
    // Alt with Left, Up, Enter, Down and Right steps through the differences, alongside the
    // toolbar buttons.
    firstItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,  ActionEvent.ALT_MASK, false));
    firstItem.addActionListener(new DiffViewerActionListenerH(this));
    nextItem.setMnemonic('N');
    nextItem.setText(Messages.getMessage("Next_Difference"));
    nextItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, ActionEvent.ALT_MASK, false));
    nextItem.addActionListener(new DiffViewerActionListenerK(this));
    currentItem.setMnemonic('C');
    currentItem.setText(Messages.getMessage("Current_Difference"));
    currentItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ActionEvent.ALT_MASK, false));
    currentItem.addActionListener(new DiffViewerActionListenerJ(this));
    previousItem.setMnemonic('P');
    previousItem.setText(Messages.getMessage("Previous_Difference"));
    previousItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, ActionEvent.ALT_MASK, false));
    previousItem.addActionListener(new ActionRelayI(this));
    lastItem.setMnemonic('L');
    lastItem.setText(Messages.getMessage("Last_Difference"));
    lastItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.ALT_MASK, false));
    lastItem.addActionListener(new DiffViewerActionListenerL(this));
    copyItem.setText(Messages.getMessage("Copy"));
    copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false));
    copyItem.addActionListener(new DiffViewerActionListenerP(this));
    goToLineItem.setMnemonic('G');
    goToLineItem.setText(Messages.getMessage("Go_to_Line_"));
    goToLineItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK, false));
    goToLineItem.addActionListener(new DiffViewerActionListenerQ(this));
    findItem.setText(Messages.getMessage("Find_"));
    findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK, false));
    findItem.addActionListener(new DiffViewerActionListenerR(this));
    findNextItem.setMnemonic('N');
    findNextItem.setText(Messages.getMessage("Find_Next"));
    findNextItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, false));
    findNextItem.addActionListener(new DiffViewerActionListenerS(this));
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
    menuBar.add(helpMenu);
    helpMenu.setMnemonic('H');
    helpMenu.setText(Messages.getMessage("Help"));
    aboutItem.setMnemonic('A');
    aboutItem.setText(Messages.getMessage("About"));
    aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
    aboutItem.addActionListener(new DiffViewerActionListenerB(this));
    helpMenu.add(aboutItem);
    rightInfoPanel.setOpaque(false);
    leftInfoPanel.setOpaque(false);
    navToolBar.add(firstButton);
    navToolBar.add(previousButton);
    navToolBar.add(currentButton);
    navToolBar.add(nextButton);
    navToolBar.add(lastButton);
    navToolBar.add(new JSeparator(JSeparator.VERTICAL));
    navToolBar.add(detailsToggle);
    maximizeToolBar.add(maximizeButton);
    toolBarPanel.add(navToolBar, BorderLayout.WEST);
    toolBarPanel.add(maximizeToolBar, BorderLayout.EAST);
    contentPane.add(splitPane, BorderLayout.CENTER);
    // The overview bar runs down the east edge beside both panes, with a narrow preferred width of
    // 10 pixels.
    overviewBar.setPreferredSize(new Dimension(10, 20));
    contentPane.add(overviewBar, BorderLayout.EAST);
    // Each text pane sits inside a plain BorderLayout panel, so the viewport does not stretch it
    // to the visible width and long lines scroll horizontally instead of wrapping.
    leftScroll.getViewport().add(leftHolder);
    leftHolder.add(leftPane, BorderLayout.CENTER);
    splitPane.add(leftPanel, JSplitPane.LEFT);
    splitPane.add(rightPanel, JSplitPane.RIGHT);
    leftPanel.add(leftScroll, BorderLayout.CENTER);
    rightPanel.add(rightScroll, BorderLayout.CENTER);
    rightScroll.getViewport().add(rightHolder);
    rightHolder.add(rightPane, BorderLayout.CENTER);
    leftPanel.add(leftHeader, BorderLayout.NORTH);
    rightPanel.add(rightHeader, BorderLayout.NORTH);
    leftHeader.add(leftLabel, BorderLayout.NORTH);
    leftHeader.add(leftInfoPanel, BorderLayout.CENTER);
    leftInfoPanel.add(leftSizeLabel, null);
    leftInfoPanel.add(leftModifiedLabel, null);
    rightHeader.add(rightLabel, BorderLayout.NORTH);
    rightHeader.add(rightInfoPanel, BorderLayout.CENTER);
    rightInfoPanel.add(rightSizeLabel, null);
    rightInfoPanel.add(rightModifiedLabel, null);
    contentPane.add(toolBarPanel, BorderLayout.NORTH);
    contentPane.add(statusPanel, BorderLayout.SOUTH);
    statusPanel.add(statusLabel, BorderLayout.CENTER);
    statusPanel.add(statusRightPanel, BorderLayout.EAST);
    statusRightPanel.add(differenceLabel, null);
    statusRightPanel.add(lineLabel, null);
    // A resize weight of 0.5 splits extra width evenly between the two sides as the dialog grows.
    splitPane.setResizeWeight(0.5d);
    leftInfoPanel.setVisible(false);
    rightInfoPanel.setVisible(false);
    // Top offset for the overview bar while the info rows are hidden; toggleDetails changes it
    // when they are shown or hidden.
    overviewBar.setTopMargin(45);

    // The styles must exist before compareLines inserts text with them.
    this.initStyles();
    // The panes are read-only, but selection and caret still work, and find, copy and go-to-line
    // rely on both.
    this.leftPane.setEditable(false);
    this.rightPane.setEditable(false);
    //set up scrolling sync
    leftScroll.getVerticalScrollBar().addAdjustmentListener(new LeftToRightScrollSync());
    rightScroll.getVerticalScrollBar().addAdjustmentListener(new RightToLeftScrollSync());
    // The horizontal listeners copy nothing, so each pane scrolls sideways on its own.
    leftScroll.getHorizontalScrollBar().addAdjustmentListener(new IdleScrollListener());
    rightScroll.getHorizontalScrollBar().addAdjustmentListener(new NoOpScrollListener());
    //context menu
    copyItem.setEnabled(false);
    contextCopyItem.setFocusable(false);
    contextCopyItem.setText(Messages.getMessage("Copy"));
    contextCopyItem.addActionListener(new DiffViewerActionListenerO(this));
    contextCopyItem.setEnabled(false);
    contextMenu.setFocusable(false);
    contextMenu.add(contextCopyItem);

    // The block list is still empty here, so this disables all five navigation buttons until a
    // comparison has run.
    resetCurrentDifference();
  }

  /**
   * Initialize text styles.
   */
  void initStyles() {
    // All five styles use a 12-point monospaced font, so characters line up in columns across both
    // panes, and they differ only in foreground colour. compareLines falls back to noneStyle for a
    // line type outside 0 to 3.
    noneStyle = this.styleContext.addStyle("none", null);
        // define fallback text style
    StyleConstants.setFontFamily(noneStyle, "Monospaced");
    StyleConstants.setFontSize(noneStyle, 12);
    StyleConstants.setForeground(noneStyle, new Color(51, 51, 51));

    normalStyle = this.styleContext.addStyle("normal", null);
        // define normal text style
    StyleConstants.setFontFamily(normalStyle, "Monospaced");
    StyleConstants.setFontSize(normalStyle, 12);
    StyleConstants.setForeground(normalStyle, new Color(51, 51, 51));

    // define added text style
    addedStyle = this.styleContext.addStyle("added", null);
    StyleConstants.setFontFamily(addedStyle, "Monospaced");
    StyleConstants.setFontSize(addedStyle, 12);
    StyleConstants.setForeground(addedStyle, new Color(0, 128, 0));

    // define deleted text style
    deletedStyle = this.styleContext.addStyle("deleted", null);
    StyleConstants.setFontFamily(deletedStyle, "Monospaced");
    StyleConstants.setFontSize(deletedStyle, 12);
    StyleConstants.setForeground(deletedStyle, new Color(192, 0, 0));

    // define modified text style
    modifiedStyle = this.styleContext.addStyle("modified", null);
    StyleConstants.setFontFamily(modifiedStyle, "Monospaced");
    StyleConstants.setFontSize(modifiedStyle, 12);
    StyleConstants.setForeground(modifiedStyle, new Color(0, 0, 192));
  }

  /**
   * Compare two files in their entirety. If the files are too large, this may result in an
   * exception.
   *
   * @param leftName File name.
   * @param rightName File name.
   * @throws TooManyLinesException
   * @throws LineTooLongException
   */
  public void compareFiles(String leftName, String rightName) throws TooManyLinesException,
          LineTooLongException {
    // Converts the names to File objects and delegates. Reading runs on the calling thread, unlike
    // startComparison.
    compareFiles(new File(leftName), new File(rightName));
  }

  /**
   * Compare two files in their entirety. If the files are too large, this may result in an
   * exception.
   *
   * @param leftFile File.
   * @param rightFile File.
   * @throws TooManyLinesException
   * @throws LineTooLongException
   */
  public void compareFiles(File leftFile, File rightFile) throws TooManyLinesException,
          LineTooLongException {
    // Both files are read completely before compareLines is called, so a size exception leaves the
    // current display untouched.
    String[] leftInput = LineDiff.readLinesFromFile(leftFile, false);
    String[] rightInput = LineDiff.readLinesFromFile(rightFile, false);
    compareLines(leftInput, rightInput);
  }

  /**
   * Compare two files as arrays of lines of text.
   *
   * @param leftInput Lines.
   * @param rightInput Lines.
   */
  public void compareLines(String[] leftInput, String[] rightInput) {
    try {
              // clear previous contents
      leftDocument.remove(0, leftDocument.getLength());
      rightDocument.remove(0, rightDocument.getLength());

      leftHighlighter.removeAllHighlights();
      rightHighlighter.removeAllHighlights();

              // calculate differences
      LineDiff diff = new LineDiff(leftInput, rightInput);

      String[] left = diff.getLeftLines();
      String[] right = diff.getRightLines();
      int type, blockCount = 0;
      // Block starts and lengths count characters in each document, with every row counted as its
      // length plus one for a newline; firstLine and lastLine are zero-based row indexes.
      long leftBlockStart = 0, leftBlockLength = 0, rightBlockStart = 0, rightBlockLength = 0;
      // typeOfDiff is the type of the run being buffered. It starts at 0, so a text that opens
      // with a change is handled as leaving a normal run.
      int firstLine = 0, lastLine = 0, typeOfDiff = 0;

              // fill up combined buffers
      StringBuffer leftBuffer = new StringBuffer();
      StringBuffer rightBuffer = new StringBuffer();

      // Rendering happens only when both arrays have the same length; otherwise the panes stay
      // empty after the clear above.
      if (left.length == right.length) {
                // set difference size and reset counts
        differences.clear();
        // The row count is stored here and read back later as the total in the line label.
        differences.setSelected(left.length);

                // run through all the lines determining diff types
        for (int i = 0; i < left.length; i++) {
          type = diff.getLineType(i);

          // if we have changed, start a new block
          if (typeOfDiff != type) {
            // flush buffer
            Style currentStyle = noneStyle;
            switch (typeOfDiff) {
            case 0:
              currentStyle = normalStyle;
              break;
            case 1:
              currentStyle = addedStyle;
              break;
            case 2:
              currentStyle = deletedStyle;
              break;
            case 3:
              currentStyle = modifiedStyle;
              break;
            default:
              break;

            }
            //--
            // render block
            //--
            leftDocument.insertString(leftDocument.getLength(), leftBuffer.toString(), currentStyle);
            rightDocument.insertString(rightDocument.getLength(), rightBuffer.toString(), currentStyle);
            //--
            // reset buffer
            //--
            leftBuffer = new StringBuffer();
            rightBuffer = new StringBuffer();

            //--
            // add block to collection
            //--
            if (typeOfDiff == 0) {
              //--
              // adjust offset to start of next block
              //--
              leftBlockStart += leftBlockLength;
              // On leaving a normal run, the new block starts where the normal text ended, its
              // lengths restart from zero, and firstLine becomes the current row.
              rightBlockStart += rightBlockLength;
              leftBlockLength = 0;
              rightBlockLength = 0;

              //--
              // set start of first line
              //--
              firstLine = i;
            } else if (type == 0) { // switching back to normal
              //--
              // highlight the prior difference block
              //--
              lastLine = i - 1;

              // Entering a normal run closes the block at the previous row. A change from one
              // non-zero type straight to another records nothing and keeps accumulating, so such
              // runs form one block carrying the type of the last run.
              differences.addBlock(leftBlockStart, leftBlockLength, rightBlockStart,
                  rightBlockLength, firstLine, lastLine, typeOfDiff);

              // blockCount counts the blocks recorded so far and is passed as this block's index.
              leftHighlighter.highlightLines(blockCount, firstLine, lastLine);
              rightHighlighter.highlightLines(blockCount, firstLine, lastLine);

              //--
              // increment block count
              //--
              blockCount++;
            }
            //--
            // reset type
            //--
            typeOfDiff = type;
          }
          //--
          // set offsets and lengths
          //--
          if (i < left.length - 1) {
            // Every row except the last gets a newline, so the document has no trailing empty
            // line.
            leftBuffer.append(left[i] + '\n');
            rightBuffer.append(right[i] + '\n');
          } else {
            leftBuffer.append(left[i]);
            rightBuffer.append(right[i]);
          }

          //--
          // add to length of block so far
          //--
          leftBlockLength += left[i].length() + 1;
          // Lengths grow by the row's length plus one, including the last row, which has no
          // newline in the document.
          rightBlockLength += right[i].length() + 1;

        }

        //--
        // flush the remaining buffer
        //--
        Style currentStyle = noneStyle;
        // The loop never flushes the final run, so it is written here with the same mapping from
        // type to style.
        switch (typeOfDiff) {
        case 0:
          currentStyle = normalStyle;
          break;
        case 1:
          currentStyle = addedStyle;
          break;
        case 2:
          currentStyle = deletedStyle;
          break;
        case 3:
          currentStyle = modifiedStyle;
          break;
        default:
          break;
        }

        //--
        // render block
        //--
        leftDocument.insertString(leftDocument.getLength(), leftBuffer.toString(), currentStyle);
        rightDocument.insertString(rightDocument.getLength(), rightBuffer.toString(), currentStyle);

        //--
        // create a styled diff block for the final difference
        //--
        if (typeOfDiff != 0) {
          //--
          // highlight the last difference block
          //--
          lastLine = left.length - 1;

          // A text that ends inside a change closes its block at the last row, because no later
          // normal row triggered the close inside the loop.
          differences.addBlock(leftBlockStart, leftBlockLength, rightBlockStart,
              rightBlockLength, firstLine, lastLine, typeOfDiff);

          leftHighlighter.highlightLines(blockCount, firstLine, lastLine);
          rightHighlighter.highlightLines(blockCount, firstLine, lastLine);
        }
      }
    } catch (Exception ex) {
      // Any document or highlighter error is printed and the method carries on, so the caret reset
      // and labels below still run.
      ex.printStackTrace();
    }
    leftPane.select(0, 0);
    rightPane.select(0, 0);
    overviewBar.repaint();

    // currentDiff returns to -1 and the buttons are refreshed from the new block count before the
    // deferred step chooses the first block.
    resetCurrentDifference();
    //--
    // determine current line counts
    //--
    int offset = leftPane.getCaretPosition();
    Element map = leftPane.getDocument().getDefaultRootElement();
    int line = map.getElementIndex(offset);
    int count = differences.getSelected();

    lineLabel.setText(Messages.getMessage("Line_colon_") + (line + 1) + "/" + count);
              // notify user if there are no differences
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        if (differences.getBlockCount() == 0) {
          differenceLabel.setText(Messages.getMessage("Difference_colon_0_0"));
          JOptionPane.showMessageDialog(DiffDialog.this, Messages.getMessage("The_two_files_are_identical_"));
        } else {
          gotoDifference(0);
        }
      }
    });
  }

  /**
   * Set the title of the comparison.
   *
   * @param title String.
   */
  public void setComparisonTitle(String title) {
    this.setTitle(Messages.getMessage("SimpleDiff_-_") + title);
  }

  /**
   * Set the name of the left file.
   *
   * @param name String.
   */
  public void setLeftFileName(String name) {
    // The "[1]" and "[2]" prefixes mark the side; the same prefixes appear before any name is set.
    leftLabel.setText("[1] " + name);
  }

  /**
   * Set the name of the right file.
   *
   * @param name String.
   */
  public void setRightFileName(String name) {
    rightLabel.setText("[2] " + name);
  }

  /**
   * Set the size of the left file.
   *
   * @param size long.
   */
  public void setLeftSize(long size) {
    leftSizeLabel.setText(Messages.getMessage("Size_colon_") + com.solnorel.util.FileUtil.formatSize(size));
  }

  /**
   * Set the size of the right file.
   *
   * @param size long.
   */
  public void setRightSize(long size) {
    rightSizeLabel.setText(Messages.getMessage("Size_colon_") + com.solnorel.util.FileUtil.formatSize(size));
  }

  /**
   * Set the last modified date of the left file.
   *
   * @param modified long.
   */
  public void setLeftModified(long modified) {
    leftModifiedLabel.setText(Messages.getMessage("Modified_colon_") + com.solnorel.util.Clock.formatDate(modified));
  }

  /**
   * Set the last modified date of the right file.
   *
   * @param modified long.
   */
  public void setRightModified(long modified) {
    rightModifiedLabel.setText(Messages.getMessage("Modified_colon_") + com.solnorel.util.Clock.formatDate(modified));
  }

  /**
   * Event handler for close menu item.
   *
   * @param event Action event.
   */
  void closeWindow(ActionEvent event) {
    // Disposes rather than hides, matching the default close operation set in the constructors.
    this.dispose();
  }

  /**
   * Event handler for about menu item.
   *
   * @param event Action event.
   */
  void showAboutDialog(ActionEvent event) {
    AboutDialog dlg = new AboutDialog(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    // Centres the about box over this dialog, clamped at the screen origin. For example, a 400x300
    // box over an 800x600 dialog at (100, 50) lands at (300, 200).
    int mx = (frmSize.width - dlgSize.width) / 2 + loc.x;
    int my = (frmSize.height - dlgSize.height) / 2 + loc.y;
    if (mx < 0) mx = 0;
    if (my < 0) my = 0;
    dlg.setLocation(mx, my);
    dlg.setModal(true);
    dlg.pack();
    dlg.setVisible(true);
  }

  /**
   * Reset the current difference.
   */
  private void resetCurrentDifference() {
    // -1 means no block is selected; with blocks present, updateButtonStates then enables every
    // navigation button.
    this.currentDiff = -1;
    updateButtonStates();
  }

  /**
   * Update the state of the navigation buttons.
   */
  private void updateButtonStates() {
    // The checks run in order, so the single-block case, where index 0 is both first and last, is
    // caught before the separate first and last cases.
    if (this.differences.getBlockCount() == 0) {
              // disable all:
      firstButton.setEnabled(false);
      previousButton.setEnabled(false);
      currentButton.setEnabled(false);
      nextButton.setEnabled(false);
      lastButton.setEnabled(false);
    } else if (this.currentDiff == -1) {
              // enable all:
      firstButton.setEnabled(true);
      previousButton.setEnabled(true);
      currentButton.setEnabled(true);
      nextButton.setEnabled(true);
      lastButton.setEnabled(true);
    } else if (this.currentDiff == 0 && this.currentDiff == this.differences.getBlockCount() - 1) {
              // at first and last
      firstButton.setEnabled(false);
      previousButton.setEnabled(false);
      currentButton.setEnabled(true);
      nextButton.setEnabled(false);
      lastButton.setEnabled(false);
    } else if (this.currentDiff == 0) {
              // at first
      firstButton.setEnabled(false);
      previousButton.setEnabled(false);
      currentButton.setEnabled(true);
      nextButton.setEnabled(true);
      lastButton.setEnabled(true);
    } else if (this.currentDiff == this.differences.getBlockCount() - 1) {
              // at last
      firstButton.setEnabled(true);
      previousButton.setEnabled(true);
      currentButton.setEnabled(true);
      nextButton.setEnabled(false);
      lastButton.setEnabled(false);
    } else {
              // in between
      firstButton.setEnabled(true);
      previousButton.setEnabled(true);
      currentButton.setEnabled(true);
      nextButton.setEnabled(true);
      lastButton.setEnabled(true);
    }
  }

  /**
   * Scroll to the specified difference block.
   *
   * @param diff int.
   */
  private void gotoDifference(int diff) {
    // Out-of-range indexes are clamped, so previous at block 0 stays at 0 and next at the last
    // block stays at the last block.
    if (diff < 0) {
      this.currentDiff = 0;
    } else if (diff > this.differences.getBlockCount() - 1) {
      this.currentDiff = this.differences.getBlockCount() - 1;
    } else {
      this.currentDiff = diff;
    }
    // The block's first row, as a fraction of the row count, is scaled to the bar maximum, and
    // half the visible amount is subtracted to roughly centre it. This treats every row as equal
    // height: row 50 of 200 with maximum 2000 and visible 300 gives 500 - 150 = 350. A row count
    // of 0 is replaced by 1 to avoid dividing by zero. Only the left bar is set; the sync listener
    // moves the right bar.
    this.leftScroll.getVerticalScrollBar().setValue(this.differences.getFirstLine(this.currentDiff)
        * this.leftScroll.getVerticalScrollBar().getMaximum() / (this.differences.getSelected() != 0 ? this.differences.getSelected() : 1) - this.leftScroll.getVerticalScrollBar().getVisibleAmount()
        / 2);

    // The label is one-based, so index 1 of five blocks reads 2/5.
    differenceLabel.setText(Messages.getMessage("Difference_colon_") + (this.currentDiff + 1) + "/"
        + differences.getBlockCount());

    updateButtonStates();

    // getCurrentDifference exposes the new index, and both panes repaint after it changes.
    leftPane.repaint();
    rightPane.repaint();
  }

  /**
   * Get the current difference.
   *
   * @return int.
   */
  public int getCurrentDifference() {
    // Returns -1 when nothing is selected.
    return this.currentDiff;
  }

  /**
   * Move to the first difference.
   *
   * @param aArg0 Action event.
   */
  public void firstDifference(ActionEvent aArg0) {
    this.gotoDifference(0);
  }

  /**
   * Move to the previous difference.
   *
   * @param aArg0 Action event.
   */
  public void previousDifference(ActionEvent aArg0) {
    // From -1, previous clamps to block 0, and next also lands on block 0.
    this.gotoDifference(this.currentDiff - 1);
  }

  /**
   * Refresh the current difference block.
   *
   * @param aArg0 Action event.
   */
  public void currentDifference(ActionEvent aArg0) {
    // With nothing selected this clamps to block 0; otherwise it re-centres the current block.
    this.gotoDifference(this.currentDiff);
  }

  /**
   * Move to the next difference.
   *
   * @param aArg0 Action event.
   */
  public void nextDifference(ActionEvent aArg0) {
    this.gotoDifference(this.currentDiff + 1);
  }

  /**
   * Move to the last difference.
   *
   * @param aArg0 Action event.
   */
  public void lastDifference(ActionEvent aArg0) {
    // With blocks present this is the highest index.
    this.gotoDifference(this.differences.getBlockCount() - 1);
  }

  /**
   * Go to the first difference.
   *
   * @param aArg0 Action event.
   */
  public void onFirstDifference(ActionEvent aArg0) {
    // Each on method only forwards the same event to the matching navigation method.
    firstDifference(aArg0);
  }

  /**
   * Go to the previous difference.
   *
   * @param aArg0 Action event.
   */
  public void onPreviousDifference(ActionEvent aArg0) {
    previousDifference(aArg0);
  }

  /**
   * Goto the current difference.
   *
   * @param aArg0 Action event.
   */
  public void onCurrentDifference(ActionEvent aArg0) {
    currentDifference(aArg0);
  }

  /**
   * Go to the next difference.
   *
   * @param aArg0 Action event.
   */
  public void onNextDifference(ActionEvent aArg0) {
    nextDifference(aArg0);
  }

  /**
   * Go to the last difference.
   *
   * @param aArg0 Action event.
   */
  public void onLastDifference(ActionEvent aArg0) {
    lastDifference(aArg0);
  }

  /**
   * Toggle visible details.
   *
   * @param aArg0 Action event.
   */
  public void toggleDetails(ActionEvent aArg0) {
    // Showing details adds two label rows to each header, and the overview bar's top margin is
    // raised while they show and lowered when they hide.
    if (detailsToggle.isSelected()) {
      overviewBar.setTopMargin(72);
      leftInfoPanel.setVisible(true);
      rightInfoPanel.setVisible(true);
    } else {
      overviewBar.setTopMargin(42);
      leftInfoPanel.setVisible(false);
      rightInfoPanel.setVisible(false);
    }
  }

  /**
   * Toggle maximized window size.
   *
   * @param aArg0 Action event.
   */
  public void toggleMaximize(ActionEvent aArg0) {
    // The first press saves the current location and size; the next press restores exactly those
    // bounds.
    if (!maximized) {
      // save restore dimensions
      restoreLocation = this.getLocation();
      Dimension screenSize = this.getSize();
      restoreWidth = screenSize.width;
      restoreHeight = screenSize.height;

      // maximize
      screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Fills the screen from the origin but leaves 26 pixels off the height.
      this.setBounds(0, 0, screenSize.width, screenSize.height - 26);
      maximized = true;

      // update maximize button icon
      maximizeButton.setIcon(restoreIcon);
      maximizeButton.setToolTipText(Messages.getMessage("Restore_Down"));
    } else {
      // restore
      this.setBounds(restoreLocation.x, restoreLocation.y, restoreWidth, restoreHeight);
      maximized = false;

      // update maximize button icon
      maximizeButton.setIcon(maximizeIcon);
      maximizeButton.setToolTipText(Messages.getMessage("Maximize"));
    }
  }

  /**
   * Scroll the specified JTextPane to the specified line number.
   *
   * @param pane JTextPane.
   * @param line Line number (one-based).
   */
  public void scrollToLine(JTextPane pane, int line) {
    Element map = pane.getDocument().getDefaultRootElement();
    pane.setCaretPosition(map.getElement(Math.min(Math.max(line, 1), map.getElementCount()) - 1)
        .getStartOffset());
  }

  /**
   * Perform a find operation on the current document.
   *
   * @param aFind String.
   * @param aForward Search forward?
   * @param aMatchCase Consider case in search?
   */
  public void findText(String aFind, boolean aForward, boolean aMatchCase) {
    // The query is stored before searching, so findNext can repeat it even when this search finds
    // nothing.
    this.searchText = aFind;
    this.searchForward = aForward;
    this.searchCaseSensitive = aMatchCase;

    String find = aFind;
    // For a case-insensitive search, both this query and the searched text below are lower-cased.
    if (!aMatchCase) {
      find = aFind.toLowerCase();
    }
    String findScope = null;
    // Only the focused pane is searched. A forward search takes the text from the caret to the
    // end; a backward search takes the text before the caret.
    if (this.leftFocused) {
      if (aForward) {
        try {
          findScope = leftPane.getDocument().getText(leftPane.getCaretPosition(),
              leftPane.getDocument().getLength() - leftPane.getCaretPosition());
        } catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      } else {
        try {
          findScope = leftPane.getDocument().getText(0, leftPane.getCaretPosition());
        } catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
    } else if (this.rightFocused) {
      if (aForward) {
        try {
          findScope = rightPane.getDocument().getText(rightPane.getCaretPosition(),
              rightPane.getDocument().getLength() - rightPane.getCaretPosition());
        } catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      } else {
        try {
          findScope = rightPane.getDocument().getText(0, rightPane.getCaretPosition());
        } catch (BadLocationException ex) {
          ex.printStackTrace();
        }
      }
    }
    // No focused pane, or an empty range such as a forward search with the caret at the end, is
    // reported as not found.
    if (findScope == null || findScope.length() == 0) {
      JOptionPane.showMessageDialog(this, Messages.getMessage("Cannot_find_") + '\'' + aFind + '\'',
          Messages.getMessage("Find"), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    if (!aMatchCase) {
      findScope = findScope.toLowerCase();
    }
    if (aForward) {
      // Forward match positions are relative to the caret, so the caret offset is added back:
      // caret 40 with a match at 7 selects from 47. The selection leaves the caret at the match
      // end, so the next forward search starts after the match.
      int findPos = findScope.indexOf(find);
      if (findPos >= 0) {
        if (this.leftFocused) {
          int caretPos = leftPane.getCaretPosition();
          leftPane.select(caretPos + findPos, caretPos + findPos + find.length());
        } else if (this.rightFocused) {
          int caretPos = rightPane.getCaretPosition();
          rightPane.select(caretPos + findPos, caretPos + findPos + find.length());
        }
      } else {
        JOptionPane.showMessageDialog(this, Messages.getMessage("Cannot_find_") + '\'' + aFind + '\'',
            Messages.getMessage("Find"), JOptionPane.INFORMATION_MESSAGE);
      }
    } else {
      // The caret is set at the match end and then moved to its start. This anchors the selection
      // at the end and leaves the caret at the start, where the next backward search stops.
      int findPos = findScope.lastIndexOf(find);
      if (findPos >= 0) {
        if (this.leftFocused) {
          leftPane.setCaretPosition(findPos + find.length());
          leftPane.moveCaretPosition(findPos);
        } else if (this.rightFocused) {
          rightPane.setCaretPosition(findPos + find.length());
          rightPane.moveCaretPosition(findPos);
        }
      } else {
        JOptionPane.showMessageDialog(this, Messages.getMessage("Cannot_find_") + '\'' + aFind + '\'',
            Messages.getMessage("Find"), JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * Show context menu.
   *
   * @param evt MouseEvent.
   */
  private void showPopupMenu(MouseEvent evt) {
    // The trigger is checked on both press and release because platforms differ on which of the
    // two events opens a popup.
    if (evt != null && evt.isPopupTrigger()) {
      contextMenu.show(evt.getComponent(), evt.getX(), evt.getY());
    }
  }

  /**
   * Event handler for caret moved event sent from left pane.
   *
   * @param aArg0 CaretEvent.
   */
  public void onLeftCaretMoved(CaretEvent aArg0) {
    // The line label shows the caret's zero-based element index plus one. Both copy items are
    // enabled only while the left pane has a non-empty selection.
    int offset = leftPane.getCaretPosition();
    Element map = leftPane.getDocument().getDefaultRootElement();
    int line = map.getElementIndex(offset);
    int count = differences.getSelected();

    lineLabel.setText(Messages.getMessage("Line_colon_") + (line + 1) + "/" + count);
    String selText = leftPane.getSelectedText();
    if (selText != null && selText.length() > 0) {
      contextCopyItem.setEnabled(true);
      copyItem.setEnabled(true);
    } else {
      contextCopyItem.setEnabled(false);
      copyItem.setEnabled(false);
    }
  }

  /**
   * Event handler for caret moved event sent from right pane.
   *
   * @param aArg0 CaretEvent.
   */
  public void onRightCaretMoved(CaretEvent aArg0) {
    // Mirrors the left handler. A caret move in either pane sets the shared copy items from that
    // pane's selection alone.
    int offset = rightPane.getCaretPosition();
    Element map = rightPane.getDocument().getDefaultRootElement();
    int line = map.getElementIndex(offset);
    int count = differences.getSelected();

    lineLabel.setText(Messages.getMessage("Line_colon_") + (line + 1) + "/" + count);
    String selText = rightPane.getSelectedText();
    if (selText != null && selText.length() > 0) {
      contextCopyItem.setEnabled(true);
      copyItem.setEnabled(true);
    } else {
      contextCopyItem.setEnabled(false);
      copyItem.setEnabled(false);
    }
  }

  /**
   * Event handler for mouse pressed event sent from left pane.
   *
   * @param aArg0 MouseEvent.
   */
  public void onLeftMousePressed(MouseEvent aArg0) {
    // Press and release both go to showPopupMenu, which opens the menu only for the triggering
    // event.
    showPopupMenu(aArg0);
  }

  /**
   * Event handler for mouse pressed event sent from right pane.
   *
   * @param aArg0 MouseEvent.
   */
  public void onRightMousePressed(MouseEvent aArg0) {
    showPopupMenu(aArg0);
  }

  /**
   * Event handler for mouse released event sent from left pane.
   *
   * @param aArg0 MouseEvent.
   */
  public void onLeftMouseReleased(MouseEvent aArg0) {
    showPopupMenu(aArg0);
  }

  /**
   * Event handler for mouse released event sent from right pane.
   *
   * @param aArg0 MouseEvent.
   */
  public void onRightMouseReleased(MouseEvent aArg0) {
    showPopupMenu(aArg0);
  }

  /**
   * Copy the selected text to the clipboard.
   *
   * @param aArg0 Action event.
   */
  public void copySelection(ActionEvent aArg0) {
    // Copies from the left pane only when it holds focus. Otherwise, including before either pane
    // has had focus, the right pane's selection is used.
    String selection = null;
    if (leftFocused) {
      selection = leftPane.getSelectedText();
    } else {
      selection = rightPane.getSelectedText();
    }
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
        new StringSelection(selection), null);
  }

  /**
   * Event handler for copy menu item.
   *
   * @param aArg0 Action event.
   */
  public void onCopy(ActionEvent aArg0) {
    copySelection(aArg0);
  }

  /**
   * Event handler for "goto line" menu item.
   *
   * @param aArg0 Action event.
   */
  public void showGoToLineDialog(ActionEvent aArg0) {
    // The go-to-line box is centred on screen over the focused side's panel; with neither pane
    // focused nothing happens.
    if (leftFocused) {
      GoToLineDialog dlg = new GoToLineDialog(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension paneSize = leftPanel.getSize();
      Point paneLoc = leftPanel.getLocationOnScreen();
      int mx = (paneSize.width - dlgSize.width) / 2 + paneLoc.x;
      int my = (paneSize.height - dlgSize.height) / 2 + paneLoc.y;
      dlg.setLocation(mx, my);
      dlg.setModal(true);
      dlg.pack();
      dlg.setVisible(true);
      // The line is applied only when the dialog closes with OK, and scrollToLine clamps it to the
      // document.
      if (dlg.getResult() == JOptionPane.OK_OPTION) {
        scrollToLine(leftPane, dlg.getLineNumber());
      }
    } else if (rightFocused) {
      GoToLineDialog dlg = new GoToLineDialog(this);
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension paneSize = rightPanel.getSize();
      Point paneLoc = rightPanel.getLocationOnScreen();
      int mx = (paneSize.width - dlgSize.width) / 2 + paneLoc.x;
      int my = (paneSize.height - dlgSize.height) / 2 + paneLoc.y;
      dlg.setLocation(mx, my);
      dlg.setModal(true);
      dlg.pack();
      dlg.setVisible(true);
      if (dlg.getResult() == JOptionPane.OK_OPTION) {
        scrollToLine(rightPane, dlg.getLineNumber());
      }
    }
  }

  /**
   * The focus handlers keep exactly one side marked active, which decides where find, copy and
   * go-to-line act and which header shows the active colour.
   */
  public void onLeftFocusGained(FocusEvent aArg0) {
    leftFocused = true;
    rightFocused = false;
    leftHeader.setBackground(activeColor);
    rightHeader.setBackground(inactiveColor);
  }

  public void onRightFocusGained(FocusEvent aArg0) {
    leftFocused = false;
    rightFocused = true;
    leftHeader.setBackground(inactiveColor);
    rightHeader.setBackground(activeColor);
  }

  /**
   * Display the find dialog.
   *
   * @param aArg0 Action event.
   */
  public void showFindDialog(ActionEvent aArg0) {
    // Centred and clamped like the about box, and pre-filled with the last query, which is null
    // before the first search.
    FindDialog dlg = new FindDialog(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    int mx = (frmSize.width - dlgSize.width) / 2 + loc.x;
    int my = (frmSize.height - dlgSize.height) / 2 + loc.y;
    if (mx < 0) mx = 0;
    if (my < 0) my = 0;
    dlg.setLocation(mx, my);
    dlg.setFindText(this.searchText);
    dlg.pack();
    dlg.setVisible(true);
  }

  /**
   * Repeat the last search, if any.
   *
   * @param aArg0 Action event.
   */
  public void findNext(ActionEvent aArg0) {
    // Does nothing until a search has run, then repeats it with the stored direction and case
    // rule.
    if (this.searchText != null) {
      findText(this.searchText, this.searchForward, this.searchCaseSensitive);
    }
  }

  /**
   * Initialize and start the document loading thread.
   *
   * @param left File.
   * @param right File.
   */
  public void startComparison(File left, File right) {
    // Both files must exist before the loader thread starts; a missing file is reported and
    // nothing is loaded.
    if (!left.exists()) {
      JOptionPane.showMessageDialog(this, Messages.getMessage("File_") + left.getPath()
          + Messages.getMessage("_does_not_exist_"), Messages.getMessage("File_Not_Exist"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (!right.exists()) {
      JOptionPane.showMessageDialog(this, Messages.getMessage("File_") + right.getPath()
          + Messages.getMessage("_does_not_exist_"), Messages.getMessage("File_Not_Exist"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }

              // start load thread
    DocumentLoader loader = new DocumentLoader(left, right);
    // The loader reads the files off the event thread and hands all UI work back through
    // invokeLater.
    loader.start();
  }

  /**
   * Reads both files on its own thread so the dialog stays responsive, and posts every UI change
   * to the event thread.
   */
  class DocumentLoader extends Thread {

    File leftFile, rightFile;

    public DocumentLoader(File leftFile, File rightFile) {
      setName("LoadDocumentThread");
      this.leftFile = leftFile;
      this.rightFile = rightFile;
      // Runs one step below normal thread priority.
      setPriority(NORM_PRIORITY - 1);
    }

    public void run() {
      // The indicator's show is posted first, and the event thread runs posted tasks in order, so
      // it comes before the comparison and the final hide.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          loadingIndicator.showCentered();
        }
      });
      try {
        // Both files are read here, off the event thread, and only the finished arrays are passed
        // to compareLines.
        final String[] leftInput = LineDiff.readLinesFromFile(leftFile, false);
        final String[] rightInput = LineDiff.readLinesFromFile(rightFile, false);
        // The comparison is queued ahead of the final hide below, so the indicator stays up until
        // compareLines has finished on the event thread.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            DiffDialog.this.compareLines(leftInput, rightInput);
          }
        });
      } catch (final LineTooLongException ex) {
        // On a line-too-long failure the indicator is hidden before the error message appears; the
        // hide posted at the end then runs again.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            loadingIndicator.hideDialog();
            JOptionPane.showMessageDialog(DiffDialog.this, Messages.getMessage("File_open_failed_colon_") + ex.toString(),
                Messages.getMessage("error"), JOptionPane.ERROR_MESSAGE);
          }
        });
        ex.printStackTrace();
      } catch (final TooManyLinesException ex) {
        // A too-many-lines failure gets the same handling.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            loadingIndicator.hideDialog();
            JOptionPane.showMessageDialog(DiffDialog.this, Messages.getMessage("File_open_failed_colon_") + ex.toString(),
                Messages.getMessage("error"), JOptionPane.ERROR_MESSAGE);
          }
        });
        ex.printStackTrace();
      }
      // Posted whenever run gets this far, after success or either caught exception.
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          loadingIndicator.hideDialog();
        }
      });
    }
  }

  /**
   * Copies the left vertical position to the right bar, which clamps any value beyond its own
   * range.
   */
  class LeftToRightScrollSync implements AdjustmentListener {

    public LeftToRightScrollSync() {
    }

    public void adjustmentValueChanged(AdjustmentEvent aArg0) {
      int position = leftScroll.getVerticalScrollBar().getValue();
      rightScroll.getVerticalScrollBar().setValue(position);
    }
  }

  /**
   * The reverse of the listener above; together they keep both panes at the same vertical value
   * whichever bar moves.
   */
  class RightToLeftScrollSync implements AdjustmentListener {

    public RightToLeftScrollSync() {
    }

    public void adjustmentValueChanged(AdjustmentEvent aArg0) {
      int position = rightScroll.getVerticalScrollBar().getValue();
      leftScroll.getVerticalScrollBar().setValue(position);
    }
  }

  /**
   * Horizontal scroll listener that does nothing.
   */
  class IdleScrollListener implements AdjustmentListener {

    public IdleScrollListener() {
    }

    public void adjustmentValueChanged(AdjustmentEvent aArg0) {
    }
  }

  /**
   * Horizontal scroll listener that does nothing.
   */
  class NoOpScrollListener implements AdjustmentListener {

    public NoOpScrollListener() {
    }

    public void adjustmentValueChanged(AdjustmentEvent aArg0) {
    }
  }
}
