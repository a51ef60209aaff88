/*
 * Starts the application once for the class on a free port and requests a page fragment under
 * /include directly. Error403Filter must answer 403 Forbidden with an HTML page that says so.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Error403Filter on the page fragments of the web application (web.xml maps it to /include/*). */
public class Error403FilterTest {

    private static WebAppServer app;

    @BeforeClass
    public static void start() throws Exception {
        app = WebAppServer.start(WebAppServer.freePort());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void answersForbiddenWithItsPage() throws Exception {
        // No headers and no body: a plain GET of a fragment that the pages normally include.
        HttpURLConnection connection = WebAppServer.send("GET",
                "http://localhost:" + app.port + "/include/header.jsp",
                Collections.<String, String>emptyMap(), null, null);
        assertEquals(403, connection.getResponseCode());
        // The answer is an HTML error page, not the fragment itself, and its text names 403
        // Forbidden.
        assertTrue(connection.getContentType().startsWith("text/html"));
        assertTrue(WebAppServer.text(connection).contains("403 Forbidden"));
    }
}
