package com.solnorel.application.longcube.localbackup;

import static com.solnorel.SwingDriver.await;
import static com.solnorel.SwingDriver.awaitPane;
import static com.solnorel.SwingDriver.awaitWindow;
import static com.solnorel.SwingDriver.click;
import static com.solnorel.SwingDriver.find;
import static com.solnorel.SwingDriver.later;
import static com.solnorel.SwingDriver.onEdt;
import static com.solnorel.SwingDriver.runOnEdt;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSlider;

import com.solnorel.application.longcube.localbackup.backup.BackupTask;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.service.ProgramProcess;
import com.solnorel.ui.Action;

/**
 * The backing-up steps of {@link BackupProgramDriver} ({@code backup:<step>:<argument>}), run in the backup
 * program's JVM: what a user does to back up now, stop, snooze, background, and answer the password prompt, and
 * what the service and the tray do to start and stop a backup.
 */
final class BackupRunSteps {

    private BackupRunSteps() {
    }

    static void run(String step, String argument) throws Exception {
        switch (step) {
            case "no-usb":
                // the first view after the setup offers to save the key to a USB drive: not now
                answerQuestion("do_you_want_to_save_data_encryption_key_to_usb_flash_drive", JOptionPane.NO_OPTION);
                break;
            case "select":
                // tick a folder in the file list of the selection page (FileListPane), then OK
                File[] ticked = {new File(argument)};
                runOnEdt(() -> {
                    // The tick is set in the model directly, on the event thread, rather than by
                    // clicking in the list.
                    LocalBackupMain.setFilesStatus(ticked[0].getParentFile(), ticked, 2);
                    LocalBackupMain.getExclusionRules().addIncludeFiles(ticked);
                    LocalBackupMain.clearFileStatusCaches();
                });
                BackupProgramDriver.check(!LocalBackupMain.allRootsUnselected(), "a folder is ticked");
                break;
            case "now":
                expect(backUpNow(), 2);
                finish();
                break;
            case "prompt":
                // the key is no longer held: the backup asks for the password; a wrong one is refused
                LocalBackupMain.setStringValue("backup.security.key", "");
                int before = entries();
                pressBackUpNow();
                PasswordDialog dialog = awaitWindow(PasswordDialog.class);
                JPasswordField field = onEdt(() -> find(dialog.getContentPane(), JPasswordField.class, f -> true));
                runOnEdt(() -> field.setText("wrong password"));
                // Queued, because a wrong password brings up a message box that is answered next.
                later(((JButton) BackupProgramDriver.field(dialog, "okButton"))::doClick);
                answerQuestion("encryption_password_is_incorrect", JOptionPane.OK_OPTION);
                // Still showing after the wrong password, so the right one can be typed into the
                // same field.
                BackupProgramDriver.check(onEdt(dialog::isShowing), "the wrong password is refused");
                runOnEdt(() -> field.setText(argument));
                click((JButton) BackupProgramDriver.field(dialog, "okButton"));
                expect(awaitEntry(before), 2);
                finish();
                break;
            case "stop-snooze":
                // Stop, then "Snooze 1 hour": the backup stops and the next one is an hour away
                before = entries();
                pressBackUpNow();
                awaitRunning();
                BackupProgressPanel panel = onEdt(BackupRunSteps::progressPanel);
                // Slider position 0 gives a 500 ms pause between files and position 4 gives none.
                // The slow speed leaves time to press Stop while the backup still runs.
                speed(panel, 0, 500L); // "Fast computer": the backup slows down
                later(((JButton) BackupProgramDriver.field(panel, "stopButton"))::doClick);
                // A custom option is answered with its button text, not an option constant.
                answerQuestion("please_select_an_option", LocalizedStrings.localize("snooze_1_hour"));
                // Taken after the answer, so allowing 60000 ms (one minute) either side covers the
                // delay.
                long snoozed = System.currentTimeMillis() + 3600000L;
                expect(awaitEntry(before), 5);
                BackupProgramDriver.check(Math.abs(LocalBackupMain.getNextBackupTime() - snoozed) < 60000, "snoozed for an hour: "
                    + LocalBackupMain.getNextBackupTime());
                finish();
                break;
            case "background":
                before = entries();
                pressBackUpNow();
                awaitRunning();
                ControlCenterFrame frame = mainWindow();
                speed(onEdt(BackupRunSteps::progressPanel), 4, 0L); // "Fast backup"
                click((JButton) BackupProgramDriver.field(onEdt(BackupRunSteps::progressPanel), "backgroundButton"));
                BackupProgramDriver.check(!onEdt(frame::isShowing), "the window is hidden");
                expect(awaitEntry(before), 2);
                break;
            case "scheduled-tray-stop":
                // the schedule reaches the service, which starts the backup in this window; the tray stops it
                before = entries();
                LocalBackupMain.scheduleBackupAt(System.currentTimeMillis());
                long end = System.currentTimeMillis() + 60000; // the service looks at the schedule every 10 s
                // Waits up to a minute for the backup task to run.
                while (LocalBackupMain.getBackupTask() == null || !LocalBackupMain.getBackupTask().isRunning()) {
                    BackupProgramDriver.check(System.currentTimeMillis() < end, "the service starts the backup");
                    Thread.sleep(100);
                }
                awaitRunning();
                BackupProgramDriver.check(onEdt(() -> progressPanel() != null), "the window shows the backup");
                speed(onEdt(BackupRunSteps::progressPanel), 0, 500L);
                int port = ProgramProcess.servicePort(Path.of(System.getProperty("user.home")));
                try (ProgramProcess.Client tray = new ProgramProcess.Client(port, "BACKUP_TRAY")) {
                    // The service's first reply to a client naming itself BACKUP_TRAY is "OK".
                    BackupProgramDriver.check("OK".equals(tray.read()), "the service takes the tray");
                    tray.send("STOP_LOCAL_BACKUP");
                    expect(awaitEntry(before), 5);
                }
                // Puts the speed setting back to index 4, the no-pause position, so later backups
                // are not slowed.
                LocalBackupMain.setIntValue("backup.mouse_detector.sleep_time_index", 4); // fast again
                break;
            case "start":
                // start a backup at the slow speed and leave it running
                pressBackUpNow();
                awaitRunning();
                speed(onEdt(BackupRunSteps::progressPanel), 0, 500L);
                break;
            case "hold":
                // stay open until killed: a driver that ends closes the program, which stops the backup cleanly
                Thread.sleep(Long.MAX_VALUE);
                break;
            case "offered":
                // the interrupted backup is offered again at the start; yes starts it
                before = entries();
                answerQuestion("do_you_want_to_restart_backup", JOptionPane.YES_OPTION);
                awaitRunning();
                speed(onEdt(BackupRunSteps::progressPanel), 4, 0L);
                expect(awaitEntry(before), 2);
                finish();
                break;
            case "drive-missing":
                // the destination is gone: the backup fails and leaves the marker the service retries on
                File drive = new File(LocalBackupMain.getBackupDestination());
                File moved = new File(drive.getPath() + "-away");
                // The backup folder is renamed away, so the destination no longer exists.
                BackupProgramDriver.check(drive.renameTo(moved), "the drive is taken away");
                try {
                    expect(backUpNow(), 9);
                    await("the marker", LocalBackupMain::hasStorageInaccessibleMarker); // written after the entry
                    String[] lines = LocalBackupMain.readStorageInaccessibleMarker();
                    BackupProgramDriver.check(lines[0].equals(drive.getPath()) && lines[1].equals(LocalBackupMain.getBackupDestinationId()),
                        "the marker names the drive and the backup");
                } finally {
                    // Renamed back even on failure, so later steps find the destination again.
                    moved.renameTo(drive);
                }
                break;
            default:
                throw new IllegalArgumentException(step);
        }
    }

    private static BackupLogEntry backUpNow() {
        int before = entries();
        pressBackUpNow();
        return awaitEntry(before);
    }

    /** The big "Back up now" button of the Backup summary. */
    private static void pressBackUpNow() {
        ControlCenterFrame frame = mainWindow();
        await("the backup view", () -> frame.getBackupView() != null && frame.getBackupView().isShowing());
        Object button = BackupProgramDriver.field(BackupProgramDriver.field(frame.getBackupView(), "pathInfo"), "backupNowButton");
        // The button's handler is called directly and queued, since the backup may open a dialog
        // that blocks until answered.
        later(() -> ((Action) BackupProgramDriver.field(button, "handler")).actionPerformed());
    }

    /** Moves the speed slider of the progress page; the running backup takes the new pause between files. */
    private static void speed(BackupProgressPanel panel, int value, long sleep) {
        JSlider slider = (JSlider) BackupProgramDriver.field(panel, "sleepSlider");
        runOnEdt(() -> slider.setValue(value));
        // Checked straight after the slider moves, so the running task must take the new pause as
        // the slider changes.
        BackupProgramDriver.check(LocalBackupMain.getBackupTask().getSleepTime() == sleep, "the pause between files: "
            + LocalBackupMain.getBackupTask().getSleepTime());
    }

    /** "Finish" on the progress page, back to the summary. */
    private static void finish() {
        BackupProgressPanel panel = onEdt(BackupRunSteps::progressPanel);
        if (panel != null) { // a stopped backup goes back by itself
            click((JButton) BackupProgramDriver.field(panel, "stopButton"));
        }
        await("the summary", () -> mainWindow().getBackupView() != null && mainWindow().getBackupView().isShowing());
    }

    private static void awaitRunning() {
        await("a running backup", () -> {
            BackupTask task = LocalBackupMain.getBackupTask();
            // Running is not enough: the task's progress state must also have reached 3 or more.
            return task != null && task.isRunning() && task.getProgress().getState() >= 3;
        });
    }

    private static int entries() {
        BackupLogEntry[] all = LocalBackupMain.getHistoryLog().getEntries();
        // A history with no entries array counts as empty.
        return all == null ? 0 : all.length;
    }

    /** Waits until the history has a new backup entry that is finished, and returns it. */
    private static BackupLogEntry awaitEntry(int before) {
        BackupLogEntry[] found = new BackupLogEntry[1];
        // Up to 90 s for the backup to finish.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            BackupLogEntry[] all = LocalBackupMain.getHistoryLog().getEntries();
            if (all != null && all.length > before) {
                for (BackupLogEntry e : all) {
                    // The newest entry is picked by begin time, not by its place in the array.
                    if (found[0] == null || e.getBeginTime() > found[0].getBeginTime()) {
                        found[0] = e;
                    }
                }
                BackupTask task = LocalBackupMain.getBackupTask();
                // An outcome of 1, or a task still running, means the backup is not over yet, so
                // the newest entry is looked up again on the next poll.
                if (found[0].getOutcome() != 1 && (task == null || !task.isRunning())) {
                    return found[0];
                }
                found[0] = null;
            }
            BackupProgramDriver.check(System.currentTimeMillis() < end, "a finished backup in the history");
            com.solnorel.SwingDriver.sleep(100);
        }
    }

    private static void expect(BackupLogEntry entry, int outcome) {
        BackupProgramDriver.check(entry.getType() == 1, "a backup entry");
        BackupProgramDriver.check(entry.getOutcome() == outcome, "outcome " + outcome + ", not " + entry.getOutcome() + ": "
            + entry.getRemark());
    }

    private static BackupProgressPanel progressPanel() {
        ControlCenterFrame frame = mainWindow();
        return find(frame.getContentPane(), BackupProgressPanel.class, p -> p.isShowing());
    }

    private static ControlCenterFrame mainWindow() {
        return LocalBackupMain.getMainWindow();
    }

    private static JOptionPane awaitQuestion(String key) {
        String text = LocalizedStrings.localize(key);
        // String.valueOf lets a null or non-text message be matched too.
        return awaitPane(p -> String.valueOf(p.getMessage()).contains(text));
    }

    private static void answerQuestion(String key, Object option) {
        JOptionPane pane = awaitQuestion(key);
        runOnEdt(() -> pane.setValue(option));
    }

}
