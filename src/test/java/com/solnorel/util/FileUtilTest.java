package com.solnorel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The formatting, path and file rules that the backup and media jobs rest on. */
class FileUtilTest {

    @TempDir
    Path dir;

    @Test
    void formatsSizesCountsAndDurationsForPeople() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1023 bytes", FileUtil.formatSize(1023));
            assertEquals("1.0 KB", FileUtil.formatSize(1024));
            assertEquals("1.5 MB", FileUtil.formatSize(1536L * 1024));
            assertEquals("2.0 TB", FileUtil.formatSize(2L << 40));
            assertEquals("1,234,567", FileUtil.formatNumber(1234567L));
            assertEquals("12,345", FileUtil.formatNumber(12345));
            assertEquals("1:01:01", FileUtil.formatDuration(3661000L, false));
            assertEquals("0:00:01", FileUtil.formatDuration(1L, false));
            assertEquals("0:02:00", FileUtil.formatDuration(61000L, true));
            assertEquals("0:00:00", FileUtil.formatDuration(0L, true));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void relatesPaths() {
        assertEquals("C:/Users/ann", FileUtil.normalizePath("C:\\Users\\ann\\"));
        assertEquals("/home/ann", FileUtil.getParentPath("/home/ann/a.txt"));
        assertEquals("/", FileUtil.getParentPath("/home"));
        assertEquals("C:/", FileUtil.getParentPath("C:\\Users"));
        assertNull(FileUtil.getParentPath("/"));
        assertTrue(FileUtil.isRootPath("C:/"));
        assertFalse(FileUtil.isRootPath("/home"));

        assertTrue(FileUtil.isSubPath("/home/ann", "/home/ann/docs/a.txt"));
        assertFalse(FileUtil.isSubPath("/home/ann", "/home/ann"));
        assertFalse(FileUtil.isSubPath("/home/ann", "/home/anna/a.txt"));
        assertTrue(FileUtil.containsPath("/home/ann", "/home/ann/"));
        assertTrue(FileUtil.containsPath("/home/ann", "/home/ann/x"));
        assertFalse(FileUtil.containsPath("/home/ann", "/home/anna"));
        assertTrue(FileUtil.isParentPath("/home", "/home/ann"));
        assertFalse(FileUtil.isParentPath("/", "/home/ann"));
        assertTrue(FileUtil.isWithin("/home/ann/a.txt", "/home"));
        assertFalse(FileUtil.isWithin("/home", "/home/ann/a.txt"));

        assertEquals("report", FileUtil.getBaseName("data/x/report.abd"));
        assertEquals(".profile", FileUtil.getBaseName(".profile"));
        String longPath = "/a/very/long/path/" + "x".repeat(80) + "/file.txt";
        String shown = FileUtil.abbreviatePath(longPath);
        assertTrue(shown.length() <= 60 && shown.contains("...") && shown.endsWith("file.txt"), shown);
        assertEquals(16, FileUtil.randomName().length());
        assertTrue(FileUtil.randomString(8).matches("[a-z0-9]{8}"));
    }

    @Test
    void deletesFoldersWithEverythingInThem() throws Exception {
        Path outside = Files.createDirectory(dir.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "keep");
        Path top = Files.createDirectories(dir.resolve("top/a/b"));
        Files.writeString(top.resolve("f.txt"), "x");
        Files.writeString(dir.resolve("top/g.txt"), "y");
        Files.createSymbolicLink(dir.resolve("top/link"), outside);

        assertTrue(FileUtil.deleteDirectory(dir.resolve("top").toString()));
        assertFalse(Files.exists(dir.resolve("top")));
        assertTrue(Files.exists(outside.resolve("keep.txt")), "a link is removed, not followed");

        File single = Files.writeString(dir.resolve("one.txt"), "1").toFile();
        assertTrue(FileUtil.deleteFile(single));
        assertFalse(single.exists());
    }

    @Test
    void readsBackWhatItWrites() throws Exception {
        File lines = dir.resolve("lines.txt").toFile();
        String[] written = {"id_123", "Zoë's PC", "", "1700000000000"};
        FileUtil.writeLines(lines, written);
        assertArrayEquals(written, FileUtil.readLines(lines));

        File bytes = dir.resolve("key").toFile();
        byte[] key = {0, -1, 127, -128, 42};
        FileUtil.writeBytes(bytes, key);
        assertArrayEquals(key, FileUtil.readBytes(bytes));
    }
}
