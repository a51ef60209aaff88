/*
 * Checks that SecureData turns plain text into a string marked with the prefix "AES:" and
 * recognizes such a string as encrypted. It also checks that the string decrypts with the pass
 * "normenix", non-ASCII text included. With a wrong pass, getDecrypted hands back the stored text
 * unchanged and keeps an error.
 */
package com.normenix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecureDataTest {

    @Test
    public void encryptedTextIsMarkedAndDecrypts() {
        SecureData plain = new SecureData("db pässword");
        assertFalse(plain.isEncrypted());
        String enc = plain.getEncrypted();
        assertTrue(enc.startsWith("AES:"));

        SecureData stored = new SecureData(enc);
        assertTrue(stored.isEncrypted());
        // For text that is already encrypted, getEncrypted answers it as it was given.
        assertEquals(enc, stored.getEncrypted());
        assertEquals("db pässword", stored.getDecrypted("normenix"));
    }

    @Test
    public void wrongPassLeavesTheTextAndKeepsTheError() {
        SecureData stored = new SecureData(new SecureData("secret").getEncrypted());
        assertEquals(stored.getEncrypted(), stored.getDecrypted("wrong"));
        assertNotNull(stored.getError());
    }
}
