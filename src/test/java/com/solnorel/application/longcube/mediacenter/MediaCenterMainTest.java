package com.solnorel.application.longcube.mediacenter;

import static com.solnorel.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.ui.LoginSignUpDialog;
import com.solnorel.application.longcube.mediacenter.web.WebClient;
import com.solnorel.stubs.CloudApiServer;

import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The Media Center's start: registration with the service and its requests, then the stores and folders, kept between starts. */
class MediaCenterMainTest {

    static {
        TestHosts.init();
    }

    @Test
    void startRegistersOnceAndKeepsTheAccountAndFoldersBetweenStarts() throws Exception {
        TestHosts.startService();
        MediaCenterIPCThread ipc = new MediaCenterIPCThread();
        assertEquals(1, ipc.registerMediaCenter());
        assertEquals(2, new MediaCenterIPCThread().registerMediaCenter());
        ipc.start();
        TestHosts.sendTo("MEDIA_CENTER", "SHOW_MEDIA_CENTER_SIGNUP");
        assertEquals("LongCube - Sign up", awaitWindow(LoginSignUpDialog.class).getTitle());
        disposeAll();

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
        assertTrue(Files.exists(TestHosts.HOME.resolve(".longcube/ipc.xml")));
        assertTrue(Files.exists(TestHosts.HOME.resolve(".longcube/media_center/log/media_center_err.log")));
        for (String dir : new String[] {"Pictures", "Videos", "Music", "Documents"}) {
            assertTrue(Files.isDirectory(TestHosts.HOME.resolve("LongCube").resolve(dir)), dir);
        }
        MediaCenterMain.logout();
    }
}
