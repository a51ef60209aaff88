/*
 * Starts a whole web application, waits until the start-up thread has logged the server and
 * finished, then stops it and checks the stop messages. It reads only what each phase appended to
 * the shared log file, by remembering the file length before the phase.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The start and the stop of the web application's background services. */
public class SchedulerServletTest {

    /** The log written since the given length. */
    private static String logSince(File log, long from) throws Exception {
        // Reads from the given offset to the current end; the cast to int assumes fewer than 2 GB
        // were added.
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            byte[] bytes = new byte[(int) (file.length() - from)];
            file.seek(from);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static boolean startUpRunning() {
        // True while any thread has a SchedulerStarter frame on its stack, that is, while the
        // start-up still runs.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(SchedulerStarter.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startLogsTheServerAndStopShutsTheServicesDown() throws Exception {
        File log = new File(com.normenix.util.log.Log.getFilePath());   // the application's too
        // Only lines written after this point count, so earlier runs in the log do not satisfy the
        // checks.
        long from = log.length();
        WebAppServer app = WebAppServer.start(WebAppServer.freePort());
        String text = "";
        try {
            // the start-up thread logs the server, waits for the database, starts the daemons
            for (int i = 0; i < 1100; i++) {
                text = logSince(log, from);
                if (text.contains("servlet API") && !startUpRunning()) {
                    break;
                }
                Thread.sleep(100);
            }
            assertTrue(text, text.contains("Normenix ") && text.contains("on jetty/9.4"));
        } finally {
            // Taken before stop() so that the second read holds only the stop messages.
            from = log.length();
            app.stop();
        }
        text = logSince(log, from);
        assertTrue(text, text.contains("Stopping the background services"));
        assertTrue(text, text.contains("The background services are stopped"));
        // A stack trace in the stop phase would contain "Exception" and fail the test.
        assertFalse(text, text.contains("Exception"));
    }
}
