package com.solnorel.ui.fileexplorer;

import com.solnorel.ui.BackgroundTask;
import com.solnorel.ui.CloseButton;
import com.solnorel.ui.FileBrowserPanel;
import com.solnorel.ui.Messages;
import com.solnorel.ui.UiColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The panel containing the folder hierarchy
 */
public class FolderTreePanel extends JPanel implements TreeSelectionListener {
  private JFileChooser fileChooser = null;

  /**
   * Last folder navigated to. refreshTree dereferences it, so navigateTo must run before
   * refreshTree.
   */
  File         currentFile             = null;

  RefreshTask  refreshTask             = null;

  BorderLayout mainLayout              = new BorderLayout();

  JPanel       contentPanel            = new JPanel();

  JPanel       toolPanel               = new JPanel();

  BorderLayout toolLayout              = new BorderLayout();
  JLabel       folderLabel             = new JLabel();
  CloseButton  refreshButton           = new CloseButton();
  JPanel       rightPanel              = new JPanel();
  BorderLayout rightLayout             = new BorderLayout();
  Border       toolBorder              = BorderFactory.createCompoundBorder(new BottomLineBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3));

  JScrollPane  treeScroll              = new JScrollPane();
  BorderLayout contentLayout           = new BorderLayout();
  Border       scrollBorder            = BorderFactory.createEmptyBorder();

  JTree        tree                    = null;
  DefaultMutableTreeNode rootNode      = null;
  /**
   * Maps each File to its tree node. Lookups use File.equals, so a path spelled differently finds
   * no node.
   */
  HashMap      nodeMap                 = new HashMap();

  FileBrowserPanel explorer                = null;

  /**
   * While an arrow key is held, selection changes are kept in pendingPath instead of navigating.
   * Key release or focus loss navigates to the last one.
   */
  boolean      keyNavigating           = false;
  TreePath     pendingPath             = null;

  /**
   * True while the left button is down. ChildLoadTask polls it before repainting.
   */
  boolean      mouseDown               = false;
  /**
   * The toolbar at top
   */
  JToolBar       toolBar                 = new JToolBar();

  /**
   * When true, clicking on an already selected folder node expands it.
   */
  boolean expandOnClick = false;

  /**
   * Creates a FolderTree for the specified explorer.  Use navigateTo() to navigate to
   * the default or other directory.
   */
  public FolderTreePanel(FileBrowserPanel explorer) {
    // The chooser must be stored before initUi, because FileNodeData and addRootNodes read it
    // while the tree is built.
    this.explorer = explorer;
    this.fileChooser = explorer.getFileChooser();
    try {
      initUi();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * initialize the ui
   * @throws Exception
   */
  private void initUi() throws Exception{
    setLayout(mainLayout);

    setBorder(new InsetBevelBorder());

    toolPanel.setLayout(toolLayout);
    contentPanel.setBackground(Color.white);
    contentPanel.setLayout(contentLayout);
    folderLabel.setText(Messages.getString("Folders"));

    refreshButton.setMaximumSize(new Dimension(19, 17));
    refreshButton.setMinimumSize(new Dimension(19, 17));
    refreshButton.setPreferredSize(new Dimension(19, 17));
    refreshButton.setRequestFocusEnabled(false);
    refreshButton.setHorizontalTextPosition(SwingConstants.CENTER);
    refreshButton.setMargin(new Insets(0, 0, 0, 0));
    refreshButton.addActionListener(new RefreshActionListener(this));

    rightPanel.setLayout(rightLayout);
    toolPanel.setBorder(toolBorder);
    toolPanel.setMinimumSize(new Dimension(51, 19));
    toolPanel.setPreferredSize(new Dimension(51, 19));
    treeScroll.setBorder(scrollBorder);
    add(contentPanel, BorderLayout.CENTER);

    //create tree
    rootNode = new DefaultMutableTreeNode(new FileNodeData(true,null));
    // Roots and their first level of folders exist before the JTree is built on rootNode.
    addRootNodes(rootNode);

    tree = new JTree(rootNode);
    tree.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    tree.setCellRenderer(new FileTreeCellRenderer());
    // Single selection means valueChanged and pendingPath only need the lead path.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);//single selection only
    tree.addTreeSelectionListener(this);
    tree.addTreeExpansionListener(new TreeExpansionHandler(this));
    tree.addTreeWillExpandListener(new TreeWillExpandHandler(this));
    tree.addFocusListener(new TreeFocusAdapter(this));
    tree.addKeyListener(new TreeKeyAdapter(this));
    tree.addMouseListener(new TreeMouseAdapter(this));

    treeScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    treeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    treeScroll.getViewport().add(tree);

    add(toolPanel, BorderLayout.NORTH);
    toolPanel.add(folderLabel, BorderLayout.CENTER);
    toolPanel.add(rightPanel,  BorderLayout.EAST);
    contentPanel.add(treeScroll, BorderLayout.CENTER);

    //toolbar
    toolBar.setBorder(null);
    toolBar.setRollover(true);
    toolBar.add(refreshButton);
    rightPanel.add(toolBar, BorderLayout.EAST);
  }

  /**
   * Navigates to the specified directory, or to the default directory if none is given.
   */
  public void navigateTo(File newFile) {
    // A target that does not exist falls back to the current folder. If that is null too, the
    // default directory is used.
    if(newFile!=null && !newFile.exists()) newFile = currentFile;
    if(newFile==null) newFile = fileChooser.getFileSystemView().getDefaultDirectory();

    //if there is no change do nothing
    if(currentFile!=null && currentFile.equals(newFile)) return;
    currentFile = newFile;

    //add files from root to current to an Arraylist
    ArrayList selectList = new ArrayList();
    // Collects the folder and its ancestors up to the file system root. For C:\a\b this gives
    // [C:\a\b, C:\a, C:\]. Walking it backwards loads each parent before its child is looked up,
    // since child nodes only enter nodeMap once the parent is loaded.
    File ancestor = currentFile;
    while(ancestor!=null){
      selectList.add(ancestor);
      ancestor = ancestor.getParentFile();
    }

    //iterate through the above arraylist from top dir to current folder
    for(int i=selectList.size()-1;i>=0;i--){
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodeMap.get(selectList.get(i));
      // Ancestors without a node are skipped. If the target itself has none, nothing gets
      // selected.
      if(node!=null){
        //if this node has not been loaded yet (children added), do it now
        if(!((FileNodeData)node.getUserObject()).isLoaded())
          loadChildren(node);
        //if it is the last node in the list, the current folder.  Select it
        if(i==0){
          TreeNode[] nodes = node.getPath();
          TreePath path = new TreePath(nodes);
          // Changing the selection fires valueChanged, which navigates the explorer to this
          // folder.
          tree.setSelectionPath(path);
        }
      }
    }

    refreshTree();
  }

  /**
   * Makes the tree show latest view of folder contents.
   */
  public void refreshTree(){
    //current folder node
    if(currentFile.exists()){
      //current folder
      File[] children = currentFile.listFiles();
      HashSet newSet = new HashSet();
      if(children!=null){
        for(int i=0;i<children.length;i++){
          newSet.add(children[i]);
        }
      }

      //remove nodes for missing children
      DefaultMutableTreeNode folderNode = (DefaultMutableTreeNode)nodeMap.get(currentFile);
      if(folderNode!=null){
        // Removing a child shifts the later ones down by one. Without the --i the next child would
        // be skipped.
        for(int i=0;i<folderNode.getChildCount();i++){
          DefaultMutableTreeNode childNode =
              (DefaultMutableTreeNode)folderNode.getChildAt(i);
          FileNodeData data = (FileNodeData)childNode.getUserObject();
          // A node is dropped when its folder is gone or is no longer listed under the current
          // folder.
          if(!data.getFile().exists() || !newSet.contains(data.getFile())){
            nodeMap.remove(data.getFile());
            folderNode.remove(childNode);
            --i;
          }
        }
      }

      if(children!=null && folderNode!=null){
        for(int i=0;i<children.length;i++){
          if(fileChooser.getFileSystemView().isFloppyDrive(children[i])) continue;//skip floppy drives
          if(children[i].isDirectory() && !children[i].isFile()){
            //find if it exists in nodeMap
            //add it only if it doesn't exist
            if(!nodeMap.containsKey(children[i])){
              DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileNodeData(children[i]));
              nodeMap.put(children[i], node);
              //add the node alphabetically(use path for drives and file name for folders)
              String fileStr;
              // Drives are keyed by path and folders by name. compareTo is case-sensitive, so
              // "Zeta" sorts before "alpha".
              if(fileChooser.getFileSystemView().isDrive(children[i]))
                fileStr = children[i].getPath();
              else
                fileStr = children[i].getName();//a - z

              // The new node goes before the first sibling whose key sorts after it, or at the
              // end. Siblings [a, c] put b at index 1. The order only holds if the siblings are
              // already sorted; loadChildren adds them in listFiles order.
              int atIndex = folderNode.getChildCount();
              for(int j=0;j<folderNode.getChildCount();j++){
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)folderNode.getChildAt(j);
                FileNodeData data = (FileNodeData)childNode.getUserObject();
                String dataStr;
                if(fileChooser.getFileSystemView().isDrive(data.getFile()))
                  dataStr = data.getFile().getPath();
                else
                  dataStr = data.getDisplayName();

                if(fileStr.compareTo(dataStr)<0){
                  atIndex = j;
                  break;
                }
              }
              folderNode.insert(node, atIndex);
            }//if
          }//if directory
        }//for
      }//if children
    }//if current exists
    else{
      //currentfile is gone.  Navigate to the first ancestor that still exists
      File folder = currentFile;
      // Climbs to the nearest ancestor that still exists. If none exists, nothing happens.
      while(folder!=null && !folder.exists())
        folder = folder.getParentFile();

      if(folder!=null)
        explorer.navigateTo(folder, true);
    }

    //run this in Event Dispatch Thread
    SwingUtilities.invokeLater(new Runnable(){public void run(){
      // Nodes were changed directly, without model events, so the tree's UI is rebuilt on the
      // event thread to show them.
      tree.updateUI();
    }});

  }

  /**
   * when a new folder is selected in tree, navigate the explorer to it
   * (deferred while arrow keys are held down)
   */
  @Override
  public void valueChanged(TreeSelectionEvent evt){
    // Null when the selection was cleared, and then nothing is navigated.
    TreePath treePath = evt.getNewLeadSelectionPath();
    if(!keyNavigating){
      if(treePath!=null){
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)treePath.getLastPathComponent();//current node
        FileNodeData nodeData = (FileNodeData)node.getUserObject();

        explorer.navigateTo(nodeData.getFile(), true);
      }
    }
    else{
      // Only the latest selection is kept; earlier ones during the key press are dropped.
      pendingPath = treePath;
    }
  }

  /**
   * Adds the root nodes under rootNode.
   */
  private void addRootNodes(DefaultMutableTreeNode parent){
    // The root is mapped under its own file, which may be null. It is marked loaded so that
    // expanding it never calls loadChildren, which would replace the drive roots with the root
    // folder's listing.
    FileNodeData fnd = (FileNodeData)parent.getUserObject();
    nodeMap.put(fnd.getFile(), parent);
    fnd.setLoaded(true);

    File[] roots = null;
    File desktopFolder = FileBrowserPanel.getDesktopFolder();
    if(desktopFolder!=null){
      roots = File.listRoots();
    }
    else
      roots = File.listRoots();

    //iterate through roots and add them
    for(int f=0;f<roots.length;f++){
      // Floppy drives get no node.
      if(fileChooser.getFileSystemView().isFloppyDrive(roots[f])) continue;//skip floppy drives
      DefaultMutableTreeNode loopNode = new DefaultMutableTreeNode(new FileNodeData(roots[f]));
      nodeMap.put(roots[f], loopNode);

      parent.add(loopNode);//add under parent

      // Each root's subfolders are loaded up front so the roots show as expandable.
      loadChildren(loopNode);
    }
  }

  /**
   * Replaces the children under the folder node specified with nodes for its sub folders
   * @param folderNode
   */
  private void loadChildren(DefaultMutableTreeNode folderNode){
    // Old child nodes are discarded, including any placeholder. Their nodeMap entries are
    // overwritten by the new nodes for the same files.
    folderNode.removeAllChildren();
    FileNodeData fnd = (FileNodeData)folderNode.getUserObject();
    // Marked loaded before listing, so an unreadable folder (listFiles returns null) stays empty
    // and is not reread on the next expand.
    fnd.setLoaded(true);

    File[] children = null;

    File folder = fnd.getFile();
    if(folder!=null && folder.exists() && folder.isDirectory() && !folder.isFile())
      children = folder.listFiles();

    if(children!=null){
      for(int i=0;i<children.length;i++){
        if(children[i].isDirectory() && !children[i].isFile()){
          DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileNodeData(children[i]));
          nodeMap.put(children[i], node);
          folderNode.add(node);
        }
      }
    }
  }

  /**
   * Invoked after a tree node expands.  Loads its child folders if they have not been
   * loaded yet and expands the path.
   * @param evt
   */
  public void onTreeExpanded(TreeExpansionEvent evt){
    TreePath path = evt.getPath();
    DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)path.getLastPathComponent();
    FileNodeData nodeData = (FileNodeData)lastNode.getUserObject();

    // Lazy load: a folder's children are read on its first expansion only.
    if(!nodeData.isLoaded())
      loadChildren(lastNode);

    tree.expandPath(path);
  }


  /**
   * Check the contents of the folder at the node.
   * Add + for children that are not loaded (whether or not they have children)
   * @param evt
   * @throws ExpandVetoException
   */
  public void onTreeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
    TreePath path = evt.getPath();
    DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)path.getLastPathComponent();
    FileNodeData nodeData = (FileNodeData)lastNode.getUserObject();
    if(!nodeData.isLoaded())
      loadChildren(lastNode);

    int childCount = lastNode.getChildCount();
    for(int i=0;i<childCount;i++){
      DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)lastNode.getChildAt(i);
      FileNodeData childData = (FileNodeData)childNode.getUserObject();
      // A child with a null user object makes an unloaded folder look expandable. The renderer
      // skips nodes with no FileNodeData, and loadChildren removes the placeholder on first
      // expand.
      if(!childData.isLoaded() && !childData.isPlaceholderAdded()){
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(null);//placeholder for +
        childNode.add(node);
      }
    }
  }

//tree focus listener
  /**
   * When focus is lost, turn off key navigation and navigate to the pending path, if any.
   * @param e FocusEvent (lost)
   */
  public void onFocusLost(FocusEvent e){
    // Focus loss ends key navigation just like a key release, so a deferred selection is not lost.
    keyNavigating = false;
    //navigate to the new selected path
    if(pendingPath!=null){
      //navigate to folder node
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)pendingPath.getLastPathComponent();
      FileNodeData data = (FileNodeData)node.getUserObject();
      explorer.navigateTo(data.getFile(), true);
      pendingPath = null;
    }
  }
  /**
   * Do nothing when focus is gained
   * @param e FocusEvent (gained)
   */
  public void onFocusGained(FocusEvent e){

  }

  /**
   * If the user presses an arrow key, turn on key navigation
   * which defers navigation until the key is released or focus is lost.
   * @param e KeyEvent
   */
  public void onKeyPressed(KeyEvent e){
    int keyCode = e.getKeyCode();
    // Only arrow keys defer navigation; other keys leave it immediate.
    if(keyCode==KeyEvent.VK_LEFT || keyCode==KeyEvent.VK_UP || keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_DOWN)
      keyNavigating = true;
  }
  /**
   * When an arrow key is released, turn off key navigation and navigate
   * to the pending path, if any.
   * @param e KeyEvent
   */
  public void onKeyReleased(KeyEvent e){
    int keyCode = e.getKeyCode();

    if(keyCode==KeyEvent.VK_LEFT || keyCode==KeyEvent.VK_UP || keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_DOWN){
      keyNavigating = false;
      //navigate to the new selected path
      if(pendingPath!=null){
        //navigate to folder node
        DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)pendingPath.getLastPathComponent();
        FileNodeData data = (FileNodeData)lastNode.getUserObject();
        explorer.navigateTo(data.getFile(), true);
        pendingPath = null;
      }
    }
  }
  //mouse adapter
  /**
   * Allow user to expand by clicking on the selected folder
   * @param e MouseEvent
   */
  public void onMouseClicked(MouseEvent e){
    // Only a single left click expands. Double clicks keep the tree's own behavior.
    if(expandOnClick && e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==1){
      TreePath folderPath = tree.getPathForLocation(e.getX(), e.getY());
      //if the folder clicked on is the current path selected, expand it
      if(tree.isPathSelected(folderPath))
        tree.expandPath(folderPath);
    }
  }
  public void onMousePressed(MouseEvent e){
    if(e.getButton()==MouseEvent.BUTTON1)
      mouseDown = true;
  }
  public void onMouseReleased(MouseEvent e){
    if(e.getButton()==MouseEvent.BUTTON1)
      mouseDown = false;
  }
  //refresh button
  /**
   * Invoked by the refresh button; currently does nothing.
   * @param e ActionEvent
   */
  public void onRefresh(ActionEvent e){
  }
  //refresh task
  class RefreshTask extends BackgroundTask{
    boolean cancelled = false;
    public RefreshTask(){
    }

    @Override
    public Object construct(){
      //current folder node
      if(currentFile.exists()){
        //remove nodes for missing children
        DefaultMutableTreeNode folderNode = (DefaultMutableTreeNode)nodeMap.get(currentFile);
        if(folderNode!=null){
          for(Enumeration childNodes=folderNode.children();childNodes.hasMoreElements();){
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childNodes.nextElement();
            FileNodeData data = (FileNodeData)childNode.getUserObject();
            if(!data.getFile().exists()){
              nodeMap.remove(data.getFile());
              folderNode.remove(childNode);
            }
          }
        }
        //current folder
        File[] children = currentFile.listFiles();
        for(int i=0;i<children.length;i++){
          if(children[i].isDirectory() && !children[i].isFile()){
            //find if it exists in nodeMap
            if(!nodeMap.containsKey(children[i])){
              DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileNodeData(children[i]));
              nodeMap.put(children[i], node);
              //add the node alphabetically
              //a - z
              String fileStr = children[i].getName();
              int atIndex = folderNode.getChildCount();
              for(int j=0;j<folderNode.getChildCount();j++){
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)folderNode.getChildAt(j);
                FileNodeData data = (FileNodeData)childNode.getUserObject();
                String dataStr = data.getDisplayName();
                if(fileStr.compareTo(dataStr)<0){
                  atIndex = j;
                  break;
                }
              }
              folderNode.insert(node, atIndex);
            }
          }
        }
      }
      else{
        //currentfile is gone.  Just set the current folder to a parent of it
        File folder = currentFile;
        while(folder!=null && !folder.exists())
          folder = folder.getParentFile();

        if(folder!=null)
          explorer.navigateTo(folder, true);
      }

      //run this in Event Dispatch Thread
      SwingUtilities.invokeLater(new Runnable(){public void run(){
        tree.updateUI();
      }});

      // Clears the panel's field once the refresh has finished.
      refreshTask = null;
      return null;
    }
    public void cancel(){
      cancelled = true;
    }
  }
  /**
   * icon, name and type for node
   */
  private class FileNodeData {
    /**
     * file is null only for the root when there is no desktop folder. nodeMap then keys the root
     * under null.
     */
    File   file              = null;
    Icon   icon              = null;
    String displayName       = null;
    boolean root             = false;
    boolean loaded           = false;
    boolean placeholderAdded = false;

    public FileNodeData(File inFile){
      this(false,inFile);
    }

    public FileNodeData(boolean isRoot,File inFile){
      this.root = isRoot;
      // The root shows the desktop folder when one exists. Otherwise it gets the bundled
      // My_Computer icon and name.
      if(isRoot){
        File desktopFolder = FileBrowserPanel.getDesktopFolder();
        if(desktopFolder!=null){
          file = desktopFolder;
          icon = fileChooser.getIcon(desktopFolder);
          displayName = fileChooser.getName(desktopFolder);
        }
        else{
          icon = new ImageIcon(FolderTreePanel.class.getResource("my_computer.png"));
          displayName = Messages.getString("My_Computer");
        }
      }
      else{
        this.file = inFile;
        icon = fileChooser.getIcon(inFile);
        //drives use the chooser's name, folders their file name
        if(fileChooser.getFileSystemView().isDrive(file))
          this.displayName = fileChooser.getName(file);
        else
          this.displayName = file.getName();
      }
    }

    public File getFile(){
      return file;
    }

    public Icon getIcon(){
      return icon;
    }

    public String getDisplayName(){
      return displayName;
    }

    public boolean isLoaded(){
      return loaded;
    }

    public void setLoaded(boolean loaded){
      this.loaded = loaded;
    }

    public boolean isPlaceholderAdded(){
      return placeholderAdded;
    }

    public void setPlaceholderAdded(boolean placeholderAdded){
      this.placeholderAdded = placeholderAdded;
    }

  }
  /**
   * A TreeCellRenderer to be used by the tree.  Controls the foreground/background color, icon and
   * text of the cell.
   */
  private class FileTreeCellRenderer extends DefaultTreeCellRenderer{
      public FileTreeCellRenderer(){
      }

      @Override
      public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row, boolean hasFocus){

        // false is passed for hasFocus so the default focus border is not drawn. Focus is shown by
        // the colors below.
        super.getTreeCellRendererComponent(tree,value,selected,expanded,leaf,row,false);

        //set selection colors according to hasFocus
        if(selected){
          if(hasFocus){
            setBackgroundSelectionColor(UiColors.SELECTED_FOCUSED_BACKGROUND);
            setForeground(UiColors.SELECTED_FOCUSED_FOREGROUND);
          }
          else{
            setBackgroundSelectionColor(UiColors.SELECTED_UNFOCUSED_BACKGROUND);
            setForeground(UiColors.SELECTED_UNFOCUSED_FOREGROUND);
          }
        }

        //node icon and text
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        FileNodeData fileNodeData = (FileNodeData)node.getUserObject();
        // Placeholder nodes carry no FileNodeData and keep the default rendering.
        if(fileNodeData!=null){
          setIcon(fileNodeData.getIcon());
          setText(fileNodeData.getDisplayName());
        }
        return this;
    }
  }

  /**
   * Adds placeholder nodes (eg. +) for the not yet loaded children of a folder node
   */
  class ChildLoadTask extends BackgroundTask{
    DefaultMutableTreeNode node = null;
    public ChildLoadTask(DefaultMutableTreeNode node){
      this.node = node;
    }

    @Override
    public Object construct(){
      // Adds placeholders under unloaded children. Then, before repainting, it waits while the
      // left button is held on the focused tree.
      boolean placeholderAdded = false;

      //check the contents of the folder at the node.
      //add + for those contents that are not loaded (whether or not they have children)
      int childCount = node.getChildCount();
      for(int i=0;i<childCount;i++){
        DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
        FileNodeData childData = (FileNodeData)childNode.getUserObject();
        if(!childData.isLoaded() && !childData.isPlaceholderAdded()){
          DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(null);//placeholder for +
          childNode.add(newNode);
          placeholderAdded = true;
        }
      }

      if(placeholderAdded){
        // At most 100 waits of 100 ms each, which is 10 seconds, before repainting anyway.
        for(int i=0;i<100;i++){
          if(tree.hasFocus() && mouseDown){
            //wait for mouse to go away
            try{
              // An interrupted sleep is ignored and the loop keeps polling.
              Thread.sleep(100);
            }
            catch(Exception e){
            }
          }
          else
            break;
        }

        //this runs in the AWT Event Dispatching Thread
        SwingUtilities.invokeLater(new Runnable(){public void run(){
          tree.updateUI();
        }});
      }
      return null;
    }
  }
}
