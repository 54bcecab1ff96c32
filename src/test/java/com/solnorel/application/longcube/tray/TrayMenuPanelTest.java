/*
 * Drives the tray menu panel on the event thread and checks what it opens and what it sends,
 * against a cloud account server started once for the class and the service that TestHosts starts.
 * Each test gets a new panel tied to the tray singleton's IPC thread. After each test every window
 * is disposed and MediaCenterMain.logout is called. The first test goes from having no account to
 * the signed-in frame, relays status lines from the service and opens the update dialog from the
 * gear menu. The other two check the notification setting and the backup buttons.
 */
package com.solnorel.application.longcube.tray;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.mediacenter.ui.LoginSignUpDialog;
import com.solnorel.application.longcube.mediacenter.ui.MediaCenterMainFrame;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.application.longcube.update.UpdateDialog;
import com.solnorel.stubs.CloudApiServer;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tray menu and the control center it opens, with the tray connected to a service socket. */
class TrayMenuPanelTest {

    static {
        // Runs when the class loads, so it runs before start and before every test.
        TestHosts.init();
    }

    /**
     * Shared by all tests of the class: it is created once in start and stopped once in stop.
     */
    static CloudApiServer cloud;
    TrayMenuPanel menu;

    @BeforeAll
    static void start() throws Exception {
        cloud = new CloudApiServer(TestHosts.CLOUD_PORT);
        TestHosts.startService();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    @BeforeEach
    void open() {
        BackupTrayManager tray = BackupTrayManager.getInstance();
        // Built on the event thread with a new parent dialog each time, so each test starts from
        // its own panel object.
        menu = onEdt(() -> new TrayMenuPanel(new JDialog(), tray.ipcThread));
    }

    @AfterEach
    void close() {
        disposeAll();
        MediaCenterMain.logout();
    }

    /**
     * Searches every window that is showing rather than one container, and returns the first match
     * or null. Hidden windows are skipped, so a disposed dialog is never matched. The gear's menu
     * item is looked for this way instead of inside the frame.
     */
    private static <T extends java.awt.Component> T findAnywhere(Class<T> type, java.util.function.Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? find((Container) w, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void showControlCenterAsksForAnAccountThenShowsItWithTheStatus() {
        click(menu.showControlCenterButton);
        // With no account yet, the button opens the sign-in dialog instead of the frame.
        awaitWindow(LoginSignUpDialog.class);
        disposeAll();

        // Signs up directly through WebClient against the cloud server instead of filling in the
        // dialog.
        new WebClient().signUp("fay@example.com", "hash-4");
        BackupTrayManager.getInstance().refreshAccountUI(); // as the dialog does after signing up
        click(menu.showControlCenterButton);
        MediaCenterMainFrame frame = awaitWindow(MediaCenterMainFrame.class);
        assertNotNull(onEdt(() -> find(frame, JLabel.class, l -> "fay@example.com".equals(l.getText()))));

        // One saved file gives the singular wording in the frame's status label.
        BackupTrayManager.notifyFileSaved("a.jpg");
        JLabel status = onEdt(() -> find(frame, JLabel.class, l -> "1 file was saved to your LongCube folder.".equals(l.getText())));
        assertNotNull(status);
        // These lines reach the tray over the service socket, so the label is polled with await
        // rather than read at once. Afterwards the tray's status holds the number from the STATUS
        // line.
        TestHosts.sendTo("BACKUP_TRAY", "STATUS 3");
        TestHosts.sendTo("BACKUP_TRAY", "STATUS_MESSAGE Backing up 12 files");
        await("the service's status", () -> status.getText().equals("Backing up 12 files"));
        assertEquals(3, BackupTrayManager.getInstance().getStatus());

        // The gear is the label that has an icon and at least one mouse listener.
        JLabel gear = onEdt(() -> find(frame, JLabel.class, l -> l.getIcon() != null && l.getMouseListeners().length > 0));
        runOnEdt(() -> {
            // Calls mousePressed on each listener directly, on the event thread, with button 1,
            // one click and no popup trigger, instead of making a real mouse click.
            for (MouseListener l : gear.getMouseListeners()) {
                l.mousePressed(new MouseEvent(gear, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            }
        });
        JMenuItem check = onEdt(() -> findAnywhere(JMenuItem.class, i -> "Check for new version".equals(i.getText())));
        click(check);
        awaitWindow(UpdateDialog.class);
    }

    @Test
    void notificationToggleIsKeptInTheSettings() {
        // Takes the first check box in the panel, because the predicate accepts any.
        JCheckBox toggle = onEdt(() -> find(menu, JCheckBox.class, c -> true));
        assertTrue(toggle.isSelected());
        click(toggle);
        // A click stores the new state as the text true or false under
        // show_file_transfer_notification; after the first click the static flag is checked as
        // well.
        assertEquals("false", MediaCenterMain.getConfigEntry("show_file_transfer_notification"));
        assertFalse(BackupTrayManager.isShowFileTransferNotification());
        click(toggle);
        assertEquals("true", MediaCenterMain.getConfigEntry("show_file_transfer_notification"));
    }

    @Test
    void backupButtonsFollowTheStatusAndRelayToTheService() {
        // updateButtons is called directly with status numbers: with 2 only stop is enabled, and
        // with 0 only start is enabled.
        runOnEdt(() -> menu.updateButtons(2));
        assertFalse(menu.startBackupButton.isEnabled());
        assertTrue(menu.stopBackupButton.isEnabled());
        click(menu.stopBackupButton);
        runOnEdt(() -> menu.updateButtons(0));
        assertTrue(menu.startBackupButton.isEnabled());
        assertFalse(menu.stopBackupButton.isEnabled());
        click(menu.startBackupButton);
        click(menu.openBackupCenterButton);
        // containsAll ignores order and any other lines the service received. await is needed
        // because the commands reach the service over the socket.
        await("the commands at the service", () -> TestHosts.SERVICE_LINES.containsAll(
                java.util.List.of("STOP_LOCAL_BACKUP", "START_LOCAL_BACKUP", "SHOW_LOCAL_BACKUP_CENTER")));
    }
}
