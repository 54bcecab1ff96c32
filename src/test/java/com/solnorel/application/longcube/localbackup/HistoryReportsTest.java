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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.SwingDriver;
import com.solnorel.application.longcube.localbackup.diagnosis.BackupDiagnosis;
import com.solnorel.application.longcube.localbackup.log.BackupLogEntry;
import com.solnorel.application.longcube.localbackup.storage.StorageBackend;
import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.ui.DriveChooserDialog;
import com.solnorel.util.ByteStrings;
import com.solnorel.xml.XmlConfig;

/**
 * History, reports, diagnosis and the encryption key on a USB drive, through the backup program's own
 * classes: the History tab of the control center, the report windows, the diagnosis that a backup runs, and
 * the key saved to a removable drive and found again in place of the password.
 */
class HistoryReportsTest {

    static {
        TestHosts.init();
    }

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

    /** A backup of the given files, recorded and logged as the backup task records and logs one. */
    private static BackupLogEntry backup(long begin, String remark, File... files) {
        StorageBackend storage = LocalBackupMain.getStorage();
        long id = LocalBackupMain.nextBackupId();
        BackupLogEntry entry = new BackupLogEntry("Backup", 1, "Backup", begin, -1L, 1, "", id);
        LocalBackupMain.getHistoryLog().addEntry(entry);
        storage.getSession().insertRecord(id, begin);
        LocalBackupDatabase record = new LocalBackupDatabase(storage, id);
        for (File file : files) {
            record.addFileBlocks(file, file.lastModified(), file.length(), "d" + id, new String[] {"d" + id},
                new long[] {file.length()});
        }
        storage.getSession().refresh();
        entry.setEndTime(begin + 2000);
        entry.setOutcome(2);
        entry.setRemark(remark);
        LocalBackupMain.getHistoryLog().updateEntry(entry);
        return entry;
    }

    /** B13: the History tab lists both backups, opens a report with Enter, exports the list, clears it. */
    @Test
    void historyTabShowsOpensExportsAndClears() throws Exception {
        newDestination();
        Files.createDirectories(dir.resolve("docs"));
        File a = Files.writeString(dir.resolve("docs/a.txt"), "a").toFile();
        File b = Files.writeString(dir.resolve("docs/b.txt"), "b").toFile();
        backup(1000000L, "Backed up: 2 files", a, b);
        backup(2000000L, "Backed up: 1 file", b);

        ControlCenterFrame frame = onEdt(() -> LocalBackupMain.getMainWindow());
        runOnEdt(frame::showHistoryPanel);
        HistoryPanel history = onEdt(() -> find(frame.getContentPane(), HistoryPanel.class, p -> p.isShowing()));
        JTable table = onEdt(() -> find(history, JTable.class, t -> true));
        assertEquals(2, (int) onEdt(table::getRowCount));

        // a third entry shows after Refresh
        backup(3000000L, "Backed up: 0 files");
        click(history.refreshButton);
        assertEquals(3, (int) onEdt(table::getRowCount));

        // Enter on a row opens its report, with the files of that backup (the newest row is the first)
        // (the files in any order)
        String[] expected = {"Backed up: 0 files", "Backed up: 1 file\n\n" + b.getPath(),
            "Backed up: 2 files\n\n" + a.getPath() + "\n" + b.getPath()};
        for (int row = 0; row < 3; row++) {
            int shown = row;
            runOnEdt(() -> {
                table.setRowSelectionInterval(shown, shown);
                history.openSelectedRowOnEnter(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            });
            BackupReportFrame report = awaitWindow(BackupReportFrame.class);
            String[] lines = onEdt(() -> report.reportArea.getText()).trim().split("\n");
            String[] wanted = expected[row].split("\n");
            Arrays.sort(lines);
            Arrays.sort(wanted);
            assertArrayEquals(wanted, lines);
            assertEquals(LocalizedStrings.localize("backup_complete"), onEdt(() -> report.statusValueLabel.getText()));
            click(report.closeButton);
        }

        // export to a file of the history's own format, holding every entry
        File export = dir.resolve("history.xml").toFile();
        later(history.exportButton::doClick);
        JFileChooser chooser = onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JFileChooser c = find((JDialog) w, JFileChooser.class, x -> true);
                    if (c != null) {
                        return c;
                    }
                }
            }
            return null;
        });
        assertNotNull(chooser, "the export dialog");
        runOnEdt(() -> {
            chooser.setSelectedFile(new File(dir.toFile(), "history"));
            chooser.approveSelection();
        });
        await("the export", export::exists);
        XmlConfig exported = new XmlConfig("log", export.getPath());
        String[] keys = exported.getSections("log");
        assertEquals(3, keys.length);
        for (BackupLogEntry entry : LocalBackupMain.getHistoryLog().getEntries()) {
            assertEquals(entry.getRemark(), exported.getString("log." + entry.getKey() + ".remark"));
        }

        // clear, after a yes
        later(history.clearButton::doClick);
        answerMessage();
        await("an empty history", () -> table.getRowCount() == 0);
        assertEquals(0, LocalBackupMain.getHistoryLog().getEntries().length);
    }

    /** Reports: the latest backup report opens; closed with the window's X, it opens again when asked. */
    @Test
    void latestReportOpensAgainAfterItsWindowIsClosed() throws Exception {
        newDestination();
        backup(1000000L, "first");
        BackupLogEntry latest = backup(2000000L, "second");
        LocalBackupMain.getHistoryLog().addEntry(new BackupLogEntry("Restore", 2, "Restore", 3000000L, 3001000L, 2, "restored"));

        later(LocalBackupMain::showLatestBackupReport);
        BackupReportFrame report = awaitWindow(BackupReportFrame.class);
        assertEquals("second", onEdt(() -> report.reportArea.getText()).trim());
        runOnEdt(() -> report.dispatchEvent(new WindowEvent(report, WindowEvent.WINDOW_CLOSING)));
        await("the report to close", () -> !report.isDisplayable());

        later(() -> LocalBackupMain.openBackupReport(latest));
        awaitWindow(BackupReportFrame.class);
    }

    /** B14: a diagnosis writes its entry, whose report opens from the history; a drive that is gone fails it. */
    @Test
    void diagnosisWritesItsReport() throws Exception {
        newDestination();
        BackupDiagnosis.runDiagnosis();
        BackupLogEntry[] entries = LocalBackupMain.getHistoryLog().getEntries();
        BackupLogEntry diagnosis = entries[entries.length - 1];
        assertEquals(3, diagnosis.getType());
        assertEquals(2, diagnosis.getOutcome(), diagnosis.getRemark());

        later(() -> LocalBackupMain.openBackupReport(diagnosis));
        BackupDiagnosisFrame report = awaitWindow(BackupDiagnosisFrame.class);
        assertEquals(LocalizedStrings.localize("system_diagnosis_completed_successfully"),
            onEdt(() -> report.statusLabel.getText()));

        // the drive is gone
        Files.delete(dir.resolve("drive/LongCube_backup/" + LocalBackupMain.getBackupDestinationId()));
        BackupDiagnosis.runDiagnosis();
        entries = LocalBackupMain.getHistoryLog().getEntries();
        assertEquals(3, entries[entries.length - 1].getOutcome());
        assertEquals(LocalizedStrings.localize("Backup_storage_is_not_connected_"), entries[entries.length - 1].getRemark());
    }

    /** B9: the key saved to a removable drive is found again by the password dialog, in place of the password;
     * a key file of another backup is not taken. */
    @Test
    void keySavedToUsbDriveReplacesThePassword() throws Exception {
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
