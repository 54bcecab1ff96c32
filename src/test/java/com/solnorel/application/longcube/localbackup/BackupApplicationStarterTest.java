package com.solnorel.application.longcube.localbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solnorel.application.longcube.service.ProgramProcess;

/** The backup starter, run by its main class with the launcher stand-ins of stubs/bin, against a running service. */
class BackupApplicationStarterTest {

    @TempDir
    Path home;

    /** P6: the starter brings the backup program up, and the program joins the service (its status reaches the tray). */
    @Test
    void startsTheBackupProgramConnectedToTheService() throws Exception {
        // LongCubeBackup.exe: the stand-in of stubs/bin, in this home, after noting its process id
        Path bin = Files.createDirectories(home.resolve("starter-bin"));
        Path pid = home.resolve("backup.pid");
        // Through exec the shell's process id stays the backup program's, so the noted id can be
        // used to end the program after the test. user.home points it at this home, where the
        // service is.
        Path launcher = Files.writeString(bin.resolve("LongCubeBackup.exe"), "#!/bin/sh\necho $$ > '" + pid + "'\n"
                + "export JAVA_TOOL_OPTIONS=-Duser.home='" + home + "'\n"
                + "exec '" + Path.of("stubs/bin/LongCubeBackup.exe").toAbsolutePath() + "' \"$@\"\n");
        launcher.toFile().setExecutable(true);
        // The starter finds these next to the launcher, in the bin directory it is given.
        Files.createSymbolicLink(bin.resolve("cmd"), Path.of("stubs/bin/cmd").toAbsolutePath());
        Files.createSymbolicLink(bin.resolve("start"), Path.of("stubs/bin/start").toAbsolutePath());
        try (ProgramProcess service = ProgramProcess.startService(home);
             ProgramProcess.Client tray = new ProgramProcess.Client(ProgramProcess.servicePort(home), "BACKUP_TRAY")) {
            // The tray's first status line is read before the starter runs, so the status read
            // next comes from the backup program.
            tray.readUntil("STATUS_MESSAGE ");
            try (ProgramProcess starter = ProgramProcess.start(home, bin, "com.solnorel.application.longcube.localbackup.BackupApplicationStarter")) {
                assertEquals("STATUS 0", tray.readUntil("STATUS "));
            }
        } finally {
            // Closing the starter does not end the backup program it started. It is killed by its
            // noted id, and waited for before this home is deleted.
            if (Files.exists(pid)) {
                ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(backup -> {
                    backup.destroyForcibly();
                    backup.onExit().join();
                });
            }
        }
    }
}
