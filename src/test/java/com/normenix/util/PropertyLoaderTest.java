/*
 * Loads the normenix bundle with and without an explicit charset and checks its charset entry. It
 * expects MissingResourceException for a bundle that does not exist.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.util.MissingResourceException;
import java.util.Properties;

import org.junit.Test;

public class PropertyLoaderTest {

    @Test
    public void loadsABundleAndFailsOnAMissingOne() {
        Properties p = PropertyLoader.getProperties("normenix");
        assertEquals("UTF-8", p.getProperty("charset"));
        assertEquals("UTF-8", PropertyLoader.getProperties("normenix", "UTF-8").getProperty("charset"));
        try {
            PropertyLoader.getProperties("no-such-bundle");
            // Reaching this line means no exception was thrown.
            org.junit.Assert.fail();
        } catch (MissingResourceException expected) {
        }
    }
}
