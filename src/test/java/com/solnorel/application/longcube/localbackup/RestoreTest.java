/*
 * Runs the backup program's restore, versions and compare features end to end, each run in a JVM
 * of its own whose main class is Program. Program starts the real program, then takes each later
 * argument as a step, appending an "OK" or "FAIL" line per step to the results file named by the
 * first argument, and stops at the first failure. Runs share state through the home folder and the
 * drive folder, so step order matters: the first run's backup writes the files that the second
 * run's backup changes, and "restore" and "versions" need both backups' dates. The drive-scan test
 * instead runs the restore page inside the test JVM itself.
 */
package com.solnorel.application.longcube.localbackup;

import static com.solnorel.SwingDriver.await;
import static com.solnorel.SwingDriver.awaitPane;
import static com.solnorel.SwingDriver.awaitWindow;
import static com.solnorel.SwingDriver.click;
import static com.solnorel.SwingDriver.find;
import static com.solnorel.SwingDriver.later;
import static com.solnorel.SwingDriver.onEdt;
import static com.solnorel.SwingDriver.runOnEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.application.longcube.diff.DiffDialog;
import com.solnorel.application.longcube.localbackup.options.RestoreDrivePanel;
import com.solnorel.application.longcube.localbackup.options.SetupWizard;
import com.solnorel.application.longcube.service.ProgramProcess;

/**
 * Restore (B10), versions and compare (B11) and a backup drive taken to a new computer (B12, the wizard's
 * "Restore from previous backup"): the backup program started by its main class in a JVM of its own, with
 * {@link Program} doing the user's part.
 */
class RestoreTest {

    /**
     * The "$" form is the nested class's binary name, which a new JVM needs in order to start
     * Program as its main class.
     */
    private static final String PROGRAM = "com.solnorel.application.longcube.localbackup.RestoreTest$Program";
    private static final String PASSWORD = "secret-12";

    /**
     * Per-test folder holding the drive, the source folder, both home folders and the restore
     * targets, so runs of the same test share them.
     */
    @TempDir
    Path dir;

    private void run(Path home, String... steps) throws Exception {
        // The first test's service start has already created the home folder; creating it again
        // here does nothing.
        Files.createDirectories(home);
        ProgramProcess.runSteps(home, PROGRAM, 150, steps);
    }

    /** B10, B11, B12: two backups of a folder; the older date's files, a deleted one included, restored to
     * another folder and the latest to the original place; a file's versions listed, one restored, two
     * compared; then a fresh home folder set up from the same drive with the password restores again. */
    @Test
    @Timeout(240)
    void restoreVersionsAndExistingDrive() throws Exception {
        Path drive = Files.createDirectories(dir.resolve("drive"));
        Path source = Files.createDirectories(dir.resolve("source"));
        Path home = dir.resolve("home");
        try (ProgramProcess service = ProgramProcess.startService(Files.createDirectories(home))) {
            // First run in an empty home: the wizard sets up the drive with the password, "backup"
            // writes the source files and backs them up, and "close" must end the program, since
            // that step fails otherwise.
            run(home, "wizard:" + drive + ":" + PASSWORD, "backup:" + source, "close");
            // Same home, so the program finds its configuration and shows no wizard; the second
            // backup adds the second date that "restore" and "versions" expect.
            run(home, "backup-again:" + source, "restore:" + source, "versions:" + source, "close");
        }
        // A fresh home and a new service stand for a new computer; only the drive folder carries
        // over from the runs above.
        Path newHome = dir.resolve("new-home");
        try (ProgramProcess service = ProgramProcess.startService(Files.createDirectories(newHome))) {
            run(newHome, "existing:" + drive + ":" + PASSWORD, "restore-latest:" + source, "close");
        }
    }

    /** The drive scan of "Restore from previous backup" tells the user when a drive holds no backup, and when
     * the backup's password check file is cut short. */
    @Test
    @Timeout(60)
    void existingDriveWithoutBackupOrPasswordCheck() throws Exception {
        com.solnorel.application.longcube.mediacenter.TestHosts.init();
        Path drive = Files.createDirectories(dir.resolve("empty-drive"));
        RestoreDrivePanel page = onEdt(RestoreDrivePanel::new);
        // Run later so that this thread stays free to answer the message box that the scan shows.
        later(() -> BackupProgramDriver.call(page, "scanBackupFolder", drive.toFile()));
        assertTrue(com.solnorel.SwingDriver.answerMessage().startsWith(
            LocalizedStrings.localize("No_previous_backups_found_in_")));

        // Lays out a backup folder, its computer-name file and a verification file that the scan
        // can find but whose password check it cannot read, so the scan reports that it cannot get
        // the verification information.
        Path backup = Files.createDirectories(drive.resolve("LongCube_backup/pc_1/info"));
        Files.writeString(drive.resolve("LongCube_backup/pc_1_computer_name"), "pc_1\npc\n0\n0\n");
        Files.writeString(backup.resolve("verification"), "iv\nverification\n");
        later(() -> BackupProgramDriver.call(page, "scanBackupFolder", drive.toFile()));
        assertEquals(LocalizedStrings.localize("Unable_to_get_password_verification_informaton_"),
            com.solnorel.SwingDriver.answerMessage());
        // After both failed scans the page must hold no backup.
        assertTrue(!page.isBackupSelected(), "no backup taken");
    }

    /** The backup program with the steps of a user, one result line per step. */
    public static final class Program {

        /**
         * Set once from the first argument and shared by main and report.
         */
        private static Path results;

        public static void main(String[] args) throws Exception {
            results = Path.of(args[0]);
            // The steps run on this thread after the program's main returns, so each step moves
            // its Swing work to the event thread.
            LocalBackupMain.main(new String[0]);
            int code = 0;
            // Index 0 is the results path, so the steps start at 1.
            for (int i = 1; i < args.length; i++) {
                try {
                    step(args[i]);
                    report("OK " + args[i]);
                } catch (Throwable t) {
                    StringWriter trace = new StringWriter();
                    t.printStackTrace(new PrintWriter(trace));
                    // The whole stack trace goes into the result line so the parent can show why
                    // the step failed.
                    report("FAIL " + args[i] + ": " + trace);
                    code = 1;
                    // Later steps depend on earlier ones, so the first failure ends the run, and
                    // the exit code becomes 1.
                    break;
                }
            }
            // An explicit exit is needed because open windows and the event thread would otherwise
            // keep the JVM alive.
            System.exit(code);
        }

        private static void report(String line) throws IOException {
            // Each line is written and appended on its own, with the file created by the first
            // one, so the results are readable while the program is still running.
            Files.writeString(results, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        }

        private static void step(String step) throws Exception {
            // Limit 3 keeps anything after the second colon whole, e.g. "existing:/d:secret-12"
            // splits into "existing", "/d" and "secret-12".
            String[] parts = step.split(":", 3);
            // Steps without an argument, such as "close", get a null path.
            Path path = parts.length > 1 ? Path.of(parts[1]) : null;
            switch (parts[0]) {
                case "wizard": {
                    // The wizard step goes to BackupProgramDriver's own "run" method by
                    // reflection, with the whole step string.
                    Method run = BackupProgramDriver.class.getDeclaredMethod("run", String.class);
                    run.setAccessible(true);
                    run.invoke(null, step);
                    break;
                }
                case "backup":
                    // The three files play different parts later: a.txt is changed, gone.bin
                    // deleted and sub/b.txt left as it is.
                    Files.writeString(path.resolve("a.txt"), "first version\nsame line\n");
                    Files.write(path.resolve("gone.bin"), new byte[] {1, 2, 3, 4, 5});
                    Files.createDirectories(path.resolve("sub"));
                    Files.writeString(path.resolve("sub/b.txt"), "in a folder\n");
                    // ticked as the selection page's folder tree does: the selection and an include rule
                    runOnEdt(() -> {
                        LocalBackupMain.setFileStatus(path.toFile(), 2);
                        LocalBackupMain.getExclusionRules().addIncludeFile(path.toFile());
                    });
                    backUp();
                    break;
                case "backup-again":
                    // The second version keeps the second line, so both versions end with
                    // "version\nsame line\n".
                    Files.writeString(path.resolve("a.txt"), "second version\nsame line\n");
                    // Deleted so that the latest date lacks gone.bin, which restore then shows
                    // only with deleted files included.
                    Files.delete(path.resolve("gone.bin"));
                    backUp();
                    break;
                case "restore":
                    restore(path);
                    break;
                case "versions":
                    versions(path);
                    break;
                case "existing":
                    existing(path.toFile(), parts[2]);
                    break;
                case "restore-latest":
                    restoreLatest(path);
                    break;
                case "close":
                    // Closing the window as its title bar button would must exit the JVM; this
                    // thread sleeps, and the step fails only if the program is still alive 20
                    // seconds later.
                    runOnEdt(() -> LocalBackupMain.getMainWindow().dispatchEvent(
                        new java.awt.event.WindowEvent(LocalBackupMain.getMainWindow(),
                            java.awt.event.WindowEvent.WINDOW_CLOSING)));
                    Thread.sleep(20000);
                    throw new AssertionError("the program did not exit");
                default:
                    throw new IllegalArgumentException(step);
            }
        }

        /**
         * Shared with HistoryReportsTest. The backup thread is found by its name and joined for up
         * to a minute each; the check after it fails the step if the backup is still running.
         */
        static void backUp() throws Exception {
            LocalBackupMain.startBackupThread();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("BackupThread")) {
                    t.join(60000);
                }
            }
            BackupProgramDriver.check(!LocalBackupMain.isBackupRunning(), "the backup ends");
            // Gives the question asked at the end of a backup time to show; dismissQuestion
            // handles only a question already showing.
            Thread.sleep(500);
            dismissQuestion();
        }

        /** Answers No to a question that the end of a backup asks (save the key to a USB drive). */
        private static void dismissQuestion() {
            JOptionPane pane = onEdt(Program::question);
            if (pane != null) {
                // Setting the pane's value closes the dialog that shows it, as a click on No
                // would.
                runOnEdt(() -> pane.setValue(JOptionPane.NO_OPTION));
            }
        }

        /** The showing question or message box, or null; called on the event thread. */
        private static JOptionPane question() {
            // The first showing dialog that holds an option pane wins.
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    JOptionPane pane = find((Dialog) w, JOptionPane.class, p -> true);
                    if (pane != null) {
                        return pane;
                    }
                }
            }
            return null;
        }

        /**
         * Shows the Restore tab and polls until a showing RestorePanel is found; the
         * AtomicReference carries the panel out of the lambda.
         */
        private static RestorePanel restoreTab() {
            ControlCenterFrame frame = LocalBackupMain.getMainWindow();
            runOnEdt(frame::showRestorePanel);
            AtomicReference<RestorePanel> panel = new AtomicReference<>();
            await("the restore tab", () -> {
                panel.set(find(frame.getContentPane(), RestorePanel.class, p -> p.isShowing()));
                return panel.get() != null;
            });
            return panel.get();
        }

        /** Fills the restore dialog (to another folder, or the original place) and waits for the restore. */
        private static void restoreWith(Runnable opener, Path folder) throws Exception {
            // Run later because the dialog is modal and opening it would block this thread.
            later(opener);
            // The same wait answers Yes to the older-date question, which shows only when the date
            // is not the latest, and ends once the restore dialog shows.
            await("the restore dialog", () -> {
                JOptionPane pane = question();
                if (pane != null) {
                    // restoring an older date asks first
                    String text = String.valueOf(pane.getMessage());
                    BackupProgramDriver.check(text.contains("not of the latest version"), text);
                    pane.setValue(JOptionPane.YES_OPTION);
                }
                return Stream.of(Window.getWindows()).anyMatch(w -> w instanceof RestoreDialog && w.isShowing());
            });
            RestoreDialog dialog = awaitWindow(RestoreDialog.class);
            runOnEdt(() -> {
                if (folder == null) {
                    dialog.originalLocationRadio.setSelected(true);
                } else {
                    dialog.restoreToFolderRadio.setSelected(true);
                    dialog.folderField.setText(folder.toString());
                }
            });
            click(dialog.restoreButton);
            // Both waits are needed: the task is null before the restore starts too, so waiting
            // only for null could pass at once.
            await("the restore to start", () -> LocalBackupMain.getRestoreTask() != null);
            await("the restore to end", () -> LocalBackupMain.getRestoreTask() == null);
        }

        /** To the original place without renaming the file there: closing the data-loss question with its
         * title bar button restores nothing and leaves the restore dialog open. */
        private static void closeOverwriteQuestion(Runnable opener) {
            later(opener);
            RestoreDialog dialog = awaitWindow(RestoreDialog.class);
            runOnEdt(() -> {
                dialog.originalLocationRadio.setSelected(true);
                dialog.renameExistingCheckBox.setSelected(false);
            });
            // Run later because the data-loss question is modal.
            later(dialog.restoreButton::doClick);
            JOptionPane pane = awaitPane(p -> true);
            Window question = onEdt(() -> SwingUtilities.getWindowAncestor(pane));
            runOnEdt(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
            // The dialog must still be open and no restore task started.
            BackupProgramDriver.check(onEdt(dialog::isDisplayable) && LocalBackupMain.getRestoreTask() == null,
                "no restore after the question was closed");
            runOnEdt(dialog::dispose);
        }

        /**
         * Walks the folder tree and returns the first file of that name, or null, so the checks do
         * not depend on where under the target folder a restore puts the file.
         */
        private static Path locate(Path root, String name) throws IOException {
            try (Stream<Path> files = Files.walk(root)) {
                return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
            }
        }

        /** B10: a.txt of the older date to another folder; of the latest date, with the deleted gone.bin shown
         * and ticked, to the original place, where the file there is renamed. */
        private static void restore(Path source) throws Exception {
            RestorePanel panel = restoreTab();
            // Index 0 of the date list is the latest date and index 1 the older, as the two
            // selections below use them.
            BackupProgramDriver.check(onEdt(() -> panel.dateCombo.getItemCount()) == 2, "two backup dates");
            runOnEdt(() -> panel.dateCombo.setSelectedIndex(1));
            runOnEdt(() -> panel.getFileTree().getTreeModel().setStatus(source.resolve("a.txt").toString(), 2));
            Path other = Files.createDirectories(source.getParent().resolve("older"));
            restoreWith(() -> panel.restoreButton.doClick(), other);
            Path a = locate(other, "a.txt");
            BackupProgramDriver.check(a != null && Files.readString(a).equals("first version\nsame line\n"), "the older a.txt: " + a);

            RestorePanel latest = restoreTab();
            runOnEdt(() -> latest.dateCombo.setSelectedIndex(0));
            // With deleted files hidden, the latest date's session must not contain gone.bin.
            runOnEdt(() -> latest.showDeletedCheckBox.setSelected(false));
            BackupProgramDriver.check(!onEdt(() -> LocalBackupMain.getStorage().getSession().containsPath(
                source.resolve("gone.bin").toString())), "the deleted gone.bin hidden at the latest date");
            runOnEdt(() -> latest.showDeletedCheckBox.setSelected(true));
            runOnEdt(() -> {
                // Clears the ticks left from the first restore before ticking both files.
                latest.getFileTree().getTreeModel().reset();
                latest.getFileTree().getTreeModel().setStatus(source.resolve("a.txt").toString(), 2);
                latest.getFileTree().getTreeModel().setStatus(source.resolve("gone.bin").toString(), 2);
            });
            // Changing a.txt puts a file in the way of the restore to the original place, which
            // the checks below expect renamed to a[2].txt.
            Files.writeString(source.resolve("a.txt"), "changed since\n");
            // First the question is closed without restoring, then restoreWith restores, leaving
            // the rename box as closeOverwriteQuestion set it.
            closeOverwriteQuestion(() -> latest.restoreButton.doClick());
            restoreWith(() -> latest.restoreButton.doClick(), null);
            BackupProgramDriver.check(Files.readString(source.resolve("a.txt")).equals("second version\nsame line\n"), "the latest a.txt");
            BackupProgramDriver.check(Files.readString(source.resolve("a[2].txt")).equals("changed since\n"), "the file there renamed");
            // The five bytes written by the first backup step.
            BackupProgramDriver.check(Files.readAllBytes(source.resolve("gone.bin")).length == 5, "the deleted file");
        }

        /** B11: the versions of a.txt; one restored; two compared in the diff dialog. */
        private static void versions(Path source) throws Exception {
            ControlCenterFrame frame = LocalBackupMain.getMainWindow();
            // Run later because the versions dialog is modal.
            later(() -> LocalBackupMain.showVersionList(frame, source.resolve("a.txt").toString()));
            VersionsDialog versions = awaitWindow(VersionsDialog.class);
            JTable table = onEdt(() -> find(versions.getContentPane(), JTable.class, t -> true));
            // One version per backup, two in all.
            BackupProgramDriver.check(onEdt(table::getRowCount) == 2, "two versions");
            runOnEdt(() -> table.setRowSelectionInterval(1, 1));
            Path other = Files.createDirectories(source.getParent().resolve("one-version"));
            restoreWith(() -> versions.restoreButton.doClick(), other);
            Path a = locate(other, "a.txt");
            // Either version passes, since the check allows both endings.
            BackupProgramDriver.check(a != null && Files.readString(a).endsWith("version\nsame line\n"), "one version restored: " + a);

            runOnEdt(() -> table.setRowSelectionInterval(1, 1));
            // With a row selected, the compare opens the diff dialog; the event argument is not
            // needed here.
            later(() -> versions.compareWithPrevious(null));
            DiffDialog diff = awaitWindow(DiffDialog.class);
            BackupProgramDriver.check(diff.getTitle() != null, "the diff dialog");
            runOnEdt(diff::dispose);
            runOnEdt(versions::dispose);
        }

        /** B12 and the wizard's second branch: a new computer sets up from the drive with the password. */
        private static void existing(File drive, String password) throws Exception {
            SetupWizard wizard = awaitWindow(SetupWizard.class);
            // The wizard's pages and buttons are private fields, reached through
            // BackupProgramDriver's reflection helpers.
            Object modePage = BackupProgramDriver.field(wizard, "modePage");
            runOnEdt(() -> ((AbstractButton) BackupProgramDriver.field(modePage, "restoreRadio")).doClick());
            AbstractButton next = (AbstractButton) BackupProgramDriver.field(wizard, "nextButton");
            click(next);
            Object restorePage = BackupProgramDriver.field(wizard, "restorePage");
            // Run later because the scan opens the modal password dialog.
            later(() -> BackupProgramDriver.call(restorePage, "scanBackupFolder", drive));
            PasswordDialog pwd = awaitWindow(PasswordDialog.class);
            runOnEdt(() -> pwd.passwordField.setText(password));
            click(pwd.okButton);
            await("the drive is taken", () -> !pwd.isShowing());
            // Clicks Next until the wizard closes, with a short pause between clicks for each page
            // to come up.
            while (onEdt(wizard::isDisplayable)) {
                click(next);
                Thread.sleep(300);
            }
            String message = com.solnorel.SwingDriver.answerMessage();
            BackupProgramDriver.check(message.equals(LocalizedStrings.localize("Information_of_previous_backup_has_been_successfully_loaded_")),
                message);
            // The setup is done only once the program marks its configuration initialized.
            await("configured", () -> LocalBackupMain.getBooleanValue("config_initialized"));
        }

        /** B10 on the new computer: the latest files restored to another folder, sub/b.txt (backed up by the
         * first backup only) among them. */
        private static void restoreLatest(Path source) throws Exception {
            RestorePanel panel = restoreTab();
            BackupProgramDriver.check(onEdt(() -> panel.dateCombo.getItemCount()) == 2, "two backup dates");
            // Deleted files hidden, so only files present at the latest date are offered.
            runOnEdt(() -> panel.showDeletedCheckBox.setSelected(false));
            runOnEdt(() -> {
                panel.getFileTree().getTreeModel().setStatus(source.resolve("a.txt").toString(), 2);
                // sub/b.txt was written before the first backup only, yet it is still ticked and
                // restored at the latest date.
                panel.getFileTree().getTreeModel().setStatus(source.resolve("sub/b.txt").toString(), 2);
            });
            Path other = Files.createDirectories(source.getParent().resolve("new-computer"));
            restoreWith(() -> panel.restoreButton.doClick(), other);
            Path a = locate(other, "a.txt");
            BackupProgramDriver.check(a != null && Files.readString(a).equals("second version\nsame line\n"), "a.txt: " + a);
            Path b = locate(other, "b.txt");
            BackupProgramDriver.check(b != null && Files.readString(b).equals("in a folder\n"), "the unchanged b.txt: " + b);
        }
    }
}
