package com.solnorel.application.longcube.localbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.application.longcube.service.ProgramProcess;

/**
 * Backing up (B6-B9) in the real program against a running service, each start in a JVM of its own with a home
 * folder of its own; {@link BackupRunSteps} does the user's part.
 */
class BackupRunTest {

    private static final String BACKUP = "com.solnorel.application.longcube.localbackup.LocalBackupMain";
    private static final String DRIVER = "com.solnorel.application.longcube.localbackup.BackupProgramDriver";
    private static final String PASSWORD = "secret-12";
    /** Big files in the tree: enough for a backup to be stopped midway at the slow speed. */
    private static final int BIG = 60;

    @TempDir
    Path home;

    private Path files;

    @AfterEach
    void deleteTree() throws IOException {
        if (files != null) {
            try (Stream<Path> all = Files.walk(files)) {
                all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private Path drive() throws IOException {
        return Files.createDirectories(home.resolve("drive"));
    }

    /** A folder tree: a few small text files and {@code big} files of 256 KB. Kept out of /tmp, whose name the
     * standard exclusion rules leave out. */
    private Path tree(int big) throws IOException {
        files = Files.createDirectories(Path.of("target", "backup-run-" + System.nanoTime()).toAbsolutePath());
        Path root = files;
        Files.createDirectories(root.resolve("docs/sub"));
        for (int i = 1; i <= 3; i++) {
            Files.writeString(root.resolve("docs/note" + i + ".txt"), "plain text number " + i);
        }
        Files.writeString(root.resolve("docs/sub/deep.txt"), "deep down");
        bigFiles(root, big, 7);
        return root;
    }

    private static void bigFiles(Path root, int count, long seed) throws IOException {
        Random random = new Random(seed);
        byte[] data = new byte[256 * 1024];
        Files.createDirectories(root.resolve("many"));
        for (int i = 0; i < count; i++) {
            random.nextBytes(data);
            Files.write(root.resolve("many/m" + i + ".bin"), data);
        }
    }

    private ProgramProcess startService() throws Exception {
        ProgramProcess service = ProgramProcess.startService(home);
        Thread.sleep(21000); // 20 s after its start the service clears a running marker it finds and backs up
        return service;
    }

    /** Runs the driver with the steps and checks that all passed. */
    private void drive(String... steps) throws Exception {
        ProgramProcess.runSteps(home, DRIVER, 150, steps);
    }

    private static String lines(Path results) {
        try {
            return Files.exists(results) ? Files.readString(results) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private String log() throws IOException {
        Path err = localBackupDir().resolve("log/backup_err.log");
        return Files.exists(err) ? "\n" + Files.readString(err) : "";
    }

    private Path localBackupDir() {
        return home.resolve(".longcube/backup/local");
    }

    /** The outcomes of the backup entries of the history, oldest first. */
    private List<String> outcomes() throws IOException {
        List<String> outcomes = new java.util.ArrayList<>();
        try (Stream<Path> logs = Files.list(localBackupDir().resolve("log"))) {
            for (Path log : logs.filter(p -> p.getFileName().toString().startsWith("history_")).collect(Collectors.toList())) {
                Matcher m = Pattern.compile("outcome=\"(\\d+)\"[^>]*type=\"1\"").matcher(Files.readString(log));
                while (m.find()) {
                    outcomes.add(m.group(1));
                }
            }
        }
        return outcomes;
    }

    private String history() throws IOException {
        StringBuilder text = new StringBuilder();
        try (Stream<Path> logs = Files.list(localBackupDir().resolve("log"))) {
            for (Path log : logs.collect(Collectors.toList())) {
                text.append('\n').append(Files.readString(log));
            }
        }
        return text.toString();
    }

    /** The data files of the backup on the drive. */
    private List<Path> dataFiles() throws IOException {
        try (Stream<Path> files = Files.walk(home.resolve("drive/LongCube_backup"))) {
            return files.filter(p -> p.toString().endsWith(".abd")).collect(Collectors.toList());
        }
    }

    /** B6, B9 prompt: back up now with a password; the files are on the drive, encrypted; a changed file is
     * backed up again as a new version, after the password prompt when the key is not held (a wrong password is
     * refused); Stop with "Snooze 1 hour" stops and moves the next backup; the next backup runs again, also when
     * sent to the background; the history holds one entry each. */
    @Test
    @Timeout(240)
    void backUpNowAgainStopSnoozeAndBackground() throws Exception {
        Path files = tree(BIG);
        try (ProgramProcess service = startService()) {
            drive("wizard:" + drive() + ":" + PASSWORD, "backup:no-usb", "backup:select:" + files, "backup:now");
            List<Path> first = dataFiles();
            assertEquals(BIG + 4, first.size(), "one data file for each file");
            for (Path data : first) {
                assertFalse(new String(Files.readAllBytes(data), StandardCharsets.ISO_8859_1).contains("plain text"),
                    "encrypted: " + data);
            }

            Files.writeString(files.resolve("docs/note1.txt"), "plain text changed");
            drive("backup:prompt:" + PASSWORD);
            assertEquals(BIG + 5, dataFiles().size(), "the changed file as a new version beside the old one" + history());

            bigFiles(files, BIG, 8); // the big files all changed
            drive("backup:stop-snooze", "backup:background");
            assertEquals(2 * BIG + 5, dataFiles().size());
            assertEquals(List.of("2", "2", "5", "2"), outcomes());
            assertFalse(Files.exists(localBackupDir().resolve(".backup_running")));
        }
    }

    /** B7: the next time goes to the service, which starts the due backup in the open window, and the tray's Stop
     * reaches it; started as the service starts it with no window ({@code -b}), the program backs up and ends. */
    @Test
    @Timeout(240)
    void scheduledBackupInTheWindowAndWithoutWindow() throws Exception {
        Path files = tree(BIG);
        try (ProgramProcess service = startService()) {
            drive("wizard:" + drive() + ":" + PASSWORD, "backup:no-usb", "backup:select:" + files, "backup:scheduled-tray-stop");
            Path schedule = localBackupDir().resolve("schedule.xml");
            assertTrue(Files.readString(schedule).contains("next_backup_time"), "the service keeps the next time");

            try (ProgramProcess background = ProgramProcess.start(home, null, BACKUP, "-b")) {
                assertTrue(background.waitFor(120), "the background backup ends by itself");
                assertEquals(0, background.exitValue());
            }
            assertFalse(log().contains("No current connection"), "the background backup stores its next time" + log());
            assertEquals(List.of("5", "2"), outcomes());
            assertEquals(BIG + 4, dataFiles().size());
        }
    }

    /** B8: a backup killed midway is offered again at the next start and the files it left half written are
     * deleted first; a backup that finds its drive gone fails and leaves the marker the service retries on. */
    @Test
    @Timeout(240)
    void interruptedBackupIsOfferedAgainAndMissingDriveIsMarked() throws Exception {
        Path files = tree(BIG);
        try (ProgramProcess service = startService()) {
            Path results = home.resolve("results-start.txt");
            try (ProgramProcess program = ProgramProcess.start(home, null, DRIVER, results.toString(),
                "wizard:" + drive() + ":" + PASSWORD, "backup:no-usb", "backup:select:" + files, "backup:start",
                "backup:hold")) {
                ProgramProcess.await("the backup running", 90,
                    () -> !program.isAlive() || lines(results).contains("OK backup:start"));
                assertTrue(program.isAlive(), lines(results) + log());
                ProgramProcess.await("the running marker", 30, () -> Files.exists(localBackupDir().resolve(".backup_running")));
                program.kill(); // midway
            }
            // a destination file the killed backup left half written
            Path half = Files.createDirectories(home.resolve("drive/LongCube_backup/pc/data/x")).resolve("half.abd");
            Files.writeString(half, "half");
            Files.writeString(localBackupDir().resolve(".pending_file"), "pc/data/x\thalf.abd\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

            drive("backup:offered", "backup:drive-missing");
            assertFalse(Files.exists(half), "the half-written file is deleted");
            assertFalse(Files.exists(localBackupDir().resolve(".pending_file")));
            assertEquals(List.of("4", "2", "9"), outcomes());
        }
    }
}
