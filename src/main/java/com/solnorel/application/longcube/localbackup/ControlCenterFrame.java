/*
 * Builds and runs the one main window of the local backup program: a top bar with help and
 * settings links, a sidebar of three tabs (backup, restore, history), and a center area that shows
 * one panel at a time. openInstance creates the frame once, sizes and places it from saved
 * settings kept within the screen, and reapplies the saved window state. The static fields hold
 * that instance and the window geometry shared by the move, resize and state callbacks and
 * saveWindowSettings. Most show methods follow one order: show the wait cursor, set which tabs are
 * enabled and selected, remove currentPanel from contentCenter, add the new panel, call updateUI,
 * then hide the cursor. Closing the window either hides it while backup or restore work goes on,
 * or saves the geometry and exits the process.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.localbackup.options.OptionsPanel;
import com.solnorel.application.longcube.localbackup.restore.RestorePanel;
import com.solnorel.application.longcube.localbackup.restore.RestoreLoaderThread;
import com.solnorel.application.longcube.localbackup.restore.RestoreTask;
import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.application.longcube.localbackup.ruleset.RuleEditor;
import com.solnorel.ui.Action;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.ImagePanel;
import com.solnorel.ui.LinkButton;
import com.solnorel.ui.SelectableButton;
import com.solnorel.ui.UiColors;
import com.solnorel.ui.WaitCursor;
import com.solnorel.util.BrowserLauncher;

/**
 * <p>
 * A frame class for editing backup information.
 */
public class ControlCenterFrame extends JFrame {
	/**
	 * The restore* and last* fields form a two-slot history of the normal-state bounds. last*
	 * holds the newest location and size seen while the state was NORMAL, and restore* holds the
	 * value before it. restoreBounds copies restore* back into last* once the frame is maximized.
	 * saveWindowSettings stores restore* when the frame closes maximized.
	 */
	private static int restoreX = 0;
	private static int restoreY = 0;
	private static int restoreWidth = 860;
	private static int restoreHeight = 650;
	private static int lastX = 0;
	private static int lastY = 0;
	private static int lastWidth = 860;
	private static int lastHeight = 650;
	/**
	 * Read once by initLayout, so setAutoStart only affects a frame built after the call.
	 */
	private static boolean autoStart = true;
	/**
	 * The single frame. It is created only by openInstance and never set back to null, so once
	 * built it stays for the life of the process, even while hidden.
	 */
	private static ControlCenterFrame instance = null;
	/**
	 * The last known extended state. It is loaded from settings in openInstance, updated by
	 * hideWindow, and reapplied each time openInstance makes the frame visible.
	 */
	private static int windowState = Frame.NORMAL;

	ImageIcon logoIcon = new ImageIcon(ControlCenterFrame.class.getResource("img/backup_logo32.png"));
	ImageIcon bannerIcon = new ImageIcon(ControlCenterFrame.class.getResource(LocalizedStrings.localize("banner_image")));
	ImageIcon helpIcon = new ImageIcon(ControlCenterFrame.class.getResource("img/help.png"));
	ImageIcon settingsIcon = new ImageIcon(ControlCenterFrame.class.getResource("img/settings.png"));
	ImageIcon topPanelBgIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/top_panel_bg.png"));
	ImageIcon leftBgIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/left_bg.png"));
	ImageIcon selectedTabBgIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/selected_tab_bg.png"));
	ImageIcon backupIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/edit_backup_list.png"));
	ImageIcon restoreIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/retrieve_files.png"));
	ImageIcon historyIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/view_log.png"));
	ImageIcon spareTopPanelIcon = new ImageIcon(ControlCenterFrame.class
			.getResource("img/top_panel_bg.png"));
	/**
	 * Registered as the shared WaitCursor instance in initLayout. Every panel swap brackets its
	 * work with show() and hide() on it.
	 */
	WaitCursor repaintGuard = new WaitCursor(this);
	WaitPanel loadingPanel = null;
	/**
	 * The panel now in contentCenter's center. Each show method removes it before adding its own
	 * panel, so only one panel sits there at a time.
	 */
	JPanel currentPanel = null;
	/**
	 * backupView, recordsPanel, backupListPanel and historyPanel are built on first use and reused
	 * after that. optionsPanel, restorePanel, settingsPanel and retrievePanel are the ones
	 * clearPanelRefs drops, so they can be rebuilt.
	 */
	UsbKeyBackupPanel backupView = null;
	OptionsPanel optionsPanel = null;
	RestorePanel restorePanel = null;
	Collapsible recordsPanel = null;
	BackupProgressPanel settingsPanel = null;
	Collapsible backupListPanel = null;
	/**
	 * RestorePanel2 differs from the imported RestorePanel type used by restorePanel and
	 * showPanel.
	 */
	RestorePanel2 retrievePanel = null;
	Collapsible historyPanel = null;

	JPanel contentPane;

	BorderLayout rootLayout = new BorderLayout();
	JPanel mainPanel = new JPanel();
	JPanel contentCenter = new JPanel();
	Border emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
	BorderLayout centerLayout = new BorderLayout();
	ImagePanel topBar = new ImagePanel();
	BorderLayout mainLayout = new BorderLayout();
	ImagePanel sidebar = new ImagePanel();
	BorderLayout sidebarLayout = new BorderLayout();
	ItemListPanel tabBar = new ItemListPanel();
	Border tabBarBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
	BorderLayout topBarLayout = new BorderLayout();
	JLabel titleLabel = new JLabel();
	JPanel topRightPanel = new JPanel();
	LinkButton helpButton = new LinkButton();
	LinkButton settingsButton = new LinkButton();
	FlowLayout topRightLayout = new FlowLayout(FlowLayout.RIGHT, 15, 26);

	JPopupMenu helpMenu = new JPopupMenu();
	JMenuItem onlineHelpItem = new JMenuItem(
			LocalizedStrings.localize("online_help"));
	JMenuItem aboutItem = new JMenuItem(
			LocalizedStrings.localize("about_longcube_backup"));

	SelectableButton backupTab = new SelectableButton(null, this.selectedTabBgIcon);
	SelectableButton restoreTab = new SelectableButton(null, this.selectedTabBgIcon);
	SelectableButton historyTab = new SelectableButton(null, this.selectedTabBgIcon);

	public ControlCenterFrame() {
		try {
			// Turns on window-event delivery so processWindowEvent receives WINDOW_CLOSING even
			// with no WindowListener added. Layout errors are only printed, so a frame is still
			// returned.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Configure the layout of this frame.
	 */
	private void initLayout() throws Exception {
		// These defaults apply when a saved size can't be read as a number, because getIntValue
		// throws NumberFormatException and the empty catch keeps the default.
		int width = 850;
		int height = 650;

		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(rootLayout);
		try {
			width = LocalBackupMain.getIntValue("control_center.size.width");
		} catch (NumberFormatException e) {
		}
		try {
			height = LocalBackupMain.getIntValue("control_center.size.height");
		} catch (NumberFormatException e) {
		}
		this.setSize(new Dimension(width, height));
		// Both history slots start at the starting size, so a maximize before any resize still has
		// a real normal size to fall back on.
		ControlCenterFrame.restoreWidth = width;
		ControlCenterFrame.restoreHeight = height;
		ControlCenterFrame.lastWidth = width;
		ControlCenterFrame.lastHeight = height;
		this.setMinimumSize(new Dimension(700, 550));
		this.setTitle(LocalizedStrings.localize("longcube_backup"));
		this.setIconImage(logoIcon.getImage());
		contentPane.setBackground(Color.white);
		// These listeners feed recordMove, recordResize and restoreBounds, which keep the static
		// geometry fields current.
		this.addComponentListener(new ComponentMoveResizeAdapter(this));
		this.addWindowStateListener(new WindowStateForwarder(this));

		WaitCursor.setInstance(repaintGuard);

		topBar.setOpaque(true);
		topBar.setMinimumSize(new Dimension(10, 70));
		topBar.setPreferredSize(new Dimension(10, 70));
		topBar.setImage(this.topPanelBgIcon.getImage());
		topBar.setStyle(2);
		topBar.setLayout(topBarLayout);
		mainPanel.setLayout(mainLayout);
		contentCenter.setBackground(Color.white);
		contentCenter.setLayout(centerLayout);
		contentCenter.setBorder(emptyBorder);
		mainPanel.add(contentCenter, BorderLayout.CENTER);
		titleLabel.setForeground(new Color(0x1a1a1a));
		titleLabel.setIcon(this.bannerIcon);
		titleLabel.setText("");
		titleLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 20));

		topRightPanel.setOpaque(false);
		topRightPanel.setLayout(topRightLayout);
		helpButton.setIcon(helpIcon);
		helpButton.setNormalColor("#1A1A1A");
		helpButton.setHoverColor("#1A1A1A");
		helpButton.setPressedColor("#1A1A1A");
		helpButton.setText(LocalizedStrings.localize("Help_and_Support"));
		helpButton.setToolTipText(LocalizedStrings.localize("longcube_backup_online_help_and_support"));
		helpButton.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				// Opens the popup just below the help link by placing it at the button's own
				// height.
				helpMenu.show(helpButton, 0, helpButton.getHeight());
			}
		});
		onlineHelpItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserLauncher.openUrl(AppConfig.getHelpUrl());
			}
		});
		helpMenu.add(onlineHelpItem);
		aboutItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showAboutDialog();
			}
		});
		helpMenu.add(aboutItem);
		settingsButton.setIcon(settingsIcon);
		settingsButton.setNormalColor("#1A1A1A");
		settingsButton.setHoverColor("#1A1A1A");
		settingsButton.setPressedColor("#1A1A1A");
		settingsButton.setText(LocalizedStrings.localize("settings"));
		settingsButton.setToolTipText(LocalizedStrings.localize("longcube_backup_settings"));
		settingsButton.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				showDefaultOptions();
			}
		});

		contentPane.add(mainPanel, BorderLayout.CENTER);

		backupTab.setText(LocalizedStrings.localize("backup"));
		backupTab.setIcon(backupIcon);
		// Each tab gets a tinted copy of its icon to show while the tab is disabled. The enable
		// helpers below switch tabs on and off as panels change.
		backupTab.setDisabledIcon(new ImageIcon(AppContext.tintImage(backupIcon.getImage(), 0.35, 0.35, 0.35, 0x6b, 0x7e, 0x8a)));
		backupTab.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				showBackupPanel();
			}
		});
		restoreTab.setText(LocalizedStrings.localize("restore"));
		restoreTab.setIcon(restoreIcon);
		restoreTab.setDisabledIcon(new ImageIcon(AppContext.tintImage(restoreIcon.getImage(), 0.35, 0.35, 0.35, 0x6b, 0x7e, 0x8a)));
		restoreTab.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				showRestorePanel();
			}
		});
		historyTab.setText(LocalizedStrings.localize("history"));
		historyTab.setIcon(historyIcon);
		historyTab.setDisabledIcon(new ImageIcon(AppContext.tintImage(historyIcon.getImage(), 0.35, 0.35, 0.35, 0x6b, 0x7e, 0x8a)));
		historyTab.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				showHistoryPanel();
			}
		});
		tabBar.setOpaque(false);
		tabBar.setBorder(tabBarBorder);
		tabBar.addItem(backupTab);
		tabBar.addItem(restoreTab);
		tabBar.addItem(historyTab);
		sidebar.setOpaque(true);
		sidebar.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UiColors.SIDEBAR_BORDER));
		sidebar.setBackground(new Color(0xe5e9ee));
		sidebar.setImage(leftBgIcon.getImage());
		sidebar.setStyle(3);
		sidebar.setHorizontalAlign(0);
		sidebar.setPreferredSize(new Dimension(150, 10));
		sidebar.setLayout(sidebarLayout);
		sidebar.add(tabBar, BorderLayout.NORTH);
		mainPanel.add(sidebar, BorderLayout.WEST);
		mainPanel.add(topBar, BorderLayout.NORTH);
		topBar.add(topRightPanel, BorderLayout.EAST);
		topRightPanel.add(settingsButton, null);
		topRightPanel.add(helpButton, null);
		topBar.add(titleLabel, BorderLayout.WEST);
		// The backup panel is shown at startup only when backup info has finished loading and
		// autoStart is still true. Otherwise the center stays empty until a show method is called.
		if (!LocalBackupMain.getBackupInfoLoading() && autoStart) {
			this.showBackupPanel();
		}
	}

	public static void setAutoStart(boolean autoStart) {
		ControlCenterFrame.autoStart = autoStart;
	}

	public static ControlCenterFrame getInstance() {
		// Always creates and shows the frame if needed, so it never returns null.
		return openInstance(true, true);
	}

	/**
	 * <p>
	 * Get the singleton instance of this frame. Create one if necessary.
	 */
	public static ControlCenterFrame openInstance(boolean forced, boolean shouldShow) {
		// forced allows the frame to be created, and shouldShow allows it to be made visible.
		// openInstance(false, false) just returns the current instance, which may be null.
		if (instance == null && forced) {
			instance = new ControlCenterFrame();
			// Shrink the frame so that it fits on the screen.
			Dimension size = instance.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Each dimension is cut to the screen's on its own. For example, 850x900 on a 1366x768
			// screen becomes 850x768.
			if (size.width > screenSize.width || size.height > screenSize.height) {
				size = new Dimension((size.width > screenSize.width) ? screenSize.width : size.width,
						(size.height > screenSize.height) ? screenSize.height : size.height);
				instance.setSize(size);
			}

			// Center the frame unless a location has been saved.
			int x = (screenSize.width - size.width) / 2;
			int y = (screenSize.height - size.height) / 2;
			try {
				x = LocalBackupMain.getIntValue("control_center.location.x");
			} catch (NumberFormatException e) {
			}
			try {
				y = LocalBackupMain.getIntValue("control_center.location.y");
			} catch (NumberFormatException e) {
			}
			// A negative saved coordinate moves to 0. One past the screen edge is moved so the
			// frame's far edge meets the screen's: a saved x of 2000 on a 1920-wide screen with an
			// 860-wide frame becomes 1060. Coordinates already on screen are kept.
			if (x < 0)
				x = 0;
			else if (x > screenSize.width)
				x = screenSize.width - size.width;
			if (y < 0)
				y = 0;
			else if (y > screenSize.height)
				y = screenSize.height - size.height;
			instance.setLocation(x, y);
			// Seeds both history slots with the starting location, just as initLayout does for the
			// size.
			restoreX = x;
			restoreY = y;
			lastX = x;
			lastY = y;
			try {
				windowState = LocalBackupMain.getIntValue("control_center.window_state");
			} catch (NumberFormatException e) {
			}
			instance.setExtendedState(windowState);

			BackupTask backupTask = LocalBackupMain.getBackupTask();
			// A backup already running when the window opens goes straight to the progress panel,
			// without starting a new backup.
			if (backupTask != null && backupTask.isRunning()) {
				// A backup is running, so show its progress.
				instance.showSettingsPanel(false);
			}
			LocalBackupMain.setBackupOnLaunch(false);
			LocalBackupMain.setAlwaysOnTop(false);
		}

		if (instance != null && !instance.isVisible() && shouldShow) {
			instance.setVisible(true);
			// The state is set again after setVisible because hideWindow iconifies the frame
			// before hiding it.
			instance.setExtendedState(windowState);
		}
		return instance;
	}

	/**
	 * True once openInstance has built the frame, whether or not it is visible.
	 */
	public static boolean isCreated() {
		if (instance == null)
			return false;
		return true;
	}

	public static boolean isShown() {
		if (instance == null)
			return false;
		return instance.isVisible();
	}

	/**
	 * Must run on the event dispatch thread; showAndFocusSafely makes sure of that. A new frame is
	 * raised by turning always-on-top on for a moment and then off, so it comes to the front
	 * without staying above other windows.
	 */
	private static void showAndFocus() {
		if (instance == null) {
			instance = openInstance(true, false);
			instance.setAlwaysOnTop(true);
			instance.setVisible(true);
			instance.toFront();
			instance.setAlwaysOnTop(false);
		} else {
			AppContext.bringToFront(instance);
		}
	}

	public static void showAndFocusSafely() {
		// On the event thread the call runs at once. From any other thread it is queued with
		// invokeLater, so it runs later and not before this method returns.
		if (SwingUtilities.isEventDispatchThread()) {
			showAndFocus();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showAndFocus();
				}
			});
		}
	}

	// Overridden so that closing the window exits or hides the frame
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Closing is handled here and not passed to super, so the frame's default close operation
		// never runs for it. All other window events go through as usual.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			confirmExit();
		else
			super.processWindowEvent(e);
	}

	private void confirmExit() {
		// hidden is set when work must go on after the window closes: a running backup or an
		// unfinished restore.
		boolean hidden = false;

		BackupTask backupTask = LocalBackupMain.getBackupTask();
		if (backupTask != null && backupTask.isRunning())
			hidden = true;
		RestoreTask restoreTask = LocalBackupMain.getRestoreTask();
		if (restoreTask != null && restoreTask.isUnfinished()) {
			hidden = true;
		}
		RestoreLoaderThread restoreLoadThread = LocalBackupMain.getRestoreLoadTask();
		// A restore loader in progress needs consent first, and answering No returns without
		// closing. Answering Yes cancels the loader and clears hidden, so the program then exits
		// even if a backup is running.
		if (restoreLoadThread != null) {
			if (JOptionPane.showConfirmDialog(this,
					LocalizedStrings.localize("do_you_really_want_to_stop_restoring_records"),
					LocalizedStrings.localize("stop_restoring_records"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			restoreLoadThread.cancel();
			hidden = false;
		}

		if (hidden)
			hideWindow();
		else {
			// Geometry is saved before shutdown and System.exit, which ends the process whatever
			// other windows or threads are still open.
			saveWindowSettings();
			LocalBackupMain.onShutdown();
			System.exit(0);
		}
	}

	public void hideWindow() {
		// The extended state is kept before iconifying, so openInstance can bring back the state
		// the user had rather than ICONIFIED.
		windowState = getExtendedState();
		setState(JFrame.ICONIFIED);
		setVisible(false);
		System.gc();
	}

	/**
	 * <p>
	 * Show the backup view.
	 */
	public void showBackupPanel() {
		// The backup view is built once and kept, since clearPanelRefs does not clear backupView.
		// After the swap, the backup list is refreshed only if LocalBackupMain finds it changed.
		enableAllTabs();
		clearPanelRefs();

		repaintGuard.show();
		tabBar.setSelectedItem(backupTab);

		if (currentPanel != null)
			contentCenter.remove(currentPanel);
		if (backupView == null)
			backupView = new UsbKeyBackupPanel();
		currentPanel = backupView.getPanel();
		backupView.collapse();
		contentCenter.add(currentPanel, BorderLayout.CENTER);
		mainPanel.updateUI();
		repaintGuard.hide();

		LocalBackupMain.refreshBackupListIfChanged();
	}

	/**
	 * <p>
	 * Get the backup panel, or null if it has not been created yet.
	 */
	public UsbKeyBackupPanel getBackupView() {
		return backupView;
	}

	/**
	 * <p>
	 * Display the panel for setting options.
	 */
	public void showOptionsPanel(int category) {
		// clearPanelRefs nulls optionsPanel first, so a new OptionsPanel is built on every call.
		// category picks the page: showDefaultOptions passes 0, showGeneralOptions 1 and
		// showAdvancedOptions 2.
		clearPanelRefs();

		repaintGuard.show();
		// Options take the whole center. The sidebar is hidden and the restore and history tabs
		// and the settings link are disabled until a later show method turns them back on.
		hideSidebar();
		tabBar.setSelectedItem(backupTab);

		if (currentPanel != null)
			contentCenter.remove(currentPanel);
		if (optionsPanel == null)
			optionsPanel = new OptionsPanel();
		currentPanel = optionsPanel.getPanel();
		optionsPanel.collapse();
		optionsPanel.showPage(category);
		contentCenter.add(currentPanel, BorderLayout.CENTER);
		mainPanel.updateUI();
		repaintGuard.hide();
	}

	/**
	 * Puts a panel supplied by the caller in the center, with the same hidden sidebar and locked
	 * tabs as the options view. The panel is not kept in any field.
	 */
	public void showPanel(RestorePanel panel) {
		clearPanelRefs();

		repaintGuard.show();
		hideSidebar();
		tabBar.setSelectedItem(this.backupTab);

		if (currentPanel != null)
			contentCenter.remove(currentPanel);
		currentPanel = panel;
		contentCenter.add(currentPanel, BorderLayout.CENTER);
		mainPanel.updateUI();
		repaintGuard.hide();
	}

	/**
	 * <p>
	 * Display all backup records.
	 */
	public void showRecordsPanel() {
		enableAllTabs();
		clearPanelRefs();

		repaintGuard.show();
		tabBar.setSelectedItem(backupTab);

		// On first use a loading panel is shown in place of the records view. The work that may
		// block, waiting for the backup list and the file status cache, is queued with
		// invokeLater, so this event returns and the loading panel can be shown first. The queued
		// task then swaps in the finished panel and hides the wait cursor.
		if (recordsPanel == null) {
			if (loadingPanel == null)
				loadingPanel = new WaitPanel();
			loadingPanel.setLoadingText(LocalizedStrings.localize("loading"));
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			contentCenter.add(loadingPanel, BorderLayout.CENTER);
			mainPanel.updateUI();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loadingPanel.startSpinner();
					LocalBackupMain.waitForBackupListCalculation();
					LocalBackupMain.getFileStatusCache();
					recordsPanel = new BackupSelectionPanel(ControlCenterFrame.this);

					loadingPanel.stopSpinner();
					contentCenter.remove(loadingPanel);
					currentPanel = recordsPanel.getPanel();
					recordsPanel.collapse();
					contentCenter.add(currentPanel, BorderLayout.CENTER);
					mainPanel.updateUI();
					repaintGuard.hide();
				}
			});
		} else {
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			currentPanel = recordsPanel.getPanel();
			recordsPanel.collapse();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
			mainPanel.updateUI();
			repaintGuard.hide();
		}
	}

	/**
	 * <p>
	 * Display the progress of the backup task.
	 */
	public void showSettingsPanel(boolean startNewBackup) {
		repaintGuard.show();
		tabBar.setSelectedItem(backupTab);

		// A new progress panel is built, and the tabs locked to backup, only when none exists.
		// Otherwise the existing panel is kept and refreshed only when no backup task is present.
		if (settingsPanel == null) {
			enableBackupTabOnly();
			clearPanelRefs();

			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			settingsPanel = new BackupProgressPanel(this, startNewBackup);
			currentPanel = settingsPanel.getPanel();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
		} else {
			if (LocalBackupMain.getBackupTask() == null)
				settingsPanel.scheduleRefresh();
		}
		repaintGuard.hide();
	}

	/**
	 * <p>
	 * Display the panel for browsing all backup records.
	 */
	public void showRestorePanel() {
		enableAllTabs();
		clearPanelRefs();

		repaintGuard.show();
		tabBar.setSelectedItem(restoreTab);

		// The restore list uses the same deferred loading as the records view. The fully qualified
		// name is needed because the imported RestorePanel is a different class in the restore
		// package.
		if (backupListPanel == null) {
			if (loadingPanel == null)
				loadingPanel = new WaitPanel();
			loadingPanel.setLoadingText(LocalizedStrings.localize("loading"));
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			contentCenter.add(loadingPanel, BorderLayout.CENTER);
			mainPanel.updateUI();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loadingPanel.startSpinner();
					backupListPanel = new com.solnorel.application.longcube.localbackup.RestorePanel(ControlCenterFrame.this);

					loadingPanel.stopSpinner();
					contentCenter.remove(loadingPanel);
					currentPanel = backupListPanel.getPanel();
					backupListPanel.collapse();
					contentCenter.add(currentPanel, BorderLayout.CENTER);
					mainPanel.updateUI();
					repaintGuard.hide();
				}
			});
		} else {
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			currentPanel = backupListPanel.getPanel();
			backupListPanel.collapse();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
			mainPanel.updateUI();

			repaintGuard.hide();
		}
	}

	/**
	 * Does nothing until the restore list has been built by showRestorePanel.
	 */
	public void refreshListPanel() {
		if (backupListPanel != null)
			backupListPanel.refresh();
	}

	/**
	 * <p>
	 * Show the new state of the backup records (after a backup) in the window, if it has been created.
	 */
	public static void refresh() {
		// Safe to call before the window exists, since it does nothing then.
		if (instance != null)
			instance.refreshListPanel();
	}

	public void showRetrievePanel() {
		repaintGuard.show();
		// The restore tab is locked first. When a new retrieve panel has to be built, all tabs are
		// enabled again before the build; when one is reused, the lock stays.
		enableRestoreTabOnly();
		tabBar.setSelectedItem(restoreTab);

		if (retrievePanel == null) {
			enableAllTabs();
			clearPanelRefs();

			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			retrievePanel = new RestorePanel2(this);
			currentPanel = retrievePanel.getPanel();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
			mainPanel.updateUI();
		} else {
			// Reusing the retrieve panel swaps components only when it is not already shown, so
			// showing it twice doesn't remove and re-add it.
			if (retrievePanel.getPanel() != currentPanel) {
				if (currentPanel != null)
					contentCenter.remove(currentPanel);
				currentPanel = retrievePanel.getPanel();
				contentCenter.add(currentPanel, BorderLayout.CENTER);
			}
			mainPanel.updateUI();
		}
		retrievePanel.collapse();
		repaintGuard.hide();
	}

	public void showRetrieveFiles(LocalBackupDatabase.FileRecord[] items) {
		enableAllTabs();
		// clearPanelRefs nulls retrievePanel before the null check, so every call builds a new
		// RestorePanel2 for the given items. The restore tab is then the only one enabled.
		clearPanelRefs();

		repaintGuard.show();
		enableRestoreTabOnly();
		tabBar.setSelectedItem(restoreTab);

		if (retrievePanel == null) {
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			retrievePanel = new RestorePanel2(this, items);
			currentPanel = retrievePanel.getPanel();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
			mainPanel.updateUI();
		}
		repaintGuard.hide();
	}

	/**
	 * <p>
	 * Display all files in the selected backup.
	 */
	public void showRetrieveRecord(BackupStatusManager record) {
		enableAllTabs();
		// As in showRetrieveFiles, a new RestorePanel2 is built on every call, this time for the
		// given backup record.
		clearPanelRefs();

		repaintGuard.show();
		enableRestoreTabOnly();
		tabBar.setSelectedItem(restoreTab);

		if (retrievePanel == null) {
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			retrievePanel = new RestorePanel2(this, record);
			currentPanel = retrievePanel.getPanel();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
			mainPanel.updateUI();
		}
		repaintGuard.hide();
	}

	/**
	 * <p>
	 * Show the panel which displays the history.
	 */
	public void showHistoryPanel() {
		enableAllTabs();
		clearPanelRefs();

		repaintGuard.show();
		tabBar.setSelectedItem(historyTab);

		// The history view uses the same deferred loading as the records and restore list views,
		// and the panel is kept once built.
		if (historyPanel == null) {
			if (loadingPanel == null)
				loadingPanel = new WaitPanel();
			loadingPanel.setLoadingText(LocalizedStrings.localize("loading"));
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			contentCenter.add(loadingPanel, BorderLayout.CENTER);
			mainPanel.updateUI();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loadingPanel.startSpinner();
					historyPanel = new HistoryPanel();

					loadingPanel.stopSpinner();
					contentCenter.remove(loadingPanel);
					currentPanel = historyPanel.getPanel();
					historyPanel.collapse();
					contentCenter.add(currentPanel, BorderLayout.CENTER);
					mainPanel.updateUI();
					repaintGuard.hide();
				}
			});
		} else {
			if (currentPanel != null)
				contentCenter.remove(currentPanel);
			currentPanel = historyPanel.getPanel();
			historyPanel.collapse();
			contentCenter.add(currentPanel, BorderLayout.CENTER);
			mainPanel.updateUI();
			repaintGuard.hide();
		}
	}

	public void showAdvancedOptions() {
		showOptionsPanel(2);
	}

	public void showGeneralOptions() {
		showOptionsPanel(1);
	}

	public void showDefaultOptions() {
		showOptionsPanel(0);
	}

	public void showAboutDialog() {
		// The dialog is centered over the frame from its preferred size, and x and y are clamped
		// to 0. With a frame 860 wide at x = 100 and a dialog 400 wide, x = (860 - 400) / 2 + 100
		// = 330.
		AboutDialog aboutDialog = new AboutDialog(this);
		Dimension dialogSize = aboutDialog.getPreferredSize();
		Dimension frameSize = this.getSize();
		Point loc = this.getLocation();
		int x = (frameSize.width - dialogSize.width) / 2 + loc.x;
		int y = (frameSize.height - dialogSize.height) / 2 + loc.y;

		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		aboutDialog.setLocation(x, y);
		// Being modal, setVisible blocks until the dialog closes.
		aboutDialog.setModal(true);
		aboutDialog.pack();
		aboutDialog.setVisible(true);
	}

	public void showSupportDialog() {
		// Placed and shown the same way as the about dialog.
		UserFilesDialog userFilesDialog = new UserFilesDialog(this);
		Dimension dialogSize = userFilesDialog.getPreferredSize();
		Dimension frameSize = this.getSize();
		Point loc = this.getLocation();
		int x = (frameSize.width - dialogSize.width) / 2 + loc.x;
		int y = (frameSize.height - dialogSize.height) / 2 + loc.y;

		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		userFilesDialog.setLocation(x, y);
		userFilesDialog.setModal(true);
		userFilesDialog.pack();
		userFilesDialog.setVisible(true);
	}

	public void openRuleEditor() {
		// The rule editor opens only after the user answers Yes. It is then centered and shown
		// modally like the other dialogs.
		if (JOptionPane.showConfirmDialog(this, LocalizedStrings
				.localize("do_you_really_want_to_open_the_advanced_backup_rule_editor"), LocalizedStrings
				.localize("advanced_backup_rule_editor"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			RuleEditor ruleEditor = new RuleEditor(this);
			Dimension dialogSize = ruleEditor.getPreferredSize();
			Dimension frameSize = this.getSize();
			Point loc = this.getLocation();
			int x = (frameSize.width - dialogSize.width) / 2 + loc.x;
			int y = (frameSize.height - dialogSize.height) / 2 + loc.y;

			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			ruleEditor.setLocation(x, y);
			ruleEditor.setModal(true);
			ruleEditor.pack();
			ruleEditor.setVisible(true);
		}
	}

	public void hideSidebar() {
		sidebar.setVisible(false);
		// The backup tab stays enabled while the sidebar is hidden.
		backupTab.setEnabled(true);
		restoreTab.setEnabled(false);
		historyTab.setEnabled(false);
		settingsButton.setEnabled(false);
	}

	private void enableAllTabs() {
		sidebar.setVisible(true);
		backupTab.setEnabled(true);
		restoreTab.setEnabled(true);
		historyTab.setEnabled(true);
		settingsButton.setEnabled(true);
	}

	public void enableBackupTabOnly() {
		// Calls enableAllTabs and then disables all but the backup tab, so the sidebar is always
		// visible afterwards.
		enableAllTabs();
		sidebar.setVisible(true);
		backupTab.setEnabled(true);
		restoreTab.setEnabled(false);
		historyTab.setEnabled(false);
		settingsButton.setEnabled(false);
	}

	public void setAllTabsEnabled() {
		sidebar.setVisible(true);
		backupTab.setEnabled(true);
		restoreTab.setEnabled(true);
		historyTab.setEnabled(true);
		settingsButton.setEnabled(true);
	}

	/**
	 * Unlike the other helpers, this one and setTabsEnabled leave the sidebar's visibility alone.
	 */
	public void enableRestoreTabOnly() {
		backupTab.setEnabled(false);
		restoreTab.setEnabled(true);
		historyTab.setEnabled(false);
		settingsButton.setEnabled(false);
	}

	public void setTabsEnabled() {
		backupTab.setEnabled(true);
		restoreTab.setEnabled(true);
		historyTab.setEnabled(true);
		settingsButton.setEnabled(true);
	}

	private void clearPanelRefs() {
		// Only these four fields are cleared, so the next show method that needs one builds it
		// again. The other cached panels survive.
		optionsPanel = null;
		restorePanel = null;
		settingsPanel = null;
		retrievePanel = null;
	}

	public void recordMove(ComponentEvent e) {
		// Only normal-state moves are recorded. The previous last location moves into the restore
		// slot, so it can be brought back if a maximize follows.
		if (this.getExtendedState() == NORMAL) {
			Point loc = this.getLocation();
			ControlCenterFrame.restoreX = ControlCenterFrame.lastX;
			ControlCenterFrame.restoreY = ControlCenterFrame.lastY;
			ControlCenterFrame.lastX = loc.x;
			ControlCenterFrame.lastY = loc.y;
		}
	}

	public void recordResize(ComponentEvent e) {
		if (this.getExtendedState() == NORMAL) {
			// Same two-slot shift as recordMove, for width and height.
			ControlCenterFrame.restoreWidth = ControlCenterFrame.lastWidth;
			ControlCenterFrame.restoreHeight = ControlCenterFrame.lastHeight;
			ControlCenterFrame.lastWidth = this.getWidth();
			ControlCenterFrame.lastHeight = this.getHeight();
		}
	}

	public void restoreBounds(WindowEvent e) {
		// MAXIMIZED_BOTH already equals MAXIMIZED_HORIZ | MAXIMIZED_VERT, so this tests for fully
		// maximized only. Rolling last* back to restore* undoes a move or resize recorded just
		// before the state changed.
		if (this.getExtendedState() == (MAXIMIZED_BOTH | MAXIMIZED_HORIZ | MAXIMIZED_VERT)) {
			ControlCenterFrame.lastX = ControlCenterFrame.restoreX;
			ControlCenterFrame.lastY = ControlCenterFrame.restoreY;
			ControlCenterFrame.lastWidth = ControlCenterFrame.restoreWidth;
			ControlCenterFrame.lastHeight = ControlCenterFrame.restoreHeight;
		}
	}

	private void saveWindowSettings() {
		// What is saved depends on the state. Maximized saves the pre-maximize bounds from
		// restore*; normal saves the live bounds; any other state, such as iconified, saves only
		// the state and keeps the earlier location and size.
		int extendedState = ControlCenterFrame.instance.getExtendedState();
		LocalBackupMain.setIntValue("control_center.window_state", extendedState);
		if (extendedState == (MAXIMIZED_BOTH | MAXIMIZED_HORIZ | MAXIMIZED_VERT)) {
			LocalBackupMain.setIntValue("control_center.location.x", ControlCenterFrame.restoreX);
			LocalBackupMain.setIntValue("control_center.location.y", ControlCenterFrame.restoreY);
			LocalBackupMain.setIntValue("control_center.size.width", ControlCenterFrame.restoreWidth);
			LocalBackupMain.setIntValue("control_center.size.height", ControlCenterFrame.restoreHeight);
		} else if (extendedState == Frame.NORMAL) {
			LocalBackupMain.setIntValue("control_center.size.width", this.getWidth());
			LocalBackupMain.setIntValue("control_center.size.height", this.getHeight());

			Point loc = this.getLocation();
			LocalBackupMain.setIntValue("control_center.location.x", (int) loc.getX());
			LocalBackupMain.setIntValue("control_center.location.y", (int) loc.getY());
		}
	}
}
