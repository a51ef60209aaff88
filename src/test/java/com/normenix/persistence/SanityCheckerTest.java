/*
 * Tests SanityChecker's name checks: main reports a null input, and isOK accepts a 10-character
 * name of letters, digits and underscore while it refuses one of 18 characters, one with a hyphen
 * and one of digits only, each with its own message.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SanityCheckerTest {

    @Test
    public void mainReportsTheNullInput() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SanityChecker.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Input is null", buffer.toString().trim());
    }

    @Test
    public void rejectsALongNameABadCharacterAndANumber() {
        SanityChecker checker = new SanityChecker();
        assertTrue(checker.isOK("project_17"));
        // 18 letters, one more than the 17 the message names.
        assertFalse(checker.isOK("abcdefghijklmnopqr"));
        assertEquals("Input is longer than 17 characters", checker.getMessage());
        // getMessage holds the reason of the last refused isOK call.
        assertFalse(checker.isOK("bad-name"));
        assertEquals("Invalid character '-'", checker.getMessage());
        assertFalse(checker.isOK("12345"));
        assertEquals("Input must not be a number", checker.getMessage());
    }
}
