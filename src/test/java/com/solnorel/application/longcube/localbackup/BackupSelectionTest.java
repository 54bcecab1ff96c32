package com.solnorel.application.longcube.localbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.application.longcube.mediacenter.TestHosts;
import com.solnorel.application.longcube.service.ProgramProcess;

/**
 * Choosing what to back up: the selection page and the rule editor in the running program (B3, B4), and the
 * background count of the files that the ticks and the rules let through.
 */
public class BackupSelectionTest {

    static {
        TestHosts.init();
    }

    private static final String DRIVER = "com.solnorel.application.longcube.localbackup.BackupProgramDriver";

    @TempDir
    Path home;

    public static Path file(Path dir, String name, int bytes) throws IOException {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, new byte[bytes]);
        return p;
    }

    private void drive(String... steps) throws Exception {
        ProgramProcess.runSteps(home, DRIVER, 150, steps);
    }

    /** B3, B4: ticks of folders and of a single file, an unticked folder, a rule excluding *.log from the rule
     * editor and an undone change give the count of the files on disk they let through; after a restart the
     * ticks, the rule and the count are the same. */
    @Test
    @Timeout(300)
    void selectionAndRulesAreCountedAndKept() throws Exception {
        Path data = Files.createDirectories(home.resolve("data"));
        file(data, "docs/a.txt", 1000);
        file(data, "docs/sub/b.log", 5000);
        file(data, "docs/sub/c.txt", 20000);
        file(data, "pics/p.jpg", 7000);
        file(data, "pics/q.jpg", 3000);
        file(data, "top.txt", 2);
        try (ProgramProcess service = ProgramProcess.startService(home)) {
            String wizard = "wizard:" + Files.createDirectories(home.resolve("drive")) + ":secret-12";
            drive(wizard, "selection:choose:" + data, "close");
            drive("selection:kept:" + data, "close");
        }
    }

    /** The count without advanced rules walks the ticked folders but not the backup on the destination. */
    @Test
    void countSkipsTheBackupOnTheDestination() throws Exception {
        Path data = Files.createDirectories(home.resolve("plain"));
        file(data, "a.txt", 10);
        file(data, "drive/LongCube_backup/1/info/rules.xml", 500);
        LocalBackupMain.setBooleanValue("backup.scan_computer_using_advanced_rules", false);
        LocalBackupMain.setStringValue("backup.destination", data.resolve("drive").toString());
        LocalBackupMain.setFileStatus(data.toFile(), 2);
        try {
            new FileScanner().run();
            assertEquals(1, LocalBackupMain.getIntValue("backup.list.number_of_files"));
            assertEquals(10, LocalBackupMain.getLongValue("backup.list.file_size"));
        } finally {
            LocalBackupMain.setFileStatus(data.toFile(), 0);
            LocalBackupMain.setBooleanValue("backup.scan_computer_using_advanced_rules", true);
        }
    }
}
