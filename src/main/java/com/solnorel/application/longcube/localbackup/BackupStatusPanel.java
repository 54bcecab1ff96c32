/*
 * Reports on the backup destination named by the backup.destination setting: where files go,
 * whether that location is reachable, and how much of its disk is used. init works out a display
 * name, picks one of four messages with an ok or warning icon, and fills the usage bar and the
 * free-of text. refreshIcon repeats the destination checks only to set the inherited label's drive
 * icon, plain or warning. onHide calls refreshIcon, while onShow rebuilds the panel through init
 * and resets that icon to the plain drive.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import com.solnorel.ui.Action;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.DescriptionLabel;
import com.solnorel.ui.FadeImagePanel;
import com.solnorel.ui.LinkButton;
import com.solnorel.util.FileUtil;

public class BackupStatusPanel extends FadeImagePanel {

	ImageIcon lockIcon = new ImageIcon(BackupStatusPanel.class.getResource("img/lock.png"));
	ImageIcon warningIcon = new ImageIcon(BackupStatusPanel.class.getResource("img/warning_icon_s.png"));
	ImageIcon errorIcon = new ImageIcon(BackupStatusPanel.class.getResource("img/error_icon_s.png"));
	ImageIcon okIcon = new ImageIcon(BackupStatusPanel.class.getResource("img/ok_icon_s.png"));
	ImageIcon driveIcon = new ImageIcon(BackupStatusPanel.class.getResource("img/hard_drive_icon.png"));
	ImageIcon driveWarningIcon = new ImageIcon(BackupStatusPanel.class.getResource("img/hard_drive_warning_icon.png"));
	
	String notSpecifiedText = LocalizedStrings.localize("local_storage_is_not_specified_click_settings_to_set_local_storage");
	String backedUpToText = LocalizedStrings.localize("files_are_backed_up_to");
	String notConnectedText = LocalizedStrings.localize("local_storage_is_not_connected");
	String lowSpaceText = LocalizedStrings.localize("free_space_in_local_storage_is_low");
	String freeOfText = LocalizedStrings.localize("_free_of_");
	
	BorderLayout layout = new BorderLayout();
	Border border = BorderFactory.createEmptyBorder(15, 20, 15, 133);
	JPanel northPanel = new JPanel();
	BorderLayout northLayout = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	JLabel statusIconLabel = new JLabel();
	JPanel usagePanel = new JPanel();
	BorderLayout usageLayout = new BorderLayout();
	JProgressBar usageBar = new JProgressBar();
	LinkButton settingsButton = new LinkButton();
	JPanel centerPanel = new JPanel();
	BorderLayout centerLayout = new BorderLayout();
	DescriptionLabel messageLabel = new DescriptionLabel();
	JLabel lockLabel = new JLabel();
	FlowLayout flowLayout = new FlowLayout();
	JLabel usageLabel = new JLabel();
	
	public BackupStatusPanel(Image image) {
		super(image);
		try {
			initUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUi() throws Exception {
		this.setLayout(layout);
		this.setBorder(border);
		usagePanel.setOpaque(false);
		usagePanel.setLayout(usageLayout);
		usageLayout.setHgap(5);
		usageLayout.setVgap(5);
		usageBar.setForeground(new Color(40, 210, 40));
		// The value of 50 and the zero-in-use text are replaced by init each time the panel is
		// shown.
		usageBar.setValue(50);
		usageBar.setStringPainted(true);
		northPanel.setOpaque(false);
		northPanel.setLayout(northLayout);
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(flowLayout);
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setHgap(10);
		flowLayout.setVgap(0);
		northLayout.setHgap(5);
		northLayout.setVgap(5);
		statusIconLabel.setIcon(null);
		statusIconLabel.setText("");
		statusIconLabel.setVerticalAlignment(SwingConstants.TOP);
		centerPanel.setLayout(centerLayout);
		centerLayout.setHgap(5);
		centerLayout.setVgap(5);
		centerPanel.setOpaque(false);
		messageLabel.setText(LocalizedStrings.localize("files_are_backed_up_to_local_storage"));
		settingsButton.setText(LocalizedStrings.localize("settings"));
		settingsButton.setHandler(new Action() {
			public void actionPerformed() {
				LocalBackupMain.getMainWindow().showGeneralOptions();
			}
		});
		lockLabel.setIcon(lockIcon);
		lockLabel.setText("");
		lockLabel.setToolTipText(LocalizedStrings.localize("files_are_encrypted_with_256_bit_aes"));
		usageLabel.setText(LocalizedStrings.localize("0_gb_in_use"));
		add(buttonPanel, BorderLayout.SOUTH);
		add(northPanel, BorderLayout.NORTH);
		northPanel.add(usagePanel, BorderLayout.SOUTH);
		usagePanel.add(usageBar, BorderLayout.CENTER);
		northPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(statusIconLabel, BorderLayout.WEST);
		centerPanel.add(messageLabel, BorderLayout.CENTER);
		buttonPanel.add(settingsButton);
		buttonPanel.add(lockLabel);
		usagePanel.add(usageLabel, BorderLayout.SOUTH);
	}

	public void init() {
		String dest = LocalBackupMain.getStringValue("backup.destination");
		String statusText = null;
		ImageIcon statusIcon = null;
		String path = null;
		boolean exists = false;
		long totalSpace = 0;
		long usableSpace = 0;
		long usedSpace = 0;
		
		if (dest != null) {
			File destDir = new File(dest);
			String name = null;
			try {
				// Uses the file chooser's name for the folder when it gives one. If the call
				// throws, or returns null or an empty name, the raw setting is shown instead.
				name = AppContext.getFileChooser().getName(destDir);
			}
			catch (Exception e) {
				
			}
			if (name == null || name.length() == 0) {
				name = dest;
			}
			// Backslashes become forward slashes before the name is passed to replaceFirst as a
			// replacement, where a backslash would be read as an escape character.
			name = name.replace('\\', '/');
			path = name;
			
			if (destDir.exists()) {
				exists = true;
				totalSpace = destDir.getTotalSpace();
				// Free space here comes from getFreeSpace, the raw unallocated bytes, and used
				// space is the total minus that.
				usableSpace = destDir.getFreeSpace();
				usedSpace = totalSpace - usableSpace;
				
				// Below 10 MiB (10,485,760 bytes) of free space, the low-space warning replaces
				// the normal backed-up message.
				if (usableSpace < 1024 * 1024 * 10) {
					statusText = lowSpaceText.replaceFirst("@", path);
					statusIcon = warningIcon;
				}
				else {
					statusText = backedUpToText.replaceFirst("@", path);
					statusIcon = okIcon;
				}
			}
			else {
				statusText = notConnectedText.replaceFirst("@", path);
				statusIcon = warningIcon;
			}
		}
		else {
			statusText = notSpecifiedText;
			statusIcon = warningIcon;
		}
		// The bar and usage text are shown only for a destination that exists; otherwise they are
		// still set to zeros but stay hidden.
		usagePanel.setVisible(exists);
		// The free-of template takes the free size at its @ and the total size at its #.
		String usageText = freeOfText.replaceFirst("@", FileUtil.formatSize(usableSpace)).replaceFirst("#", FileUtil.formatSize(totalSpace));
		usageLabel.setText(usageText);
		usageLabel.setToolTipText(usageText);
		// Bar units are whole MiB so large disks fit in an int: a 500 GiB total with 120 GiB used
		// gives a maximum of 512000 and a value of 122880. A zero total keeps the maximum at 1.
		if (totalSpace == 0) {
			usageBar.setMaximum(1);
		}
		else {
			usageBar.setMaximum((int)(totalSpace / (1024 * 1024)));
		}
		usageBar.setValue((int)(usedSpace / (1024 * 1024)));
		statusIconLabel.setIcon(statusIcon);
		messageLabel.setText(statusText);
	}
	
	public void refreshIcon() {
		// Nothing to update while the inherited label is null.
		if (label == null) {
			return;
		}
		
		String dest = LocalBackupMain.getStringValue("backup.destination");
		long usableSpace = 0;
		ImageIcon icon = null;
		
		if (dest != null) {
			File destDir = new File(dest);
			String name = null;
			try {
				name = AppContext.getFileChooser().getName(destDir);
			}
			catch (Exception e) {
				
			}
			if (name == null || name.length() == 0) {
				name = destDir.getPath();
			}
			
			if (destDir.exists()) {
				usableSpace = destDir.getFreeSpace();
				
				// Uses the same 10 MiB threshold as init. A configured but unreachable destination
				// still gets the plain drive icon; only an unset destination or low free space
				// gets the warning one.
				if (usableSpace < 1024 * 1024 * 10) {
					icon = driveWarningIcon;
				}
				else {
					icon = driveIcon;
				}
			}
			else {
				icon = driveIcon;
			}
		}
		else {
			icon = driveWarningIcon;
		}
		label.setIcon(icon);
	}

	@Override
	protected void onShow() {
		init();
		// init does not touch this icon, so the plain drive is set here whatever the destination's
		// state; refreshIcon sets the real one on hide.
		label.setIcon(driveIcon);
	}
	
	@Override
	protected void onHide() {
		refreshIcon();
	}
}
