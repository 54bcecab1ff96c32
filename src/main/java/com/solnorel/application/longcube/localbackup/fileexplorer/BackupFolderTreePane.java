/*
 * Shows the computer's drives and their subfolders as a lazily loaded JTree with a checkbox beside
 * each folder, and reports the chosen folder to a BackupPanel. The tree starts with a computer
 * node whose children are drive roots. Each drive gets an empty placeholder child so it can be
 * expanded, and real subfolders are read only when a node is expanded or reached by selectFile.
 * nodesByFile maps each File to its node so lookups skip walking the tree. A press in a row's
 * 15-pixel checkbox strip records a file status and an include or exclude rule through
 * LocalBackupMain, while a press elsewhere selects the row; during arrow-key navigation the
 * directory change waits in pendingPath until key release or focus gain.
 */
package com.solnorel.application.longcube.localbackup.fileexplorer;

import com.solnorel.application.longcube.localbackup.BackupPanel;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.BackgroundTask;
import com.solnorel.ui.IconCache;
import com.solnorel.ui.WholeRowTreeUI;
import com.solnorel.ui.TriStateCheckBox;
import com.solnorel.ui.UiColors;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.FileBrowserPanel;
import com.solnorel.util.SystemInfo;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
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
import javax.swing.tree.TreeSelectionModel;

/**
 * A file tree which displays only directories (aka folders).
 */
public class BackupFolderTreePane extends JPanel implements TreeSelectionListener
{
    /**
     * Left cap, stretched center and right cap for a 20-pixel row highlight. The painters draw the
     * caps at the row's edges and stretch the center between them; separate triples give the
     * focused selection, unfocused selection and rollover looks.
     */
    ImageIcon                               highlightLeftIcon      = new ImageIcon( UiColors.class.getResource( "img/row20_highlight_left.png" ) );
    ImageIcon                               highlightCenterIcon    = new ImageIcon( UiColors.class.getResource( "img/row20_highlight_center.png" ) );
    ImageIcon                               highlightRightIcon     = new ImageIcon( UiColors.class.getResource( "img/row20_highlight_right.png" ) );
    ImageIcon                               noFocusLeftIcon        = new ImageIcon( UiColors.class.getResource( "img/row20_nofocus_left.png" ) );
    ImageIcon                               noFocusCenterIcon      = new ImageIcon( UiColors.class.getResource( "img/row20_nofocus_center.png" ) );
    ImageIcon                               noFocusRightIcon       = new ImageIcon( UiColors.class.getResource( "img/row20_nofocus_right.png" ) );
    ImageIcon                               rolloverLeftIcon       = new ImageIcon( UiColors.class.getResource( "img/row20_rollover_left.png" ) );
    ImageIcon                               rolloverCenterIcon     = new ImageIcon( UiColors.class.getResource( "img/row20_rollover_center.png" ) );
    ImageIcon                               rolloverRightIcon      = new ImageIcon( UiColors.class.getResource( "img/row20_rollover_right.png" ) );
    /**
     * Absolute form of the folder last selected, or null for the computer node; refreshChildren
     * lists this folder and selectFile compares against it.
     */
    File selectedFile                                              = null;
    /**
     * Set back to null by RefreshTask.execute once its refresh has run.
     */
    RefreshTask loadTask                                           = null;
    BorderLayout                            layout                 = new BorderLayout();
    JPanel                                  contentPanel           = new JPanel();
    JScrollPane                             scrollPane             = new JScrollPane();
    BorderLayout                            panelLayout            = new BorderLayout();
    Border                                  scrollBorder           = BorderFactory.createEmptyBorder();
    JTree                                   tree                   = null;
    /**
     * Computer node at the top of the tree; its NodeInfo holds no file and the renderer never
     * gives it a checkbox.
     */
    BackupTreeNode                          rootNode               = null;
    /**
     * Node whose checkbox strip the pointer is over, or null. While it is non-null, SelectionGuard
     * drops every set and add selection call, so a press on a checkbox does not also select the
     * row.
     */
    BackupTreeNode hoverNode = null;
    /**
     * Row under the pointer, or -1 when there is none; drives the rollover paint and chooses the
     * node for createToolTip.
     */
    int hoverRow = -1;
    /**
     * Raw map from File to its BackupTreeNode, keyed by File equality. Drives and loaded folders
     * are put here as their nodes are made, and refreshChildren removes an entry when it drops the
     * child, so selectFile can find a node without searching.
     */
    HashMap    nodesByFile = new HashMap();
    BackupPanel controller       = null;
    /**
     * True between an arrow-key press and its release; while set, valueChanged parks the new lead
     * path in pendingPath instead of sending each folder passed over to the controller.
     */
    boolean                                 keyNavigating          = false;
    /**
     * Newest lead path seen during arrow-key navigation; delivered and cleared by keyReleased or
     * focusGained.
     */
    TreePath pendingPath = null;
    /**
     * True while button 1 is held on the tree; BackupTreeExpandTask polls it before updating the
     * UI.
     */
    boolean mouseDown = false;
    /**
     * Starts false; mouseClicked expands a clicked, already selected row only when it is true.
     */
    boolean clickExpands = false;
    /** The border of this pane. */
    Border                                  paneBorder             = BorderFactory.createEmptyBorder();

	/**
	 * 
	 * Create a new tree pane for a file browser.
	 */
	public BackupFolderTreePane(BackupPanel controller)
	{
		// Stored before initComponents so the handlers built there can reach the controller once
		// events arrive.
		this.controller = controller;
		try
		{
			initComponents();
		}
		catch (Exception ex)
		{
			// A failure while building the components is printed, not thrown, so construction
			// always returns.
			ex.printStackTrace();
		}
	}

    /**
     * Used to initialize the components.
     */
    private void initComponents()
                                   throws Exception
    {

        // Nesting is pane, then contentPanel, then scrollPane, whose viewport holds the tree.
        setLayout( layout );
        setBorder( paneBorder );
        contentPanel.setBackground( Color.white );
        contentPanel.setLayout( panelLayout );
        scrollPane.setBorder( scrollBorder );
        add( contentPanel, BorderLayout.CENTER );
        // The computer node gets its drive children before the JTree is built, so the tree opens
        // with the drives already listed.
        rootNode = new BackupTreeNode( new NodeInfo( true, null ) );
        addDriveNodes( rootNode );
		// Anonymous JTree that paints row highlights behind the cells and shows a tooltip only for
		// a label cut off at the viewport's right edge.
		tree = new JTree(rootNode)
		{
			@Override
			public void paintComponent( Graphics g )
			{
				// The tree is set non-opaque below, so it paints its own background; highlights go
				// on top of that and the cells on top of them.
				g.setColor( getBackground() );
				g.fillRect( 0, 0, getWidth(), getHeight() );
				g.setPaintMode();

				if (getSelectionCount() > 0)
				{
                    int[] rows = getSelectionRows();
                    if ( rows != null )
                    {
                        for ( int row : rows )
                        {
                            Rectangle bounds = getRowBounds( row );

                            if ( hasFocus() )
                            {
                                //
                                // Draw the rounded end caps for the Selection highlight.
                                //
                                g.drawImage( highlightLeftIcon.getImage(), 1, bounds.y, null );
                                g.drawImage( highlightRightIcon.getImage(), getWidth() - 4, bounds.y, null );
                                // The center image is stretched from x=4 to four pixels short of
                                // the right edge and is always 20 pixels high; for a
                                // 300-pixel-wide tree it spans x 4 to 296, between the caps at 1
                                // and 296.
                                g.drawImage( highlightCenterIcon.getImage(), 4, bounds.y, getWidth() - 8, 20, null );
                            }
                            else
                            {
                                //
                                // Draw the rounded end caps for the unfocused Selection highlight.
                                //
                                g.drawImage( noFocusLeftIcon.getImage(), 1, bounds.y, null );
                                g.drawImage( noFocusRightIcon.getImage(), getWidth() - 4, bounds.y, null );
                                g.drawImage( noFocusCenterIcon.getImage(), 4, bounds.y, getWidth() - 8, 20, null );
                            }
                        }
                    }
				}

                // hoverRow is range-checked because rows can vanish, through collapse or a
                // refresh, after mouseMoved recorded it.
                if ( hoverRow >= 0 && hoverRow < getRowCount() )
                {
                    //
                    // Draw the rollover highlighting.
                    //

                    Rectangle bounds = getRowBounds( hoverRow );

                    // A hovered row that is also selected gets the focused selection images, not
                    // the rollover ones, even when the tree lacks focus.
                    if ( !isRowSelected( hoverRow ) )
                    {
                        //
                        // Draw the rounded end caps for the Rollover highlight.
                        //
                        g.drawImage( rolloverLeftIcon.getImage(), 1, bounds.y, null );
                        g.drawImage( rolloverRightIcon.getImage(), getWidth() - 4, bounds.y, null );
                        g.drawImage( rolloverCenterIcon.getImage(), 4, bounds.y, getWidth() - 8, 20, null );
                    }
                    else
                    {
                        //
                        // Draw the rounded end caps for the Selection highlight.
                        //
                        g.drawImage( highlightLeftIcon.getImage(), 1, bounds.y, null );
                        g.drawImage( highlightRightIcon.getImage(), getWidth() - 4, bounds.y, null );
                        g.drawImage( highlightCenterIcon.getImage(), 4, bounds.y, getWidth() - 8, 20, null );
                    }
                }

                // Called last so the renderer's label and checkbox paint over the highlights.
                super.paintComponent( g );
            }

            @Override
            public String getToolTipText( MouseEvent evt )
            {
                // Returns a label only when the row is partly visible and runs past the view's
                // right edge; fully visible or fully hidden rows give null, which shows no
                // tooltip. For example, a row from x 20 to 320 in a view spanning 0 to 250 is
                // clipped on the right, so its label is returned.
                int curRow = getRowForLocation( evt.getX(), evt.getY() );
                TreePath curPath = getPathForRow( curRow );

                if ( curPath != null )
                {
                    Rectangle pathBounds = getRowBounds( curRow );
                    Rectangle visibleBounds = scrollPane.getViewport().getViewRect();

                    if ( !visibleBounds.contains( pathBounds ) && pathBounds.intersects( visibleBounds ) )
                    {
                        if ( pathBounds.x + pathBounds.width > visibleBounds.x + visibleBounds.width )
                        {
                            BackupTreeNode node = ( BackupTreeNode )curPath.getLastPathComponent();
                            NodeInfo info = ( NodeInfo )node.getUserObject();

                            return info.getLabel();
                        }
                    }

                    return null;
                }

                return null;
            }

            @Override
            public Point getToolTipLocation( MouseEvent evt )
            {
                // Uses the same clipping test as getToolTipText and puts the tip at the row's top,
                // 15 pixels in from the row's left edge, past the checkbox strip.
                int curRow = getRowForLocation( evt.getX(), evt.getY() );
                TreePath curPath = getPathForRow( curRow );

                if ( curPath != null )
                {
                    Rectangle pathBounds = getRowBounds( curRow );
                    Rectangle visibleBounds = scrollPane.getViewport().getViewRect();

                    if ( !visibleBounds.contains( pathBounds ) && pathBounds.intersects( visibleBounds ) )
                    {
                        if ( pathBounds.x + pathBounds.width > visibleBounds.x + visibleBounds.width )
                        {
                            return new Point( pathBounds.x + 15, pathBounds.y );
                        }
                    }

                    // Null lets Swing place the tooltip where it normally would.
                    return null;
                }

                return null;
            }

            @Override
            public JToolTip createToolTip()
            {
                JToolTip toolTip = null;
                // Picks the node from hoverRow, not from an event location, so it depends on
                // mouseMoved having set hoverRow first; with no hovered row it returns null.
                TreePath curPath = getPathForRow( hoverRow );

                if ( curPath != null )
                {
                    BackupTreeNode node = ( BackupTreeNode )curPath.getLastPathComponent();
                    NodeInfo info = ( NodeInfo )node.getUserObject();
                    // ImageToolTip redraws the row's icon and label over a copy of the row
                    // highlight.
                    toolTip = new ImageToolTip( info.getIcon2(), info.getLabel() );
                }
                else
                    return null;

                return toolTip;
            }
        };
        // Non-opaque so the overridden paintComponent fully owns the background and highlights.
        tree.setOpaque( false );
        tree.setUI( new WholeRowTreeUI() );

        // Eight pixels on each side; these become the tree's insets, which the mouse handler
        // subtracts when it turns y into a row.
        Border emptySpace = BorderFactory.createEmptyBorder( 8, 8, 8, 8 );
        tree.setBorder( emptySpace );

        //
        // Renderer showing a checkbox beside the folder icon and name.
        //
        NodeRenderer renderer = new NodeRenderer();
        tree.setCellRenderer( renderer );

        //
        // Ignore selection changes while a checkbox is hovered.
        //
        tree.setSelectionModel( new SelectionGuard() );
        // One row at a time; the guard model installed just above also drops selection changes
        // while a checkbox strip is hovered.
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        tree.addTreeSelectionListener( this );
        // The expansion, will-expand, focus and key listener objects are each given this pane;
        // treeExpanded, treeWillExpand, focusGained, focusLost, keyPressed and keyReleased below
        // have the matching listener signatures.
        tree.addTreeExpansionListener( new BackupTreeExpansionListener( this ) );
        tree.addTreeWillExpandListener( new BackupTreeWillExpandListener( this ) );
        tree.addFocusListener( new BackupTreeFocusListener( this ) );
        tree.addKeyListener( new BackupTreeKeyListener( this ) );

        //
		// Mouse handler.
		//
		TreeMouseHandler mouseHandler = new TreeMouseHandler(tree);
		// One handler serves both button and motion events, so the hover state it sets while
		// moving is what the press and guard logic read.
		tree.addMouseListener(mouseHandler);
		tree.addMouseMotionListener(mouseHandler);
		ToolTipManager.sharedInstance().registerComponent(tree);
		// A zero initial delay shows a clipped label as soon as the pointer rests on it, and it
		// stays up to ten seconds; these settings are on the shared ToolTipManager, so they apply
		// to every registered component in the application.
		ToolTipManager.sharedInstance().setInitialDelay(0);
		ToolTipManager.sharedInstance().setDismissDelay(10000);

        Font font = tree.getFont();

        // Rows are never shorter than the 20-pixel highlight images; a larger font raises the
        // height, so a 24-point font gives 24-pixel rows.
        int rowHeight = Math.max( font.getSize(), 20 );
        tree.setRowHeight( rowHeight );

        //
        // Show scrollbars only when needed.
        //
        scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
        scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        scrollPane.getViewport().add( tree );

        /** Add the scrollpane. */
        contentPanel.add( scrollPane, BorderLayout.CENTER );
    }

    /** Pass the focus on to the tree. */
    @Override
    public void requestFocus()
    {
        // Keyboard focus goes straight to the tree, whose focus listener drives the focused or
        // unfocused highlight.
        tree.requestFocus();
    }

    /**
     * Select and show a file in the tree.
     */
    public void selectFile( File file )
    {
        //
        // Nothing to do if the file is already selected.
        //
        if ( selectedFile != null && selectedFile.equals( file ) )
        {
            return;
        }

        // The early return above compares with File.equals on path strings; from here on
        // selectedFile is kept in absolute form.
        if ( file != null )
        {
            selectedFile = file.getAbsoluteFile();
        }
        else
        {
            selectedFile = null;
        }

        if ( selectedFile != null )
        {
            //
            // Build the path to the file.
            //
            List<File> files = new ArrayList<File>();
            // Collects the chain from the file up to its filesystem root, leaf first; /home/u/docs
            // gives [/home/u/docs, /home/u, /home, /].
            File traverse = file;

            while ( traverse != null )
            {
                files.add( traverse );
                traverse = traverse.getParentFile();
            }

            //
            // Walk down from the topmost directory, loading children along the way.
            //
            for ( int index = files.size() - 1; index >= 0; index-- )
            {
                // Walks from the root end toward the target. Loading an ancestor's children puts
                // the next level into nodesByFile, which lets the lookup one step deeper succeed.
                // A level with no node is skipped, and the target is selected only if its own node
                // is found.
                BackupTreeNode node = ( BackupTreeNode )nodesByFile.get( files.get( index ) );

                if ( node != null )
                {
                    NodeInfo info = ( NodeInfo )node.getUserObject();

                    //
                    // Load children if needed.
                    //
                    if ( !info.isChildrenLoaded() )
                    {
                        // loadChildren replaces the placeholder child with the real subfolders.
                        loadChildren( node );
                    }

                    //
                    // If we have reached the target level in the tree, make this node visible.
                    //
                    if ( index == 0 )
                    {
                        TreeNode[] treePath = node.getPath();
                        TreePath treePathObj = new TreePath( treePath );
                        // Selecting fires valueChanged, which passes the file to the controller
                        // unless arrow-key navigation is in progress or SelectionGuard drops the
                        // call.
                        tree.setSelectionPath( treePathObj );
                        tree.scrollPathToVisible( treePathObj );
                    }
                }
            }
        }
        else
        {
            //
            // Handle null (computer root).
            //
            TreeNode[] treePath = rootNode.getPath();
            // A null file selects the computer node, whose children are the drives.
            TreePath treePathObj = new TreePath( treePath );
            tree.setSelectionPath( treePathObj );
            tree.scrollPathToVisible( treePathObj );
        }

        //
        // Force a refresh.
        //
        refreshChildren();
    }

    /**
     * Brings the children of the selected folder, or the drives under the computer node, in line
     * with what is on disk, then schedules a UI update. The refresh finishes before the method
     * returns. If the selected folder no longer exists, it only hands the nearest existing
     * ancestor to the controller and leaves the nodes untouched.
     */
    public void refreshChildren()
    {
		//
		// If current File does not actually exist, then move up until we may point
		// a directory which does exist.
		//

		if ( selectedFile != null && !selectedFile.exists() )
		{

			File canonicalFile = selectedFile;

			// Climbs parent by parent; if no ancestor exists the controller receives null, meaning
			// the computer node.
			while ( canonicalFile != null && !canonicalFile.exists() )
        {
            canonicalFile = canonicalFile.getParentFile();
        }

        // The tree itself is not changed on this branch; updateTreeUI still runs below.
        this.controller.setDirectory( canonicalFile );
		}
		else
		{

        Object fsRoots = null;

        // Files found on disk right now; children of the node that are not in this set are removed
        // below.
        HashSet currentFiles = new HashSet();

        if ( selectedFile != null )
        {
            // listFiles returns null when the folder cannot be listed; the set then stays empty,
            // so every child of the node is removed below.
            File files[] = selectedFile.listFiles();

			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					currentFiles.add(files[i]);
				}
			}
        }
        else
        {
            //
            // Handle null (computer root).
            //
            File roots[] = null;

            roots = File.listRoots();

			if (roots != null)
			{
				for (int i = 0; i < roots.length; i++)
				{
					// Floppy drives are skipped, and only drive types 3, 4 and 2 from SystemInfo
					// are kept, the same filter addDriveNodes uses.
					if (!AppContext.getFileChooser().getFileSystemView().isFloppyDrive(roots[ i ]))
					{
						int type = LocalBackupMain.getSystemInfo().getDriveType(roots[ i ]);

						if (type == 3 ||
								type == 4 ||
								type == 2)
						{
							currentFiles.add(roots[ i ]);
						}
					}
				}
			}
        }

        List fsFiles = null;
        BackupTreeNode node = null;

        if ( selectedFile == null )
        {
            node = rootNode;
        }
        else
        {
            // Null if the folder never got a node; then no children are removed or added, though
            // the listing is still read.
            node = ( BackupTreeNode )nodesByFile.get( selectedFile );
        }

        //
        // Remove children whose files no longer exist or are no longer listed.
        //
        if ( node != null )
        {
            // Keeps a child only when its file still exists and is in the fresh listing. Otherwise
            // its nodesByFile entry and the node are dropped, and index is stepped back to revisit
            // the slot the next child shifts into. Removing child 2 of 5, for example, moves the
            // old child 3 into slot 2.
            for ( int index = 0; index < node.getChildCount(); index++ )
            {
                BackupTreeNode curChild = ( BackupTreeNode )node.getChildAt( index );
                NodeInfo info = ( NodeInfo )curChild.getUserObject();

                if ( ( info.getFile() == null || info.getFile().exists() )
                     && currentFiles.contains( info.getFile() ) )
                {
                    //
                    // File was in the current file list. DO NOT REMOVE.
                    //
                }
                else
                {
                    nodesByFile.remove( info.getFile() );
                    node.remove( curChild );
                    index--;
                }
            }
        }

        // Second pass: adds nodes for listed folders that are not yet in the tree.
        Iterator iter = currentFiles.iterator();

        while ( iter.hasNext() )
        {
            File curFile = ( File )iter.next();
            int type = LocalBackupMain.getSystemInfo().getDriveType(curFile);

            // Entries that are not drives always pass this test; drive entries must also have one
            // of the three accepted types.
            if ( AppContext.getFileChooser().getFileSystemView().isDrive( curFile ) == false
                 || type == 3
                 || type == 4
                 || type == 2)
            {
                //
                // Only add directories, not files.
                //
                if ( !curFile.isDirectory() || curFile.isFile() )
                {
                    // Plain files are skipped, so only folders ever become nodes.
                    continue;
                }

                // A file already mapped is left alone, so repeated refreshes never add duplicate
                // nodes.
                if ( node != null && !nodesByFile.containsKey( curFile ) )
                {
                    BackupTreeNode curNode = new BackupTreeNode( new NodeInfo( curFile ) );
                    nodesByFile.put( curFile, curNode );

                    String label = null;

                    // A drive is labelled by its full path, since File.getName on a root such as
                    // "/" is empty.
                    if ( AppContext.getFileChooser().getFileSystemView().isDrive( curFile ) )
                    {
                        label = curFile.getPath();
                    }
                    else
                    {
                        label = curFile.getName();
                    }

                    //
                    // Insert in alpha order.
                    //
                    int childCount = node.getChildCount();
                    // Default slot is the end. The loop takes the first sibling whose label sorts
                    // after the new one by case-sensitive String.compareTo. For siblings Apps,
                    // Docs and Music, a new Games goes to slot 2, and a new Zip stays at 3.
                    int index = childCount;

                    for ( int compare = 0; compare < childCount; compare++ )
                    {
                        BackupTreeNode compareNode = ( BackupTreeNode )node.getChildAt( compare );
                        NodeInfo compareInfo = ( NodeInfo )compareNode.getUserObject();
                        String compareLabel = null;

                        if ( AppContext.getFileChooser().getFileSystemView().isDrive( compareInfo.getFile() ) )
                        {
                            compareLabel = compareInfo.getFile().getPath();
                        }
                        else
                        {
                            compareLabel = compareInfo.getLabel();
                        }

                        if ( label.compareTo( compareLabel ) < 0 )
                        {
                            index = compare;
                            break;
                        }
                    }

                    // Inserted directly on the node rather than through the model, so no model
                    // event fires. Unlike addChild, insert leaves the new node's parentNode unset.
                    node.insert( curNode, index );
                }
            }
        }
		}

        // Reached on both branches, so the tree is rebuilt even when only the controller was told
        // about an ancestor.
        updateTreeUI();
    }

    public void updateTreeUI()
    {
        // Queued on the event thread with invokeLater, so callers off that thread can use it.
        // updateUI reinstalls the tree's UI, which makes the tree lay out its rows again from
        // nodes that changed without model events.
        SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run()
                {
                    tree.updateUI();
                }
            } );
    }
    
	/**
	 * Called by the selection model when the selection has changed.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent evt)
	{
		// Only the lead path matters under single selection; it is null when the selection is
		// cleared.
		TreePath leadPath = evt.getNewLeadSelectionPath();
		
		// While arrows are held, only the newest path is kept, so moving across ten rows leads to
		// one setDirectory on release instead of ten.
		if (!keyNavigating)
		{
			if (leadPath != null)
			{
				BackupTreeNode node = (BackupTreeNode)leadPath.getLastPathComponent();
				NodeInfo info = (NodeInfo)node.getUserObject();
				// The computer node's file is null, so choosing it passes null to the controller.
				selectedFile = info.getFile();
				this.controller.setDirectory( info.getFile() );
			}
		}
		else
		{
			pendingPath = leadPath;
		}
	}
    
    /**
     * Add a node for each usable drive root to the parent, each with a placeholder child.
     */
    private void addDriveNodes( BackupTreeNode parent )
    {
        // The parent is registered only when it has a file, which the computer node does not.
        NodeInfo nodeInfo = ( NodeInfo )parent.getUserObject();
        if ( nodeInfo.getFile() != null )
        {
            nodesByFile.put( nodeInfo.getFile(), parent );
        }
        // Marked loaded so expanding the computer node never reaches loadChildren; that call would
        // clear the drives and, with no file, add nothing back.
        nodeInfo.setChildrenLoaded( true );
        File dirs[] = null;
        dirs = File.listRoots();

        for ( int index = 0; index < dirs.length; index++ )
        {
            if (!AppContext.getFileChooser().getFileSystemView().isFloppyDrive(dirs[index]) )
            {
				int type = LocalBackupMain.getSystemInfo().getDriveType(dirs[index]);

				// exists() also drops roots that report themselves absent.
				if ( ( type == 3 || type == 4 || type == 2 ) && dirs[ index ].exists() )
				{
                    BackupTreeNode dirNode = new BackupTreeNode( new NodeInfo( dirs[ index ]  ) );
                    nodesByFile.put( dirs[ index ], dirNode );
                    parent.addChild( dirNode );
                    // The empty placeholder child gives the drive an expand handle before its
                    // folders are read; loadChildren removes it on the first expansion.
                    dirNode.addChild( new BackupTreeNode( null ) );
				}
            }
        }
    }

    /**
     * Load the children files of the directory the NodeInfo represents, add the children to the parent.
     */
    private void loadChildren( BackupTreeNode parent )
    {
        // Clears all children, placeholder included, before reading. Old nodesByFile entries are
        // overwritten when the same folders are put again below.
        parent.removeAllChildren();
        NodeInfo nodeInfo = ( NodeInfo )parent.getUserObject();
        // Set before listing, so a folder that cannot be read is still marked loaded and later
        // expansions do not retry it.
        nodeInfo.setChildrenLoaded( true );
        File file = nodeInfo.getFile();

        if ( file != null && file.exists() && file.isDirectory() && !file.isFile() )
        {
            // listFiles returns null on an I/O error, leaving the node with no children; entries
            // come in the order listFiles gives, which is not sorted.
            File children[] = file.listFiles();

            if ( children != null )
            {
                File dirs[] = null;

                for ( int index = 0; index < children.length; index++ )
                {
                    if ( children[ index ].isDirectory() && !children[ index ].isFile() )
                    {
                        BackupTreeNode node = new BackupTreeNode( new NodeInfo( children[ index ] ) );
                        nodesByFile.put( children[ index ], node );
                        // addChild also sets parentNode, so checked state set on these children
                        // can climb back up. The children get no placeholder here; treeWillExpand
                        // adds one.
                        parent.addChild( node );
                    }
                }
            }
        }
    }

    /**
     * Loads the node's folders if still needed, then calls expandPath again for the same path.
     */
    public void treeExpanded( TreeExpansionEvent evt )
    {
        TreePath path = evt.getPath();
        BackupTreeNode node = ( BackupTreeNode )path.getLastPathComponent();
        NodeInfo info = ( NodeInfo )node.getUserObject();

        //
        // Load children if needed.
        //
        if ( !info.isChildrenLoaded() )
        {
            loadChildren( node );
        }

        tree.expandPath( path );
    }

    /**
     * Runs before Swing expands the node: it reads the node's folders if needed, then gives each
     * unloaded child an empty placeholder so it shows an expand handle. No expansion is ever
     * vetoed.
     */
    public void treeWillExpand( TreeExpansionEvent evt )
        throws ExpandVetoException
    {
        TreePath path = evt.getPath();
        BackupTreeNode node = ( BackupTreeNode )path.getLastPathComponent();
        NodeInfo info = ( NodeInfo )node.getUserObject();

        //
        // Load children if needed.
        //
        if ( !info.isChildrenLoaded() )
        {
            loadChildren( node );
        }

        //
        // Add placeholders if necessary.
        //
        int childCount = node.getChildCount();

        for ( int index = 0; index < childCount; index++ )
        {
            BackupTreeNode child = ( BackupTreeNode )node.getChildAt( index );
            NodeInfo fsdata = ( NodeInfo )child.getUserObject();

            // Children already read are skipped; a child is also skipped when its placeholderAdded
            // flag is set.
            if ( !fsdata.isChildrenLoaded() && !fsdata.isPlaceholderAdded() )
            {
                BackupTreeNode grandChild = new BackupTreeNode( null );
                child.addChild( grandChild );
            }
        }
    }

    /**
     * Ends key navigation and delivers any path parked by valueChanged, for when focus returns
     * before a key release has done so.
     */
    public void focusGained( FocusEvent evt )
    {
        keyNavigating = false;

        if ( pendingPath != null )
        {
            BackupTreeNode node = ( BackupTreeNode )pendingPath.getLastPathComponent();
            NodeInfo fsdata = ( NodeInfo )node.getUserObject();
            selectedFile = fsdata.getFile();
            this.controller.setDirectory( fsdata.getFile() );
            pendingPath = null;
        }

        // Repaint switches the selection between the focused and unfocused highlight images.
        tree.repaint();
    }

    public void focusLost( FocusEvent evt )
    {
        tree.repaint();
    }

    /**
     * Only the four arrow keys start deferral; other keys, such as Page Down, change the directory
     * at once through valueChanged.
     */
    public void keyPressed( KeyEvent evt )
    {
        int keyCode = evt.getKeyCode();

        switch ( keyCode )
        {
            case KeyEvent.VK_LEFT:

            case KeyEvent.VK_UP:

            case KeyEvent.VK_RIGHT:

            case KeyEvent.VK_DOWN:
                keyNavigating = true;
                break;
        }
    }

    /**
     * On releasing an arrow key, ends navigation and sends the last parked path, if any, to the
     * controller exactly once.
     */
    public void keyReleased( KeyEvent evt )
    {
        int keyCode = evt.getKeyCode();

        switch ( keyCode )
        {
            case KeyEvent.VK_LEFT:

            case KeyEvent.VK_UP:

            case KeyEvent.VK_RIGHT:

            case KeyEvent.VK_DOWN:
                keyNavigating = false;

                if ( pendingPath != null )
                {
                    BackupTreeNode node = ( BackupTreeNode )pendingPath.getLastPathComponent();
                    NodeInfo fsdata = ( NodeInfo )node.getUserObject();
                    selectedFile = fsdata.getFile();
                    this.controller.setDirectory( fsdata.getFile() );
                    pendingPath = null;
                }

                break;
        }
    }
    
    /**
     * Tooltip look that copies the hovered row: it paints the same highlight images across its own
     * width, then the icon at (2,2) and the label from x=22, so the tip appears to extend the
     * clipped row.
     */
    class ImageToolTipUI extends MetalToolTipUI
    {
		private Icon icon;
		private String label;

		public ImageToolTipUI(Icon icon, String label)
		{
			this.icon = icon;
			this.label = label;
		}

		@Override
		public void paint(Graphics g, JComponent c)
		{
			int x = 2;
			int y = 2;

			// Metrics come from the tree's font so the label width matches the row it copies.
			FontMetrics metrics = c.getFontMetrics( tree.getFont() );

			//
			// Draw Highlighting over our row.
			//
			g.setPaintMode();

            // Reads hoverRow from the pane, the row the tooltip was built for, to pick selected or
            // rollover images.
            if ( tree.isRowSelected( hoverRow ) )
            {
                if ( tree.hasFocus() )
                {
                    //
                    // Draw the rounded end caps for the Selection highlight.
                    //
                    g.drawImage( highlightLeftIcon.getImage(), 0, 0, null );
                    // Caps sit at 0 and three pixels from the right, one pixel left of where the
                    // tree draws them, because the tip has no one-pixel margin.
                    g.drawImage( highlightRightIcon.getImage(), c.getWidth() - 3, 0, null );
                    g.drawImage( highlightCenterIcon.getImage(), 3, 0, c.getWidth() - 6, 20, null );
                }
                else
                {
                    //
                    // Draw the rounded end caps for the unfocused Selection highlight.
                    //
                    g.drawImage( noFocusLeftIcon.getImage(), 0, 0, null );
                    g.drawImage( noFocusRightIcon.getImage(), c.getWidth() - 3, 0, null );
                    g.drawImage( noFocusCenterIcon.getImage(), 3, 0, c.getWidth() - 6, 20, null );
                }
            }
            else
            {
                //
                // Draw the rounded end caps for the Rollover highlight.
                //
                g.drawImage( rolloverLeftIcon.getImage(), 0, 0, null );
                g.drawImage( rolloverRightIcon.getImage(), c.getWidth() - 3, 0, null );
                g.drawImage( rolloverCenterIcon.getImage(), 3, 0, c.getWidth() - 6, 20, null );
            }

			g.setFont(tree.getFont());
			g.setColor(c.getForeground());

			// The font height is used as the text baseline; with a 16-pixel height the text sits
			// on y=16 inside the 20-pixel tip.
			g.drawString(label, 22, metrics.getHeight());
			icon.paintIcon(c, g, x, y);
		}

		@Override
		public Dimension getPreferredSize(JComponent c)
		{
			// Height is fixed at 20 to match a row; width is the text width plus the icon width
			// plus 15 pixels, so 120 + 16 + 15 gives 151.
			FontMetrics metrics = c.getFontMetrics( tree.getFont() );

            // A null label becomes empty so it can be measured, and the same empty text is then
            // drawn by paint.
            if ( label == null )
                label = "";

            int labelWidth = SwingUtilities.computeStringWidth( metrics, label );

			int height = 20;
			int width = labelWidth + icon.getIconWidth() + 15;
			Dimension dims = new Dimension(width, height);

			return dims;
		}
	}

	/**
	 * A Tooltip which shows an Icon and String, and draws its own highlight
	 * when displayed over a specific row.
	 */
	class ImageToolTip extends JToolTip
	{
		/**
		 * The tree's font keeps the text metrics the same as the row's, and the empty border lets
		 * the highlight reach the tip's edges.
		 */
		public ImageToolTip(Icon icon, String label)
		{
            setFont( tree.getFont() );
			ImageToolTipUI tipUI = new ImageToolTipUI(icon, label);
			setUI(tipUI);
			setBorder(BorderFactory.createEmptyBorder());
		}
	}    
    
	/**
	 * Handle mouse released, moved, etc that occur inside the tree.
	 */
	class TreeMouseHandler extends MouseAdapter implements MouseMotionListener
	{
		/**
		 * The same tree object as the pane's own; this field hides the outer one inside the
		 * handler.
		 */
		JTree tree = null;

		TreeMouseHandler(JTree tree)
		{
			this.tree = tree;
		}

		@Override
		public void mouseMoved(MouseEvent evt)
		{
			boolean needsRepaint = false;
			int x = evt.getX();
			int y = evt.getY();
			// Row is worked out from y alone, so it matches anywhere across the width, not only
			// over the cell. With an 8-pixel top inset and 20-pixel rows, y=50 gives (50-8)/20 =
			// 2; a y inside the top inset truncates to row 0.
			int row = (evt.getY() - tree.getInsets().top) / tree.getRowHeight();
			TreePath path = tree.getPathForRow(row);

			if (path != null)
			{
				BackupTreeNode node = (BackupTreeNode) path.getLastPathComponent();
				Rectangle bounds = tree.getRowBounds(row);

				// The checkbox strip is the first 15 pixels from the row's left edge; the computer
				// node has no checkbox, so it never counts as hovered.
				if (node != rootNode && x < (bounds.x + 15) && x >= bounds.x)
				{
					//
					// Figure out if we are still on top of the previous node.
					//

					if (node != hoverNode)
					{
						//
						// We have entered a new node.  Get rid of previous hover.
						//
						if (hoverNode != null)
						{
							hoverNode.setHovered(false);
						}

						// hoverNode changes only on entering a different node, so moving within
						// the same strip causes no repaint.
						node.setHovered(true);
						needsRepaint = true;
						hoverNode = node;
					}
				}
				else
				{
					//
					// We have left the previous node.  Get rid of pending hovers.
					//
					if (hoverNode != null)
					{
						// Leaving the strip, even on the same row, clears hoverNode, which lets
						// SelectionGuard pass selections again.
						hoverNode.setHovered(false);
						needsRepaint = true;
						hoverNode = null;
					}
				}

				// hoverRow follows the whole row, apart from the strip, and drives the rollover
				// paint.
				if (hoverRow != row)
				{
					hoverRow = row;
					needsRepaint = true;
				}
			}
			else
			{
				// Below the last row both hover markers are cleared.
				if (hoverNode != null)
				{
					hoverNode.setHovered(false);
					needsRepaint = true;
					hoverNode = null;
				}

				if (hoverRow != -1)
				{
					hoverRow = -1;
					needsRepaint = true;
				}
			}

			if (needsRepaint)
			{
				tree.repaint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
		}

		/**
		 * Leaving the tree clears both markers, so no rollover stays painted and the guard stops
		 * blocking selection.
		 */
		@Override
		public void mouseExited(MouseEvent evt)
		{
			boolean needsRepaint = false;

			if (hoverNode != null)
			{
				hoverNode.setHovered(false);
				hoverNode = null;
				needsRepaint = true;
			}

			if (hoverRow != -1)
			{
				hoverRow = -1;
				needsRepaint = true;
			}

			if (needsRepaint)
			{
				tree.repaint();
			}
		}

		/**
		 * Handles button 1 only: marks the button held, then either toggles the checkbox under the
		 * press or selects the row.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
            if (e.getButton() == MouseEvent.BUTTON1 )
            {
                mouseDown = true;

                int x = e.getX();
                int y = e.getY();

                //
                // Get the node.
                //
                int row = (e.getY() - tree.getInsets().top) / tree.getRowHeight();
                TreePath path = tree.getPathForRow(row);

                if (path != null)
                {
                    BackupTreeNode node = (BackupTreeNode) path.getLastPathComponent();

                    //
                    // A press on the checkbox area toggles whether the folder is backed up.
                    //
                    Rectangle bounds = tree.getRowBounds(row);

                    if (node != rootNode && x < (bounds.x + 15) && x >= bounds.x)
                    {
                        // The node's expanded flag is the checkbox state, not whether the row is
                        // open. A set box records status 2 and an include rule; a cleared box
                        // records status 0 and an exclude rule.
                        boolean isExpanded = !node.isExpanded();
                        node.setExpanded(isExpanded);

                        if ( isExpanded )
                        {
                            LocalBackupMain.setFileStatus(((NodeInfo)node.getUserObject()).getFile(), 2);
                            LocalBackupMain.getExclusionRules().addIncludeFile(((NodeInfo)node.getUserObject()).getFile());
                        }
                        else
                        {
                            LocalBackupMain.setFileStatus(((NodeInfo)node.getUserObject()).getFile(), 0);
                            LocalBackupMain.getExclusionRules().addExcludeFile(((NodeInfo)node.getUserObject()).getFile());
                        }

                        // nodeChanged tells the model the node's cell must be drawn again; the
                        // controller's refresh is then called.
                        DefaultTreeModel treeModel = (DefaultTreeModel)(tree.getModel());
                        treeModel.nodeChanged(node);
                        tree.revalidate();
                        tree.repaint();
                        controller.refresh();
                    }

                    //
                    // The root has no checkbox, so it is always selected.
                    //
                    if (node == rootNode)
                    {
                        // The computer node has no checkbox, so any press on its row selects it.
                        tree.setSelectionPath(path);
                    }
                    else
                    {
                        //
                        // Otherwise select only when the press is away from the checkbox.
                        //
                        if ((x > bounds.x + 15 || x < bounds.x - 15) ||
                                (x < bounds.x && x > bounds.x - 7))
                        {
                            // Selects when x is more than 15 pixels right or left of the row's
                            // left edge, or in the six pixels just left of it. A press at
                            // bounds.x+10, inside the strip, selects nothing, while one at
                            // bounds.x-20 does; SelectionGuard still drops it whenever hoverNode
                            // is set.
                            tree.setSelectionPath(path);
                        }
                    }
                }
            }
        }

        /**
         * Expand the selected path on a single click when click expansion is on.
         */
        @Override
        public void mouseClicked( MouseEvent evt )
        {
            int x = evt.getX();
            int y = evt.getY();

            // Only a single left click counts, and only while clickExpands is on.
            if ( clickExpands && evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 1 )
            {
                TreePath path = tree.getPathForLocation( x, y );

                // Expands only a row that is already selected, so the press that selects a row
                // does not also open it.
                if ( tree.isPathSelected( path ) )
                {
                    tree.expandPath( path );
                }
            }
        }        

		@Override
		public void mouseReleased(MouseEvent e)
        {
            // Clearing mouseDown ends the wait in BackupTreeExpandTask.
            if (e.getButton() == MouseEvent.BUTTON1 ) mouseDown = false;
		} // mouseReleased
    }
    
	/**
	 * A tree selection model that ignores selection changes while a
	 * checkbox is hovered.
	 */
	private class SelectionGuard extends DefaultTreeSelectionModel
	{
		/**
		 * Every set and add call returns without change while hoverNode is non-null, so Swing's
		 * own press handling cannot select the row under a checkbox press. Clearing and removing
		 * are not overridden and still work.
		 */
		public SelectionGuard()
		{
		}

		@Override
		public void addSelectionPath(TreePath path)
		{
            // Add calls also drop a null path or array.
            if ( hoverNode != null )
                return;

			if (path == null)
            {
				return;
            }

			super.addSelectionPath(path);
		}
    
		@Override
		public void addSelectionPaths(TreePath[] paths)
		{
            if ( hoverNode != null )
                return;

			if (paths == null)
            {
				return;
            }

			super.addSelectionPaths(paths);
		}
    
		@Override
		public void setSelectionPath(TreePath path)
		{
            // Set calls pass null through to the default model, which clears the selection.
            if ( hoverNode != null )
                return;

			super.setSelectionPath(path);
		}
    
		@Override
		public void setSelectionPaths(TreePath[] paths)
		{
            if ( hoverNode != null )
                return;

			super.setSelectionPaths(paths);
		}
	}    
    
    /**
     * Background task that refreshes the children of the current folder.
     */
    class RefreshTask
        extends BackgroundTask
    {
        boolean cancelled = false;

        public RefreshTask()
        {
        }

        /**
         * Runs refreshChildren, then drops the pane's loadTask reference; the tree itself changes
         * later through updateTreeUI's invokeLater.
         */
        @Override
        public Object execute()
        {
            refreshChildren();
            loadTask = null;
            return null;
        }

        public void cancel()
        {
            cancelled = true;
        }
    }

    /**
	 * A cell renderer which shows a checkbox beside the folder icon and name.
	 */
	private class NodeRenderer extends DefaultTreeCellRenderer
	{
        /**
         * One panel, label and checkbox are shared by every row; each call to the renderer method
         * below reconfigures them before the row is stamped.
         */
        JPanel         panel    = new JPanel( new BorderLayout ( 2, 2 ) );
		JLabel         label    = new JLabel();
		TriStateCheckBox checkBox = new TriStateCheckBox();

		/**
		 * Build the cell.
		 */
		public NodeRenderer()
		{
			panel.add(label, BorderLayout.CENTER);
            checkBox.setBorder( BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );
			checkBox.setOpaque(false);
			panel.add(checkBox, BorderLayout.WEST);
			panel.setOpaque(false);

        }

		@Override
		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus)
		{
			BackupTreeNode node = ((BackupTreeNode) value);
            NodeInfo data = (NodeInfo) ( ( NodeInfo) node.getUserObject());

            // Reloads the node's flags from the stored file status each time the row is rendered,
            // so the checkbox shows what mousePressed recorded.
            node.refreshState();

			//  The root has no checkbox.
			if (node == rootNode)
			{
				// The computer node shows only its icon and label.
				checkBox.setVisible(false);
			}
			else
			{
				checkBox.setVisible(true);
				// expanded drives the full check and checked the partial mark; with refreshState,
				// status 2 shows a check, 1 a partial mark and 0 an empty box.
				checkBox.setSelected(((BackupTreeNode) value).isExpanded());
				checkBox.setPartiallySelected(((BackupTreeNode) value).isChecked());
				checkBox.setHovered(((BackupTreeNode) value).isHovered());
            }

			label.setFont(tree.getFont());
			label.setForeground(tree.getForeground());

            // Placeholder nodes carry no NodeInfo and are drawn as an empty row.
            if ( data != null )
            {
                label.setIcon(data.getIcon2());
                label.setText(data.getLabel());
            }
            else
            {
                label.setIcon(null);
                label.setText("");
            }

			return panel;
		}
    }
	
	/**
	 * A node of the folder tree.
	 */
	class BackupTreeNode extends DefaultMutableTreeNode
	{
		//
		// The different kinds of nodes.
		//
		public static final int KIND_NONE = 0;
		/**
		 * Every node is given this kind by the constructor.
		 */
		public static final int KIND_FOLDER = 4;
		protected int kind;

		/**
		 * Checkbox state, separate from whether Swing shows the row expanded.
		 */
		protected boolean expanded;
        /**
         * Parent link set only by addChild, apart from DefaultMutableTreeNode's own parent; nodes
         * placed with insert keep it null.
         */
        protected BackupTreeNode parentNode;
        /**
         * Drawn as the checkbox's partial mark.
         */
        protected boolean checked;
		protected boolean hovered = false;

		public BackupTreeNode()
		{
			this(null);
		}

		public BackupTreeNode(Object userObject)
		{
			// Allows children and starts with the checkbox cleared, before refreshState reads the
			// stored status.
			this(userObject, true, false);
		}

		public BackupTreeNode(Object userObject, boolean allowsChildren, boolean expanded)
		{
			super(userObject, allowsChildren);
			this.expanded = expanded;
            setKind(KIND_FOLDER);

            // Picks up any status already recorded for the file when the node is made.
            refreshState();
		}

		/**
		 * Helper to add a child node.
		 */
        public void addChild(BackupTreeNode node)
        {
            super.add(node);
            // Links the new child back to this node for setChecked to climb.
            node.setParentNode(this);
        }

        /**
         * Set the parent node completely independent of insertion.
         */
        public void setParentNode(BackupTreeNode node)
        {
            this.parentNode = node;
        }

        /**
         * Passes the same value up through parentNode until a node without one; setting true also
         * clears expanded at each step. Checking a folder two levels under a drive marks it, its
         * parent, the drive and the computer node checked and cleared.
         */
        public void setChecked(boolean checked)
        {
            this.checked = checked;
            if ( checked )
            {
                this.expanded = false;
            }

            if ( this.parentNode != null )
            {
                this.parentNode.setChecked( checked );
            }
        }

        public boolean isChecked()
        {
            return this.checked;
        }

		/**
		 * Set the kind for this node.
		 */
		public void setKind(int kind)
		{
			this.kind = kind;
		}
    
		/**
		 * Get the kind for this node.
		 */
		public int getKind()
		{
			return kind;
		}
    
		/**
		 * Set whether or not the node is expanded.
		 */
		public void setExpanded(boolean expanded)
		{
			this.expanded = expanded;
		}
    
		/**
		 * Return true if the node is expanded.
		 */
		public boolean isExpanded()
		{
			return expanded;
		}

		/**
		 * Set whether the node is currently hovered on.
		 */
		public void setHovered(boolean hovered)
		{
			this.hovered = hovered;
		}

		/**
		 * Return true if the node is currently hovered on.
		 */
		public boolean isHovered()
		{
			return hovered;
		}

        /**
         * Update the node to display the state of the file record.
         */
        public void refreshState()
        {
            // Status 0 clears both flags, 1 sets only checked, 2 sets only expanded, and any other
            // value leaves them as they were.
            NodeInfo info = (NodeInfo)(NodeInfo)getUserObject();

            // Nodes without a file, such as the computer node or a placeholder, keep their flags.
            if ( info != null && info.getFile() != null )
            {
                switch ( LocalBackupMain.getFileStatus( info.getFile() ) )
                {
                    case 0:
                        expanded = false;
                        checked = false;
                        break;
                    case 1:
                        expanded = false;
                        checked = true;
                        break;
                    case 2:
                        expanded = true;
                        checked = false;
                        break;
                    default:
                        break;
                }
            }
        }
	}    
    
	/**
	 * The user data for a node in the tree,
	 */
    class NodeInfo
    {
        /**
         * Null for the computer node.
         */
        File file;
        Icon                         icon              = null;
        String                       label             = null;
        boolean                      computer          = false;
        /**
         * Set once the node's folders have been read; blocks further reads by treeWillExpand and
         * selectFile.
         */
        boolean                      childrenLoaded    = false;
        /**
         * Read by treeWillExpand and BackupTreeExpandTask before they add a placeholder.
         */
        boolean                      placeholderAdded  = false;

        public NodeInfo( File file )
        {
            this( false, file );
        }

        public NodeInfo( boolean computer, File file )
        {
			this.computer = computer;

			// The computer node borrows the desktop folder's icon and name from the file chooser,
			// falling back to the bundled my_computer.png and the localized My_Computer text when
			// a lookup throws or returns null. Its file stays null on every path.
			if ( computer )
			{
				//
				// Show the name of the current user's desktop.
				//
                File desktopFolder = FileBrowserPanel.getDesktopFolder();

				if ( desktopFolder != null  )
				{
					this.file = null;
					// Ignore any exceptions from icon retrieval
                    icon = null;
					// Exceptions from the lookup are swallowed; a null icon then falls back to the
					// bundled image.
					try { icon = AppContext.getFileChooser().getIcon( desktopFolder ); } catch ( Exception e ) { }
					if ( icon == null ) icon = new ImageIcon( BackupFolderTreePane.class.getResource( "my_computer.png" ) );

                    label = null;
					try { label = AppContext.getFileChooser().getName(desktopFolder); } catch ( Exception e ) { }
					if ( label == null ) label = LocalizedStrings.localize( "My_Computer" );
                }
                    else
                {
					icon = new ImageIcon( BackupFolderTreePane.class.getResource( "my_computer.png" ) );
                    label = LocalizedStrings.localize( "My_Computer" );
                }
            }
                else
                {
                // Folder and drive nodes keep their file and ask the file chooser for its icon and
                // name.
                this.file = file;
				// Ignore any exceptions from icon retrieval
				icon = null;
				try { icon = AppContext.getFileChooser().getIcon( file ); } catch ( Exception e ) { }
				// A successful lookup is handed to IconCache as a drive or folder icon; when the
				// lookup fails, IconCache.getDriveIcon or getFolderIcon supplies one instead.
				if ( icon != null )
				{
					if (AppContext.getFileChooser().getFileSystemView().isDrive(file))
					{
						IconCache.cacheDriveIcon(icon);
					}
					else if ( file.isDirectory() )
					{
						IconCache.cacheFolderIcon(icon);
					}
				}
				else
				{
					if (file != null)
					{
						if (AppContext.getFileChooser().getFileSystemView().isDrive(file))
						{
							icon = IconCache.getDriveIcon();
						}
						else
						{
							icon = IconCache.getFolderIcon();
						}
					}
					else
					{
						icon = IconCache.getFolderIcon();
					}
				}

				label = null;
				try { label = AppContext.getFileChooser().getName( file ); } catch ( Exception e ) { }
				// When the chooser gives no name, the plain file name is used.
				if ( label == null ) label = file.getName();                    
            }
        }

		/**
		 * Return the file.
		 */
		public File getFile()
		{
			return file;
		}

		/**
		 * Return the icon.
		 */
		public Icon getIcon2()
		{
			return icon;
		}
    
		public String getLabel()
		{
			return label;
		}
    
		public boolean isChildrenLoaded()
		{
			return childrenLoaded;
		}
    
		public void setChildrenLoaded(boolean childrenLoaded)
		{
			this.childrenLoaded = childrenLoaded;
		}
    
        public boolean isPlaceholderAdded()
        {
			return placeholderAdded;
		}

		public void setPlaceholderAdded(boolean placeholderAdded)
		{
			this.placeholderAdded = placeholderAdded;
        }
    }   
    
	/**
	 * Adds placeholders to a node's unloaded children, then, if any were added, waits while button
	 * 1 is held on the focused tree before scheduling updateTreeUI.
	 */
	class BackupTreeExpandTask
		extends BackgroundTask
    {
        //  Task variables
        BackupTreeNode node = null;

        public BackupTreeExpandTask(BackupTreeNode treeNode)
        {
            this.node = treeNode;
        }

        @Override
        public Object execute()
        {
            //
            // Add placeholders to children that are not loaded yet.
            //
            boolean changed = false;
            int childCount = node.getChildCount();

            for (int index = 0; index < childCount; index++)
            {
                BackupTreeNode child = (BackupTreeNode) node.getChildAt(index);
                NodeInfo fsdata = (NodeInfo) child.getUserObject();

                // Same placeholder rule as treeWillExpand: only children not yet read, and not
                // flagged placeholderAdded, get one.
                if (!fsdata.isChildrenLoaded() && !fsdata.isPlaceholderAdded())
                {
                    BackupTreeNode grandChild = new BackupTreeNode(null);
                    child.addChild(grandChild);
                    changed = true;
                }
            }

            //
            // Wait while the mouse is held down on the focused tree, then refresh.
            //
            if ( changed )
            {
                // Polls every 100 ms for at most 100 rounds, about ten seconds, and stops early
                // once the tree loses focus or the button is released.
                for ( int pause = 0; pause < 100 ; pause++ )
                {
                    if ( tree.hasFocus() && ( mouseDown ) )
                    {
                        try { Thread.sleep( 100 ); } catch ( Exception e ) { e.printStackTrace(); }
                    }
                    else
                    {
                        break;
                    }
                }
                // Runs whether the wait ended early or timed out, and is queued on the event
                // thread.
                updateTreeUI();
            }

            return null;
        }
    }
}
