package com.solnorel.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** How settings and digests are written as text, and read back. */
class StringUtilTest {

    @Test
    void encodedTextComesBackUnchanged() {
        String[] samples = {"", "plain", "100% sure", "%0041", "tab\there\r\nnext line", "<a b=\"c\" & 'd'>",
                "C:\\Users\\Zoë\\文档", "emoji \ud83d\ude00", "lone \ud800 surrogate", "\u0000\u001f\u007f\u00a0"};
        for (String s : samples) {
            String stored = StringUtil.encode(s);
            assertTrue(stored.matches("[\\x20-\\x7e&&[^<>&\"']]*"), stored);
            assertEquals(s, StringUtil.decode(stored));
            assertEquals(s, StringUtil.decode(stored));
        }
        assertEquals("plain text", StringUtil.encode("plain text"));
        assertNull(StringUtil.decode(null));
        assertNull(StringUtil.encode(null));
    }

    @Test
    void bytesAsHex() {
        byte[] data = {0, 1, 15, 16, 127, -128, -1};
        String hex = ByteStrings.toHexString(data);
        assertEquals("00010f107f80ff", hex);
        assertEquals(hex, ByteStrings.toHexString(data));
        assertEquals(hex, ByteStrings.toHexString(data));
        assertArrayEquals(data, ByteStrings.parseBytes(hex));
        assertArrayEquals(data, ByteStrings.parseBytes(hex.toUpperCase()));
        assertNull(ByteStrings.toHexString(null));
        assertNull(ByteStrings.parseBytes(null));
        assertThrows(NumberFormatException.class, () -> ByteStrings.parseBytes("abc"));
        assertThrows(NumberFormatException.class, () -> ByteStrings.parseBytes("zz"));
        assertArrayEquals("pässword".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                ByteStrings.charsToBytes("pässword".toCharArray()));
        assertTrue(ByteStrings.equal(ByteStrings.parseBytes("0a0b"), new byte[] {10, 11}));
        assertFalse(ByteStrings.equal(new byte[] {1}, new byte[] {1, 0}));
    }
}
