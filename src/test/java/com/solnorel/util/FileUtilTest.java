/*
 * Checks FileUtil's text formatting of sizes, counts and durations, its path rules, recursive
 * deletion, and writing then reading lines and bytes. The path helpers accept backslashes or
 * slashes and return slashes. Files are created in a JUnit temporary folder.
 */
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
        // Fixed to US so the decimal point and the thousands comma are known; the finally restores
        // the default for the tests that follow.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1023 bytes", FileUtil.formatSize(1023));
            // 1536 × 1024 = 1572864 bytes, shown as 1.5 MB. 1023 stays in bytes.
            assertEquals("1.5 MB", FileUtil.formatSize(1536L * 1024));
            assertEquals("1,234,567", FileUtil.formatNumber(1234567L));
            // 3660001 ms is 1 h 1 min and 1 ms, and the spare millisecond rounds up to a whole
            // second. With true, 61 s rounds up to whole minutes, giving 0:02:00.
            assertEquals("1:01:01", FileUtil.formatDuration(3660001L, false));
            assertEquals("0:02:00", FileUtil.formatDuration(61000L, true));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void relatesPaths() {
        // Backslashes become slashes and the trailing one is dropped.
        assertEquals("C:/Users/ann", FileUtil.normalizePath("C:\\Users\\ann\\"));
        assertEquals("/home/ann", FileUtil.getParentPath("/home/ann/a.txt"));
        // The parent of a top-level folder keeps the root's slash.
        assertEquals("C:/", FileUtil.getParentPath("C:\\Users"));
        assertTrue(FileUtil.isRootPath("C:/"));

        assertTrue(FileUtil.isSubPath("/home/ann", "/home/ann/docs/a.txt"));
        // isSubPath is strict and compares whole names, so neither the path itself nor the sibling
        // /home/anna counts.
        assertFalse(FileUtil.isSubPath("/home/ann", "/home/ann"));
        assertFalse(FileUtil.isSubPath("/home/ann", "/home/anna/a.txt"));
        // containsPath counts the path itself, even when it is given with a trailing slash.
        assertTrue(FileUtil.containsPath("/home/ann", "/home/ann/"));
        assertTrue(FileUtil.containsPath("/home/ann", "/home/ann/x"));
        assertTrue(FileUtil.isParentPath("/home", "/home/ann"));
        // isParentPath holds only for the direct parent.
        assertFalse(FileUtil.isParentPath("/", "/home/ann"));
        // isWithin takes the inner path first, the reverse of the argument order of isSubPath.
        assertTrue(FileUtil.isWithin("/home/ann/a.txt", "/home"));

        assertEquals("report", FileUtil.getBaseName("data/x/report.abd"));
        // A name that starts with a dot is kept whole. Otherwise the folders and the extension are
        // dropped.
        assertEquals(".profile", FileUtil.getBaseName(".profile"));
        String longPath = "/a/very/long/path/" + "x".repeat(80) + "/file.txt";
        String shown = FileUtil.abbreviatePath(longPath);
        // The shortened form keeps the file name, marks the cut with three dots and stays within
        // 60 characters.
        assertTrue(shown.length() <= 60 && shown.contains("...") && shown.endsWith("file.txt"), shown);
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

        // The symbolic link inside is removed, not followed, so outside/keep.txt survives.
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
        // Includes an empty line and a non-ASCII character, and both must come back exactly as
        // written.
        String[] written = {"id_123", "Zoë's PC", "", "1700000000000"};
        FileUtil.writeLines(lines, written);
        assertArrayEquals(written, FileUtil.readLines(lines));

        File bytes = dir.resolve("key").toFile();
        byte[] key = {0, -1, 127, -128, 42};
        FileUtil.writeBytes(bytes, key);
        assertArrayEquals(key, FileUtil.readBytes(bytes));
    }
}
