/*
 * Builds the options page that collects the data encryption password. It holds two plain-text
 * fields for the password and its confirmation, a caps-lock warning, a red hint, and a link to the
 * security help page. isInputValid lets the page be left only when both fields match and hold at
 * least six characters. apply passes the password to LocalBackupMain.storeNewPassword, but only
 * when the stored key or verification value is missing or empty, so an existing password setup is
 * left untouched. Focus and key listeners on both fields keep the caps-lock warning in step with
 * the keyboard.
 */
package com.solnorel.application.longcube.localbackup.options;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.localbackup.LocalBackupMain;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;
import com.solnorel.ui.Action;
import com.solnorel.ui.LinkLabel;
import com.solnorel.ui.UiColors;
import com.solnorel.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class EncryptionPasswordPanel extends OptionsPage
{
  /**
   * Filled by isInputValid once the entry passes the match check. apply reads the field again and
   * does not use this copy.
   */
  private char[] password = null;
  JPanel northPanel = new JPanel();
  BorderLayout rootLayout = new BorderLayout();
  BorderLayout northLayout = new BorderLayout();
  JPanel centerPanel = new JPanel();
  BorderLayout centerLayout = new BorderLayout();
  JPanel fieldsPanel = new JPanel();
  GridLayout fieldsLayout = new GridLayout();
  JPanel passwordRowPanel = new JPanel();
  JPanel confirmRowPanel = new JPanel();
  JLabel passwordLabel = new JLabel();
  JLabel confirmLabel = new JLabel();
  JPasswordField passwordField = new JPasswordField();
  JPasswordField confirmField = new JPasswordField();
  BorderLayout passwordRowLayout = new BorderLayout();
  BorderLayout confirmRowLayout = new BorderLayout();
  JPanel warningPanel = new JPanel();
  BorderLayout warningLayout = new BorderLayout();
  JLabel capsLockWarning = new JLabel();
  JLabel hintLabel = new JLabel();
  JPanel helpPanel = new JPanel();
  LinkLabel helpLink = new LinkLabel();
  FlowLayout helpLayout = new FlowLayout();

  public EncryptionPasswordPanel() { try { buildUi(); }
    catch (Exception e) {
      e.printStackTrace();
    } }
  private void buildUi() throws Exception {
    this.setLayout(rootLayout);
    this.setOpaque(false);
    this.northPanel.setOpaque(false);
    this.centerPanel.setOpaque(false);
    this.fieldsPanel.setOpaque(false);
    this.passwordRowPanel.setOpaque(false);
    this.confirmRowPanel.setOpaque(false);
    this.warningPanel.setLayout(warningLayout);
    this.warningPanel.setOpaque(false);
    this.hintLabel.setText(LocalizedStrings.localize("_left_arrow_html_right_arrow_left_arrow_font_color_hash_FF0000_right_arrow_Please_remember_your_data_encryption_password_You_will_need_the_password_to_retrieve_your_data_left_arrow_font_right_arrow_left_arrow_html_right_arrow_"));
    this.warningLayout.setVgap(5);
    this.helpPanel.setOpaque(false);
    this.helpPanel.setLayout(helpLayout);
    this.helpLink.setText(LocalizedStrings.localize("More_about_LongCube_Backup_data_security"));
    this.helpLink.setHandler(new Action() {
      @Override
      public void actionPerformed() {
        BrowserLauncher.openUrl(AppConfig.getHelpUrl() + "security.php");
      }
    });
    this.helpLayout.setAlignment(FlowLayout.LEFT);
    this.helpLayout.setHgap(0);
    this.helpLayout.setVgap(0);

    this.add(this.northPanel, BorderLayout.NORTH);
    this.northPanel.setLayout(northLayout);
    this.northLayout.setHgap(10);
    this.northLayout.setVgap(10);
    this.centerPanel.setLayout(centerLayout);
    this.centerLayout.setHgap(5);
    this.centerLayout.setVgap(20);
    this.fieldsPanel.setLayout(fieldsLayout);
    this.fieldsLayout.setColumns(1);
    this.fieldsLayout.setHgap(5);
    this.fieldsLayout.setRows(2);
    this.fieldsLayout.setVgap(5);
    this.passwordRowPanel.setLayout(passwordRowLayout);
    this.confirmRowPanel.setLayout(confirmRowLayout);
    // A fixed 100-pixel label width makes both fields start at the same horizontal position.
    this.passwordLabel.setPreferredSize(new Dimension(100, 15));
    this.passwordLabel.setText(LocalizedStrings.localize("Password_colon_"));
    this.confirmLabel.setPreferredSize(new Dimension(100, 15));
    this.confirmLabel.setText(LocalizedStrings.localize("Confirm_password_colon_"));

    this.northPanel.add(this.centerPanel, BorderLayout.CENTER);
    this.centerPanel.add(this.fieldsPanel, BorderLayout.CENTER);
    this.fieldsPanel.add(this.passwordRowPanel);
    this.passwordField.setColumns(30);
    // An echo character of 0 makes JPasswordField display the typed characters as plain text
    // instead of masking them. The confirm field below does the same.
    this.passwordField.setEchoChar('\000');
    this.fieldsPanel.add(this.confirmRowPanel);
    this.confirmField.setColumns(30);
    this.confirmField.setEchoChar('\000');
    this.centerPanel.add(this.warningPanel, BorderLayout.SOUTH);
    this.warningPanel.add(this.hintLabel, BorderLayout.CENTER);
    this.passwordRowPanel.add(this.passwordField, BorderLayout.CENTER);
    this.passwordRowPanel.add(this.passwordLabel, BorderLayout.WEST);
    this.confirmRowPanel.add(this.confirmField, BorderLayout.CENTER);
    this.confirmRowPanel.add(this.confirmLabel, BorderLayout.WEST);
    // Made opaque so the warning background colour is painted. The warning stays hidden until a
    // caps-lock check finds the key on.
    this.capsLockWarning.setOpaque(true);
    this.capsLockWarning.setBackground(UiColors.WARNING_BACKGROUND);
    this.capsLockWarning.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    this.capsLockWarning.setText(LocalizedStrings.localize("caps_lock_on"));
    this.capsLockWarning.setVisible(false);
    this.warningPanel.add(this.capsLockWarning, BorderLayout.NORTH);
    this.warningPanel.add(this.helpPanel, BorderLayout.SOUTH);
    this.helpPanel.add(this.helpLink);

    // Re-checks caps lock when either field gains focus and on each key press. This way the
    // warning also appears when entering a field with caps lock already on.
    this.passwordField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        EncryptionPasswordPanel.this.updateCapsLockWarning(e);
      }
    });
    this.passwordField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        EncryptionPasswordPanel.this.updateCapsLockWarning(e);
      }
    });
    this.confirmField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        EncryptionPasswordPanel.this.updateCapsLockWarning(e);
      }
    });
    this.confirmField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        EncryptionPasswordPanel.this.updateCapsLockWarning(e);
      }
    });
    // load is empty, so both fields start blank on every new page.
    this.load();
  }
  @Override
  public String getTitle() {
    return LocalizedStrings.localize("Set_data_encryption_password");
  }
  @Override
  public void load()
  {
  }
  // 20 = KeyEvent.VK_CAPS_LOCK
  private void updateCapsLockWarning(KeyEvent e) {
    // Sets visibility both ways on every call, so the warning also disappears once caps lock is
    // turned off.
    if (Toolkit.getDefaultToolkit().getLockingKeyState(20))
    {
      this.capsLockWarning.setVisible(true);
    }
    else
      this.capsLockWarning.setVisible(false);
  }

  /**
   * Same check as the KeyEvent overload, so the focus adapters can pass their own event type.
   */
  private void updateCapsLockWarning(FocusEvent e) {
    if (Toolkit.getDefaultToolkit().getLockingKeyState(20))
    {
      this.capsLockWarning.setVisible(true);
    }
    else
      this.capsLockWarning.setVisible(false);
  }

  @Override
  public void onShow()
  {
    // Puts the cursor in the first field each time the page is shown.
    this.passwordField.requestFocus();
  }

  /**
   * Compares lengths first, then character by character. Two empty fields count as a match, and
   * the length rule in isInputValid then rejects them.
   */
  private boolean passwordsMatch() {
    char[] first = this.passwordField.getPassword();
    char[] second = this.confirmField.getPassword();

    if (first.length != second.length) {
      return false;
    }
    for (int i = 0; i < first.length; i++) {
      if (first[i] != second[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isInputValid() {
    // The match is checked before the length. "secret1" against "secret2" gives the mismatch
    // message, while "abc" in both fields passes the match and gives the too-short message.
    // Message type 0 is JOptionPane.ERROR_MESSAGE.
    if (!passwordsMatch()) {
      JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Passwords_do_not_match_"), LocalizedStrings.localize("error"), 0);
      this.passwordField.requestFocus();
      return false;
    }
    this.password = this.passwordField.getPassword();
    // Fewer than six characters fails. For example, "abc12" has 5 characters and is rejected,
    // while "abc123" is accepted.
    if ((this.password == null) || (this.password.length < 6)) {
      JOptionPane.showMessageDialog(this, LocalizedStrings.localize("Password_should_be_at_least_6_characters_long_"), LocalizedStrings.localize("error"), 0);
      this.passwordField.requestFocus();
      return false;
    }

    return true;
  }

  @Override
  public boolean apply()
  {
    char[] password = this.passwordField.getPassword();

    String key = LocalBackupMain.getStringValue("backup.security.key");
    String test = LocalBackupMain.getStringValue("backup.security.verification");
    // A new password is stored only when the key or the verification value is absent or empty.
    // Otherwise apply returns true without storing anything.
    if ((key == null) || (key.length() == 0) || (test == null) || (test.length() == 0))
    {
      LocalBackupMain.storeNewPassword(password);
    }
    return true;
  }
}
