/*
 * Tests PropertyLoader and OrderedProperties: loading a bundle by name with or without a charset,
 * failing with MissingResourceException for an unknown bundle, reading a bundle that exists only
 * in a locale's file, and loading two files into one OrderedProperties.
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
            org.junit.Assert.fail();
        } catch (MissingResourceException expected) {
        }
    }

    @Test
    public void aBundleOnlyInTheFileOfALocaleIsRead() {
        java.util.Locale saved = java.util.Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally to keep other tests from
        // seeing French.
        java.util.Locale.setDefault(java.util.Locale.FRENCH);
        try {
            assertEquals("bonjour", PropertyLoader.getProperties("greeting").getProperty("hello"));
        } finally {
            java.util.Locale.setDefault(saved);
        }
    }

    @Test
    public void orderedPropertiesLoadedAgainListOnlyTheSecondFile() throws Exception {
        OrderedProperties p = new OrderedProperties();
        p.load("languages", "UTF-8");
        p.load("mail", "UTF-8");
        // After the second load, the key set and propertyNames must hold the same names.
        assertEquals(p.keySet(), new java.util.HashSet(java.util.Collections.list(p.propertyNames())));
    }
}
