/*
 * Shows a modal dialog with three rows, for the documents, desktop and favorites folders, each
 * holding a tri-state check box and a link label. On construction the folder paths are resolved,
 * on Windows only, and each box is set from the status LocalBackupMain holds for that path. OK
 * turns each fully checked or unchecked box into an include or exclude rule plus a new status and
 * then closes, while Cancel only closes. A link label closes the dialog and, when a
 * BackupSelectionPanel was given, asks it to show that folder.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.filechooser.FileSystemView;

public class UserFilesDialog
  extends JDialog
{
  /**
   * Used only for its FileSystemView and to fetch the icon and display name shown on each link
   * label.
   */
  JFileChooser fileChooser = new JFileChooser();   
  
  /**
   * Receives the folder to show when a link label is clicked; the constructors that take no panel
   * leave it null, and the link labels then do nothing.
   */
  BackupSelectionPanel folderOpener = null;
  
  /**
   * Each path stays null until initPaths sets it; where os.name does not start with Windows all
   * three remain null, so OK changes nothing.
   */
  private String documentsPath = null;
  private String desktopPath = null;
  private String favoritesPath = null;
  
  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout();
  JPanel centerPanel = new JPanel();
  JPanel southPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  BorderLayout southLayout = new BorderLayout();
  GridLayout centerLayout = new GridLayout();
  /**
   * Each box shows the backup state of one folder; the mouse listeners added in jbInit turn a
   * partial state into a full selection.
   */
  com.solnorel.ui.TriStateCheckBox documentsCheck = new com.solnorel.ui.TriStateCheckBox();
  com.solnorel.ui.TriStateCheckBox favoritesCheck = new com.solnorel.ui.TriStateCheckBox();
  com.solnorel.ui.TriStateCheckBox desktopCheck = new com.solnorel.ui.TriStateCheckBox();
  /**
   * Empty borders leave 10 pixels above and below the rows and 30 at each side, and push the
   * button row 100 pixels in from the left.
   */
  Border centerBorder = BorderFactory.createEmptyBorder(10, 30, 10, 30);
  Border southBorder = BorderFactory.createEmptyBorder(0, 100, 10, 10);
  GridLayout buttonLayout = new GridLayout();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JPanel favoritesPanel = new JPanel();
  JPanel desktopPanel = new JPanel();
  JPanel documentsPanel = new JPanel();
  FlowLayout documentsLayout = new FlowLayout();
  FlowLayout desktopLayout = new FlowLayout();
  FlowLayout favoritesLayout = new FlowLayout();
  com.solnorel.ui.LinkLabel documentsButton = new com.solnorel.ui.LinkLabel();
  com.solnorel.ui.LinkLabel desktopButton = new com.solnorel.ui.LinkLabel();
  com.solnorel.ui.LinkLabel favoritesButton = new com.solnorel.ui.LinkLabel();

  /**
   * The true passed to super makes the dialog modal, so showing it blocks the caller until OK,
   * Cancel, a link or the close box disposes it. Any exception from jbInit is only printed, which
   * can leave a partly built dialog.
   */
  public UserFilesDialog(Frame frame, BackupSelectionPanel folderOpener)
  {
    super(frame, LocalizedStrings.localize("Windows_User_Files"), true);
    
    this.folderOpener = folderOpener;
    
    try
    {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      pack();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  public UserFilesDialog(JComponent component, BackupSelectionPanel folderOpener)
  {
    // The component's top-level ancestor from getRoot becomes the owner, cast to Frame.
    super((Frame) SwingUtilities.getRoot(component), LocalizedStrings.localize("Windows_User_Files"), true);
    
    this.folderOpener = folderOpener;
    
    try
    {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      pack();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
   
  public UserFilesDialog(Frame frame)
  {
    // This constructor leaves folderOpener null, so the three link labels are inert.
    super(frame, LocalizedStrings.localize("Windows_User_Files"), true);
    try
    {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      pack();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  public UserFilesDialog(JComponent component)
  {
    super((Frame)SwingUtilities.getRoot(component), LocalizedStrings.localize("Windows_User_Files"), true);
    try
    {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      pack();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * initPaths must run last, after the labels get their localized text, so that on Windows the
   * system's display names replace that text.
   */
  private void jbInit() throws Exception
  {    
    this.setTitle(LocalizedStrings.localize("Windows_User_Files"));
    this.setResizable(false);
    
    contentPanel.setLayout(contentLayout);
    southPanel.setLayout(southLayout);
    centerPanel.setLayout(centerLayout);
    
    documentsCheck.setText("");
    documentsCheck.addMouseListener(new DocumentsClickListener(this));
    
    favoritesCheck.setText("");
    favoritesCheck.addMouseListener(new FavoritesClickListener(this));
    
    desktopCheck.setText("");    
    desktopCheck.addMouseListener(new DesktopClickListener(this));
    
    // One column of three rows stacks the documents, desktop and favorites panels in the order
    // they are added below.
    centerLayout.setColumns(1);
    centerLayout.setHgap(5);
    centerLayout.setRows(3);
    centerLayout.setVgap(5);    
    
    centerPanel.setBorder(centerBorder);
    southPanel.setBorder(southBorder);
    
    // A GridLayout built with no arguments puts all cells in one row, so OK and Cancel sit side by
    // side at equal width.
    buttonPanel.setLayout(buttonLayout);
    
    okButton.setText(LocalizedStrings.localize("ok"));
    okButton.addActionListener(new OkActionListener(this));
    
    cancelButton.setText(LocalizedStrings.localize("cancel"));
    cancelButton.addActionListener(new CancelActionListener(this));
    
    buttonLayout.setHgap(5);
    buttonLayout.setVgap(5);
    documentsPanel.setLayout(documentsLayout);
    desktopPanel.setLayout(desktopLayout);
    favoritesPanel.setLayout(favoritesLayout);
    
    documentsButton.setText(LocalizedStrings.localize("My_Documents"));
    desktopButton.setText(LocalizedStrings.localize("Desktop"));
    
    favoritesButton.setText(LocalizedStrings.localize("Internet_Explorer_Favorites"));
    
    documentsLayout.setAlignment(FlowLayout.LEFT);
    documentsLayout.setVgap(0);
    documentsLayout.setHgap(0);    
    
    desktopLayout.setAlignment(FlowLayout.LEFT);
    desktopLayout.setVgap(0);
    desktopLayout.setHgap(0);
    
    favoritesLayout.setAlignment(FlowLayout.LEFT);
    favoritesLayout.setVgap(0);
    favoritesLayout.setHgap(0);
    
    documentsButton.setToolTipText(LocalizedStrings.localize("Open_My_Documents_in_Backup_Selection_Explorer"));    
    documentsButton.setHandler(new com.solnorel.ui.Action()
    {
      @Override
      public void actionPerformed()
      {
        UserFilesDialog.this.openDocuments();
      }
    });
    
    desktopButton.setToolTipText(LocalizedStrings.localize("Open_Desktop_in_Backup_Selection_Explorer"));
    desktopButton.setHandler(new com.solnorel.ui.Action()
    {
      @Override
      public void actionPerformed()
      {
        UserFilesDialog.this.openDesktop();
      }
    });
    
    favoritesButton.setToolTipText(LocalizedStrings.localize("Open_Internet_Explorer_Favorites_in_Backup_Selection_Explorer"));
    favoritesButton.setHandler(new com.solnorel.ui.Action()
    {
      @Override
      public void actionPerformed()
      {
        UserFilesDialog.this.openFavorites();
      }
    });
      
    // The content pane holds contentPanel, whose center has the three rows and whose south side
    // carries the OK and Cancel buttons at its east edge.
    this.getContentPane().add(contentPanel);    
    contentPanel.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(documentsPanel);
    
    documentsPanel.add(documentsCheck);
    documentsPanel.add(documentsButton);
    
    centerPanel.add(desktopPanel);
    desktopPanel.add(desktopCheck);
    desktopPanel.add(desktopButton);
    centerPanel.add(favoritesPanel);
    favoritesPanel.add(favoritesCheck);
    favoritesPanel.add(favoritesButton);
        
    contentPanel.add(southPanel, BorderLayout.SOUTH);    
    southPanel.add(buttonPanel, BorderLayout.EAST);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    
    initPaths();
  }
  
  /**
   * initPaths() - find out the system paths, set the button names and check the check boxes as necessary
   */
  private void initPaths()
  {
    // Find the Documents, Desktop, and Favorites directories
    FileSystemView fsv = fileChooser.getFileSystemView();
    
    // initiate My Documents path, Desktop path, and Favorites path if windows only
    if (System.getProperty("os.name").startsWith("Windows"))
    {
      this.documentsPath = fsv.getDefaultDirectory().getAbsolutePath();
      
      // Only the first root is used, since the break ends the loop after one pass; an empty array
      // leaves desktopPath null.
      File[] desktops = fsv.getRoots();
      for (int i = 0; i < desktops.length; i++)
      {
        desktopPath = desktops[i].getAbsolutePath();
        break;
      }
      
      // Built from text alone, so it is never null here even if the folder does not exist: a home
      // of C:\Home gives C:\Home\Favorites.
      favoritesPath = System.getProperty("user.home") + File.separator + "Favorites";
     
      // initiate icon and names, and content state for Documents
      // (status 0 = not selected, 2 = selected, 1 = partially selected)
      if (documentsPath != null)
      {
        // The label text set in jbInit is replaced by the system's name for the folder.
        documentsButton.setIcon(fileChooser.getIcon(new File(documentsPath)));
        documentsButton.setText(fileChooser.getName(new File(documentsPath)));
        
        // The status is fetched again for each comparison, and a value other than 0, 1 or 2 leaves
        // the box in its default state.
        if (LocalBackupMain.getFileStatusByPath(documentsPath) == 0)
        {
          documentsCheck.setSelected(false);
        }
        else if (LocalBackupMain.getFileStatusByPath(documentsPath) == 2)
        {
          documentsCheck.setSelected(true);
        }
        else if (LocalBackupMain.getFileStatusByPath(documentsPath) == 1)
        {
          documentsCheck.setPartiallySelected(true);
        }
      }
      
      // initiate icon and names, and content state for Desktop
      if (desktopPath != null)
      {
        desktopButton.setIcon(fileChooser.getIcon(new File(desktopPath)));
        desktopButton.setText(fileChooser.getName(new File(desktopPath)));
        
        if (LocalBackupMain.getFileStatusByPath(desktopPath) == 0)
        {
          desktopCheck.setSelected(false);
        }
        else if (LocalBackupMain.getFileStatusByPath(desktopPath) == 2)
        {
          desktopCheck.setSelected(true);
        }
        else if (LocalBackupMain.getFileStatusByPath(desktopPath) == 1)
        {
          desktopCheck.setPartiallySelected(true);
        }
      }
      
      // initiate icon and names, and content state for Favorites
      if (favoritesPath != null)
      {
        favoritesButton.setIcon(fileChooser.getIcon(new File(favoritesPath)));
        favoritesButton.setText(fileChooser.getName(new File(favoritesPath)));
        
        if (LocalBackupMain.getFileStatusByPath(favoritesPath) == 0)
        {
          favoritesCheck.setSelected(false);
        }
        else if (LocalBackupMain.getFileStatusByPath(favoritesPath) == 2)
        {
          favoritesCheck.setSelected(true);
        }
        else if (LocalBackupMain.getFileStatusByPath(favoritesPath) == 1)
        {
          favoritesCheck.setPartiallySelected(true);
        }
      }
    }
  }
  
  /**
  * onOkPressed - when Ok button is pressed
  */
  public void onOkPressed(ActionEvent e)
  {
    // iterate through path and apply settings as necessary
    if (documentsPath != null)
    {      
      // A partially selected box writes no rule or status for this folder. Otherwise a checked box
      // adds an include rule and sets status 2, and an unchecked one adds an exclude rule and sets
      // status 0, even when the box was not changed.
      if (!documentsCheck.isPartiallySelected())
      {
        if (documentsCheck.isSelected())
        {
          LocalBackupMain.getExclusionRules().addIncludeFile(new File(documentsPath));
          LocalBackupMain.setFileStatus(new File(documentsPath), 2);
        }
        else
        {
          LocalBackupMain.getExclusionRules().addExcludeFile(new File(documentsPath));          
          LocalBackupMain.setFileStatus(new File(documentsPath), 0);
        }
      }
    }
    
    // Same rule as for documents; each folder is handled on its own, so one can be included while
    // another is excluded.
    if (desktopPath != null)
    {
      if (!desktopCheck.isPartiallySelected())
      {
        if (desktopCheck.isSelected())
        {
          LocalBackupMain.getExclusionRules().addIncludeFile(new File(desktopPath));          
          LocalBackupMain.setFileStatus(new File(desktopPath), 2);
        }
        else
        {
          LocalBackupMain.getExclusionRules().addExcludeFile(new File(desktopPath));          
          LocalBackupMain.setFileStatus(new File(desktopPath), 0);
        }
      }
    }    
    
    if (favoritesPath != null)
    {
      if (!favoritesCheck.isPartiallySelected())
      {
        if (favoritesCheck.isSelected())
        {
          LocalBackupMain.getExclusionRules().addIncludeFile(new File(favoritesPath));          
          LocalBackupMain.setFileStatus(new File(favoritesPath), 2);
        }
        else
        {
          LocalBackupMain.getExclusionRules().addExcludeFile(new File(favoritesPath));          
          LocalBackupMain.setFileStatus(new File(favoritesPath), 0);
        }
      }
    }
    
    // Closing comes after all three folders are written, so the rules are in place when a modal
    // caller resumes.
    this.dispose();
  }
  
  /**
  * onCancelPressed - when Cancel button pressed
  */
  public void onCancelPressed(ActionEvent e)
  {
    // Closes without touching rules or statuses, so any box changes are discarded.
    this.dispose();
  }
  
  private void openDocuments()
  {
    // Nothing happens when no panel was given. Otherwise the dialog is disposed before the panel
    // is pointed at the folder, dropping box changes not confirmed with OK; a null path, as on
    // non-Windows systems, shows an error message instead.
    if (folderOpener != null)
    { 
      if (documentsPath != null)
      {
        this.dispose();
        folderOpener.setRootDirectory(documentsPath);
      }
      else
      {
        JOptionPane.showMessageDialog(this, LocalizedStrings.localize("My_Documents_path_is_invalid_"), LocalizedStrings.localize("Open_My_Documents"), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  private void openDesktop()
  {
    // Same flow as openDocuments, applied to the desktop path.
    if (folderOpener != null)
    {
      if (desktopPath != null)
      {
        this.dispose();
        folderOpener.setRootDirectory(desktopPath);
      }
      else
      {
        JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Desktop_path_is_invalid_"), LocalizedStrings.localize("Open_Desktop"), JOptionPane.ERROR_MESSAGE);        
      }
    }
  }
  
  private void openFavorites()
  {
    // Same flow as openDocuments, applied to the favorites path.
    if (folderOpener != null)
    {
      if (favoritesPath != null)
      {
        this.dispose();
        folderOpener.setRootDirectory(favoritesPath);
      }
      else
      {
        JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Internet_Explorer_Favorites_path_is_invalid_"), LocalizedStrings.localize("Open_Internet_Explorer_Favorites"), JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  public void toggleDocuments(MouseEvent e)
  {
    // Only a left click on a partially selected box acts: it clears the partial state and checks
    // the box, so a later OK includes the whole folder; other clicks leave the box to its own
    // handling.
    if ((e.getButton() == MouseEvent.BUTTON1) && documentsCheck.isPartiallySelected())
    {
      documentsCheck.setPartiallySelected(false);
      documentsCheck.setSelected(true);
    }
  }
  
  public void toggleDesktop(MouseEvent e)
  {
    // Same as toggleDocuments, for the desktop box.
    if ((e.getButton() == MouseEvent.BUTTON1) && desktopCheck.isPartiallySelected())
    {
      desktopCheck.setPartiallySelected(false);
      desktopCheck.setSelected(true);
    }
  }
  
  public void toggleFavorites(MouseEvent e)
  {
    // Same as toggleDocuments, for the favorites box.
    if ((e.getButton() == MouseEvent.BUTTON1) && favoritesCheck.isPartiallySelected())
    {
      favoritesCheck.setPartiallySelected(false);
      favoritesCheck.setSelected(true);
    }
  }  
}
