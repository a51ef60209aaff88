/*
 * Compresses repetitive text into a shorter string and restores it exactly; empty input gives
 * null, and decompressing half of the decoded bytes throws IOException. The timeout fails the test
 * if that decompression hangs.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringCompressTest {

    @Test(timeout = 10000)
    public void compressesAndRestoresText() throws Exception {
        StringBuffer sb = new StringBuffer();
        // Fifty repeats of "issue n " with n cycling 0 to 6, repetitive enough to shrink.
        for (int i = 0; i < 50; i++)
            sb.append("issue ").append(i % 7).append(' ');
        String text = sb.toString();
        String packed = StringCompress.compress(text);
        assertTrue(packed.length() < text.length());
        assertEquals(text, StringCompress.decompress(packed));
        assertNull(StringCompress.compress(""));
        // The compressed form is Base64 text, so decoding it gives the raw bytes to cut in half.
        byte[] bytes = java.util.Base64.getDecoder().decode(StringCompress.compress(text + text));
        try {
            StringCompress.decompress(java.util.Arrays.copyOf(bytes, bytes.length / 2)); // cut short
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
        }
    }
}
