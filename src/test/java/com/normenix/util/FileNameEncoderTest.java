/*
 * Checks FileNameEncoder's round trip through URL decoding, its handling of backup names, and its
 * choice of a name not yet taken.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FileNameEncoderTest {

    @Test
    public void roundTripsNamesAndKeepsTheBackupSuffix() throws Exception {
        String[] names = { "report \u00e9t\u00e9.pdf", "notes.txt.bak" };
        for (int i = 0; i < names.length; i++) {
            String encoded = FileNameEncoder.encode(names[i], "UTF-8");
            // The encoded name goes through this package's URLDecoder, as a parameter value would,
            // before decode gives the name back.
            String param = URLDecoder.decode(encoded, "UTF-8");
            assertEquals(names[i], FileNameEncoder.decode(param, "UTF-8"));
        }
        // A .bak name is encoded with a further suffix, so .bak is not its last extension.
        assertTrue(FileNameEncoder.encode("a.bak", "UTF-8").endsWith(".original"));
    }

    @Test
    public void makesUniqueNames() {
        Map existing = new HashMap();
        existing.put("a.txt", "");
        existing.put("a1.txt", "");
        // a.txt and a1.txt are taken, so the counter reaches 2 before the extension; a free name
        // is kept as it is.
        assertEquals("a2.txt", FileNameEncoder.getUniqueFileName("a.txt", existing));
        assertEquals("b", FileNameEncoder.getUniqueFileName("b", existing));
    }
}
