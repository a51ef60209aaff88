/*
 * Runs UTF8Filter inside a FilterHarness and posts a form whose Content-Type names no charset. It
 * checks that the request encoding becomes UTF-8 and that the percent-encoded bytes decode to
 * accented text.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UTF8FilterTest {

    private FilterHarness harness;

    @Before
    public void start() throws Exception {
        harness = new FilterHarness(new UTF8Filter());
    }

    @After
    public void stop() throws Exception {
        harness.stop();
    }

    @Test
    public void setsTheRequestEncodingOfTheSettings() throws Exception {
        // the form names no charset: the filter gives it the one of the settings (charset=UTF-8)
        String[] lines = WebAppServer.text(WebAppServer.send("POST", harness.url,
                Collections.<String, String>emptyMap(), "application/x-www-form-urlencoded",
                "text=%C3%A9t%C3%A9")).split("\n");
        // The harness answers with the request encoding on the first line and the text parameter
        // on the third.
        assertEquals("UTF-8", lines[0]);
        assertEquals("\u00e9t\u00e9", lines[2]);
    }
}
