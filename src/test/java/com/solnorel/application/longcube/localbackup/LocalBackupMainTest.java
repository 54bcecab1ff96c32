package com.solnorel.application.longcube.localbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.application.longcube.service.ProgramProcess;

/**
 * The backup program started by its main class against a running service, each start in a JVM of its own with
 * a home folder of its own; {@link BackupProgramDriver} does the user's part in its windows.
 */
class LocalBackupMainTest {

    private static final String BACKUP = "com.solnorel.application.longcube.localbackup.LocalBackupMain";
    private static final String DRIVER = "com.solnorel.application.longcube.localbackup.BackupProgramDriver";
    private static final String PASSWORD = "secret-12";

    @TempDir
    Path home;

    /** Runs the program with the driver's steps; returns the result lines after checking that all passed. */
    private List<String> drive(String... steps) throws Exception {
        return ProgramProcess.runSteps(home, DRIVER, 100, steps);
    }

    private String log() throws IOException {
        Path err = home.resolve(".longcube/backup/local/log/backup_err.log");
        // Starts with a line break so it can be appended to an assertion message. Empty when no
        // error log exists.
        return Files.exists(err) ? "\n" + Files.readString(err) : "";
    }

    private String wizardStep() throws IOException {
        Path drive = Files.createDirectories(home.resolve("drive"));
        // Creates the drive folder inside the home folder. The step reads
        // "wizard:<folder>:<password>".
        return "wizard:" + drive + ":" + PASSWORD;
    }

    /** B1, B2, B16: the first start runs the setup wizard for a new backup; the Backup summary shows; the
     * window's close button exits; the next start finds the configuration and the password again. */
    @Test
    @Timeout(240)
    void setupWizardConfigurationIsKeptAfterRestart() throws Exception {
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            drive(wizardStep(), "summary", "close");
            assertTrue(Files.isDirectory(home.resolve("drive/LongCube_backup")), "the backup folder on the drive");
            Path database = home.resolve(".longcube/backup/local/database");
            assertTrue(Files.isDirectory(database));
            assertFalse(Files.exists(database.resolve("db.lck")), "the database was shut down on exit");

            // The same home folder again, so the second start must ask only for the password, not
            // run the wizard.
            drive("password:" + PASSWORD, "summary", "close");
        }
    }

    /** B5, B15, single instance: settings pages save on OK and not on Cancel; About opens from Help; a second
     * start shows the first window and ends. */
    @Test
    @Timeout(240)
    void settingsAboutAndSingleInstance() throws Exception {
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            Path results = home.resolve("results.txt");
            try (ProgramProcess first = ProgramProcess.start(home, null, DRIVER, results.toString(),
                wizardStep(), "settings", "about", "hide-until-shown", "close")) {
                // Polls until the driver reports the window hidden. A dead first process also ends
                // the wait, so the check below fails at once with the results and the log.
                ProgramProcess.await("the window hidden", 90, () -> {
                    try {
                        return !first.isAlive() || Files.exists(results) && Files.readString(results).contains("HIDDEN");
                    } catch (IOException e) {
                        return false;
                    }
                });
                assertTrue(first.isAlive(), Files.readString(results) + log());
                // Runs the program itself, with no driver and no results file. It must find the
                // first instance and end with exit value 1.
                try (ProgramProcess second = ProgramProcess.start(home, null, BACKUP)) {
                    assertTrue(second.waitFor(60), "the second start ends");
                    assertEquals(1, second.exitValue());
                }
                // The first program's remaining "close" step ends it once its window has been
                // shown again.
                assertTrue(first.waitFor(60), "the first program ends");
                List<String> lines = Files.readAllLines(results);
                assertEquals(0, first.exitValue(), String.join("\n", lines) + log());
                assertTrue(lines.contains("OK hide-until-shown"), lines.toString());
            }
        }
    }
}
