/*
 * Runs Env.main, then checks the charset from the settings and that the OS text starts with the
 * os.name property and a space.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnvTest {

    @Test
    public void mainRunsWithTheSettingsCharset() {
        Env.main(new String[0]);
        assertEquals("UTF-8", Env.getCharset());
        assertTrue(Env.getOS().startsWith(System.getProperty("os.name") + ' '));
    }
}
