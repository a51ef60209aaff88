/*
 * Checks that SystemProperties answers keys from its settings file and falls back on missing ones:
 * a missing key reads as null, and the typed getters return the default passed in.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemPropertiesTest {

    @Test
    public void answersFromTheSettingsFileAndDefaultsForAMissingKey() {
        assertEquals("UTF-8", SystemProperties.getProperty("charset"));
        // The default 1 is not returned because the settings file sets heap.divisor, so the file
        // value wins over the default.
        assertEquals(10, SystemProperties.getPropertyAsInteger("heap.divisor", 1));
        assertNull(SystemProperties.getProperty("no.such.key"));
        assertEquals(7, SystemProperties.getPropertyAsInteger("no.such.key", 7));
        assertTrue(SystemProperties.getPropertyAsBoolean("no.such.key", true));
    }
}
