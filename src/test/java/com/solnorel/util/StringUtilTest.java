/*
 * Checks StringUtil's text escaping and ByteStrings' hex and byte conversions, each in both
 * directions and with null.
 */
package com.solnorel.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** How settings and digests are written as text, and read back. */
class StringUtilTest {

    @Test
    void encodedTextComesBackUnchanged() {
        String text = "100% <b>\tZoë";
        String stored = StringUtil.encode(text);
        // Each escaped character becomes % followed by four lowercase hex digits of its code: %
        // (0x25) gives %0025 and ë gives %00eb. Letters and spaces stay as they are.
        assertEquals("100%0025 %003cb%003e%0009Zo%00eb", stored);
        assertEquals(text, StringUtil.decode(stored));
        assertNull(StringUtil.decode(null));
        assertNull(StringUtil.encode(null));
    }

    @Test
    void bytesAsHex() {
        byte[] data = {0, 1, 15, 16, 127, -128, -1};
        String hex = ByteStrings.toHexString(data);
        // Each byte becomes two lowercase hex digits and is read as unsigned, so -128 gives 80 and
        // -1 gives ff. A string of odd length makes parseBytes throw NumberFormatException.
        assertEquals("00010f107f80ff", hex);
        assertArrayEquals(data, ByteStrings.parseBytes(hex));
        assertNull(ByteStrings.toHexString(null));
        assertNull(ByteStrings.parseBytes(null));
        assertThrows(NumberFormatException.class, () -> ByteStrings.parseBytes("abc"));
        assertArrayEquals("pässword".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                ByteStrings.charsToBytes("pässword".toCharArray()));
        assertFalse(ByteStrings.equal(new byte[] {1}, new byte[] {1, 0}));
    }
}
