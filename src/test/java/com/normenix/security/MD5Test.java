/*
 * Checks that MD5.hash gives the digest as upper-case hex, and that the form with a salt hashes
 * the salt followed by the text.
 */
package com.normenix.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {

    @Test
    public void hashIsUpperCaseHexAndPutsTheSaltFirst() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5.hash("abc"));
        assertEquals(MD5.hash("saltabc"), MD5.hash("abc", "salt"));
    }
}
