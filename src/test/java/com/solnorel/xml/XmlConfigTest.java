package com.solnorel.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings written to an XML file come back the same, in this process and the next. */
class XmlConfigTest {

    @TempDir
    Path dir;

    @Test
    void savesAndReloadsSettings() throws Exception {
        String file = dir.resolve("sub/config.xml").toString();
        String odd = "C:\\Zoë's \"files\" <&> 100%\nline two\ttab";
        XmlConfig config = new XmlConfig("config", file);
        config.setValue("backup.destination", odd);
        config.setValue("backup.list.File_Size", "1234567890123");
        config.setValue("schedule.monday", "true");
        config.setValue("backup.empty", null);

        XmlConfig again = new XmlConfig("config", file);
        assertEquals(odd, again.getString("backup.destination"));
        assertEquals(1234567890123L, again.getLong("backup.list.file_size"));
        assertTrue(again.getBoolean("schedule.monday"));
        assertEquals("", again.getString("backup.empty"));
        assertNull(again.getString("backup.missing"));
        assertNull(again.getString("nowhere.at.all"));

        // another process changes the file: the next read sees it
        XmlConfig other = new XmlConfig("config", file);
        other.setValue("schedule.monday", "false");
        new File(file).setLastModified(System.currentTimeMillis() + 5000);
        assertFalse(again.getBoolean("schedule.monday"));
        assertEquals(odd, again.getString("backup.destination"));
        assertTrue(Files.readString(Path.of(file)).contains("<config>") || Files.readString(Path.of(file)).contains("<config "));

        // a read while another process has only begun to write the file keeps the settings read before
        String whole = Files.readString(Path.of(file));
        Files.writeString(Path.of(file), whole.substring(0, whole.indexOf('>', whole.indexOf("<config")) + 1));
        new File(file).setLastModified(System.currentTimeMillis() + 10000);
        assertEquals(odd, again.getString("backup.destination"));

        // a program that starts while the file is half written saves its change over the whole file
        XmlConfig starting = new XmlConfig("config", file);
        Files.writeString(Path.of(file), whole);
        new File(file).setLastModified(System.currentTimeMillis() + 15000);
        starting.setValue("schedule.tuesday", "true");
        assertEquals(odd, new XmlConfig("config", file).getString("backup.destination"));
    }
}
