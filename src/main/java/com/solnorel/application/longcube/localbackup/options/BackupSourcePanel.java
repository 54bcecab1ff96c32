/*
 * Builds the options page where the user picks what to back up. Three quick-pick rows sit above a
 * BackupPanel folder explorer, and each row is a tri-state check box plus a link. On Windows the
 * page resolves three folders at construction, records each as included in LocalBackupMain's
 * exclusion rules, and checks its box. A click on a box writes an include or exclude rule for its
 * folder and refreshes the explorer. A click on a link points the explorer at that folder. The
 * page registers as a BackupChangeListener in its constructor and unregisters in apply; between
 * those calls, onBackupChanged redraws the boxes from the shared file status.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.localbackup.BackupChangeListener;
import com.solnorel.application.longcube.localbackup.BackupEvent;
import com.solnorel.application.longcube.localbackup.BackupPanel;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.Action;
import com.solnorel.ui.LinkLabel;
import com.solnorel.ui.TriStateCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

// 选择要备份的文件夹和文件
public class BackupSourcePanel extends OptionsPage implements BackupChangeListener
{
  /**
   * Serves only as a source of the FileSystemView, folder icons and display names; the chooser
   * itself is never shown.
   */
  JFileChooser fileChooser = new JFileChooser();
  /**
   * These three paths are null off Windows, or when a folder was not resolved. Every handler and
   * the change listener skip a folder whose path is null.
   */
  private String documentsPath = null;
  private String rootPath = null;
  private String favoritesPath = null;
  /**
   * Stays true until the user answers the "no files selected" prompt with anything but Yes. After
   * that, isInputValid stops asking.
   */
  private boolean promptPending = true;
  BorderLayout rootLayout = new BorderLayout();
  JPanel optionsPanel = new JPanel();
  JPanel treePanel = new JPanel();
  BorderLayout treeLayout = new BorderLayout();
  FlowLayout optionsLayout = new FlowLayout();
  /**
   * Adds a 20-pixel gap on the right of each row, which separates the three rows inside
   * optionsPanel.
   */
  EmptyBorder indentBorder = new EmptyBorder(0, 0, 0, 20);
  Border lineBorder = BorderFactory.createLineBorder(new Color(238, 238, 238));
  JPanel documentsRow = new JPanel();
  JPanel favoritesRow = new JPanel();
  JPanel desktopRow = new JPanel();
  FlowLayout documentsRowLayout = new FlowLayout();
  FlowLayout desktopRowLayout = new FlowLayout();
  FlowLayout favoritesRowLayout = new FlowLayout();
  BackupPanel explorer = new BackupPanel();
  TriStateCheckBox documentsCheckBox = new TriStateCheckBox();
  LinkLabel documentsLink = new LinkLabel();
  TriStateCheckBox desktopCheckBox = new TriStateCheckBox();
  LinkLabel desktopLink = new LinkLabel();
  TriStateCheckBox favoritesCheckBox = new TriStateCheckBox();
  LinkLabel favoritesLink = new LinkLabel();
  JPanel headerPanel = new JPanel();
  BorderLayout headerLayout = new BorderLayout();
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout();

  /**
   * Registration with LocalBackupMain happens only if buildUi returns normally. An exception is
   * printed and swallowed, which leaves a partly built page that receives no change events.
   */
  public BackupSourcePanel() {
    try {
      buildUi();
      LocalBackupMain.addListener(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  private void buildUi() throws Exception {
    // 布局设置
    this.setLayout(rootLayout);
    this.setOpaque(false);
    this.optionsPanel.setOpaque(false);
    this.optionsPanel.setLayout(optionsLayout);
    this.treePanel.setOpaque(false);
    this.treePanel.setLayout(treeLayout);
    this.treePanel.setBorder(lineBorder);
    this.optionsLayout.setHgap(0);
    this.optionsLayout.setVgap(0);
    this.documentsRow.setOpaque(false);
    this.documentsRow.setLayout(documentsRowLayout);
    this.documentsRow.setBorder(indentBorder);
    this.documentsRowLayout.setAlignment(FlowLayout.LEFT);
    this.documentsRowLayout.setVgap(0);
    this.documentsRowLayout.setHgap(0);
    this.desktopRow.setOpaque(false);
    this.desktopRow.setLayout(desktopRowLayout);
    this.desktopRow.setBorder(indentBorder);
    this.favoritesRow.setOpaque(false);
    this.favoritesRow.setLayout(favoritesRowLayout);
    this.favoritesRow.setBorder(indentBorder);
    this.desktopRowLayout.setAlignment(FlowLayout.LEFT);
    this.desktopRowLayout.setVgap(0);
    this.desktopRowLayout.setHgap(0);
    this.favoritesRowLayout.setAlignment(FlowLayout.LEFT);
    this.favoritesRowLayout.setVgap(0);
    this.favoritesRowLayout.setHgap(0);
    // The box has no text of its own. The link beside it carries the label, so clicking the text
    // opens the folder in the explorer instead of toggling the box.
    this.documentsCheckBox.setText("");
    this.documentsCheckBox.setOpaque(false);
    // Each box routes its clicks through a small listener class to its own handler. The desktop
    // box drives rootPath.
    this.documentsCheckBox.addActionListener(new DocumentsToggleListener(this));
    this.desktopCheckBox.setOpaque(false);
    this.desktopCheckBox.setText("");
    this.desktopCheckBox.addActionListener(new RootToggleListener(this));
    this.desktopLink.setText(LocalizedStrings.localize("Desktop"));
    this.favoritesCheckBox.setOpaque(false);
    this.favoritesCheckBox.setText("");
    this.favoritesCheckBox.addActionListener(new FavoritesToggleListener(this));
    this.favoritesLink.setText(LocalizedStrings.localize("Internet_Explorer_Favorites"));
    this.headerPanel.setLayout(headerLayout);
    this.headerPanel.setOpaque(false);
    this.rootLayout.setHgap(10);
    this.rootLayout.setVgap(10);
    this.treeLayout.setHgap(5);
    this.treeLayout.setVgap(5);
    this.headerLayout.setHgap(5);
    this.headerLayout.setVgap(5);
    this.contentPanel.setLayout(contentLayout);
    this.contentLayout.setHgap(10);
    this.contentLayout.setVgap(10);
    this.contentPanel.setOpaque(false);
    // 布局组合
    this.documentsRow.add(documentsCheckBox);
    this.documentsRow.add(documentsLink);
    // The rows are added in the order desktop, documents, favorites, which is their left-to-right
    // order in the flow layout.
    this.optionsPanel.add(desktopRow);
    this.optionsPanel.add(documentsRow);
    this.desktopRow.add(desktopCheckBox);
    this.desktopRow.add(desktopLink);
    this.optionsPanel.add(favoritesRow);
    this.favoritesRow.add(favoritesCheckBox);
    this.favoritesRow.add(favoritesLink);
    this.treePanel.add(explorer, BorderLayout.CENTER);
    this.contentPanel.add(this.headerPanel, BorderLayout.NORTH);
    this.headerPanel.add(optionsPanel, BorderLayout.WEST);
    this.contentPanel.add(treePanel, BorderLayout.CENTER);
    this.add(contentPanel, BorderLayout.CENTER);
    // 文件选择文字设置
    this.documentsLink.setText(LocalizedStrings.localize("My_Documents"));
    this.documentsLink.setToolTipText(LocalizedStrings.localize("Open_Desktop_in_Backup_Selection_Explorer"));
    this.documentsLink.setHandler(new Action() {
      @Override
      public void actionPerformed() {
        openDocuments();
      }
    });
    this.desktopLink.setToolTipText(LocalizedStrings.localize("Open_Desktop_in_file_explorer"));
    this.desktopLink.setHandler(new Action() {
      @Override
      public void actionPerformed() {
        openRoot();
      }
    });
    this.favoritesLink.setToolTipText(LocalizedStrings.localize("Open_Internet_Explorer_Favorites_in_Backup_Selection_Explorer"));
    this.favoritesLink.setHandler(new Action() {
      @Override
      public void actionPerformed() {
        openFavorites();
      }
    });
    // 初始化选择框
    this.initSelections();
  }
  private void initSelections()
  {
    FileSystemView fsv = this.fileChooser.getFileSystemView();
    // Off Windows nothing is resolved. All three paths stay null, the boxes stay unchecked, and
    // the toggle and link handlers do nothing.
    if (System.getProperty("os.name").startsWith("Windows"))
    {
      this.documentsPath = fsv.getDefaultDirectory().getAbsolutePath();
      // Takes the first entry of getRoots and stops. An empty array leaves rootPath null, so the
      // desktop row stays inactive.
      File[] roots = fsv.getRoots();
      for (int i = 0; i < roots.length; i++) {
        this.rootPath = roots[i].getAbsolutePath();
        break;
      }
      // This path is built by string concatenation, so it is non-null on Windows and the check
      // below passes even if the folder does not exist.
      this.favoritesPath = System.getProperty("user.home") + File.separator + "Favorites";
      if (this.documentsPath != null)
      {
        this.documentsLink.setIcon(this.fileChooser.getIcon(new File(this.documentsPath)));
        this.documentsLink.setText(this.fileChooser.getName(new File(this.documentsPath)));
        // Status 2 is the value onBackupChanged reads as fully selected. Writing it here keeps the
        // box and the shared status in agreement from the start.
        LocalBackupMain.getExclusionRules().addIncludeFile(new File(this.documentsPath));
        LocalBackupMain.setFileStatus(new File(this.documentsPath), 2);
        this.documentsCheckBox.setSelected(true);
        this.documentsCheckBox.setPartiallySelected(false);
      }
      if (this.rootPath != null) {
        this.desktopLink.setIcon(this.fileChooser.getIcon(new File(this.rootPath)));
        this.desktopLink.setText(this.fileChooser.getName(new File(this.rootPath)));
        LocalBackupMain.getExclusionRules().addIncludeFile(new File(this.rootPath));
        LocalBackupMain.setFileStatus(new File(this.rootPath), 2);
        this.desktopCheckBox.setSelected(true);
        this.desktopCheckBox.setPartiallySelected(false);
      }
      if (this.favoritesPath != null) {
        this.favoritesLink.setIcon(this.fileChooser.getIcon(new File(this.favoritesPath)));
        this.favoritesLink.setText(this.fileChooser.getName(new File(this.favoritesPath)));
        LocalBackupMain.getExclusionRules().addIncludeFile(new File(this.favoritesPath));
        LocalBackupMain.setFileStatus(new File(this.favoritesPath), 2);
        this.favoritesCheckBox.setSelected(true);
        this.favoritesCheckBox.setPartiallySelected(false);
      }
    }
  }

  @Override
  public String getTitle()
  {
    return LocalizedStrings.localize("Select_files_to_back_up");
  }

  @Override
  public void load() {
  }

  @Override
  public void onShow() {
  }

  @Override
  public boolean isInputValid()
  {
    // The prompt appears only when no root is selected and the user has not already declined it
    // once.
    if ((LocalBackupMain.allRootsUnselected()) && (this.promptPending)) {
      // Uses JOptionPane constants: 0 is YES_NO_OPTION and 3 is QUESTION_MESSAGE.
      int answer = JOptionPane.showConfirmDialog(this, 
        LocalizedStrings.localize("No_files_have_been_selected_to_back_up_Do_you_want_to_select_files_now_"), 
        LocalizedStrings.localize("No_Files_Selected"), 0, 
        3);
      // Yes (0) keeps the user on this page to pick files. Any other answer, including closing the
      // dialog, clears promptPending so the next call passes without asking.
      if (answer == 0) {
        return false;
      }
      this.promptPending = false;
    }

    return true;
  }

  @Override
  public boolean apply() {
    // Unregisters the listener added in the constructor. From here on, onBackupChanged is no
    // longer driven for this page, and apply always reports success.
    LocalBackupMain.removeListener(this);
    return true;
  }

  /**
   * The three link handlers point the explorer at their folder. They do nothing when the path was
   * not resolved.
   */
  private void openDocuments() {
    if (this.documentsPath != null) {
      this.explorer.setDirectory(new File(this.documentsPath));
    }
  }

  private void openRoot() {
    if (this.rootPath != null) {
      this.explorer.setDirectory(new File(this.rootPath));
    }
  }
  private void openFavorites() { if (this.favoritesPath != null) { this.explorer.setDirectory(new File(this.favoritesPath)); } }

  /**
   * If the box is partly selected, a click turns it into a full selection. For example, status 1
   * followed by a click becomes selected, writes an include rule and sets status 2. The explorer's
   * tree and list are then refreshed so their checkmarks follow the new rule.
   */
  public void onRootToggled(ActionEvent e) {
    if (this.rootPath == null) {
      return;
    }
    if (this.desktopCheckBox.isPartiallySelected()) {
      this.desktopCheckBox.setPartiallySelected(false);
      this.desktopCheckBox.setSelected(true);
    }
    if (this.desktopCheckBox.isSelected()) {
      LocalBackupMain.getExclusionRules().addIncludeFile(new File(this.rootPath));
      LocalBackupMain.setFileStatus(new File(this.rootPath), 2);
    } else {
      LocalBackupMain.getExclusionRules().addExcludeFile(new File(this.rootPath));
      LocalBackupMain.setFileStatus(new File(this.rootPath), 0);
    }

    this.explorer.refreshFolderTree();
    this.explorer.refreshFileList();
  }

  /**
   * Same flow as onRootToggled, but for documentsPath and its box.
   */
  public void onDocumentsToggled(ActionEvent e)
  {
    if (this.documentsPath == null) {
      return;
    }
    if (this.documentsCheckBox.isPartiallySelected()) {
      this.documentsCheckBox.setPartiallySelected(false);
      this.documentsCheckBox.setSelected(true);
    }
    if (this.documentsCheckBox.isSelected()) {
      LocalBackupMain.getExclusionRules().addIncludeFile(new File(this.documentsPath));
      LocalBackupMain.setFileStatus(new File(this.documentsPath), 2);
    } else {
      LocalBackupMain.getExclusionRules().addExcludeFile(new File(this.documentsPath));
      LocalBackupMain.setFileStatus(new File(this.documentsPath), 0);
    }

    this.explorer.refreshFolderTree();
    this.explorer.refreshFileList();
  }

  /**
   * Same flow as onRootToggled, but for favoritesPath and its box.
   */
  public void onFavoritesToggled(ActionEvent e) {
    if (this.favoritesPath == null) {
      return;
    }
    if (this.favoritesCheckBox.isPartiallySelected()) {
      this.favoritesCheckBox.setPartiallySelected(false);
      this.favoritesCheckBox.setSelected(true);
    }
    if (this.favoritesCheckBox.isSelected()) {
      LocalBackupMain.getExclusionRules().addIncludeFile(new File(this.favoritesPath));
      LocalBackupMain.setFileStatus(new File(this.favoritesPath), 2);
    } else {
      LocalBackupMain.getExclusionRules().addExcludeFile(new File(this.favoritesPath));
      LocalBackupMain.setFileStatus(new File(this.favoritesPath), 0);
    }

    this.explorer.refreshFolderTree();
    this.explorer.refreshFileList();
  }

  /**
   * Re-reads the shared status for each resolved path. Status 0 unchecks the box, 2 checks it and
   * clears the partial flag, and 1 marks it partial. Any other value leaves the box as it was.
   */
  @Override
  public void onBackupChanged(BackupEvent e)
  {
    if (this.documentsPath != null) {
      if (LocalBackupMain.getFileStatusByPath(this.documentsPath) == 0) {
        this.documentsCheckBox.setSelected(false);
      } else if (LocalBackupMain.getFileStatusByPath(this.documentsPath) == 2) {
        this.documentsCheckBox.setSelected(true);
        this.documentsCheckBox.setPartiallySelected(false);
      } else if (LocalBackupMain.getFileStatusByPath(this.documentsPath) == 1) {
        this.documentsCheckBox.setPartiallySelected(true);
      }

      // Reinstalls the box's UI delegate so its changed state is drawn.
      this.documentsCheckBox.updateUI();
    }

    if (this.rootPath != null) {
      if (LocalBackupMain.getFileStatusByPath(this.rootPath) == 0) {
        this.desktopCheckBox.setSelected(false);
      } else if (LocalBackupMain.getFileStatusByPath(this.rootPath) == 2) {
        this.desktopCheckBox.setSelected(true);
        this.desktopCheckBox.setPartiallySelected(false);
      } else if (LocalBackupMain.getFileStatusByPath(this.rootPath) == 1) {
        this.desktopCheckBox.setPartiallySelected(true);
      }

      this.desktopCheckBox.updateUI();
    }

    if (this.favoritesPath != null) {
      if (LocalBackupMain.getFileStatusByPath(this.favoritesPath) == 0) {
        this.favoritesCheckBox.setSelected(false);
      } else if (LocalBackupMain.getFileStatusByPath(this.favoritesPath) == 2) {
        this.favoritesCheckBox.setSelected(true);
        this.favoritesCheckBox.setPartiallySelected(false);
      } else if (LocalBackupMain.getFileStatusByPath(this.favoritesPath) == 1) {
        this.favoritesCheckBox.setPartiallySelected(true);
      }

      this.favoritesCheckBox.updateUI();
    }
  }
}
