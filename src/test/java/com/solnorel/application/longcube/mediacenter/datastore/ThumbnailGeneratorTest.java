/*
 * Starts the thumbnail child process before each test, sends it one GENERATE_THUMBNAIL line per
 * request and reads one line back, then closes its input after the test and expects exit code 0. A
 * photo and a generated video are checked for thumbnail size with the longer side at 256. Text, a
 * broken picture and a request without its fields are checked for a FAILED answer.
 */
package com.solnorel.application.longcube.mediacenter.datastore;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.application.longcube.mediacenter.TestHosts;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnails made by the child process (LongCubeThumbnail.exe) through its stdin/stdout protocol. */
class ThumbnailGeneratorTest {

    @TempDir
    Path dir;
    Process child;
    PrintWriter toChild;
    BufferedReader fromChild;

    @BeforeEach
    void start() throws Exception {
        // The program path is resolved against the working directory; the child gets the test's
        // class path and, through JAVA_TOOL_OPTIONS, the temporary home of TestHosts, and its
        // error output is discarded.
        ProcessBuilder builder = new ProcessBuilder(Paths.get("stubs/bin/LongCubeThumbnail.exe").toAbsolutePath().toString());
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + TestHosts.HOME);
        child = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        toChild = new PrintWriter(child.getOutputStream(), true, StandardCharsets.UTF_8);
        fromChild = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        toChild.close();
        assertEquals(0, child.waitFor());
    }

    private String generate(Path source, Path thumbnail) throws Exception {
        // The request fields are the source, the thumbnail and the size 256, joined by |; the
        // reply is one line, SUCCESSFUL or FAILED followed by the source path.
        toChild.println("GENERATE_THUMBNAIL " + source + "|" + thumbnail + "|256");
        return fromChild.readLine();
    }

    /** A short 320x240 video whose track is turned by 90 degrees, as phones record upright videos. */
    private Path uprightVideo() throws Exception {
        Path video = dir.resolve("upright.mp4");
        SequenceEncoder encoder = new SequenceEncoder(video.toFile());
        for (int i = 0; i < 8; i++) {
            encoder.encodeImage(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR));
        }
        encoder.finish();
        byte[] bytes = Files.readAllBytes(video);
        // Wherever the four bytes tkhd appear, the 36 bytes starting 44 bytes later are
        // overwritten with nine 32-bit values, and the file is written back.
        for (int i = 0; i < bytes.length - 4; i++) {
            if (new String(bytes, i, 4, StandardCharsets.ISO_8859_1).equals("tkhd")) {
                ByteBuffer matrix = ByteBuffer.wrap(bytes, i + 44, 36);
                for (int value : new int[] {0, 0x10000, 0, -0x10000, 0, 0, 0, 0, 0x40000000}) {
                    matrix.putInt(value);
                }
            }
        }
        return Files.write(video, bytes);
    }

    @Test
    void picturesAndVideosGetUprightThumbnails() throws Exception {
        Path photo = dir.resolve("photo.jpg");
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo.toFile());
        assertEquals("SUCCESSFUL " + photo, generate(photo, dir.resolve("photo-256.jpg")));
        BufferedImage thumbnail = ImageIO.read(dir.resolve("photo-256.jpg").toFile());
        assertEquals(256, thumbnail.getWidth());
        // 600x400 scaled to a width of 256 gives 400 × 256 / 600 = 170.67, which comes out as 171.
        assertEquals(171, thumbnail.getHeight());

        Path video = uprightVideo();
        assertEquals("SUCCESSFUL " + video, generate(video, dir.resolve("video-256.jpg")));
        thumbnail = ImageIO.read(dir.resolve("video-256.jpg").toFile());
        // The turned track makes 320x240 stand as 240x320; with the longer side at 256 the width
        // is 240 × 256 / 320 = 192.
        assertEquals(192, thumbnail.getWidth());
        assertEquals(256, thumbnail.getHeight());
    }

    @Test
    void whatIsNoPictureOrVideoFails() throws Exception {
        Path text = Files.writeString(dir.resolve("notes.txt"), "notes");
        assertEquals("FAILED " + text, generate(text, dir.resolve("notes-256.jpg")));
        Path broken = Files.writeString(dir.resolve("broken.jpg"), "not a picture");
        assertEquals("FAILED " + broken, generate(broken, dir.resolve("broken-256.jpg")));
        // A request without the | fields fails with the whole request echoed after FAILED, not
        // just a path.
        toChild.println("GENERATE_THUMBNAIL " + broken);
        assertEquals("FAILED GENERATE_THUMBNAIL " + broken, fromChild.readLine());
    }
}
