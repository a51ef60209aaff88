/*
 * Checks a round trip through SymCipher: encrypt takes no pass, the result differs from the input,
 * and decrypt with the pass "normenix" gives back the same bytes. The second test passes on any
 * exception thrown for a wrong pass.
 */
package com.normenix.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class SymCipherTest {

    private static final byte[] TEXT = "round trip".getBytes();

    @Test
    public void decryptGivesBackWhatEncryptMade() throws Exception {
        byte[] enc = SymCipher.encrypt(TEXT);
        assertFalse(Arrays.equals(TEXT, enc));
        assertArrayEquals(TEXT, SymCipher.decrypt(enc, "normenix"));
    }

    @Test(expected = Exception.class)
    public void decryptRefusesAWrongPass() throws Exception {
        SymCipher.decrypt(SymCipher.encrypt(TEXT), "wrong");
    }
}
