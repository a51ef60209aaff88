/*
 * Runs DBManager.main with standard output caught in a buffer and checks that it printed the
 * configured system, the database product and the pool name.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DBManagerTest {

    @Test
    public void mainPrintsConfigurationMetadataAndPool() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // With autoflush true each println is flushed, so the buffer holds all the output when it
        // is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            DBManager.main(new String[0]);
        } finally {
            // Restored in finally so a failing main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        String printed = buffer.toString();
        // The printed text is the assertion message, so a failure shows what main wrote.
        assertTrue(printed, printed.contains("System: mysql"));
        assertTrue(printed, printed.contains("Database: MariaDB"));
        assertTrue(printed, printed.contains("Pool: db"));
    }
}
