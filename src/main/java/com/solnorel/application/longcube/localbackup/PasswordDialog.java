/*
 * A modal Swing dialog that asks for the backup encryption password, or lets the user load the key
 * file from a drive instead. Callers build it with one of three constructors and call showDialog
 * or showWithMessage, which blocks until the dialog is disposed. On RESULT_OK they then read
 * either getPassword, or isKeyLoaded together with getKeyBytes. Small listener classes forward OK,
 * Cancel and key presses to onOk, onCancelAction and onPasswordKey. When verifyKeyName and
 * verifyKey are both set, the password is checked through LocalBackupMain.verifyPassword;
 * otherwise it is checked through LocalBackupMain.checkPassword.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solnorel.ui.Action;
import com.solnorel.ui.LinkLabel;
import com.solnorel.ui.UiColors;
import com.solnorel.util.ByteStrings;

public class PasswordDialog extends JDialog {

	public static final int RESULT_NONE = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCEL = 2;

	/**
	 * Stays RESULT_NONE until a cancel, a verified password or a loaded key sets it;
	 * showWithMessage returns this value.
	 */
	private int result = RESULT_NONE;
	/**
	 * Filled from the field by confirmPassword and set to null on cancel; it stays null when a key
	 * file is loaded instead.
	 */
	private char[] password = null;
	private String verifyKeyName = null;
	private String verifyKey = null;
	private String verifySalt = null;
	/**
	 * Either the window holding the given component or the given frame. When it is null, buildUi
	 * keeps the dialog on top and showWithMessage centres it on the screen.
	 */
	private Window owner = null;

	JPanel contentPanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout();
	JPanel footerPanel = new JPanel();
	JPanel westPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	BorderLayout westLayout = new BorderLayout();
	JLabel iconLabel = new JLabel();
	Border emptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	FlowLayout footerLayout = new FlowLayout();
	JPanel buttonPanel = new JPanel();
	GridLayout buttonLayout = new GridLayout();
	JButton okButton = new JButton();
	BorderLayout centerLayout = new BorderLayout();
	JLabel messageLabel = new JLabel();
	JPanel passwordPanel = new JPanel();
	JPanel hintPanel = new JPanel();
	BorderLayout hintLayout = new BorderLayout();
	JLabel hintLabel = new JLabel();
	LinkLabel loadKeyButton = new LinkLabel();
	BorderLayout passwordLayout = new BorderLayout();
	JPanel passwordFieldPanel = new JPanel();
	FlowLayout fieldLayout = new FlowLayout();
	JPasswordField passwordField = new JPasswordField();
	JButton cancelButton = new JButton();
	JLabel capsLockLabel = new JLabel();
	/**
	 * keyLoaded and keyBytes are set only by the load-key link; keyBytes holds the raw file bytes
	 * returned by BackupKeyStore.findMatchingKey.
	 */
	boolean keyLoaded = false;
	byte[] keyBytes = null;
	/**
	 * buildUi reads this flag, so a constructor must set it before calling buildUi; only the
	 * (Frame, boolean) constructor can make it true.
	 */
	boolean hideLoadKey = false;

	/**
	 * The window ancestor is null when the component is not yet inside a window, which gives an
	 * ownerless, always-on-top dialog.
	 */
	public PasswordDialog(JComponent owner, String verifyKeyName, String verifyKey, String verifySalt) {
		super(SwingUtilities.getWindowAncestor(owner));
		this.owner = SwingUtilities.getWindowAncestor(owner);
		this.verifyKeyName = verifyKeyName;
		this.verifyKey = verifyKey;
		this.verifySalt = verifySalt;
		this.setResizable(false);
		try {
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			// Closing through the window frame does nothing by default and is routed to onCancel,
			// so it yields RESULT_CANCEL rather than leaving RESULT_NONE.
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					onCancel();
				}
			});
			buildUi();
			this.pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public PasswordDialog(Frame owner, String verifyKeyName, String verifyKey, String verifySalt) {
		super(owner);
		this.owner = owner;
		this.verifyKeyName = verifyKeyName;
		this.verifyKey = verifyKey;
		this.verifySalt = verifySalt;
		this.setResizable(false);
		try {
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					onCancel();
				}
			});
			buildUi();
			this.pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public PasswordDialog(Frame owner) {
		this(owner, false);
	}

	/**
	 * Leaves verifyKeyName and verifyKey null, so confirmPassword uses checkPassword and the
	 * load-key link matches against the stored backup.security.verification value.
	 */
	public PasswordDialog(Frame owner, boolean hideLoadKey) {
		super(owner);
		this.owner = owner;
		this.setResizable(false);
		this.hideLoadKey = hideLoadKey;
		try {
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					onCancel();
				}
			});
			buildUi();
			this.pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void buildUi() throws Exception {
		this.setTitle(LocalizedStrings.localize("enter_longcube_backup_data_encryption_password"));
		this.setModal(true);
		contentPanel.setLayout(contentLayout);
		westPanel.setLayout(westLayout);
		iconLabel.setIcon(new ImageIcon(PasswordDialog.class.getResource("img/password_key.png")));
		iconLabel.setText("");
		contentPanel.setBorder(emptyBorder);
		contentLayout.setHgap(20);
		contentLayout.setVgap(20);
		footerPanel.setLayout(footerLayout);
		footerLayout.setHgap(0);
		footerLayout.setVgap(0);
		buttonPanel.setLayout(buttonLayout);
		okButton.setText(LocalizedStrings.localize("ok"));
		okButton.addActionListener(new PasswordOkListener(this));
		centerPanel.setLayout(centerLayout);
		centerLayout.setHgap(5);
		centerLayout.setVgap(5);
		messageLabel.setText(LocalizedStrings.localize("please_enter_your_longcube_backup_data_encryption_password"));
		passwordPanel.setLayout(passwordLayout);
		passwordLayout.setHgap(5);
		passwordLayout.setVgap(5);
		passwordFieldPanel.setLayout(fieldLayout);
		fieldLayout.setAlignment(FlowLayout.LEFT);
		fieldLayout.setHgap(0);
		fieldLayout.setVgap(0);
		cancelButton.setText(LocalizedStrings.localize("cancel"));
		cancelButton.addActionListener(new PasswordCancelListener(this));
		buttonLayout.setHgap(5);
		buttonLayout.setVgap(5);
		passwordField.addKeyListener(new PasswordKeyAdapter(this));
		this.getContentPane().add(contentPanel);
		contentPanel.add(footerPanel, BorderLayout.SOUTH);
		footerPanel.add(buttonPanel);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		contentPanel.add(westPanel, BorderLayout.WEST);
		westPanel.add(iconLabel, BorderLayout.NORTH);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(messageLabel, BorderLayout.NORTH);
		centerPanel.add(passwordPanel, BorderLayout.CENTER);
		passwordPanel.add(passwordFieldPanel, BorderLayout.NORTH);
		passwordField.setColumns(30);
		passwordFieldPanel.add(passwordField);
		capsLockLabel.setOpaque(true);
		capsLockLabel.setBackground(UiColors.WARNING_BACKGROUND);
		capsLockLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		capsLockLabel.setText(LocalizedStrings.localize("caps_lock_on"));
		capsLockLabel.setVisible(false);
		passwordPanel.add(capsLockLabel, BorderLayout.SOUTH);
		passwordField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				onPasswordFocusGained(event);
			}
		});
		hintPanel.setLayout(hintLayout);
		hintLayout.setHgap(0);
		hintLayout.setVgap(0);
		hintLabel.setText(LocalizedStrings.localize("if_you_have_saved_encryption_key_to_a_usb_flash_drive_insert_it_and"));
		loadKeyButton.setText(LocalizedStrings.localize("click_here_to_load_data_encryption_key"));
		loadKeyButton.setHandler(new Action() {
			@Override
			public void actionPerformed() {
				// Either string is parsed to bytes and compared as a prefix of each candidate
				// file's digest; with no verifyKey, the stored verification setting supplies the
				// string.
				if (verifyKey == null) {
					keyBytes = BackupKeyStore.findMatchingKey(ByteStrings.parseBytes(LocalBackupMain.getStringValue("backup.security.verification")));
				} else {
					keyBytes = BackupKeyStore.findMatchingKey(ByteStrings.parseBytes(verifyKey));
				}
				if (keyBytes != null) {
					JOptionPane.showMessageDialog(PasswordDialog.this, LocalizedStrings.localize("encryption_key_has_been_successfully_loaded"),
						LocalizedStrings.localize("encryption_key_loaded"), JOptionPane.INFORMATION_MESSAGE);
					// The password stays null on this path, so callers tell a loaded key apart
					// from a typed password through isKeyLoaded.
					dispose();
					result = RESULT_OK;
					keyLoaded = true;
				} else {
					JOptionPane.showMessageDialog(PasswordDialog.this, LocalizedStrings.localize("encryption_key_has_not_been_found"), LocalizedStrings.localize("encryption_key_not_found"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		hintPanel.add(hintLabel, BorderLayout.NORTH);
		hintPanel.add(loadKeyButton, BorderLayout.CENTER);
		// The hint panel and its link are built in every case, but they are added to the dialog
		// only when hideLoadKey is false.
		if (!hideLoadKey) {
			centerPanel.add(hintPanel, BorderLayout.SOUTH);
		}
		passwordField.requestFocus();
		// Without an owner window, keep the dialog on top.
		if (owner == null) {
			this.setAlwaysOnTop(true);
		}
	}

	/**
	 * Refreshes the caps-lock warning whenever the field gains focus; pack then resizes the dialog
	 * to fit the label being shown or hidden.
	 */
	private void onPasswordFocusGained(FocusEvent event) {
		if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
			capsLockLabel.setVisible(true);
		} else {
			capsLockLabel.setVisible(false);
		}
		this.pack();
	}

	public char[] getPassword() {
		return password;
	}

	public boolean isKeyLoaded() {
		return keyLoaded;
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	public int showDialog() {
		return showWithMessage(null);
	}
	
	/**
	 * A non-null message replaces the prompt text. The dialog is modal, so setVisible blocks until
	 * it is disposed, and only then is the result returned.
	 */
	public int showWithMessage(String message) {
		if (message != null) {
			messageLabel.setText(message);
		}
		Dimension size = this.getPreferredSize();
		if (this.owner == null) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
		} else {
			Dimension ownerSize = owner.getSize();
			Point ownerLoc = owner.getLocation();
			// Centres the dialog on the owner and clamps each coordinate at zero. Example: an
			// 800x600 owner at (100,50) and a 400x200 dialog give (300,250); an owner 300 wide at
			// x=0 gives -50, clamped to 0.
			int x = (ownerSize.width - size.width) / 2 + ownerLoc.x;
			int y = (ownerSize.height - size.height) / 2 + ownerLoc.y;
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			this.setLocation(x, y);
		}
		this.pack();
		this.setVisible(true);
		return result;
	}

	private void onCancel() {
		password = null;
		result = RESULT_CANCEL;
		this.dispose();
	}

	private void confirmPassword() {
		password = passwordField.getPassword();
		boolean verified = false;
		// verifyPassword is used only when both fields are non-null; verifySalt is not checked
		// here and is passed on as given.
		if ((verifyKeyName != null) && (verifyKey != null)) {
			verified = LocalBackupMain.verifyPassword(password, verifyKeyName, verifyKey, verifySalt);
		} else {
			verified = LocalBackupMain.checkPassword(password);
		}
		if (verified) {
			this.dispose();
			result = RESULT_OK;
		} else {
			JOptionPane.showMessageDialog(this, LocalizedStrings.localize("encryption_password_is_incorrect"), LocalizedStrings.localize("error"), JOptionPane.ERROR_MESSAGE);
			passwordField.requestFocus();
		}
	}

	public void onOk(ActionEvent event) {
		confirmPassword();
	}

	public void onCancelAction(ActionEvent event) {
		onCancel();
	}

	/**
	 * Runs on each key press: it updates the caps-lock warning the same way the focus handler
	 * does, and Enter submits just as OK does.
	 */
	public void onPasswordKey(KeyEvent event) {
		if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
			capsLockLabel.setVisible(true);
		} else {
			capsLockLabel.setVisible(false);
		}
		this.pack();
		if (event.getKeyCode() == KeyEvent.VK_ENTER) {
			confirmPassword();
		}
	}
}
