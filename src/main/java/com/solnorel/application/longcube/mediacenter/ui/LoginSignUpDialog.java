/*
 * Shows one window where a user either creates an account or logs in, swapping four panels
 * (sign-up form, login form and a "please wait" panel for each) in the centre of a single main
 * panel. A button press or Enter key validates the form on the event thread, shows the matching
 * processing panel and starts a SwingWorker. The worker's background thread calls signUp() or
 * login(), which read the fields back on the event thread, send the email and a SHA-256 hex digest
 * of the password through WebClient, and report the local IP on success. The result is posted back
 * to the event thread, which either disposes the window and refreshes the tray and config, or
 * returns to the form with an error dialog. showDialog reuses one static instance, which the close
 * handler clears; closing the window or pressing Cancel stops and cancels the running worker.
 */
package com.solnorel.application.longcube.mediacenter.ui;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.mediacenter.MediaCenterLocale;
import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.datastore.user.User;
import com.solnorel.application.longcube.mediacenter.model.response.LoginResponse;
import com.solnorel.application.longcube.mediacenter.model.response.SignUpResponse;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.application.longcube.mediacenter.webserver.WebServerMain;
import com.solnorel.application.longcube.tray.BackupTrayManager;
import com.solnorel.crypto.DigestUtil;
import com.solnorel.ui.HtmlPanel;
import com.solnorel.util.ByteStrings;
import com.solnorel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Provides login and signup forms.
 */
public class LoginSignUpDialog extends javax.swing.JFrame {

    /**
     * The single window reused by showDialog. It is set and read only inside event-thread code
     * (showDialog's runnable and the window-closing handler), and reset to null on close so the
     * next call builds a fresh frame.
     */
    private static LoginSignUpDialog _instance = null;

    /**
     * Worker for the login currently in progress. Set when the login button starts it, and cleared
     * on Cancel, on window close, or by login() once the server has answered.
     */
    LoginWorker loginWorker = null;
    /**
     * Worker for the sign-up currently in progress. Set by the sign-up button and cleared on
     * Cancel or window close.
     */
    SignUpWorker signUpWorker = null;
    /**
     * Window icon, resolved relative to MediaCenterMain's package rather than through an absolute
     * resource path.
     */
    ImageIcon iconImage = new ImageIcon(MediaCenterMain.class.getResource("img/LongCube_logo_32.png"));
    HtmlPanel signUpLinkPane = new HtmlPanel();
    JPanel loginBottomPanelHolder = new JPanel();
    HtmlPanel loginLinkPane = new HtmlPanel();
    HtmlPanel forgotPasswordLinkPane = new HtmlPanel();
    /**
     * Agreement checkbox shown in the sign-up view. signUpFormOK refuses to continue while it is
     * unticked.
     */
    JCheckBox tosBox = new JCheckBox();
    JPanel tosPanel = new JPanel();
    HtmlPanel tosInfoPane = new HtmlPanel();
    /**
     * Left-aligned layout with no gaps, so the checkbox sits directly against the agreement text
     * in tosPanel.
     */
    FlowLayout flowLayout5 = new FlowLayout();

    /**
     * initComponents must run first because customizeComponents adds links to, and relabels,
     * panels that initComponents creates.
     */
    public LoginSignUpDialog() {
        initComponents();
        customizeComponents();
    }

    /**
     * Adds the HTML link panes and the agreement row, replaces the hard-coded English texts from
     * initComponents with localized ones, selects the sign-up view and installs the close handler.
     */
    private void customizeComponents() {
        
        setIconImage(iconImage.getImage());
        
        loginLinkPane.setHtml(Messages.getMessage("Already_have_an_account_Log_in"));
        // Clicking this link in the sign-up view switches to the login form, carrying the typed
        // email across if the login field is blank.
        loginLinkPane.registerHandler("show_login_panel", new HtmlPanel.LinkHandler() {
            public void performAction() {
                showLoginPanel();
            }
        });
        signUpBottomPanel.add(loginLinkPane, BorderLayout.EAST);
        
        flowLayout5.setAlignment(FlowLayout.LEFT);
        flowLayout5.setVgap(0);
        flowLayout5.setHgap(0);
        tosPanel.setLayout(flowLayout5);
        tosPanel.setOpaque(false);
        tosBox.setOpaque(false);
        // Ticked by default, so the agreement check in signUpFormOK fails only if the user unticks
        // the box.
        tosBox.setSelected(true);
        tosBox.setText("");
        tosPanel.add(tosBox);
        tosInfoPane.setHtml(Messages.getMessage("I_have_read_and_agree_to_the_End_User_License_Agreement"));
        tosInfoPane.registerHandler("eula", new HtmlPanel.LinkHandler() {
            public void performAction() {
                // Opens the product site's terms page in the system browser; the dialog itself
                // stays open.
                com.solnorel.util.BrowserLauncher.openUrl(AppConfig.PRODUCT_URL + "tos.php");
            }
        });
        tosPanel.add(tosInfoPane);
        signUpBottomPanel.add(tosPanel, BorderLayout.WEST);
                
        forgotPasswordLinkPane.setHtml(Messages.getMessage("Forgot_your_password"));
        forgotPasswordLinkPane.registerHandler("forgot_password", new HtmlPanel.LinkHandler() {
            public void performAction() {
                com.solnorel.util.BrowserLauncher.openUrl(AppConfig.PRODUCT_URL + "forgot-password.php");
            }
        });
        // The 30-pixel horizontal gap separates the forgot-password link from the create-account
        // link on the login view's bottom row.
        loginBottomPanelHolder.setLayout(new BorderLayout(30, 30));
        loginBottomPanelHolder.add(forgotPasswordLinkPane, BorderLayout.CENTER);
                
        signUpLinkPane.setHtml(Messages.getMessage("Create_new_account"));
        signUpLinkPane.registerHandler("show_signUp_panel", new HtmlPanel.LinkHandler() {
            public void performAction() {
                showSignUpPanel();
            }
        });
        loginBottomPanelHolder.add(signUpLinkPane, BorderLayout.EAST);
        // Both links end up in the EAST slot of the login view's bottom panel, mirroring the
        // sign-up view, where the login link sits EAST and the agreement row WEST.
        loginBottomPanel.add(loginBottomPanelHolder, BorderLayout.EAST);
        
        // Replaces the Arial font set in initComponents with the localized font name at the same
        // 36-point size.
        logoLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.PLAIN, 36));
        setTitle(Messages.getMessage("LongCube"));
        logoLabel.setText(Messages.getMessage("LongCube"));

        // These texts overwrite the English defaults set in initComponents, so visible labels come
        // from MediaCenterLocale.
        loginButton.setText(MediaCenterLocale.getString("Log_in"));
        loginEmailLabel.setText(MediaCenterLocale.getString("Email_colon"));
        loginPasswordLabel.setText(MediaCenterLocale.getString("Password_colon"));
        signUpButton.setText(MediaCenterLocale.getString("Sign_up"));
        signUpEmailLabel.setText(MediaCenterLocale.getString("Email_colon"));
        signUpPasswordLabel.setText(MediaCenterLocale.getString("Password_colon"));
        signUpProcessingLabel.setText(MediaCenterLocale.getString("Signing_up_for_new_LongCube_account_Please_wait_"));
        cancelSignUpButton.setText(MediaCenterLocale.getString("Cancel"));
        loginProcessingLabel.setText(MediaCenterLocale.getString("Logging_into_your_LongCube_account_Please_wait_"));
        cancelLoginButton.setText(MediaCenterLocale.getString("Cancel"));

        // initComponents adds all four panels to the CENTER slot, which leaves the last one added
        // (the login processing panel) in charge of the layout. Calling showSignUpPanel removes
        // the other three so that only the sign-up form remains.
        showSignUpPanel();
        
        // Runs before the frame is disposed (DISPOSE_ON_CLOSE). cancel(true) interrupts a worker
        // thread that is still running. Clearing _instance makes the next showDialog build a new
        // window instead of reshowing the disposed one.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                if (loginWorker != null) {
                    loginWorker.stopWorker();
                    loginWorker.cancel(true);
                    loginWorker = null;
                }
                if (signUpWorker != null) {
                    signUpWorker.stopWorker();
                    signUpWorker.cancel(true);
                    signUpWorker = null;
                }
                _instance = null;
            }
        });
    }

    private void showSignUpPanel() {
        setTitle(Messages.getMessage("LongCube") + " - " + MediaCenterLocale.getString("Sign_up"));
        
        String e = signUpEmailField.getText();
        if (e != null) {
            e = e.trim();
        }
        if ((e == null) || (e.length() == 0)) {
            signUpEmailField.setText(loginEmailField.getText());
        }
        
        // Removing a panel that is not currently a child is harmless, so the same three removes
        // work whichever panel was showing before.
        mainPanel.remove(loginPanel);
        mainPanel.remove(loginProcessingPanel);
        mainPanel.remove(signUpProcessingPanel);
        mainPanel.add(signUpPanel, java.awt.BorderLayout.CENTER);
        // The container's children changed while the frame may already be visible, so layout and
        // painting must be redone explicitly.
        revalidate();
        repaint();
        signUpEmailField.requestFocus();
    }

    /**
     * Switches to the login form, filling a blank login email from the sign-up field, and puts
     * focus on the password when an email is already present and on the email field otherwise.
     */
    private void showLoginPanel() {
        
        setTitle(Messages.getMessage("LongCube") + " - " + MediaCenterLocale.getString("Log_in"));
        
        String e = loginEmailField.getText();
        if (e != null) {
            e = e.trim();
        }
        if ((e == null) || (e.length() == 0)) {
            loginEmailField.setText(signUpEmailField.getText());
        }
        
        mainPanel.remove(signUpPanel);
        mainPanel.remove(loginProcessingPanel);
        mainPanel.remove(signUpProcessingPanel);
        mainPanel.add(loginPanel, java.awt.BorderLayout.CENTER);
        // This value is not trimmed, so an email field holding only spaces still counts as filled
        // and focus goes to the password field.
        String email = loginEmailField.getText();
        revalidate();
        repaint();
        if ((email != null) && (email.length() > 0)) {
            loginPasswordField.requestFocus();
        } else {
            loginEmailField.requestFocus();
        }
    }

    /**
     * Shows the login wait panel with its Cancel button. Called only from the login button
     * handler, before the worker starts.
     */
    private void showLoginProcessingPanel() {
        setTitle(Messages.getMessage("LongCube") + " - " + MediaCenterLocale.getString("Log_In"));

        mainPanel.remove(signUpPanel);
        mainPanel.remove(loginPanel);
        mainPanel.remove(signUpProcessingPanel);
        mainPanel.add(loginProcessingPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Shows the sign-up wait panel with its Cancel button. Called only from the sign-up button
     * handler, before the worker starts.
     */
    private void showSignUpProcessingPanel() {
        setTitle(Messages.getMessage("LongCube") + " - " + MediaCenterLocale.getString("Sign_Up"));

        mainPanel.remove(signUpPanel);
        mainPanel.remove(loginPanel);
        mainPanel.remove(loginProcessingPanel);
        mainPanel.add(signUpProcessingPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * Validates the sign-up form on the event thread, stopping at the first failure with an error
     * dialog and focus on the offending field. Checks run in order: non-blank email, email
     * contains "@", password of at least 8 characters, agreement ticked. For example "bob" fails
     * the second check, and a 7-character password fails the third.
     */
    private boolean signUpFormOK() {
        String emailAddress = signUpEmailField.getText();
        char[] password = signUpPasswordField.getPassword();

        if (emailAddress != null) {
            emailAddress = emailAddress.trim();
        }
        if ((emailAddress == null) || (emailAddress.length() == 0)) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("Email_cannot_be_empty_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
            signUpEmailField.requestFocus();
            return false;
        }
        if (!emailAddress.contains("@")) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("Email_format_is_invalid_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
            signUpEmailField.requestFocus();
            return false;
        }
        // Length counts raw characters with no trimming, so eight spaces pass this check.
        if (password.length < 8) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("Password_must_contain_at_least_8_characters_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
            signUpPasswordField.requestFocus();
            return false;
        }
        if (!tosBox.isSelected()) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("You_need_to_read_and_agree_to_the_End_User_License_Agreement_Then_check_the_checkbox_next_to_it_to_proceed_"), Messages.getMessage("LongCube"), JOptionPane.INFORMATION_MESSAGE);
            tosBox.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Runs on the SignUpWorker's background thread and performs the blocking server call there.
     * All Swing changes afterwards go through invokeLater.
     */
    public void signUp() {
        String[] credentials = readCredentials(signUpEmailField, signUpPasswordField);
        // A null digest means the fields could not be read on the event thread (see
        // readCredentials), so nothing is sent and nothing on screen changes.
        if (credentials[1] == null) {
            return;
        }
        final String email = credentials[0];
        String password = credentials[1];

        boolean signUpOK = false;

        WebClient client = new WebClient();
        // The password sent is the hex SHA-256 digest produced by readCredentials, not the typed
        // text. A null response means the server could not be reached.
        final SignUpResponse response = client.signUp(email, password);

        // Only response code "100" counts as success. Any other code, or no response at all, takes
        // the error branch below.
        if (response != null && response.getResponse_code().equals("100")) {

            // The IP report uses the first user in the local user store, with that user's computer
            // ID and access token; nothing from the sign-up response is used. It is skipped when
            // the store is empty.
            User[] users = MediaCenterMain.getUserStore().getUsers();

            if (users.length > 0) {
                try {
                    client.updateComputerIp(users[0].getComputerID(), users[0].getAccessToken(), AppConfig.getBuildNumber(), SystemInfo.getLocalIP(), WebServerMain.getPort(), "http");
                } catch (IOException ex) {
                    // A failed IP report is only logged; the sign-up still counts as successful.
                    Logger.getLogger(LoginSignUpDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            signUpOK = true;
        }
       
        loginWorker = null;

        
        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean signUpSucceeded = signUpOK;
        // Posted to the event thread because this method runs on the worker thread and Swing
        // components must only be touched from the event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // On success the dialog closes, the main frame is shown, the email is stored as
                // "last_login_account" for the next login prompt, and the account UI and local IP
                // are refreshed.
                if (signUpSucceeded) {
                    LoginSignUpDialog.this.dispose();
                    BackupTrayManager.getInstance().showMainFrame();
                    MediaCenterMain.setConfigEntry("last_login_account", email);
                    BackupTrayManager.getInstance().refreshAccountUI();
                    WebServerMain.pingAndUpdateLocalIP();
                } else {
                    // On failure the form comes back with its contents intact, then a dialog
                    // explains why: no connection, the already-used code, or the server's own
                    // message followed by its code.
                    showSignUpPanel();
            
                    if (response == null) {
                        JOptionPane.showMessageDialog(LoginSignUpDialog.this, MediaCenterLocale.getString("Failed_to_connect_to_the_LongCube_server_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
                    } else if (response.getResponse_code().equals("20103")) {// email has already used
                        JOptionPane.showMessageDialog(LoginSignUpDialog.this, MediaCenterLocale.getString("Email_address_has_already_been_used_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
                        signUpEmailField.requestFocus();
                        signUpEmailField.selectAll();
                    } else {
                        JOptionPane.showMessageDialog(LoginSignUpDialog.this, response.getResponse_message() + " (Error code: " + response.getResponse_code() + ")", Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
                        signUpEmailField.requestFocus();
                        signUpEmailField.selectAll();
                    }
                }
            }
        });
        
     }

    
    /**
     * Validates the login form on the event thread. It uses the same email checks as sign-up, but
     * the password only has to be non-empty, with no minimum length.
     */
    private boolean loginFormOK() {
        String emailAddress = loginEmailField.getText();
        char[] password = loginPasswordField.getPassword();

        if (emailAddress != null) {
            emailAddress = emailAddress.trim();
        }
        if ((emailAddress == null) || (emailAddress.length() == 0)) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("Please_enter_email_address_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
            loginEmailField.requestFocus();
            return false;
        }
        if (!emailAddress.contains("@")) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("Email_format_is_invalid_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
            loginEmailField.requestFocus();
            return false;
        }

        if (password.length == 0) {
            JOptionPane.showMessageDialog(this, MediaCenterLocale.getString("Please_enter_password_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
            loginPasswordField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Runs on the LoginWorker's background thread. It mirrors signUp, except that success also
     * requires isResult() to be true and the IP report uses the computer ID and access token
     * returned in this login response.
     */
    public void login() {
        String[] credentials = readCredentials(loginEmailField, loginPasswordField);
        if (credentials[1] == null) {
            return;
        }
        final String email = credentials[0];
        String password = credentials[1];

        boolean loginOK = false;
        
        WebClient client = new WebClient();
        final LoginResponse response = client.login(email, password);

        if (response != null && response.isResult() && response.getResponse_code().equals("100")) {
            
            // update computer ip
            try {
                client.updateComputerIp(response.getComputer_id(), response.getAccess_token(), AppConfig.getBuildNumber(), SystemInfo.getLocalIP(), WebServerMain.getPort(), "http");
            } catch (IOException ex) {
                // A failed IP report is only logged and does not turn the login into a failure.
                Logger.getLogger(LoginSignUpDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            loginOK = true;
        }
        
        // Cleared here because the server call is finished, so a later Cancel or window close
        // finds no login worker to stop.
        loginWorker = null;

    
        final boolean loginSucceeded = loginOK;
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (loginSucceeded) {
                    LoginSignUpDialog.this.dispose();
                    BackupTrayManager.getInstance().showMainFrame();
                    MediaCenterMain.setConfigEntry("last_login_account", email);
                    BackupTrayManager.getInstance().refreshAccountUI();
                    WebServerMain.pingAndUpdateLocalIP();
                } else {
                    showLoginPanel();
                    if (response == null) {
                        JOptionPane.showMessageDialog(LoginSignUpDialog.this, MediaCenterLocale.getString("Failed_to_connect_to_the_LongCube_server_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        // Any response that is not a success, whatever its code, is reported as
                        // invalid email or password.
                        JOptionPane.showMessageDialog(LoginSignUpDialog.this, MediaCenterLocale.getString("Email_or_password_is_invalid_"), Messages.getMessage("LongCube"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
    }

    private String[] readCredentials(final javax.swing.JTextField emailField, final javax.swing.JPasswordField passwordField) {
        final String[] values = new String[2];
        Runnable reader = new Runnable() {
            public void run() {
                values[0] = emailField.getText().toLowerCase().trim();
                values[1] = DigestUtil.sha256Hex(ByteStrings.charsToBytes(passwordField.getPassword()));
            }
        };
        // Runs the reader directly when already on the event thread, because invokeAndWait cannot
        // be called from that thread. Otherwise it blocks the worker until the fields are read.
        if (java.awt.EventQueue.isDispatchThread()) {
            reader.run();
        } else {
            try {
                java.awt.EventQueue.invokeAndWait(reader);
            } catch (Exception ex) {
                // If the read fails or is interrupted, both values stay null. signUp and login
                // check the digest slot and return without contacting the server.
                Logger.getLogger(LoginSignUpDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return values;
    }
    
     /**
      * Pre-fills the login email, for example with the account passed to showLoginDialog, and
      * clears any password left over.
      */
     private void setLoginAccount(String account) {
        loginEmailField.setText(account);
        loginPasswordField.setText("");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        logoLabel = new javax.swing.JLabel();
        signUpPanel = new javax.swing.JPanel();
        signUpCenterPanel = new javax.swing.JPanel();
        signUpEmailLabel = new javax.swing.JLabel();
        signUpEmailField = new javax.swing.JTextField();
        signUpPasswordLabel = new javax.swing.JLabel();
        signUpPasswordField = new javax.swing.JPasswordField();
        emptyLabel3 = new javax.swing.JLabel();
        signUpButton = new javax.swing.JButton();
        signUpBottomPanel = new javax.swing.JPanel();
        loginPanel = new javax.swing.JPanel();
        loginCenterPanel = new javax.swing.JPanel();
        loginEmailLabel = new javax.swing.JLabel();
        loginEmailField = new javax.swing.JTextField();
        loginPasswordLabel = new javax.swing.JLabel();
        loginPasswordField = new javax.swing.JPasswordField();
        emptyLabel4 = new javax.swing.JLabel();
        loginButton = new javax.swing.JButton();
        loginBottomPanel = new javax.swing.JPanel();
        signUpProcessingPanel = new javax.swing.JPanel();
        signUpProcessingCenterPanel = new javax.swing.JPanel();
        signUpProcessingButtonPanel = new javax.swing.JPanel();
        cancelSignUpButton = new javax.swing.JButton();
        signUpProcessingLabel = new javax.swing.JLabel();
        loginProcessingPanel = new javax.swing.JPanel();
        loginProcessingCenterPanel = new javax.swing.JPanel();
        loginProcessingButtonPanel = new javax.swing.JPanel();
        cancelLoginButton = new javax.swing.JButton();
        loginProcessingLabel = new javax.swing.JLabel();

        // The close handler installed in customizeComponents runs first; then the frame is
        // disposed rather than hidden.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("LongCube"); // NOI18N
        setAlwaysOnTop(true);
        setBackground(new java.awt.Color(55, 155, 233));
        // pack() below sizes the frame from this, so getSize() in showDialog sees 710 by 490 when
        // it centres the window.
        setPreferredSize(new java.awt.Dimension(710, 490));
        setResizable(false);

        mainPanel.setBackground(new java.awt.Color(13, 140, 219));
        mainPanel.setLayout(new java.awt.BorderLayout());

        logoLabel.setFont(new java.awt.Font("Arial", 1, 36)); // NOI18N
        logoLabel.setForeground(new java.awt.Color(255, 255, 255));
        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/solnorel/application/longcube/mediacenter/img/LongCube_logo_80.png"))); // NOI18N
        logoLabel.setText("LongCube");
        logoLabel.setPreferredSize(new java.awt.Dimension(260, 160));
        mainPanel.add(logoLabel, java.awt.BorderLayout.PAGE_START);

        signUpPanel.setBackground(new java.awt.Color(231, 238, 243));
        signUpPanel.setLayout(new java.awt.BorderLayout());

        // The 220-pixel right border narrows the form grid so the fields do not span the full
        // window width.
        signUpCenterPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(50, 1, 1, 220));
        signUpCenterPanel.setOpaque(false);
        // Three rows of two cells: email label and field, password label and field, then a blank
        // cell and the button.
        signUpCenterPanel.setLayout(new java.awt.GridLayout(3, 2, 5, 5));

        signUpEmailLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        signUpEmailLabel.setText("Email:");
        signUpCenterPanel.add(signUpEmailLabel);

        signUpEmailField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signUpEmailFieldActionPerformed(evt);
            }
        });
        signUpCenterPanel.add(signUpEmailField);

        signUpPasswordLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        signUpPasswordLabel.setText("Password:");
        signUpCenterPanel.add(signUpPasswordLabel);

        signUpPasswordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signUpPasswordFieldActionPerformed(evt);
            }
        });
        signUpCenterPanel.add(signUpPasswordField);
        // Fills the first cell of the third row so the Sign Up button lands under the password
        // field.
        signUpCenterPanel.add(emptyLabel3);

        signUpButton.setText("Sign Up");
        signUpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                signUpButtonActionPerformed(evt);
            }
        });
        signUpCenterPanel.add(signUpButton);

        signUpPanel.add(signUpCenterPanel, java.awt.BorderLayout.NORTH);

        signUpBottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 30, 25, 30));
        signUpBottomPanel.setOpaque(false);
        signUpBottomPanel.setLayout(new java.awt.BorderLayout());
        signUpPanel.add(signUpBottomPanel, java.awt.BorderLayout.PAGE_END);

        // The first of four panels added to the same CENTER slot; only the last one added is laid
        // out until a show method removes the others.
        mainPanel.add(signUpPanel, java.awt.BorderLayout.CENTER);

        loginPanel.setBackground(new java.awt.Color(231, 238, 243));
        loginPanel.setLayout(new java.awt.BorderLayout());

        // Same narrowed grid as the sign-up form so the two views line up when switching between
        // them.
        loginCenterPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(50, 1, 1, 220));
        loginCenterPanel.setOpaque(false);
        loginCenterPanel.setLayout(new java.awt.GridLayout(3, 2, 5, 5));

        loginEmailLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        loginEmailLabel.setText("Email:");
        loginCenterPanel.add(loginEmailLabel);

        loginEmailField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginEmailFieldActionPerformed(evt);
            }
        });
        loginCenterPanel.add(loginEmailField);

        loginPasswordLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        loginPasswordLabel.setText("Password:");
        loginCenterPanel.add(loginPasswordLabel);

        loginPasswordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginPasswordFieldActionPerformed(evt);
            }
        });
        loginCenterPanel.add(loginPasswordField);
        // Blank cell that pushes the Log In button under the password field.
        loginCenterPanel.add(emptyLabel4);

        loginButton.setText("Log In");
        loginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });
        loginCenterPanel.add(loginButton);

        loginPanel.add(loginCenterPanel, java.awt.BorderLayout.NORTH);

        loginBottomPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 30, 29, 30));
        loginBottomPanel.setOpaque(false);
        loginBottomPanel.setLayout(new java.awt.BorderLayout());
        loginPanel.add(loginBottomPanel, java.awt.BorderLayout.PAGE_END);

        mainPanel.add(loginPanel, java.awt.BorderLayout.CENTER);

        signUpProcessingPanel.setBackground(new java.awt.Color(231, 238, 243));
        signUpProcessingPanel.setLayout(new java.awt.BorderLayout());

        signUpProcessingCenterPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(50, 1, 1, 1));
        signUpProcessingCenterPanel.setOpaque(false);
        signUpProcessingCenterPanel.setLayout(new java.awt.BorderLayout(0, 10));

        signUpProcessingButtonPanel.setOpaque(false);

        cancelSignUpButton.setText("Cancel");
        cancelSignUpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelSignUpButtonActionPerformed(evt);
            }
        });
        signUpProcessingButtonPanel.add(cancelSignUpButton);

        signUpProcessingCenterPanel.add(signUpProcessingButtonPanel, java.awt.BorderLayout.SOUTH);

        signUpProcessingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        signUpProcessingLabel.setText("Signing up for new LongCube account... Please wait.");
        signUpProcessingCenterPanel.add(signUpProcessingLabel, java.awt.BorderLayout.CENTER);

        signUpProcessingPanel.add(signUpProcessingCenterPanel, java.awt.BorderLayout.NORTH);

        mainPanel.add(signUpProcessingPanel, java.awt.BorderLayout.CENTER);

        loginProcessingPanel.setBackground(new java.awt.Color(231, 238, 243));
        loginProcessingPanel.setLayout(new java.awt.BorderLayout());

        loginProcessingCenterPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(50, 1, 1, 1));
        loginProcessingCenterPanel.setOpaque(false);
        loginProcessingCenterPanel.setLayout(new java.awt.BorderLayout(0, 10));

        loginProcessingButtonPanel.setOpaque(false);

        cancelLoginButton.setText("Cancel");
        cancelLoginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelLoginButtonActionPerformed(evt);
            }
        });
        loginProcessingButtonPanel.add(cancelLoginButton);

        loginProcessingCenterPanel.add(loginProcessingButtonPanel, java.awt.BorderLayout.SOUTH);

        loginProcessingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        loginProcessingLabel.setText("Signing into your LongCube account... Please wait.");
        loginProcessingCenterPanel.add(loginProcessingLabel, java.awt.BorderLayout.CENTER);

        loginProcessingPanel.add(loginProcessingCenterPanel, java.awt.BorderLayout.NORTH);

        mainPanel.add(loginProcessingPanel, java.awt.BorderLayout.CENTER);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        // Sizes the frame to its preferred size before showDialog reads getSize() to centre it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Validation and panel switching happen on the event thread; only the server call runs on the
     * new worker. A failed check leaves the form showing with focus on the bad field.
     */
    private void signUpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_signUpButtonActionPerformed
        boolean isFormOK = signUpFormOK();

        if (isFormOK) {
            showSignUpProcessingPanel();
           
            signUpWorker = new SignUpWorker(this);

            signUpWorker.execute();
        }
       
    }//GEN-LAST:event_signUpButtonActionPerformed

    /**
     * Same flow as sign-up: validate, show the wait panel, then start a fresh LoginWorker that
     * calls login() in the background.
     */
    private void loginButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loginButtonActionPerformed
        boolean isFormOK = loginFormOK();

        if (isFormOK) {
            showLoginProcessingPanel();
          
            loginWorker = new LoginWorker(this);

            loginWorker.execute();
        }
        
    }//GEN-LAST:event_loginButtonActionPerformed

    /**
     * Stops and interrupts the running sign-up worker, if any, and returns to the sign-up form. A
     * result that arrives later is still posted by signUp's invokeLater.
     */
    private void cancelSignUpButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelSignUpButtonActionPerformed

        if (signUpWorker != null) {
            signUpWorker.stopWorker();
            signUpWorker.cancel(true);
            signUpWorker = null;
        }

        showSignUpPanel();
    }//GEN-LAST:event_cancelSignUpButtonActionPerformed

    /**
     * Stops and interrupts the running login worker, if any, and returns to the login form with
     * the typed email kept.
     */
    private void cancelLoginButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelLoginButtonActionPerformed
        if (loginWorker != null) {
            loginWorker.stopWorker();
            loginWorker.cancel(true);
            loginWorker = null;
        }
        
        showLoginPanel();
    }//GEN-LAST:event_cancelLoginButtonActionPerformed

    /**
     * Pressing Enter in either sign-up field behaves exactly like clicking Sign Up, validation
     * included.
     */
    private void signUpEmailFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_signUpEmailFieldActionPerformed
        signUpButtonActionPerformed(evt);
    }//GEN-LAST:event_signUpEmailFieldActionPerformed

    private void signUpPasswordFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_signUpPasswordFieldActionPerformed
        signUpButtonActionPerformed(evt);
    }//GEN-LAST:event_signUpPasswordFieldActionPerformed

    /**
     * Pressing Enter in either login field behaves exactly like clicking Log In.
     */
    private void loginEmailFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loginEmailFieldActionPerformed
        loginButtonActionPerformed(evt);
    }//GEN-LAST:event_loginEmailFieldActionPerformed

    private void loginPasswordFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loginPasswordFieldActionPerformed
        loginButtonActionPerformed(evt);
    }//GEN-LAST:event_loginPasswordFieldActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton cancelLoginButton;
    private javax.swing.JButton cancelSignUpButton;
    private javax.swing.JLabel emptyLabel3;
    private javax.swing.JLabel emptyLabel4;
    private javax.swing.JPanel loginBottomPanel;
    private javax.swing.JButton loginButton;
    private javax.swing.JPanel loginCenterPanel;
    private javax.swing.JTextField loginEmailField;
    private javax.swing.JLabel loginEmailLabel;
    private javax.swing.JPanel loginPanel;
    private javax.swing.JPasswordField loginPasswordField;
    private javax.swing.JLabel loginPasswordLabel;
    private javax.swing.JPanel loginProcessingButtonPanel;
    private javax.swing.JPanel loginProcessingCenterPanel;
    private javax.swing.JLabel loginProcessingLabel;
    private javax.swing.JPanel loginProcessingPanel;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel signUpBottomPanel;
    private javax.swing.JButton signUpButton;
    private javax.swing.JPanel signUpCenterPanel;
    private javax.swing.JTextField signUpEmailField;
    private javax.swing.JLabel signUpEmailLabel;
    private javax.swing.JPanel signUpPanel;
    private javax.swing.JPasswordField signUpPasswordField;
    private javax.swing.JLabel signUpPasswordLabel;
    private javax.swing.JPanel signUpProcessingButtonPanel;
    private javax.swing.JPanel signUpProcessingCenterPanel;
    private javax.swing.JLabel signUpProcessingLabel;
    private javax.swing.JPanel signUpProcessingPanel;
    // End of variables declaration//GEN-END:variables

    class SignUpWorker extends SwingWorker<Integer, Integer> {

        private boolean toStop = false;
        /**
         * The dialog to call back into; dropped after the call so the finished worker no longer
         * references the window.
         */
        private LoginSignUpDialog owner;

        public SignUpWorker(LoginSignUpDialog owner) {
            this.owner = owner;
        }

        /**
         * Sets the toStop flag. Cancel and window close call it just before cancel(true).
         */
        protected void stopWorker() {
            toStop = true;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            owner.signUp();
            owner = null;
            return 0;
        }

        @Override
        protected void done() {
        }
    }

    /**
     * Runs login() off the event thread, the same way SignUpWorker runs signUp().
     */
    class LoginWorker extends SwingWorker<Integer, Integer> {

        private boolean toStop = false;
        private LoginSignUpDialog owner;

        public LoginWorker(LoginSignUpDialog owner) {
            this.owner = owner;
        }

        protected void stopWorker() {
            toStop = true;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            owner.login();
            owner = null;
            return 0;
        }

        @Override
        protected void done() {
        }
    }
    
     /**
      * Sets the system look and feel and an optional default font on the calling thread, then
      * creates or reuses the window on the event thread, centres it and shows the requested form.
      */
     private static void showDialog(final boolean toShowLoginDialog, final String account) {
         
         try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The default font is applied only when the message "set_default_font" is "true" in any
        // letter case.
        if (Messages.getMessage("set_default_font").equalsIgnoreCase("true")) {
            String fontName = Messages.getMessage("default_font_name");
            
            if (!AppConfig.isFontAvailable(fontName)) {
                // Falls back to the logical "Dialog" font when the configured font is not
                // installed.
                fontName = "Dialog";
            }
            
            // Used when "default_font_size" is not a valid integer; 11 still passes the size > 10
            // check below.
            int fontSize = 11;
            
            try {
                fontSize = Integer.parseInt(Messages.getMessage("default_font_size"));
            } catch (NumberFormatException ex) {
            }
            
            // Names of two characters or fewer, and sizes of 10 or less, leave the default font
            // unchanged; e.g. size "12" is applied but "10" is not.
            if (fontName.length() > 2 && fontSize > 10) {
                AppConfig.applyDefaultFont(new Font(fontName, Font.PLAIN, fontSize));
            }
        }
        
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (_instance == null) {
                    _instance = new LoginSignUpDialog();
                    // The account is filled in only when a new window is created. A window that is
                    // already open keeps whatever the user has typed.
                    _instance.setLoginAccount(account);
                }
        
                Dimension size = _instance.getSize();
                Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                // Centres the frame on the screen; e.g. a 1920 by 1080 screen and a 710 by 490
                // frame give x = 605 and y = 295.
                int x = (screenSize.width - size.width) / 2;
                int y = (screenSize.height - size.height) / 2;
                _instance.setLocation(x, y);
        
                // Choosing the form after creation overrides the sign-up view selected by the
                // constructor, and also brings an already-open window to the requested form.
                if (toShowLoginDialog) {
                    _instance.showLoginPanel();
                } else {
                    _instance.showSignUpPanel();
                }
        
                _instance.setVisible(true);
            }
        });
    }
     
     /**
      * Opens the window on the sign-up form with no account pre-filled.
      */
     public static void showSignUpDialog() {
          showDialog(false, "");
     }
     
     /**
      * Opens the window on the login form, pre-filling the email with the given account only if
      * the window is newly created.
      */
     public static void showLoginDialog(String account) {
         showDialog(true, account);
     }


}
