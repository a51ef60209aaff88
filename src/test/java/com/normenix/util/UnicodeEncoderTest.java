package com.normenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnicodeEncoderTest {

    @Test
    public void escapesNonAsciiAndSurrogatePairs() {
        assertEquals("a\\u00e9\\u20ac\\u1f600", UnicodeEncoder.encode("a\u00e9\u20ac\ud83d\ude00"));
    }
}
