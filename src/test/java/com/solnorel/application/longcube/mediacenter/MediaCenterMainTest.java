package com.solnorel.application.longcube.mediacenter;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.application.longcube.service.ProgramProcess;
import com.solnorel.stubs.CloudApiServer;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Media Center's start: registration with the service, then the stores and folders, kept between starts. */
class MediaCenterMainTest {

    static {
        TestHosts.init();
    }

    @TempDir
    Path serviceHome;

    @Test
    void startRegistersOnceAndKeepsTheAccountAndFoldersBetweenStarts() throws Exception {
        try (ProgramProcess service = ProgramProcess.startService(serviceHome)) {
            // the port that the service wrote to its ipc.xml, in this program's ipc.xml
            AppConfig.setSetting("ipcp.backupmain", String.valueOf(ProgramProcess.servicePort(serviceHome)));
            AppConfig.loadSettings();
            assertEquals(1, new MediaCenterIPCThread().registerMediaCenter());
            assertEquals(2, new MediaCenterIPCThread().registerMediaCenter());
        }

        // The current streams are saved and put back in finally, so whatever initialize sets them
        // to does not outlast this test.
        PrintStream out = System.out;
        PrintStream err = System.err;
        CloudApiServer cloud = new CloudApiServer(TestHosts.CLOUD_PORT);
        try {
            MediaCenterMain.initialize();
            new WebClient().signUp("gus@example.com", "hash-5");
            MediaCenterMain.initialize();
        } finally {
            System.setOut(out);
            System.setErr(err);
            cloud.stop();
        }
        assertEquals("gus@example.com", MediaCenterMain.getUserStore().getUsers()[0].getEmail());
        assertTrue(Files.exists(TestHosts.HOME.resolve(".longcube/media_center/log/media_center_err.log")));
        for (String dir : new String[] {"Pictures", "Videos", "Music", "Documents"}) {
            assertTrue(Files.isDirectory(TestHosts.HOME.resolve("LongCube").resolve(dir)), dir);
        }
        // Logging out removes the account, so later tests start with no user.
        MediaCenterMain.logout();
    }
}
