/*
 * Shows the progress of an update check in a small window that UpdateCheckThread creates and
 * drives through the display methods. The checking state shows a spinner and a Cancel button. The
 * window then switches either to a no-updates state with Close or to a new-version state with a
 * Download button and an ok icon. Button clicks reach the on*Clicked handlers through the listener
 * classes. Cancel also flags the check thread as cancelled, while Close, Download and the
 * title-bar close only dispose the window.
 */
package com.solnorel.application.longcube.update;

import com.solnorel.application.longcube.AppConstants;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.ImagePanel;
import com.solnorel.ui.RotatingImagePanel;
import com.solnorel.ui.UiColors;
import com.solnorel.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class UpdateDialog extends JFrame {

	JPanel contentPanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout();
	ImageIcon logoIcon = new ImageIcon(MediaCenterMain.class.getResource("img/LongCube_logo_48.png"));
	ImageIcon okIcon = new ImageIcon(UpdateDialog.class.getResource("img/ok_icon_s.png"));
	ImagePanel statusPanel = new ImagePanel();
	JPanel centerPanel = new JPanel();
	JPanel southPanel = new JPanel();
	BorderLayout statusLayout = new BorderLayout();
	BorderLayout southLayout = new BorderLayout();
	BorderLayout centerLayout = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	Border emptyBorder = BorderFactory.createEmptyBorder(3, 5, 3, 5);
	JButton closeButton = new JButton();
	JButton cancelButton = new JButton();
	JLabel titleLabel = new JLabel();
	JPanel messagePanel = new JPanel();
	JLabel messageLabel = new JLabel();
	JPanel waitPanel = new JPanel();
	BorderLayout waitLayout = new BorderLayout();
	RotatingImagePanel waitIndicator = new RotatingImagePanel();
	JLabel okLabel = new JLabel();
	Border waitBorder = BorderFactory.createEmptyBorder(20, 20, 20, 20);
	FlowLayout buttonLayout = new FlowLayout();
	JButton downloadButton = new JButton();
	BorderLayout messageLayout = new BorderLayout();
	Border statusBorder = BorderFactory.createEmptyBorder(0, 20, 0, 20);
	Border centerBorder = BorderFactory.createEmptyBorder(30, 0, 0, 0);
	/**
	 * Set by displayNewVersion and null before that; downloadLink is what the Download button
	 * opens.
	 */
	private String updatePageUrl = null;
	private String downloadLink = null;
	private UpdateCheckThread updateThread = null;
	
	public UpdateDialog(UpdateCheckThread updateThread) {
		this.updateThread = updateThread;
		// Exceptions from buildLayout are printed and swallowed, so the frame is still created
		// even if its layout is incomplete.
		try {
			// The window manager's close is routed to closeDialog, which disposes the frame
			// without calling updateThread.cancel(), unlike the Cancel button.
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					closeDialog();
				}
			});
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Places a title banner at the top, the spinner panel on the left, the message in the centre
	 * and the buttons at the bottom right. All three buttons are added here, and the display
	 * methods choose which ones are visible.
	 */
	private void buildLayout() throws Exception {
		this.setResizable(false);
		this.setIconImage(logoIcon.getImage());
		this.setTitle(Messages.getMessage("Software_Update"));
		// pack() in displayDialog sizes the frame from this preferred size.
		this.setPreferredSize(new Dimension(450, 250));
		contentPanel.setLayout(contentLayout);
		statusPanel.setLayout(statusLayout);
		southPanel.setLayout(southLayout);
		centerPanel.setLayout(centerLayout);
		buttonPanel.setBorder(emptyBorder);
		buttonPanel.setLayout(buttonLayout);
		cancelButton.setText(Messages.getMessage("cancel"));
		cancelButton.addActionListener(new CancelListener(this));
		titleLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 16));
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setText(Messages.getMessage("Check_for_Updates"));
		centerPanel.setBackground(Color.white);
		centerPanel.setBorder(centerBorder);
		centerLayout.setHgap(20);
		centerLayout.setVgap(20);
		messagePanel.setLayout(messageLayout);
		messageLabel.setText(Messages.getMessage("LongCube_Backup_is_now_checking_for_updates_"));
		waitPanel.setLayout(waitLayout);
		waitIndicator.setIcon(new ImageIcon(AppContext.class.getResource("img/wait_circle_g.png")));
		waitIndicator.setStaticIcon(new ImageIcon(AppContext.class.getResource("img/wait_circle_init_g.png")));
		okLabel.setIcon(okIcon);
		waitPanel.setBorder(waitBorder);
		waitPanel.setBackground(Color.white);
		messagePanel.setOpaque(false);
		closeButton.setText(Messages.getMessage("close"));
		closeButton.addActionListener(new CloseListener(this));
		downloadButton.setText(Messages.getMessage("Download_and_install"));
		downloadButton.addActionListener(new DownloadListener(this));
		statusPanel.setBorder(statusBorder);
		buttonLayout.setHgap(10);
		buttonLayout.setVgap(10);
		this.getContentPane().add(contentPanel, null);
		contentPanel.add(southPanel, BorderLayout.SOUTH);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		// The matte insets are top, left, bottom, right, so only a 1-pixel right edge is drawn.
		southPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UiColors.BORDER_COLOR));
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(closeButton, null);
		buttonPanel.add(downloadButton, null);
		statusPanel.setMinimumSize(new Dimension(10, 65));
		statusPanel.setPreferredSize(new Dimension(425, 65));
		statusPanel.setBackground(AppConstants.BRAND_COLOR);
		statusPanel.add(titleLabel, BorderLayout.CENTER);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		contentPanel.add(statusPanel, BorderLayout.NORTH);
		contentPanel.add(waitPanel, BorderLayout.WEST);
		waitPanel.add(waitIndicator, BorderLayout.NORTH);
		centerPanel.add(messagePanel, BorderLayout.NORTH);
		messagePanel.add(messageLabel, BorderLayout.NORTH);
		closeButton.setVisible(false);
	}

	/**
	 * Positioning and showing run later on the Swing event thread, so the caller returns at once.
	 * UpdateCheckThread relies on this to start its network check while the window appears.
	 */
	public void displayDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AppContext.positionWindow((Window) UpdateDialog.this);
				pack();
				setVisible(true);
			}
		});
	}
	
	/**
	 * Unlike displayDialog, these changes are made directly on the calling thread, here the update
	 * check thread.
	 */
	public void displayChecking() {
		titleLabel.setText(Messages.getMessage("Checking_for_updates"));
		messageLabel.setText(Messages.getMessage("LongCube_Backup_is_now_checking_for_updates_"));
		waitIndicator.start();
		closeButton.setVisible(false);
		cancelButton.setVisible(true);
		downloadButton.setVisible(false);
	}
	
	/**
	 * Stops and hides the spinner and leaves Close as the only visible button.
	 */
	public void displayNoUpdates() {
		titleLabel.setText(Messages.getMessage("No_Updates_Available"));
		messageLabel.setText(Messages.getMessage("There_are_no_updates_available_"));
		waitIndicator.stop();
		waitIndicator.setVisible(false);
		closeButton.setVisible(true);
		cancelButton.setVisible(false);
		downloadButton.setVisible(false);
	}
	
	/**
	 * With newVersion "2.1", the message is the first localized fragment, then "2.1", then the
	 * second fragment. Only Download stays visible, so the window can be left only through
	 * Download or the title-bar close.
	 */
	public void displayNewVersion(String updatePage, String downloadLink, String newVersion) {

		this.updatePageUrl = updatePage;
		this.downloadLink = downloadLink;
		updatePageUrl = this.updatePageUrl;
		titleLabel.setText(Messages.getMessage("New_Version_Available"));
		messageLabel.setText(
				Messages.getMessage("You_can_download_and_install_LongCube_") + newVersion + 
				Messages.getMessage("_now_exclamation_"));
		waitIndicator.stop();
		waitIndicator.setVisible(false);
		// The spinner is removed first so that the ok icon takes its place in the same NORTH slot
		// of waitPanel.
		waitPanel.remove(waitIndicator);
		waitPanel.add(okLabel, BorderLayout.NORTH);
		closeButton.setVisible(false);
		cancelButton.setVisible(false);
		downloadButton.setVisible(true);
	}

	/**
	 * All three button handlers and the title-bar close end here.
	 */
	private void closeDialog() {
		this.dispose();
	}

	/**
	 * The thread is flagged before disposal, so a result that arrives later is not displayed. The
	 * request itself still runs to completion.
	 */
	public void onCancelClicked(ActionEvent e) {
		waitIndicator.stop();
		waitIndicator.setVisible(false);
		updateThread.cancel();
		closeDialog();
	}

	public void onCloseClicked(ActionEvent e) {
		closeDialog();
	}
	
	/**
	 * downloadLink is the value passed to displayNewVersion, which UpdateCheckThread takes from
	 * UpdateChecker.getDownloadUrl().
	 */
	public void onDownloadClicked(ActionEvent e) {
		BrowserLauncher.openUrl(downloadLink);
		closeDialog();
	}

}
