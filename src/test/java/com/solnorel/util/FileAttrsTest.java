/*
 * Checks FileAttrs and related helpers. These cover type codes and folder names taken from file
 * names, numbered names, and keeping a read-only flag through restore. They also cover walking
 * files with FileIterator, and scaling and turning images with ImageUtils.transformImage according
 * to an orientation value. Files are created in a JUnit temporary folder.
 */
package com.solnorel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the media center sorts, names, walks and turns files. */
class FileAttrsTest {

    @TempDir
    Path dir;

    @Test
    void sortsFilesByKind() {
        // Extensions match regardless of case. The type codes are strings: jpg gives 1, mov 2, mp3
        // 3 and txt 4.
        assertEquals("1", FileAttrs.getFileType("IMG_0001.JPG"));
        assertEquals("2", FileAttrs.getFileType("clip.mov"));
        assertEquals("3", FileAttrs.getFileType("song.mp3"));
        assertEquals("4", FileAttrs.getFileType("notes.txt"));
        assertEquals("Videos", FileAttrs.getFolderName("a.mp4"));
        assertTrue(FileAttrs.isValidType("3"));
        // Only a bare type code passes; a longer string that merely begins with one is refused.
        assertFalse(FileAttrs.isValidType("1' OR '1'='1"));
        // The number goes in brackets before the extension, or at the end of the name when there
        // is none.
        assertEquals("a(2).jpg", FileAttrs.getNumberedName("a.jpg", 2));
        assertEquals("README(1)", FileAttrs.getNumberedName("README", 1));
        assertEquals("png", FileAttrs.getImageFormatName("/t/x.PNG"));
        assertTrue(ImageFileUtil.isPngFile("x.Png") && ImageFileUtil.isGifFile("x.gif"));
    }

    @Test
    void keepsReadOnlyThroughRestore() throws Exception {
        File original = Files.writeString(dir.resolve("a.txt"), "a").toFile();
        original.setReadOnly();
        // attributeOf gives r for a read-only file and an empty string for a writable one. It
        // accepts either a File or a path string.
        String attrs = FileAttrs.attributeOf(original);
        File restored = Files.writeString(dir.resolve("b.txt"), "a").toFile();
        assertEquals("r", attrs);
        // Applies the saved text to another file, which makes b.txt read-only.
        FileAttrs.restoreAttributes(restored, attrs);
        assertEquals("r", FileAttrs.attributeOf(restored.getPath()));
        assertEquals("", FileAttrs.attributeOf(Files.writeString(dir.resolve("c.txt"), "c").toString()));
    }

    @Test
    void walksEveryFileBelowAFolder() throws Exception {
        Files.createDirectories(dir.resolve("a/b/empty"));
        Files.writeString(dir.resolve("top.txt"), "1");
        Files.writeString(dir.resolve("a/b/deep.txt"), "2");
        Set<String> seen = new HashSet<>();
        FileIterator it = new FileIterator(dir.toString());
        while (it.hasNext()) {
            // add returns false if the same file name is given twice, so this also checks that no
            // file repeats.
            assertTrue(seen.add(it.next().getName()));
        }
        // Only files are returned; folders are walked but never returned, an empty one included.
        assertEquals(Set.of("top.txt", "deep.txt"), seen);
        // Past the end, next gives null instead of throwing.
        assertNull(it.next());
    }

    @Test
    void scalesAndTurnsPicturesUpright() {
        BufferedImage src = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        // Paints a 40 by 40 red square in the top-left corner, to see where that corner ends up.
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                src.setRGB(x, y, 0xff0000);
            }
        }
        // The longer side is scaled to 100 and the ratio kept, so 400 by 200 becomes 100 by 50 and
        // the square becomes 10 by 10 at the origin.
        BufferedImage upright = ImageUtils.transformImage(src, BufferedImage.TYPE_INT_RGB, 100, 1);
        assertEquals(100, upright.getWidth());
        assertEquals(50, upright.getHeight());
        // 6: the camera was turned right, so the top-left corner belongs at the top right
        BufferedImage turned = ImageUtils.transformImage(src, BufferedImage.TYPE_INT_RGB, 100, 6);
        // Turned, the 100 by 50 picture is 50 wide and 100 tall. The 10 by 10 square lands at x 40
        // to 49 and y 0 to 9, so (45, 4) is red and the other tested points are black.
        assertEquals(50, turned.getWidth());
        assertEquals(100, turned.getHeight());
        assertEquals(0xff0000, turned.getRGB(45, 4) & 0xffffff);
        assertEquals(0, turned.getRGB(4, 4) & 0xffffff);
        assertEquals(0, turned.getRGB(45, 95) & 0xffffff);
        // A 20 by 10 picture is not enlarged to 100. Orientation 8 also swaps width and height,
        // giving 10 by 20.
        BufferedImage small = ImageUtils.transformImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB),
                BufferedImage.TYPE_INT_RGB, 100, 8);
        assertEquals(10, small.getWidth());
        assertEquals(20, small.getHeight());
    }
}
