/*
 * Writes one marked line at each level with debug switched on, runs Log.main, then reads the file
 * given by Log.getFilePath. It checks that each level tag is followed by the mark and that main's
 * error message and exception trace appear.
 */
package com.normenix.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

public class LogTest {

    @Test
    public void writesEachLevelToTheFileItsSettingsName() throws Exception {
        // nanoTime makes the mark unique, so lines left in the file by earlier runs cannot satisfy
        // the patterns.
        String mark = "mark" + System.nanoTime();
        Log.setDebug(true);
        try {
            Log.debug(mark);
            Log.log(mark);
            Log.info(mark);
            Log.warn(mark);
            Log.error(mark);
        } finally {
            // Debug is switched off again even if a call throws, so other tests see it off.
            Log.setDebug(false);
        }
        Log.main(new String[0]);
        File file = new File(Log.getFilePath());
        assertEquals("normenix.log", file.getName());
        assertEquals("logs", file.getParentFile().getName());
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        String[] levels = { "[DEBUG]", "[LOG]", "[INFO]", "[WARN]", "[ERROR]" };
        for (int i = 0; i < levels.length; i++) {
            // Matches for example "[WARN] anything: mark123"; the tag is quoted so its brackets
            // are taken literally.
            assertTrue(levels[i], Pattern.compile(Pattern.quote(levels[i]) + " .+: " + mark).matcher(text).find());
        }
        assertTrue(text.contains("Log test: error message"));
        assertTrue(text.contains("java.lang.Exception: test exception"));
    }
}
