/*
 * Runs update checks against an UpdateServer that reports a chosen latest version on
 * TestHosts.UPDATE_PORT, then reads the UpdateDialog that appears. In the manual cases tested, a
 * dialog appears whether the version is newer, the same, or the server is down. A silent check
 * shows a dialog only for a newer version. The server is stopped and every window disposed after
 * each test.
 */
package com.solnorel.application.longcube.update;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.stubs.UpdateServer;

import java.awt.Window;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The update check against the update server stand-in, as the control center and the start run it. */
class UpdateCheckTest {

    static {
        TestHosts.init();
    }

    UpdateServer server;

    @AfterEach
    void close() {
        // The test with no server never sets this field, so it can be null here.
        if (server != null) {
            server.stop();
        }
        disposeAll();
    }

    /**
     * The server must be listening before startUpdateCheck runs. The helper only waits for the
     * dialog to appear, so callers use await until the title shows the result.
     */
    private UpdateDialog check(String latestVersion, boolean silent) throws Exception {
        server = new UpdateServer(latestVersion, TestHosts.UPDATE_PORT);
        AppConfig.startUpdateCheck(silent);
        return awaitWindow(UpdateDialog.class);
    }

    @Test
    void manualCheckOffersTheNewerVersionOrSaysThereIsNone() throws Exception {
        UpdateDialog dialog = check("3.1.0", false);
        await("the new version", () -> dialog.titleLabel.getText().equals("New Version Available"));
        assertEquals("You can download and install LongCube 3.1.0 now!", dialog.messageLabel.getText());
        assertTrue(dialog.downloadButton.isVisible());
        // The download URL the checker keeps points at the test server's port and names the
        // reported version, 3.1.0 here.
        assertEquals("http://127.0.0.1:" + TestHosts.UPDATE_PORT + "/download/LongCube-3.1.0.exe", UpdateChecker.getDownloadUrl());
        runOnEdt(dialog::dispose);
        // Stopped before the next check, which starts a new server on the same port.
        server.stop();

        UpdateDialog none = check(AppConfig.getVersion(), false);
        await("no updates", () -> none.titleLabel.getText().equals("No Updates Available"));
        assertTrue(none.closeButton.isVisible());
        assertFalse(none.downloadButton.isVisible());
    }

    @Test
    void silentCheckShowsADialogOnlyForANewerVersion() throws Exception {
        server = new UpdateServer("2.9.9", TestHosts.UPDATE_PORT);
        // The thread is started and joined directly, so after join the check has finished and the
        // absence of a dialog can be asserted at once.
        UpdateCheckThread thread = new UpdateCheckThread(true);
        thread.start();
        thread.join();
        assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof UpdateDialog && w.isShowing())));
        server.stop();

        UpdateDialog dialog = check("3.1.0", true);
        await("the new version", () -> dialog.titleLabel.getText().equals("New Version Available"));
    }

    @Test
    void manualCheckWithTheServerDownSaysThereIsNoUpdate() {
        // No UpdateServer is running here. The unreachable server is reported with the same title
        // as when there is no newer version.
        AppConfig.startUpdateCheck(false);
        UpdateDialog dialog = awaitWindow(UpdateDialog.class);
        await("no updates", () -> dialog.titleLabel.getText().equals("No Updates Available"));
    }
}
