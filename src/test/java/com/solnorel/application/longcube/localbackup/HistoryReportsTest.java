package com.solnorel.application.longcube.localbackup;

import static com.solnorel.SwingDriver.answerMessage;
import static com.solnorel.SwingDriver.await;
import static com.solnorel.SwingDriver.click;
import static com.solnorel.SwingDriver.awaitWindow;
import static com.solnorel.SwingDriver.find;
import static com.solnorel.SwingDriver.later;
import static com.solnorel.SwingDriver.onEdt;
import static com.solnorel.SwingDriver.runOnEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.SwingDriver;
import com.solnorel.application.longcube.localbackup.diagnosis.BackupDiagnosis;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.service.ProgramProcess;
import com.solnorel.ui.AppContext;
import com.solnorel.ui.DriveChooserDialog;
import com.solnorel.util.ByteStrings;
import com.solnorel.xml.XmlConfig;

/**
 * History, reports and diagnosis of a backup that the backup program ran, started by its main class in a JVM of
 * its own ({@link BackupProgramDriver} does the setup and the backup, then the {@code history} step runs the
 * checks below there); and the encryption key saved to a removable drive and found again in place of the
 * password, through the backup program's own classes.
 */
class HistoryReportsTest {

    private static final String DRIVER = "com.solnorel.application.longcube.localbackup.BackupProgramDriver";

    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() {
        SwingDriver.disposeAll();
    }

    /** A destination of its own, with its own history, as the setup wizard leaves it. */
    private void newDestination() throws Exception {
        LocalBackupMain.setDefaultSettings();
        String id = "test_" + System.nanoTime();
        Files.createDirectories(dir.resolve("drive/LongCube_backup/" + id));
        LocalBackupMain.setStringValue("backup.destination", dir.resolve("drive").toString());
        LocalBackupMain.setStringValue("backup.destination_id", id);
        LocalBackupMain.reloadHistoryLog();
        LocalBackupMain.openStorageFromSettings();
    }

    /** B13, B14: a backup of two files, then the history, the reports and the diagnosis of it. */
    @Test
    @Timeout(240)
    void historyReportsAndDiagnosisOfABackup() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home"));
        Path source = Files.createDirectories(dir.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "a");
        Files.writeString(source.resolve("b.txt"), "b");
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            ProgramProcess.runSteps(home, DRIVER, 150, "wizard:" + Files.createDirectories(dir.resolve("drive")) + ":secret-12",
                "backup:no-usb", "backup:select:" + source, "backup:now", "history:" + source, "close");
        }
    }

    /** The checks of {@link #historyReportsAndDiagnosisOfABackup()}, in the backup program after its backup of
     * {@code source}. */
    static void inTheProgram(Path source) throws Exception {
        diagnosis();
        latestReport();
        historyTab(source);
    }

    /** B14: with the diagnosis set to run with every backup (as the Backup options page saves "Always"), the
     * next backup runs it, and its report opens; a drive that is gone fails it. */
    private static void diagnosis() throws Exception {
        LocalBackupMain.setStringValue("backup.diagnostics.interval", "ALWAYS");
        RestoreTest.Program.backUp();
        BackupLogEntry[] entries = LocalBackupMain.getHistoryLog().getEntries();
        BackupLogEntry diagnosis = entries[entries.length - 1];
        assertEquals(3, diagnosis.getType());
        assertEquals(2, diagnosis.getOutcome(), diagnosis.getRemark());

        later(() -> LocalBackupMain.openBackupReport(diagnosis));
        BackupDiagnosisFrame report = awaitWindow(BackupDiagnosisFrame.class);
        assertEquals(LocalizedStrings.localize("system_diagnosis_completed_successfully"),
            onEdt(() -> report.statusLabel.getText()));
        runOnEdt(report::dispose);

        // the drive is gone
        File drive = new File(LocalBackupMain.getBackupDestination());
        File away = new File(drive.getPath() + "-away");
        assertTrue(drive.renameTo(away));
        BackupDiagnosis.runDiagnosis();
        assertTrue(away.renameTo(drive));
        entries = LocalBackupMain.getHistoryLog().getEntries();
        assertEquals(3, entries[entries.length - 1].getOutcome());
        assertEquals(LocalizedStrings.localize("Backup_storage_is_not_connected_"), entries[entries.length - 1].getRemark());
    }

    /** Reports: the latest backup report is the second backup's (the diagnoses come after it); closed with the
     * window's X, it opens again when asked. */
    private static void latestReport() {
        BackupLogEntry backup = LocalBackupMain.getHistoryLog().getEntries()[1];
        later(LocalBackupMain::showLatestBackupReport);
        BackupReportFrame report = awaitWindow(BackupReportFrame.class);
        assertEquals(backup.getRemark(), onEdt(() -> report.reportArea.getText()).trim());
        runOnEdt(() -> report.dispatchEvent(new WindowEvent(report, WindowEvent.WINDOW_CLOSING)));
        await("the report to close", () -> !report.isDisplayable());

        later(() -> LocalBackupMain.openBackupReport(backup));
        BackupReportFrame again = awaitWindow(BackupReportFrame.class);
        click(again.closeButton);
    }

    /** B13: the History tab lists the entries, shows a new one after Refresh, opens a report with Enter, exports
     * the list, clears it. */
    private static void historyTab(Path source) {
        ControlCenterFrame frame = LocalBackupMain.getMainWindow();
        runOnEdt(frame::showHistoryPanel);
        HistoryPanel history = onEdt(() -> find(frame.getContentPane(), HistoryPanel.class, p -> p.isShowing()));
        JTable table = onEdt(() -> find(history, JTable.class, t -> true));
        assertEquals(4, (int) onEdt(table::getRowCount));

        BackupDiagnosis.runDiagnosis();
        click(history.refreshButton);
        assertEquals(5, (int) onEdt(table::getRowCount));

        // Enter on the first backup's row (the oldest, the last) opens its report, with the files it backed up
        runOnEdt(() -> {
            table.setRowSelectionInterval(4, 4);
            history.openSelectedRowOnEnter(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        BackupReportFrame report = awaitWindow(BackupReportFrame.class);
        String[] lines = onEdt(() -> report.reportArea.getText()).trim().split("\n");
        String[] wanted = {LocalBackupMain.getHistoryLog().getEntries()[0].getRemark(), "",
            source.resolve("a.txt").toString(), source.resolve("b.txt").toString()};
        Arrays.sort(lines);
        Arrays.sort(wanted);
        assertArrayEquals(wanted, lines);
        assertEquals(LocalizedStrings.localize("backup_complete"), onEdt(() -> report.statusValueLabel.getText()));
        click(report.closeButton);

        // export to a file of the history's own format, holding every entry
        File export = new File(System.getProperty("user.home"), "history.xml");
        later(history.exportButton::doClick);
        JFileChooser chooser = AppContext.getFileChooser();
        await("the export dialog", chooser::isShowing);
        runOnEdt(() -> {
            chooser.setSelectedFile(new File(export.getParentFile(), "history"));
            chooser.approveSelection();
        });
        await("the export", export::exists);
        XmlConfig exported = new XmlConfig("log", export.getPath());
        assertEquals(5, exported.getSections("log").length);
        for (BackupLogEntry entry : LocalBackupMain.getHistoryLog().getEntries()) {
            assertEquals(entry.getRemark(), exported.getString("log." + entry.getKey() + ".remark"));
        }

        // clear, after a yes
        later(history.clearButton::doClick);
        answerMessage();
        await("an empty history", () -> table.getRowCount() == 0);
        assertEquals(0, LocalBackupMain.getHistoryLog().getEntries().length);
    }

    /** B9: the key saved to a removable drive is found again by the password dialog, in place of the password;
     * a key file of another backup is not taken. */
    @Test
    void keySavedToUsbDriveReplacesThePassword() throws Exception {
        TestHosts.init();
        File usb = new File("/media/longcube-test-" + System.nanoTime());
        assertTrue(usb.mkdirs(), "a stand-in USB drive under /media");
        String drives = System.getProperty("longcube.drives");
        System.setProperty("longcube.drives", usb.getPath());
        try {
            newDestination();
            LocalBackupMain.storeNewPassword("secret-12".toCharArray());
            byte[] key = LocalBackupMain.getSecurityKey();
            byte[] verification = ByteStrings.parseBytes(LocalBackupMain.getStringValue("backup.security.verification"));

            // Save: the password first, then the drive
            later(BackupKeyStore::saveKeyToUsb);
            PasswordDialog password = awaitWindow(PasswordDialog.class);
            runOnEdt(() -> {
                find(password.getContentPane(), JPasswordField.class, f -> true).setText("secret-12");
                password.onOk(null);
            });
            DriveChooserDialog chooser = awaitWindow(DriveChooserDialog.class);
            await("the drive listed", () -> selectable(chooser, usb));
            runOnEdt(() -> {
                find(chooser.getContentPane(), AbstractButton.class,
                    b -> b.getText().equals(com.solnorel.ui.Messages.getString("OK"))).doClick();
            });
            assertTrue(answerMessage().contains(usb.getPath()));
            File keyFile = new File(usb, ".LongCube_backup_key/" + LocalBackupMain.getBackupDestinationId() + "_key");
            assertTrue(keyFile.isFile());

            // another backup's key on the same drive is passed over
            Files.write(new File(usb, ".LongCube_backup_key/other_key").toPath(), new byte[32]);
            assertArrayEquals(key, BackupKeyStore.findMatchingKey(verification));
            assertNull(BackupKeyStore.findMatchingKey(new byte[] {1, 2, 3, 4}));

            // the key kept on this computer is lost: the password dialog loads it from the drive
            LocalBackupMain.setStringValue("backup.security.key", "");
            later(() -> LocalBackupMain.getSecurityKey());
            PasswordDialog prompt = awaitWindow(PasswordDialog.class);
            runOnEdt(() -> {
                for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                    prompt.loadKeyButton.dispatchEvent(new MouseEvent(prompt.loadKeyButton, id, 0, 0, 2, 2, 1, false,
                        MouseEvent.BUTTON1));
                }
            });
            answerMessage();
            await("the key stored again", () -> LocalBackupMain.getStringValue("backup.security.key").length() > 0);
            assertArrayEquals(key, LocalBackupMain.getSecurityKey());
        } finally {
            if (drives == null) {
                System.clearProperty("longcube.drives");
            } else {
                System.setProperty("longcube.drives", drives);
            }
            for (File f : new File(usb, ".LongCube_backup_key").listFiles()) {
                f.delete();
            }
            new File(usb, ".LongCube_backup_key").delete();
            usb.delete();
        }
    }

    private static boolean selectable(DriveChooserDialog chooser, File drive) {
        chooser.selectDrive(drive);
        return drive.equals(chooser.getSelectedFile());
    }
}
