package com.solnorel.application.longcube.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service as its clients meet it: started by its main class in a JVM of its own, with stand-ins for the
 * launchers it runs (LongCubeBackup.exe, LongCube.exe) that record how they were run.
 */
class LongCubeServiceTest {

    /**
     * The service's main class, used here to start a second copy next to the running one.
     */
    private static final String SERVICE = "com.solnorel.application.longcube.service.LongCubeService";

    @TempDir
    Path home;

    private List<String> launched() throws IOException {
        Path record = home.resolve("launched.txt");
        // launched.txt exists only after a launcher first runs. Until then the list is empty.
        return Files.exists(record) ? Files.readAllLines(record) : List.of();
    }

    private Path localBackupDir() throws IOException {
        // createDirectories succeeds whether or not the service already made the folder, and
        // returns its path.
        return Files.createDirectories(home.resolve(".longcube").resolve("backup").resolve("local"));
    }

    /** S1: one service runs; each role gets OK once and EXIST after; a second backup window shows the first. */
    @Test
    void startsOnceAndAnswersEachRole() throws Exception {
        // startService returns only once the service's port accepts connections.
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            int port = ProgramProcess.servicePort(home);

            // Started without the bin folder, so no launcher is recorded. It must exit by itself
            // within 20 s.
            try (ProgramProcess second = ProgramProcess.start(home, null, SERVICE)) {
                assertTrue(second.waitFor(20), "a second service ends by itself");
            }
            assertTrue(service.isAlive());

            // The running service answers the BACKUP_SERVICE role with EXIST.
            try (ProgramProcess.Client probe = new ProgramProcess.Client(port, "BACKUP_SERVICE")) {
                assertEquals("EXIST", probe.read());
            }
            try (ProgramProcess.Client center = new ProgramProcess.Client(port, "LOCAL_BACKUP_CENTER");
                 ProgramProcess.Client media = new ProgramProcess.Client(port, "MEDIA_CENTER");
                 ProgramProcess.Client tray = new ProgramProcess.Client(port, "BACKUP_TRAY")) {
                assertEquals("OK", center.read());
                assertEquals("OK", media.read());
                assertEquals("OK", tray.read());
                // The tray gets the current status and its message right after OK.
                assertEquals("STATUS 0", tray.read());
                assertTrue(tray.read().startsWith("STATUS_MESSAGE "));

                // A second backup-window client gets EXIST. Its SHOW command goes to the first
                // window, then it is sent BYE.
                try (ProgramProcess.Client secondCenter = new ProgramProcess.Client(port, "LOCAL_BACKUP_CENTER")) {
                    assertEquals("EXIST", secondCenter.read());
                    secondCenter.send("SHOW_LOCAL_BACKUP_CENTER");
                    assertEquals("BYE", secondCenter.read());
                }
                assertEquals("SHOW_LOCAL_BACKUP_CENTER", center.read());
                try (ProgramProcess.Client secondMedia = new ProgramProcess.Client(port, "MEDIA_CENTER")) {
                    assertEquals("EXIST", secondMedia.read());
                }
                // The service answers BYE with BYE before closing.
                center.send("BYE");
                assertEquals("BYE", center.read());
            }
        }
    }

    /** S2: the tray's commands reach the backup window, and its status reaches the tray; with no window the
     * service launches the backup program instead. */
    @Test
    void relaysBetweenTrayAndBackupProgram() throws Exception {
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            int port = ProgramProcess.servicePort(home);
            try (ProgramProcess.Client tray = new ProgramProcess.Client(port, "BACKUP_TRAY")) {
                assertEquals("OK", tray.read());
                assertEquals("STATUS 0", tray.read());
                // The message text varies, so only its prefix is awaited.
                tray.readUntil("STATUS_MESSAGE ");
                try (ProgramProcess.Client center = new ProgramProcess.Client(port, "LOCAL_BACKUP_CENTER")) {
                    assertEquals("OK", center.read());

                    tray.send("START_LOCAL_BACKUP");
                    assertEquals("START_LOCAL_BACKUP", center.read());
                    // readUntil skips other lines that may come in between.
                    assertEquals("STATUS 1", tray.readUntil("STATUS "));
                    assertEquals("OK", tray.readUntil("OK"));

                    center.send("STATUS 2");
                    center.send("STATUS_MESSAGE Backing up");
                    assertEquals("STATUS 2", tray.readUntil("STATUS "));
                    assertEquals("STATUS_MESSAGE Backing up", tray.readUntil("STATUS_MESSAGE "));

                    tray.send("STOP_LOCAL_BACKUP");
                    assertEquals("STOP_LOCAL_BACKUP", center.read());
                    tray.send("SHOW_LOCAL_BACKUP_CENTER");
                    assertEquals("SHOW_LOCAL_BACKUP_CENTER", center.read());
                }
                // the window went away: status back to idle, and the commands now start the program
                assertEquals("STATUS 0", tray.readUntil("STATUS "));
                tray.send("START_LOCAL_BACKUP");
                tray.send("SHOW_LOCAL_BACKUP_CENTER");
                // Launches run in the background, so the record is polled for up to 20 s.
                ProgramProcess.await("two launches", 20, () -> {
                    try {
                        return launched().stream().filter(l -> l.startsWith("LongCubeBackup.exe")).count() >= 2;
                    } catch (IOException e) {
                        return false;
                    }
                });
                List<String> runs = launched();
                assertTrue(runs.contains("LongCubeBackup.exe -b"), runs.toString());
                // The trailing space comes from the launcher script echoing "name args" with no
                // arguments.
                assertTrue(runs.contains("LongCubeBackup.exe "), runs.toString());
            }
        }
    }

    /** S3: the next backup time sent by the backup window is kept in schedule.xml; when it is due the window is
     * told to back up; with no Media Center connected the service starts it. */
    @Test
    void schedulerStartsDueBackupAndMediaCenter() throws Exception {
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            int port = ProgramProcess.servicePort(home);
            try (ProgramProcess.Client center = new ProgramProcess.Client(port, "LOCAL_BACKUP_CENTER")) {
                assertEquals("OK", center.read());
                // One second in the past, so the backup is due as soon as it is scheduled.
                long due = System.currentTimeMillis() - 1000;
                center.send("NEXT_LOCAL_BACKUP_TIME " + due);
                Path schedule = localBackupDir().resolve("schedule.xml");
                ProgramProcess.await("schedule.xml", 10, () -> {
                    try {
                        return Files.exists(schedule) && Files.readString(schedule).contains(Long.toString(due));
                    } catch (IOException e) {
                        return false;
                    }
                });
                assertEquals("START_LOCAL_BACKUP", center.readUntil("START_LOCAL_BACKUP"));
            }
            // No MEDIA_CENTER client is connected, so the service launches LongCube.exe.
            assertTrue(launched().contains("LongCube.exe "), launched().toString());
        }
    }

    /** S3: a backup left interrupted (its marker still there) is started again by launching the program. */
    @Test
    void schedulerRestartsInterruptedBackup() throws Exception {
        // The marker exists before the service starts, so the service sees it at startup.
        Path marker = Files.createFile(localBackupDir().resolve(".backup_running"));
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            // Allows up to 45 s for the scheduler to act.
            ProgramProcess.await("a backup launch", 45, () -> {
                try {
                    return launched().contains("LongCubeBackup.exe -b");
                } catch (IOException e) {
                    return false;
                }
            });
            assertFalse(Files.exists(marker));
        }
    }

    /** S3: a backup that found its drive missing is started when the drive is back. */
    @Test
    void schedulerRetriesWhenTheDriveReturns() throws Exception {
        Path drive = Files.createDirectories(home.resolve("drive"));
        // The marker holds two lines: the drive folder and the id, whose folder sits under
        // LongCube_backup on that drive.
        Files.createDirectories(drive.resolve("LongCube_backup").resolve("pc_1234"));
        Path marker = localBackupDir().resolve(".storage_inaccessible");
        Files.write(marker, List.of(drive.toString(), "pc_1234"));
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            ProgramProcess.await("a backup launch", 45, () -> {
                try {
                    return launched().contains("LongCubeBackup.exe -b");
                } catch (IOException e) {
                    return false;
                }
            });
            assertFalse(Files.exists(marker), "the backup writes the marker again if the drive is still missing");
        }
    }
}
