/*
 * Presents the folders recorded in the backup session as a lazily filled Swing tree, with a
 * tri-state check box, a custom row band and an icon and label on every row. The root's children
 * come from the session's getAllFiles, and each folder's subfolders are read with listRecords only
 * when it is expanded or when selectEntry walks through it; nodeMap indexes every loaded node by
 * normalized path so that selectEntry, refresh and syncChildren can find it. Selection changes
 * reach the RestoreBrowserPanel controller through showNode, and check-box presses reach it
 * through getTreeModel().setStatus and refreshFiles. Hover state in hoverNode and hoverRow is
 * shared by the mouse handler, the painting code, the tooltip UI and the selection model, which
 * refuses selection while the pointer is on a check box. During arrow-key navigation the chosen
 * row is reported only when the key is released or focus returns.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import com.solnorel.application.longcube.localbackup.LocalBackupDatabase;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.application.longcube.localbackup.RestoreBrowserPanel;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.BackgroundWorker;
import com.solnorel.ui.FileBrowserPanel;
import com.solnorel.ui.IconCache;
import com.solnorel.ui.TriStateCheckBox;
import com.solnorel.ui.UiColors;
import com.solnorel.ui.WholeRowTreeUI;
import com.solnorel.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.metal.MetalToolTipUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Listens to its own tree's selection. The public treeExpanded, treeWillExpand, focus and key
 * methods below take the matching Swing events and hold the pane's state logic, while listener
 * objects built from this pane are registered on the tree.
 */
public class RestoreFolderTreePane extends JPanel implements TreeSelectionListener {
    /**
     * Each band is painted from three images: a left cap, a center stretched to the row width and
     * a right cap. The highlight set marks selected rows while the tree has focus, the noFocus set
     * marks them when it does not, and the rollover set marks the hovered row when it is not
     * selected.
     */
    ImageIcon highlightLeft = new ImageIcon(UiColors.class.getResource("img/row20_highlight_left.png"));
    ImageIcon highlightCenter = new ImageIcon(UiColors.class.getResource("img/row20_highlight_center.png"));
    ImageIcon highlightRight = new ImageIcon(UiColors.class.getResource("img/row20_highlight_right.png"));
    ImageIcon noFocusLeft = new ImageIcon(UiColors.class.getResource("img/row20_nofocus_left.png"));
    ImageIcon noFocusCenter = new ImageIcon(UiColors.class.getResource("img/row20_nofocus_center.png"));
    ImageIcon noFocusRight = new ImageIcon(UiColors.class.getResource("img/row20_nofocus_right.png"));
    ImageIcon rolloverLeft = new ImageIcon(UiColors.class.getResource("img/row20_rollover_left.png"));
    ImageIcon rolloverCenter = new ImageIcon(UiColors.class.getResource("img/row20_rollover_center.png"));
    ImageIcon rolloverRight = new ImageIcon(UiColors.class.getResource("img/row20_rollover_right.png"));
    /**
     * Holds the record last sent to the controller or asked for through selectEntry. Several
     * checks compare it by identity, so refresh and syncChildren must swap in the fresh record
     * objects for these checks to keep matching.
     */
    LocalBackupDatabase.FileRecord selectedEntry = null;
    BorderLayout contentLayout = new BorderLayout();
    JPanel contentPanel = new JPanel();
    JScrollPane scrollPane = new JScrollPane();
    BorderLayout scrollLayout = new BorderLayout();
    Border scrollBorder = BorderFactory.createEmptyBorder();
    JTree tree = null;
    /**
     * Built with a NodeData whose entry is null and whose root flag is set. Its label and icon
     * come from the desktop folder, or from the localized My_Computer fallback.
     */
    FolderNode root = null;
    /**
     * Set only while the pointer is inside the 15-pixel check-box strip of a non-root row.
     * GuardedSelectionModel blocks selection while it is non-null.
     */
    FolderNode hoverNode = null;
    /**
     * The row under the pointer, or -1 when there is none. It drives the rollover band and tells
     * createToolTip which row to describe.
     */
    int hoverRow = -1;
    /**
     * Maps normalized path strings to FolderNode objects. It is filled by loadRoots, loadChildren,
     * refresh and syncChildren, and loadRoots empties it first. A path already present is never
     * added again at another level.
     */
    HashMap nodeMap = new HashMap();
    RestoreBrowserPanel controller = null;
    /**
     * True from the press of an arrow key until its release. While it is true, valueChanged stores
     * the lead path in pendingPath and does not report it.
     */
    boolean keyNavigating = false;
    TreePath pendingPath = null;
    /**
     * ChildLoader polls this flag to decide whether to keep waiting, and mousePressed sets it back
     * to false on every left press.
     */
    boolean pressed = false;
    /**
     * When true, a single left click on a row that is already selected expands that row.
     */
    boolean expandOnClick = false;
    Border paneBorder = BorderFactory.createEmptyBorder();

    /**
     * Any exception thrown by build is printed and the constructor still returns, so the pane can
     * end up only partly assembled.
     */
    public RestoreFolderTreePane(RestoreBrowserPanel controller) {
        this.controller = controller;

        try {
            this.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the root node before the JTree is created, so the DefaultTreeModel that JTree builds
     * around the root already holds the top-level folders. The tree is then styled, given its
     * listeners and placed in the scroll pane.
     */
    private void build() throws Exception {
        this.setLayout(this.contentLayout);
        this.setBorder(this.paneBorder);
        this.contentPanel.setBackground(Color.white);
        this.contentPanel.setLayout(this.scrollLayout);
        this.scrollPane.setBorder(this.scrollBorder);
        this.add(this.contentPanel, "Center");
        this.root = new FolderNode(new NodeData(true, null));
        this.loadRoots();
        // Overrides painting so that row bands sit behind the cells. It also overrides the tooltip
        // methods so that a tip appears only for rows clipped at the right edge.
        this.tree = new JTree(this.root) {
            @Override
            public void paintComponent(Graphics graphics) {
                // Clears the whole area with the background color first, because the tree is set
                // non-opaque and its own painting would not erase the previous bands.
                graphics.setColor(this.getBackground());
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setPaintMode();
                if (this.getSelectionCount() > 0) {
                    int[] selectedRows = this.getSelectionRows();
                    if (selectedRows != null) {
                        for (int row : selectedRows) {
                            Rectangle rowBounds = this.getRowBounds(row);
                            if (this.hasFocus()) {
                                // The bands are 20 pixels high. For a tree 200 pixels wide, the
                                // left cap sits at x=1, the center stretches from x=4 across 192
                                // pixels, and the right cap starts at x=196 where the center ends.
                                graphics.drawImage(RestoreFolderTreePane.this.highlightLeft.getImage(), 1, rowBounds.y, null);
                                graphics.drawImage(RestoreFolderTreePane.this.highlightRight.getImage(), this.getWidth() - 4, rowBounds.y, null);
                                graphics.drawImage(RestoreFolderTreePane.this.highlightCenter.getImage(), 4, rowBounds.y, this.getWidth() - 8, 20, null);
                            } else {
                                graphics.drawImage(RestoreFolderTreePane.this.noFocusLeft.getImage(), 1, rowBounds.y, null);
                                graphics.drawImage(RestoreFolderTreePane.this.noFocusRight.getImage(), this.getWidth() - 4, rowBounds.y, null);
                                graphics.drawImage(RestoreFolderTreePane.this.noFocusCenter.getImage(), 4, rowBounds.y, this.getWidth() - 8, 20, null);
                            }
                        }
                    }
                }

                // The hover band is drawn after the selection bands. A hovered row that is also
                // selected gets the highlight images again, even when the tree lacks focus.
                if (RestoreFolderTreePane.this.hoverRow >= 0 && RestoreFolderTreePane.this.hoverRow < this.getRowCount()) {
                    Rectangle hoverBounds = this.getRowBounds(RestoreFolderTreePane.this.hoverRow);
                    if (!this.isRowSelected(RestoreFolderTreePane.this.hoverRow)) {
                        graphics.drawImage(RestoreFolderTreePane.this.rolloverLeft.getImage(), 1, hoverBounds.y, null);
                        graphics.drawImage(RestoreFolderTreePane.this.rolloverRight.getImage(), this.getWidth() - 4, hoverBounds.y, null);
                        graphics.drawImage(RestoreFolderTreePane.this.rolloverCenter.getImage(), 4, hoverBounds.y, this.getWidth() - 8, 20, null);
                    } else {
                        graphics.drawImage(RestoreFolderTreePane.this.highlightLeft.getImage(), 1, hoverBounds.y, null);
                        graphics.drawImage(RestoreFolderTreePane.this.highlightRight.getImage(), this.getWidth() - 4, hoverBounds.y, null);
                        graphics.drawImage(RestoreFolderTreePane.this.highlightCenter.getImage(), 4, hoverBounds.y, this.getWidth() - 8, 20, null);
                    }
                }

                // Called last, so the cell renderers paint their check boxes, icons and labels on
                // top of the bands.
                super.paintComponent(graphics);
            }

            // Only rows cut off at the right edge of the viewport get a tooltip.
            @Override
            public String getToolTipText(MouseEvent event) {
                int row = this.getRowForLocation(event.getX(), event.getY());
                TreePath path = this.getPathForRow(row);
                if (path != null) {
                    Rectangle rowBounds = this.getRowBounds(row);
                    Rectangle viewRect = RestoreFolderTreePane.this.scrollPane.getViewport().getViewRect();
                    // With a view rectangle at x 0 and width 150, a row at x 40 with width 200
                    // ends at 240, past 150, and gets a tip. A row ending at 140 is fully visible
                    // and gets none.
                    if (!viewRect.contains(rowBounds) && rowBounds.intersects(viewRect) && rowBounds.x + rowBounds.width > viewRect.x + viewRect.width) {
                        FolderNode node = (FolderNode) path.getLastPathComponent();
                        NodeData data = (NodeData) node.getUserObject();
                        return data.getLabel();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                int row = this.getRowForLocation(event.getX(), event.getY());
                TreePath path = this.getPathForRow(row);
                if (path != null) {
                    Rectangle rowBounds = this.getRowBounds(row);
                    Rectangle viewRect = RestoreFolderTreePane.this.scrollPane.getViewport().getViewRect();
                    if (!viewRect.contains(rowBounds) && rowBounds.intersects(viewRect) && rowBounds.x + rowBounds.width > viewRect.x + viewRect.width) {
                        // Places the tip 15 pixels in from the row's start, the width this class
                        // treats as the check-box strip, and level with the row's top.
                        return new Point(rowBounds.x + 15, rowBounds.y);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            public JToolTip createToolTip() {
                // Reads hoverRow rather than the event position, so the tip shows whichever row
                // mouseMoved last recorded. If that row has no path, no tooltip is created.
                TreePath path = this.getPathForRow(RestoreFolderTreePane.this.hoverRow);
                if (path != null) {
                    FolderNode node = (FolderNode) path.getLastPathComponent();
                    NodeData data = (NodeData) node.getUserObject();
                    return RestoreFolderTreePane.this.new ImageToolTip(data.getIcon(), data.getLabel());
                } else {
                    return null;
                }
            }
        };
        // Must stay non-opaque, or the tree's own background fill would cover the bands painted in
        // paintComponent.
        this.tree.setOpaque(false);
        this.tree.setUI(new WholeRowTreeUI());
        this.tree.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        this.tree.setCellRenderer(new NodeRenderer());
        // Installed before the listeners so that every later selection request passes the hover
        // guard.
        this.tree.setSelectionModel(new GuardedSelectionModel());
        // A mode of 1 is TreeSelectionModel.SINGLE_TREE_SELECTION, so at most one path is selected
        // at a time and paintComponent draws at most one selection band.
        this.tree.getSelectionModel().setSelectionMode(1);
        this.tree.addTreeSelectionListener(this);
        this.tree.addTreeExpansionListener(new RestoreTreeExpansionListener(this));
        this.tree.addTreeWillExpandListener(new RestoreTreeWillExpandListener(this));
        this.tree.addFocusListener(new RestoreTreeFocusListener(this));
        this.tree.addKeyListener(new RestoreTreeKeyListener(this));
        TreeMouseHandler mouseHandler = new TreeMouseHandler(this.tree);
        this.tree.addMouseListener(mouseHandler);
        this.tree.addMouseMotionListener(mouseHandler);
        // The ToolTipManager settings are shared across the application: tips appear with no delay
        // and close after ten seconds.
        ToolTipManager.sharedInstance().registerComponent(this.tree);
        ToolTipManager.sharedInstance().setInitialDelay(0);
        ToolTipManager.sharedInstance().setDismissDelay(10000);
        Font font = this.tree.getFont();
        // Keeps rows at least 20 pixels high to match the band images. A 12-point font gives 20,
        // while a 24-point font gives 24-pixel rows that still carry 20-pixel bands.
        this.tree.setRowHeight(Math.max(font.getSize(), 20));
        // Values 20 and 30 are the AS_NEEDED policies for the vertical and horizontal scroll bars.
        this.scrollPane.setVerticalScrollBarPolicy(20);
        this.scrollPane.setHorizontalScrollBarPolicy(30);
        this.scrollPane.getViewport().add(this.tree);
        this.contentPanel.add(this.scrollPane, "Center");
    }

    /**
     * Selects the folder node for a record, loading ancestor levels as needed. Null selects the
     * root, a repeat of the current entry does nothing, and a file record is stored as
     * selectedEntry but leaves the tree selection unchanged.
     */
    public void selectEntry(LocalBackupDatabase.FileRecord entry) {
        if (this.selectedEntry != null && this.selectedEntry.equals(entry)) {
            return;
        }

        this.selectedEntry = entry;
        if (entry == null) {
            TreeNode[] rootNodes = this.root.getPath();
            TreePath rootPath = new TreePath(rootNodes);
            this.tree.setSelectionPath(rootPath);
            this.tree.scrollPathToVisible(rootPath);
        } else {
            if (!entry.isDirectory()) {
                return;
            }

            ArrayList paths = new ArrayList();

            // Collects the entry's normalized path, then each parent path from
            // FileUtil.getParentPath until that returns null. Index 0 is the entry itself and the
            // last index is the topmost ancestor.
            for (String path = FileUtil.normalizePath(entry.getPath()); path != null; path = FileUtil.getParentPath(path)) {
                paths.add(path);
            }

            // Load each ancestor from the top down, then select the entry itself.
            for (int i = paths.size() - 1; i >= 0; --i) {
                // An ancestor missing from nodeMap is skipped. Because loading each ancestor puts
                // its subfolders into nodeMap, the top-down order is what makes the next level
                // findable; if the entry itself is never found, nothing is selected.
                FolderNode node = (FolderNode) this.nodeMap.get(paths.get(i));
                if (node != null) {
                    NodeData data = (NodeData) node.getUserObject();
                    if (!data.isChildrenLoaded()) {
                        // Replaces the placeholder child with real folder nodes and registers them
                        // in nodeMap for the next pass of the loop.
                        this.loadChildren(node);
                    }

                    if (i == 0) {
                        TreeNode[] nodes = node.getPath();
                        TreePath nodePath = new TreePath(nodes);
                        // Setting the path triggers valueChanged, which reports the entry to the
                        // controller unless keyNavigating is set. The selection model drops the
                        // request while hoverNode is set.
                        this.tree.setSelectionPath(nodePath);
                        this.tree.scrollPathToVisible(nodePath);
                    }
                }
            }
        }
    }

    /**
     * Removes a detached node's descendants from nodeMap and from the node itself, depth first. If
     * the removed node's record was the selection, the controller is then shown the nearest
     * ancestor the session still contains.
     */
    private void removeSubtree(FolderNode node) {
        if (node != null) {
            NodeData data = (NodeData) node.getUserObject();
            LocalBackupDatabase.FileRecord entry = data.getEntry();
            // Callers pass only nodes whose NodeData holds an entry, since this line reads the
            // entry's path without a check.
            this.nodeMap.remove(FileUtil.normalizePath(data.getEntry().getPath()));

            for (int i = 0; i < node.getChildCount(); ++i) {
                FolderNode child = (FolderNode) node.getChildAt(i);
                NodeData childData = (NodeData) child.getUserObject();
                // Placeholder children carry no NodeData and are left attached.
                if (childData != null) {
                    LocalBackupDatabase.FileRecord childEntry = childData.getEntry();
                    if (childEntry != null) {
                        this.nodeMap.remove(FileUtil.normalizePath(childEntry.getPath()));
                        node.remove(child);
                        this.removeSubtree(child);
                        // Steps back because removing the child shifts the later children one
                        // place left.
                        --i;
                    }
                }
            }

            // This is an identity comparison, so it matches only the exact record object held in
            // selectedEntry.
            if (this.selectedEntry == entry) {
                // Walk up to the nearest ancestor that is still recorded.
                LocalBackupDatabase.FileRecord ancestor = this.selectedEntry;
                String path = null;
                if (ancestor != null) {
                    path = ancestor.getPath();
                }

                // The walk stops at the first ancestor the session contains, at a null or empty
                // path, or when getParent returns null. For example, if a selected folder and its
                // parent are both gone but the grandparent remains, the controller is shown the
                // grandparent.
                while (ancestor != null && path != null && path.length() > 0 && !LocalBackupMain.getStorage().getSession().containsPath(path)) {
                    ancestor = ancestor.getParent();
                    if (ancestor != null) {
                        path = ancestor.getPath();
                    }
                }

                if (ancestor != null) {
                    this.controller.showNode(ancestor);
                } else {
                    this.controller.showNode(null);
                }
            }

        }
    }

    /**
     * Brings a loaded node's children in line with the session's listRecords. It drops children
     * that are no longer listed, gives kept children the new record objects, inserts newly listed
     * folders in label order, and then recurses into the loaded children. When the node's own
     * entry is gone, it only moves the selection to a surviving ancestor.
     */
    private void syncChildren(FolderNode node) {
        NodeData data = (NodeData) node.getUserObject();
        if (data == null) {
            return;
        }

        LocalBackupDatabase.FileRecord entry = data.getEntry();
        // Requires childrenLoaded, because an unloaded node holds only a placeholder and has
        // nothing to reconcile.
        if (entry != null && entry.getPath() != null && LocalBackupMain.getStorage().getSession().containsPath(entry.getPath()) && data.isChildrenLoaded()) {
            LocalBackupDatabase.FileRecord[] children = LocalBackupMain.getStorage().getSession().listRecords(entry.getPath());
            // These keys are raw paths, while nodeMap uses normalized ones, so the two lookups
            // below may disagree for paths that normalizing changes.
            HashMap childrenByPath = new HashMap();
            if (children != null) {
                for (int i = 0; i < children.length; ++i) {
                    childrenByPath.put(children[i].getPath(), children[i]);
                }
            }

            if (node != null) {
                for (int i = 0; i < node.getChildCount(); ++i) {
                    FolderNode child = (FolderNode) node.getChildAt(i);
                    NodeData childData = (NodeData) child.getUserObject();
                    if (childData != null) {
                        LocalBackupDatabase.FileRecord childEntry = childData.getEntry();
                        if (childEntry != null && !childrenByPath.containsKey(childEntry.getPath())) {
                            // If the removed child was selected, the selection moves to this
                            // node's own entry, which selects this node.
                            if (this.selectedEntry != null && this.selectedEntry == childEntry) {
                                this.selectEntry(entry);
                            }

                            this.nodeMap.remove(FileUtil.normalizePath(childEntry.getPath()));
                            node.remove(child);
                            this.removeSubtree(child);
                            --i;
                        } else {
                            // Replaces the kept child's record with the new object and rebuilds
                            // its icon and label, so later identity checks against selectedEntry
                            // see the current record.
                            childData.setEntry((LocalBackupDatabase.FileRecord) childrenByPath.get(childEntry.getPath()));
                        }

                        // A path match re-selects through the fresh record object, so
                        // selectedEntry stops pointing at the stale one.
                        if (this.selectedEntry != null && childEntry.getPath().equals(this.selectedEntry.getPath())) {
                            this.selectEntry((LocalBackupDatabase.FileRecord) childrenByPath.get(childEntry.getPath()));
                        }
                    }
                }
            }

            if (children != null) {
                for (int i = 0; i < children.length; ++i) {
                    // Only folders not yet present anywhere in nodeMap are added. File records
                    // never become nodes.
                    if (!this.nodeMap.containsKey(FileUtil.normalizePath(children[i].getPath())) && children[i].isDirectory()) {
                        FolderNode newNode = new FolderNode(new NodeData(children[i]));
                        this.nodeMap.put(FileUtil.normalizePath(children[i].getPath()), newNode);
                        String name = children[i].getName();
                        int childCount = node.getChildCount();
                        int insertIndex = childCount;

                        // Inserts before the first sibling whose label sorts after the new name,
                        // using case-sensitive String.compareTo. With siblings Apps and Music, the
                        // name Docs goes to index 1, while docs goes after Music because lowercase
                        // letters sort after uppercase ones.
                        for (int j = 0; j < childCount; ++j) {
                            FolderNode sibling = (FolderNode) node.getChildAt(j);
                            NodeData siblingData = (NodeData) sibling.getUserObject();
                            if (name.compareTo(siblingData.getLabel()) < 0) {
                                insertIndex = j;
                                break;
                            }
                        }

                        // DefaultMutableTreeNode.insert fires no model events. The tree sees the
                        // new node when refresh's deferred updateUI runs.
                        node.insert(newNode, insertIndex);
                        // Placeholder child so the node shows an expand handle.
                        newNode.addChild(new FolderNode(null));
                    }
                }
            }
        } else if (this.selectedEntry == entry) {
            // Walk up to the nearest ancestor that is still recorded.
            LocalBackupDatabase.FileRecord ancestor = this.selectedEntry;
            // Unlike removeSubtree, this walk ends with showNode(null) when it stops on an empty
            // path, even if an ancestor record was found.
            String path = null;
            if (ancestor != null) {
                path = ancestor.getPath();
            }

            while (ancestor != null && path != null && path.length() > 0 && !LocalBackupMain.getStorage().getSession().containsPath(ancestor.getPath())) {
                ancestor = ancestor.getParent();
                if (ancestor != null) {
                    path = ancestor.getPath();
                }
            }

            if (path != null && path.length() > 0 && ancestor != null) {
                this.controller.showNode(ancestor);
            } else {
                this.controller.showNode(null);
            }
        }

        // Children inserted above have not loaded their own children yet, so the recursion skips
        // them.
        for (int i = 0; i < node.getChildCount(); ++i) {
            FolderNode child = (FolderNode) node.getChildAt(i);
            NodeData childData = (NodeData) child.getUserObject();
            if (childData != null && childData.isChildrenLoaded()) {
                this.syncChildren(child);
            }
        }
    }

    /**
     * Throws away every loaded level and rebuilds the root's children from getAllFiles, so
     * expanded branches collapse to placeholders.
     */
    public void reload() {
        this.selectedEntry = null;
        this.loadRoots();
        this.repaintTree();
    }

    /**
     * Reconciles the root level with the session's getAllFiles in the same way syncChildren
     * handles deeper levels, then syncs each loaded top-level folder and schedules updateUI. Root
     * children are ordered by path here, not by label.
     */
    public void refresh() {
        LocalBackupDatabase.FileRecord[] records = LocalBackupMain.getStorage().getSession().getAllFiles();
        HashMap recordsByPath = new HashMap();
        if (records != null) {
            for (int i = 0; i < records.length; ++i) {
                recordsByPath.put(records[i].getPath(), records[i]);
            }
        }

        for (int i = 0; i < this.root.getChildCount(); ++i) {
            FolderNode child = (FolderNode) this.root.getChildAt(i);
            NodeData data = (NodeData) child.getUserObject();
            if (data != null) {
                LocalBackupDatabase.FileRecord entry = data.getEntry();
                if (entry != null && !recordsByPath.containsKey(entry.getPath())) {
                    // If a removed top-level folder was the selection, the selection falls back to
                    // the root.
                    if (this.selectedEntry != null && this.selectedEntry == entry) {
                        this.selectEntry(null);
                    }

                    this.nodeMap.remove(FileUtil.normalizePath(entry.getPath()));
                    this.root.remove(child);
                    this.removeSubtree(child);
                    --i;
                } else {
                    // Swaps in the fresh record so that identity checks and icons follow the
                    // current data.
                    data.setEntry((LocalBackupDatabase.FileRecord) recordsByPath.get(entry.getPath()));
                }

                if (this.selectedEntry != null && entry.getPath().equals(this.selectedEntry.getPath())) {
                    this.selectEntry((LocalBackupDatabase.FileRecord) recordsByPath.get(entry.getPath()));
                }
            }
        }

        if (records != null) {
            for (int i = 0; i < records.length; ++i) {
                // New top-level entries are added only when they are folders, though loadRoots
                // adds every record the session returns.
                if (!this.nodeMap.containsKey(FileUtil.normalizePath(records[i].getPath())) && records[i].isDirectory()) {
                    FolderNode newNode = new FolderNode(new NodeData(records[i]));
                    this.nodeMap.put(FileUtil.normalizePath(records[i].getPath()), newNode);
                    String path = records[i].getPath();
                    int childCount = this.root.getChildCount();
                    int insertIndex = childCount;

                    for (int j = 0; j < childCount; ++j) {
                        FolderNode sibling = (FolderNode) this.root.getChildAt(j);
                        NodeData siblingData = (NodeData) sibling.getUserObject();
                        // A new path sorts before the first sibling whose path is greater. For
                        // example, path b is placed ahead of an existing c and after an existing
                        // a.
                        if (path.compareTo(siblingData.getEntry().getPath()) < 0) {
                            insertIndex = j;
                            break;
                        }
                    }

                    this.root.insert(newNode, insertIndex);
                    // With nothing selected, the root is expanded so a newly added top-level
                    // folder is visible at once.
                    if (this.selectedEntry == null) {
                        TreeNode[] rootNodes = this.root.getPath();
                        TreePath rootPath = new TreePath(rootNodes);
                        this.tree.expandPath(rootPath);
                    }

                    // Placeholder child so the node shows an expand handle.
                    newNode.addChild(new FolderNode(null));
                }
            }
        }

        for (int i = 0; i < this.root.getChildCount(); ++i) {
            FolderNode child = (FolderNode) this.root.getChildAt(i);
            NodeData data = (NodeData) child.getUserObject();
            if (data != null && data.isChildrenLoaded()) {
                this.syncChildren(child);
            }
        }

        // Node changes above were made without model events, so the tree's UI is rebuilt on the
        // event thread to recompute its rows.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                RestoreFolderTreePane.this.tree.updateUI();
            }
        });
    }

    /**
     * Schedules updateUI on the event thread rather than a plain repaint, so the tree's row layout
     * is rebuilt as well.
     */
    public void repaintTree() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                RestoreFolderTreePane.this.tree.updateUI();
            }
        });
    }

    /**
     * Reports the new lead selection to the controller, or holds it in pendingPath while an arrow
     * key is down. A null lead path, such as when the selection is cleared, is ignored.
     */
    @Override
    public void valueChanged(TreeSelectionEvent event) {
        TreePath newLeadPath = event.getNewLeadSelectionPath();
        if (!this.keyNavigating) {
            if (newLeadPath != null) {
                FolderNode node = (FolderNode) newLeadPath.getLastPathComponent();
                NodeData data = (NodeData) node.getUserObject();
                // Choosing the root gives a null entry, which reaches the controller as
                // showNode(null).
                this.selectedEntry = data.getEntry();
                this.controller.showNode(data.getEntry());
                // Assigned again after showNode, so selectedEntry ends as this node's record
                // whatever showNode does to this pane in the meantime.
                this.selectedEntry = data.getEntry();
            }
        } else {
            // While arrow keys are held the selection is applied on key release.
            this.pendingPath = newLeadPath;
        }
    }

    /**
     * Rebuilds the top level from scratch: nodeMap and the root's children are cleared, and each
     * record becomes a root child with a placeholder. The root is marked loaded so that later
     * syncing treats its level as real data.
     */
    private void loadRoots() {
        this.nodeMap.clear();
        this.root.removeAllChildren();
        NodeData rootData = (NodeData) this.root.getUserObject();
        rootData.setChildrenLoaded(true);
        FolderNode node = null;
        LocalBackupDatabase.FileRecord[] records = LocalBackupMain.getStorage().getSession().getAllFiles();

        for (int i = 0; i < records.length; ++i) {
            node = new FolderNode(new NodeData(records[i]));
            // Records are added in the order the session returns them, with no sorting and no
            // folder filter at this level.
            this.nodeMap.put(FileUtil.normalizePath(records[i].getPath()), node);
            this.root.addChild(node);
            // Placeholder child so the node shows an expand handle.
            node.addChild(new FolderNode(null));
        }

    }

    /**
     * Replaces a node's children with nodes for its subfolders. The node is marked loaded even
     * when its entry is not a directory or listRecords returns null, so the load is not tried
     * again. The new children get no placeholders here; treeWillExpand adds them.
     */
    private void loadChildren(FolderNode node) {
        // Removing all children also discards the placeholder that gave the node its expand
        // handle.
        node.removeAllChildren();
        NodeData data = (NodeData) node.getUserObject();
        data.setChildrenLoaded(true);
        LocalBackupDatabase.FileRecord entry = data.getEntry();
        if (entry.isDirectory()) {
            LocalBackupDatabase.FileRecord[] children = LocalBackupMain.getStorage().getSession().listRecords(entry.getPath());
            if (children != null) {
                FolderNode child = null;

                for (int i = 0; i < children.length; ++i) {
                    if (children[i].isDirectory()) {
                        child = new FolderNode(new NodeData(children[i]));
                        this.nodeMap.put(FileUtil.normalizePath(children[i].getPath()), child);
                        node.addChild(child);
                    }
                }
            }

        }
    }

    /**
     * Loads the node's subfolders if treeWillExpand has not already done so, then expands the same
     * path again.
     */
    public void treeExpanded(TreeExpansionEvent event) {
        TreePath path = event.getPath();
        FolderNode node = (FolderNode) path.getLastPathComponent();
        NodeData data = (NodeData) node.getUserObject();
        if (!data.isChildrenLoaded()) {
            this.loadChildren(node);
        }

        this.tree.expandPath(path);
    }

    /**
     * Runs before a node opens. It loads the node's folders, then gives every child that is
     * neither loaded nor loading a placeholder, so that each child row shows an expand handle
     * before its own contents are read.
     */
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        FolderNode node = (FolderNode) event.getPath().getLastPathComponent();
        NodeData data = (NodeData) node.getUserObject();
        if (!data.isChildrenLoaded()) {
            this.loadChildren(node);
        }

        int childCount = node.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            FolderNode child = (FolderNode) node.getChildAt(i);
            NodeData childData = (NodeData) child.getUserObject();
            if (!childData.isChildrenLoaded() && !childData.isLoading()) {
                child.addChild(new FolderNode(null));
            }
        }

    }

    /**
     * Focus ends any key navigation and reports a path left pending. The repaint switches
     * selection bands between the highlight and noFocus images.
     */
    public void focusGained(FocusEvent event) {
        this.keyNavigating = false;
        if (this.pendingPath != null) {
            FolderNode node = (FolderNode) this.pendingPath.getLastPathComponent();
            NodeData data = (NodeData) node.getUserObject();
            this.selectedEntry = data.getEntry();
            this.controller.showNode(data.getEntry());
            this.pendingPath = null;
        }

        this.tree.repaint();
    }

    /**
     * Repaints so the selected row changes to the noFocus band.
     */
    public void focusLost(FocusEvent event) {
        this.tree.repaint();
    }

    public void keyPressed(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Codes 37 to 40 are the AWT left, up, right and down arrow keys. Other keys leave
        // valueChanged reporting at once.
        if (keyCode == 37 || keyCode == 38 || keyCode == 39 || keyCode == 40) {
            this.keyNavigating = true;
        }

    }

    /**
     * Only the last row reached is reported. Holding Down across five rows sends just the fifth
     * row's entry to the controller when the key is released.
     */
    public void keyReleased(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == 37 || keyCode == 38 || keyCode == 39 || keyCode == 40) {
            this.keyNavigating = false;
            if (this.pendingPath != null) {
                FolderNode node = (FolderNode) this.pendingPath.getLastPathComponent();
                NodeData data = (NodeData) node.getUserObject();
                this.selectedEntry = data.getEntry();
                this.controller.showNode(data.getEntry());
                this.pendingPath = null;
            }
        }

    }

    /**
     * Paints a tooltip that looks like a tree row: a band chosen by whether hoverRow is selected
     * and whether the tree has focus, the icon at 2,2, and the text starting at x 22.
     */
    class ImageToolTipUI extends MetalToolTipUI {
        private Icon icon;
        private String text;

        public ImageToolTipUI(Icon icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        @Override
        public void paint(Graphics graphics, JComponent component) {
            FontMetrics fontMetrics = component.getFontMetrics(RestoreFolderTreePane.this.tree.getFont());
            graphics.setPaintMode();
            // Unlike the tree's own painting, this band uses caps 3 pixels wide and starts at x 0,
            // because the tooltip has no border inset.
            if (RestoreFolderTreePane.this.tree.isRowSelected(RestoreFolderTreePane.this.hoverRow)) {
                if (RestoreFolderTreePane.this.tree.hasFocus()) {
                    graphics.drawImage(RestoreFolderTreePane.this.highlightLeft.getImage(), 0, 0, null);
                    graphics.drawImage(RestoreFolderTreePane.this.highlightRight.getImage(), component.getWidth() - 3, 0, null);
                    graphics.drawImage(RestoreFolderTreePane.this.highlightCenter.getImage(), 3, 0, component.getWidth() - 6, 20, null);
                } else {
                    graphics.drawImage(RestoreFolderTreePane.this.noFocusLeft.getImage(), 0, 0, null);
                    graphics.drawImage(RestoreFolderTreePane.this.noFocusRight.getImage(), component.getWidth() - 3, 0, null);
                    graphics.drawImage(RestoreFolderTreePane.this.noFocusCenter.getImage(), 3, 0, component.getWidth() - 6, 20, null);
                }
            } else {
                graphics.drawImage(RestoreFolderTreePane.this.rolloverLeft.getImage(), 0, 0, null);
                graphics.drawImage(RestoreFolderTreePane.this.rolloverRight.getImage(), component.getWidth() - 3, 0, null);
                graphics.drawImage(RestoreFolderTreePane.this.rolloverCenter.getImage(), 3, 0, component.getWidth() - 6, 20, null);
            }

            graphics.setFont(RestoreFolderTreePane.this.tree.getFont());
            graphics.setColor(component.getForeground());
            // The baseline sits at the font's line height, so a font 15 pixels high puts the text
            // baseline at y 15 inside the 20-pixel tip.
            graphics.drawString(this.text, 22, fontMetrics.getHeight());
            this.icon.paintIcon(component, graphics, 2, 2);
        }

        /**
         * The width is the text width plus the icon width plus 15, and the height is fixed at 20.
         * Text 80 pixels wide with a 16-pixel icon gives 111 by 20.
         */
        @Override
        public Dimension getPreferredSize(JComponent component) {
            FontMetrics fontMetrics = component.getFontMetrics(RestoreFolderTreePane.this.tree.getFont());
            // A null label is turned into an empty string here, before it is measured, and paint
            // later draws that same field.
            if (this.text == null) {
                this.text = "";
            }

            int width = SwingUtilities.computeStringWidth(fontMetrics, this.text);
            width += this.icon.getIconWidth() + 15;
            return new Dimension(width, 20);
        }
    }

    /**
     * Uses the tree's font and ImageToolTipUI with no border, so the tip's size and look come
     * entirely from that UI.
     */
    class ImageToolTip extends JToolTip {
        public ImageToolTip(Icon icon, String text) {
            this.setFont(RestoreFolderTreePane.this.tree.getFont());
            this.setUI(RestoreFolderTreePane.this.new ImageToolTipUI(icon, text));
            this.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    /**
     * Tracks which row and which check box the pointer is over, toggles check boxes on left
     * presses, and selects rows when a press lands outside the check-box strip.
     */
    class TreeMouseHandler extends MouseAdapter implements MouseMotionListener {
        JTree tree;
        boolean dragged = false;

        TreeMouseHandler(JTree tree) {
            this.tree = tree;
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            boolean changed = false;
            int x = event.getX();
            event.getY();
            // Computes the row by dividing the offset below the top inset by the fixed row height.
            // With the 8-pixel inset and 20-pixel rows, y 50 gives 42 / 20 = 2, and y 3 gives -5 /
            // 20, which Java truncates to row 0.
            int row = (event.getY() - RestoreFolderTreePane.this.tree.getInsets().top) / RestoreFolderTreePane.this.tree.getRowHeight();
            TreePath path = this.tree.getPathForRow(row);
            if (path != null) {
                FolderNode node = (FolderNode) path.getLastPathComponent();
                Rectangle rowBounds = this.tree.getRowBounds(row);
                // The first 15 pixels of a row hold the check box.
                if (node != RestoreFolderTreePane.this.root && x < rowBounds.x + 15 && x >= rowBounds.x) {
                    // Only a change of check box clears the old node's hover flag and sets the new
                    // one, so moving within the same box does not repaint.
                    if (node != RestoreFolderTreePane.this.hoverNode) {
                        if (RestoreFolderTreePane.this.hoverNode != null) {
                            RestoreFolderTreePane.this.hoverNode.setHovered(false);
                        }

                        node.setHovered(true);
                        changed = true;
                        RestoreFolderTreePane.this.hoverNode = node;
                    }
                } else if (RestoreFolderTreePane.this.hoverNode != null) {
                    RestoreFolderTreePane.this.hoverNode.setHovered(false);
                    changed = true;
                    RestoreFolderTreePane.this.hoverNode = null;
                }

                if (RestoreFolderTreePane.this.hoverRow != row) {
                    RestoreFolderTreePane.this.hoverRow = row;
                    changed = true;
                }
            } else {
                if (RestoreFolderTreePane.this.hoverNode != null) {
                    RestoreFolderTreePane.this.hoverNode.setHovered(false);
                    changed = true;
                    RestoreFolderTreePane.this.hoverNode = null;
                }

                if (RestoreFolderTreePane.this.hoverRow != -1) {
                    RestoreFolderTreePane.this.hoverRow = -1;
                    changed = true;
                }
            }

            // Repaints only when the hover state has changed, to avoid a repaint on every pointer
            // move.
            if (changed) {
                this.tree.repaint();
            }

        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // Because mousePressed has already selected the row, one left click both selects and
            // expands it when expandOnClick is set.
            if (RestoreFolderTreePane.this.expandOnClick && event.getButton() == 1 && event.getClickCount() == 1) {
                TreePath path = RestoreFolderTreePane.this.tree.getPathForLocation(event.getX(), event.getY());
                if (RestoreFolderTreePane.this.tree.isPathSelected(path)) {
                    RestoreFolderTreePane.this.tree.expandPath(path);
                }
            }

        }

        @Override
        public void mouseDragged(MouseEvent event) {
        }

        /**
         * Clears both kinds of hover state when the pointer leaves the tree, so no rollover band
         * or check-box hover is left painted.
         */
        @Override
        public void mouseExited(MouseEvent event) {
            boolean changed = false;
            if (RestoreFolderTreePane.this.hoverNode != null) {
                RestoreFolderTreePane.this.hoverNode.setHovered(false);
                RestoreFolderTreePane.this.hoverNode = null;
                changed = true;
            }

            if (RestoreFolderTreePane.this.hoverRow != -1) {
                RestoreFolderTreePane.this.hoverRow = -1;
                changed = true;
            }

            if (changed) {
                this.tree.repaint();
            }

        }

        /**
         * Handles only left presses, that is button 1. A press inside the check-box strip of a
         * non-root row toggles that row's check state, and a press in the other allowed zones
         * selects the row.
         */
        @Override
        public void mousePressed(MouseEvent event) {
            if (event.getButton() == 1) {
                RestoreFolderTreePane.this.pressed = false;
                int x = event.getX();
                event.getY();
                int row = (event.getY() - RestoreFolderTreePane.this.tree.getInsets().top) / RestoreFolderTreePane.this.tree.getRowHeight();
                TreePath path = this.tree.getPathForRow(row);
                if (path != null) {
                    FolderNode node = (FolderNode) path.getLastPathComponent();
                    Rectangle rowBounds = this.tree.getRowBounds(row);
                    // A press on the check box toggles it instead of selecting the row.
                    if (node != RestoreFolderTreePane.this.root && x < rowBounds.x + 15 && x >= rowBounds.x) {
                        // The check state lives in FolderNode.expanded. A partial box has expanded
                        // set to false, so a press turns it fully on, status 2; a press on a full
                        // box turns it off, status 0. These codes match those read by syncState.
                        boolean checked = !node.isExpanded();
                        node.setExpanded(checked);
                        NodeData data = (NodeData) node.getUserObject();
                        String entryPath = data.getEntry().getPath();
                        if (entryPath != null) {
                            if (checked) {
                                RestoreFolderTreePane.this.controller.getTreeModel().setStatus(entryPath, 2);
                            } else {
                                RestoreFolderTreePane.this.controller.getTreeModel().setStatus(entryPath, 0);
                            }
                        }

                        ((DefaultTreeModel) this.tree.getModel()).nodeChanged(node);
                        this.tree.revalidate();
                        this.tree.repaint();
                        RestoreFolderTreePane.this.controller.refreshFiles();
                    }

                    if (node == RestoreFolderTreePane.this.root) {
                        RestoreFolderTreePane.this.tree.setSelectionPath(path);
                    } else if (x > rowBounds.x + 15 || x < rowBounds.x - 15 || x < rowBounds.x && x > rowBounds.x - 7) {
                        RestoreFolderTreePane.this.tree.setSelectionPath(path);
                    }
                }
            }

        }
    }

    /**
     * Tree node whose expanded flag holds the check box's on state and whose loaded flag holds its
     * partial state, as the renderer reads them. It also carries the hover flag used to draw a
     * check box as hovered.
     */
    class FolderNode extends DefaultMutableTreeNode {
        public static final int TYPE_LEAF = 0;
        public static final int TYPE_FOLDER = 4;
        protected int nodeType;
        protected boolean expanded;
        /**
         * Only addChild sets this field, so nodes placed with insert by refresh or syncChildren
         * have no parentNode, and setLoaded on them does not propagate upward.
         */
        protected FolderNode parentNode;
        protected boolean loaded;
        protected boolean hovered = false;

        public FolderNode() {
            this(null);
        }

        public FolderNode(Object userObject) {
            this(userObject, true, false);
        }

        /**
         * Every node allows children and starts with node type 4, the TYPE_FOLDER value.
         * Placeholders are built as FolderNode(null).
         */
        public FolderNode(Object userObject, boolean allowsChildren, boolean expanded) {
            super(userObject, allowsChildren);
            this.expanded = expanded;
            this.setNodeType(4);
        }

        public void addChild(FolderNode child) {
            super.add(child);
            child.setParentNode(this);
        }

        public void setParentNode(FolderNode parentNode) {
            this.parentNode = parentNode;
        }

        /**
         * Copies the same value up the whole parentNode chain, and setting it to true also clears
         * expanded at each level. Marking a deep node partial therefore makes each linked ancestor
         * partial and unchecked.
         */
        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
            if (this.loaded) {
                this.expanded = false;
            }

            if (this.parentNode != null) {
                this.parentNode.setLoaded(loaded);
            }

        }

        public boolean isLoaded() {
            return this.loaded;
        }

        public void setNodeType(int nodeType) {
            this.nodeType = nodeType;
        }

        public int getNodeType() {
            return this.nodeType;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isExpanded() {
            return this.expanded;
        }

        public void setHovered(boolean hovered) {
            this.hovered = hovered;
        }

        public boolean isHovered() {
            return this.hovered;
        }

        // Reads the check state stored for this entry: 0 off, 1 partial, 2 on.
        public void syncState() {
            // Runs for every rendered row, so the controller's stored status overrides flags set
            // elsewhere, such as the toggle in mousePressed. Status values outside 0 to 2 leave
            // both flags unchanged.
            NodeData data = (NodeData) this.getUserObject();
            LocalBackupDatabase.FileRecord entry = data.getEntry();
            if (entry != null) {
                switch (RestoreFolderTreePane.this.controller.getTreeModel().getStatus(entry.getPath())) {
                    case 0:
                        this.expanded = false;
                        this.loaded = false;
                        break;
                    case 1:
                        this.expanded = false;
                        this.loaded = true;
                        break;
                    case 2:
                        this.expanded = true;
                        this.loaded = false;
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Per-node display data: the session record, a cached icon and label, and flags for whether
     * the node's subfolders have been read or are being read.
     */
    class NodeData {
        LocalBackupDatabase.FileRecord entry;
        Icon icon = null;
        String label = null;
        boolean root = false;
        boolean childrenLoaded = false;
        boolean loading = false;

        public NodeData(LocalBackupDatabase.FileRecord entry) {
            this(false, entry);
        }

        /**
         * The root gets no entry and takes its icon and name from the desktop folder, falling back
         * to my_computer.png and the localized My_Computer label. Other nodes query the file
         * chooser when their file exists on disk, and otherwise fall back to the record's name and
         * IconCache icons.
         */
        public NodeData(boolean root, LocalBackupDatabase.FileRecord entry) {
            this.root = root;
            if (root) {
                File desktopFolder = FileBrowserPanel.getDesktopFolder();
                if (desktopFolder != null) {
                    this.entry = null;
                    this.icon = null;

                    try {
                        this.icon = AppContext.getFileChooser().getIcon(desktopFolder);
                    } catch (Exception e) {
                    }

                    if (this.icon == null) {
                        // Used when the file chooser gives no icon or throws while fetching one.
                        this.icon = new ImageIcon(RestoreFolderTreePane.class.getResource("my_computer.png"));
                    }

                    this.label = null;

                    try {
                        this.label = AppContext.getFileChooser().getName(desktopFolder);
                    } catch (Exception e) {
                    }

                    if (this.label == null) {
                        this.label = LocalizedStrings.localize("My_Computer");
                    }
                } else {
                    this.icon = new ImageIcon(RestoreFolderTreePane.class.getResource("my_computer.png"));
                    this.label = LocalizedStrings.localize("My_Computer");
                }
            } else {
                this.entry = entry;
                if (entry.getFile() != null && entry.getFile().exists()) {
                    this.icon = null;

                    try {
                        this.icon = AppContext.getFileChooser().getIcon(entry.getFile());
                    } catch (Exception e) {
                    }

                    this.label = AppContext.getFileChooser().getName(entry.getFile());
                    if (this.icon != null) {
                        if (AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile())) {
                            // An icon fetched for a live drive or folder is handed to IconCache by
                            // kind, drive or folder.
                            IconCache.cacheDriveIcon(this.icon);
                        } else if (entry.getFile().isDirectory()) {
                            IconCache.cacheFolderIcon(this.icon);
                        }
                    } else if (entry.getFile() != null && AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile())) {
                        this.icon = IconCache.getDriveIcon();
                    } else {
                        this.icon = IconCache.getFolderIcon();
                    }
                } else {
                    // A record whose name is null or empty is labeled with its full path instead.
                    this.label = entry.getName();
                    if (this.label == null || this.label.length() == 0) {
                        this.label = entry.getPath();
                    }

                    if (entry.getFile() != null && AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile())) {
                        this.icon = IconCache.getDriveIcon();
                    } else {
                        this.icon = IconCache.getFolderIcon();
                    }
                }
            }

        }

        public LocalBackupDatabase.FileRecord getEntry() {
            return this.entry;
        }

        /**
         * Repeats the non-root constructor logic for a replacement record. The difference is that
         * the display-name lookup is guarded here and falls back to the record's own name.
         */
        public void setEntry(LocalBackupDatabase.FileRecord entry) {
            this.entry = entry;
            if (entry.getFile() != null && entry.getFile().exists()) {
                this.icon = null;

                try {
                    this.icon = AppContext.getFileChooser().getIcon(entry.getFile());
                } catch (Exception e) {
                }

                this.label = null;

                try {
                    this.label = AppContext.getFileChooser().getName(entry.getFile());
                } catch (Exception e) {
                }

                if (this.label == null) {
                    this.label = entry.getName();
                }

                if (this.icon != null) {
                    if (AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile())) {
                        IconCache.cacheDriveIcon(this.icon);
                    } else if (entry.getFile().isDirectory()) {
                        IconCache.cacheFolderIcon(this.icon);
                    }
                } else if (entry.getFile() != null && AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile())) {
                    this.icon = IconCache.getDriveIcon();
                } else {
                    this.icon = IconCache.getFolderIcon();
                }
            } else {
                this.label = entry.getName();
                if (this.label == null || this.label.length() == 0) {
                    this.label = entry.getPath();
                }

                if (entry.getFile() != null && AppContext.getFileChooser().getFileSystemView().isDrive(entry.getFile())) {
                    this.icon = IconCache.getDriveIcon();
                } else {
                    this.icon = IconCache.getFolderIcon();
                }
            }

        }

        /**
         * Fills a missing icon lazily with the cached drive or folder icon, depending on what the
         * file chooser's file system view reports.
         */
        public Icon getIcon() {
            if (this.icon == null) {
                if (this.entry.getFile() != null && AppContext.getFileChooser().getFileSystemView().isDrive(this.entry.getFile())) {
                    this.icon = IconCache.getDriveIcon();
                } else {
                    this.icon = IconCache.getFolderIcon();
                }
            }

            return this.icon;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean isChildrenLoaded() {
            return this.childrenLoaded;
        }

        public void setChildrenLoaded(boolean childrenLoaded) {
            this.childrenLoaded = childrenLoaded;
        }

        public boolean isLoading() {
            return this.loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }
    }

    /**
     * Drops each of the four selection setters while hoverNode is set, so a press on a check box
     * toggles it without moving the selection. Null paths or arrays are also ignored, so
     * setSelectionPath(null) never clears the selection; clearSelection is not overridden.
     */
    private class GuardedSelectionModel extends DefaultTreeSelectionModel {
        public GuardedSelectionModel() {
        }

        // Selection is ignored while the pointer is over a check box.
        @Override
        public void addSelectionPath(TreePath path) {
            if (RestoreFolderTreePane.this.hoverNode == null) {
                if (path == null) {
                    return;
                }

                super.addSelectionPath(path);
            }

        }

        @Override
        public void addSelectionPaths(TreePath[] paths) {
            if (RestoreFolderTreePane.this.hoverNode == null) {
                if (paths == null) {
                    return;
                }

                super.addSelectionPaths(paths);
            }

        }

        @Override
        public void setSelectionPath(TreePath path) {
            if (RestoreFolderTreePane.this.hoverNode == null) {
                if (path == null) {
                    return;
                }

                super.setSelectionPath(path);
            }

        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            if (RestoreFolderTreePane.this.hoverNode == null) {
                if (paths == null) {
                    return;
                }

                super.setSelectionPaths(paths);
            }

        }
    }

    /**
     * Renders every row with one shared panel: a TriStateCheckBox on the West side and an icon
     * label in the Center. Every field is overwritten for each row so that no state carries over
     * from the previous row.
     */
    private class NodeRenderer extends DefaultTreeCellRenderer {
        JPanel panel;
        JLabel label;
        TriStateCheckBox toggle;

        public NodeRenderer() {
            this.panel = new JPanel(new BorderLayout(2, 2));
            this.label = new JLabel();
            this.toggle = new TriStateCheckBox();
            this.panel.add(this.label, "Center");
            this.toggle.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            this.toggle.setOpaque(false);
            this.panel.add(this.toggle, "West");
            this.panel.setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            FolderNode node = (FolderNode) value;
            NodeData data = (NodeData) node.getUserObject();
            ((FolderNode) value).syncState();
            if (node == RestoreFolderTreePane.this.root) {
                // The root row never shows a check box, matching the mouse handler, which ignores
                // presses on the root's strip.
                this.toggle.setVisible(false);
            } else {
                this.toggle.setVisible(true);
                this.toggle.setSelected(((FolderNode) value).isExpanded());
                // The partial state comes from the node's loaded flag and the hover look from its
                // hovered flag.
                this.toggle.setPartiallySelected(((FolderNode) value).isLoaded());
                this.toggle.setHovered(((FolderNode) value).isHovered());
            }

            this.label.setFont(tree.getFont());
            this.label.setForeground(tree.getForeground());
            if (data != null) {
                this.label.setIcon(data.getIcon());
                this.label.setText(data.getLabel());
            } else {
                this.label.setIcon(null);
                this.label.setText("");
            }

            return this.panel;
        }
    }

    /**
     * Background task that gives the unloaded children of a node placeholders, so that each child
     * shows an expand handle, and then rebuilds the tree UI.
     */
    class ChildLoader extends BackgroundWorker {
        FolderNode parentNode = null;

        public ChildLoader(FolderNode parentNode) {
            this.parentNode = parentNode;
        }

        @Override
        public Object construct() {
            boolean added = false;
            int childCount = this.parentNode.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                FolderNode child = (FolderNode) this.parentNode.getChildAt(i);
                NodeData data = (NodeData) child.getUserObject();
                if (!data.isChildrenLoaded() && !data.isLoading()) {
                    child.addChild(new FolderNode(null));
                    added = true;
                }
            }

            if (added) {
                // Waits in 100-millisecond steps, at most 100 of them or ten seconds in all, while
                // the tree has focus and pressed stays true. The wait ends early as soon as either
                // condition fails.
                for (int i = 0; i < 100 && RestoreFolderTreePane.this.tree.hasFocus() && RestoreFolderTreePane.this.pressed; ++i) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }

                // The UI rebuild is queued on the event thread and happens only when at least one
                // placeholder was added.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        RestoreFolderTreePane.this.tree.updateUI();
                    }
                });
            }

            return null;
        }
    }
}
