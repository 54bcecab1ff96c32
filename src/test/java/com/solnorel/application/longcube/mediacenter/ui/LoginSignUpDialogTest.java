package com.solnorel.application.longcube.mediacenter.ui;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.stubs.CloudApiServer;
import com.solnorel.ui.LinkLabel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-up, login and logout through the dialog and the control center, against the cloud stand-in. */
class LoginSignUpDialogTest {

    static {
        TestHosts.init();
    }

    /**
     * startCloud replaces this whenever the server is started again, so stop reaches the latest
     * one.
     */
    static CloudApiServer cloud;

    @BeforeAll
    static void start() throws Exception {
        startCloud();
        TestHosts.startService();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    @AfterEach
    void close() {
        disposeAll();
        MediaCenterMain.logout();
    }

    /** Fills the form showing in the dialog and presses its button. */
    static void submit(LoginSignUpDialog dialog, String email, String password, String button) {
        runOnEdt(() -> {
            // getClass() == JTextField.class rules out JPasswordField and other subclasses, and
            // isShowing picks the field of the form now on screen.
            find(dialog, JTextField.class, f -> f.getClass() == JTextField.class && f.isShowing()).setText(email);
            find(dialog, JPasswordField.class, JPasswordField::isShowing).setText(password);
        });
        JButton pressed = onEdt(() -> find(dialog, JButton.class, b -> b.isShowing() && b.getText().equals(button)));
        // The click goes through later instead of running to completion here, so the test can go
        // on to answerMessage while a message the click opened is showing.
        later(pressed::doClick);
    }

    static void clickLink(LinkLabel link) {
        runOnEdt(() -> {
            // Each mouse listener of the link gets entered, pressed and released in that order,
            // with the link as source and button 1.
            for (MouseListener l : link.getMouseListeners()) {
                for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                    MouseEvent e = new MouseEvent(link, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
                    if (id == MouseEvent.MOUSE_ENTERED) {
                        l.mouseEntered(e);
                    } else if (id == MouseEvent.MOUSE_PRESSED) {
                        l.mousePressed(e);
                    } else {
                        l.mouseReleased(e);
                    }
                }
            }
        });
    }

    /** Follows the link of the showing text whose target is http://KEY, as a click on it does. */
    static void followLink(LoginSignUpDialog dialog, String key) throws Exception {
        URL url = new URL("http://" + key);
        runOnEdt(() -> {
            // The pane is found by the quoted URL in its text, so only the showing text that holds
            // that exact target is used.
            JEditorPane pane = find(dialog, JEditorPane.class, p -> p.isShowing() && p.getText().contains("\"" + url + "\""));
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, url));
        });
    }

    static MediaCenterMainFrame signUp(String email, String password) {
        MediaCenterMain.showSignUpDialog();
        LoginSignUpDialog dialog = awaitWindow(LoginSignUpDialog.class);
        submit(dialog, email, password, "Sign up");
        MediaCenterMainFrame frame = awaitWindow(MediaCenterMainFrame.class);
        // Returns only once the dialog has stopped showing, so callers deal with the frame alone.
        await("the dialog to close", () -> !dialog.isShowing());
        return frame;
    }

    @Test
    void signsUpLogsOutAndLogsInAgain() {
        MediaCenterMainFrame frame = signUp(" Ann@Example.com", "secret-pw1");
        // The leading space and capitals typed at sign-up are gone from both the stored address
        // and last_login_account.
        assertEquals("ann@example.com", MediaCenterMain.getUserStore().getUsers()[0].getEmail());
        assertEquals("ann@example.com", MediaCenterMain.getConfigEntry("last_login_account"));
        assertNotNull(find(frame, JLabel.class, l -> "ann@example.com".equals(l.getText())));

        clickLink(find(frame, LinkLabel.class, l -> l.getText().contains("Log out")));
        assertEquals("Do you really want to sign out your LongCube account?", answerMessage());
        LoginSignUpDialog dialog = awaitWindow(LoginSignUpDialog.class);
        assertEquals(0, MediaCenterMain.getUserStore().getUsers().length);
        assertEquals("LongCube - Log in", dialog.getTitle());

        submit(dialog, "ann@example.com", "wrong-password", "Log in");
        assertEquals("Email or password is invalid.", answerMessage());
        submit(dialog, "ann@example.com", "secret-pw1", "Log in");
        awaitWindow(MediaCenterMainFrame.class);
        assertEquals("ann@example.com", MediaCenterMain.getUserStore().getUsers()[0].getEmail());
    }

    @Test
    void signUpChecksTheFormAndReportsTheServersAnswers() throws Exception {
        MediaCenterMain.showSignUpDialog();
        LoginSignUpDialog dialog = awaitWindow(LoginSignUpDialog.class);
        followLink(dialog, "show_login_panel");
        assertEquals("LongCube - Log in", dialog.getTitle());
        followLink(dialog, "show_signup_panel");
        assertEquals("LongCube - Sign up", dialog.getTitle());
        // Each bad form gets its own message: a blank address, one without @, a five-letter
        // password, then an unticked licence box.
        submit(dialog, " ", "secret-pw1", "Sign up");
        assertEquals("Email cannot be empty.", answerMessage());
        submit(dialog, "bob.example.com", "secret-pw1", "Sign up");
        assertEquals("Email format is invalid.", answerMessage());
        submit(dialog, "bob@example.com", "short", "Sign up");
        assertEquals("Password must contain at least 8 characters.", answerMessage());
        runOnEdt(() -> find(dialog, JCheckBox.class, c -> true).setSelected(false));
        submit(dialog, "bob@example.com", "secret-pw1", "Sign up");
        assertTrue(answerMessage().startsWith("You need to read and agree to the End User License Agreement."));
        runOnEdt(() -> find(dialog, JCheckBox.class, c -> true).setSelected(true));

        submit(dialog, "bob@example.com", "secret-pw1", "Sign up");
        awaitWindow(MediaCenterMainFrame.class);
        MediaCenterMain.logout();
        MediaCenterMain.showSignUpDialog();
        LoginSignUpDialog again = awaitWindow(LoginSignUpDialog.class);
        submit(again, "bob@example.com", "other-pw12", "Sign up");
        assertEquals("Email address has already been used.", answerMessage());

        cloud.stop();
        try {
            submit(again, "carl@example.com", "secret-pw1", "Sign up");
            assertEquals("Failed to connect to the LongCube server.", answerMessage());
        } finally {
            startCloud();
        }
        // No user is stored after the refused and the failed sign-ups, since the earlier account
        // was logged out before them.
        assertEquals(0, MediaCenterMain.getUserStore().getUsers().length);
    }

    static void startCloud() {
        try {
            cloud = new CloudApiServer(TestHosts.CLOUD_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
