/*
 * Tests StringUtil: placeholder replacement, escaping, splitting text into parts of at most a
 * given number of UTF-8 bytes, splitting lines and lists, and truncating.
 */
package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void replacesTheDefaultPlaceholder() {
        // Every {0} is replaced, not just the first.
        assertEquals("Bad date x, x.", StringUtil.replace("Bad date {0}, {0}.", "x"));
        assertEquals("it\\'s", StringUtil.escape("it's"));
    }

    @Test
    public void splitsTextIntoPartsAndLines() throws Exception {
        // In UTF-8 "héllo" is 6 bytes and the space makes 7, so "wörld" does not fit in the 8-byte
        // part; with false the separator is dropped.
        assertArrayEquals(new String[] { "h\u00e9llo", "w\u00f6rld" },
                StringUtil.splitUTF8("h\u00e9llo w\u00f6rld", 8, " ", false));
        assertArrayEquals(new String[] { "h\u00e9llo ", "w\u00f6rld" },
                StringUtil.splitUTF8("h\u00e9llo w\u00f6rld", 8, " ", true));
        // "aé" is 3 bytes, so with a 2-byte limit the split comes before é rather than between its
        // two bytes.
        assertArrayEquals(new String[] { "a", "\u00e9" }, StringUtil.splitUTF8("a\u00e9", 2, null, false)); // not inside the \u00e9
        assertArrayEquals(new String[] { "a", "b", "c", "d" }, StringUtil.makeLines("a\r\nb\nc\rd"));
        assertArrayEquals(new String[] { "a", "b" }, StringUtil.makeArray(";a; b;"));
        // The limit 12 falls inside "world", so the cut comes at the last whole word.
        assertEquals("hello big", StringUtil.truncate("hello big world", 12));
    }
}
