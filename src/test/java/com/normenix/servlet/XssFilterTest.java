/*
 * Runs XssFilter inside a FilterHarness and sends GET queries through it, reading the echoed
 * parameters back line by line. A script tag in the checked project parameter does not get
 * through, while markup in the free text parameter and plain text in project pass unchanged.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XssFilterTest {

    private FilterHarness harness;

    @Before
    public void start() throws Exception {
        harness = new FilterHarness(new XssFilter());
    }

    @After
    public void stop() throws Exception {
        harness.stop();
    }

    /**
     * Sends the query as given, with no headers or body, and splits the answer into lines.
     */
    private String[] echo(String query) throws Exception {
        return WebAppServer.text(WebAppServer.send("GET", harness.url + "?" + query,
                Collections.<String, String>emptyMap(), null, null)).split("\n");
    }

    @Test
    public void refusesAScriptTagInACheckedParameter() throws Exception {
        // "project" is checked, "text" (free text) is not
        String[] lines = echo("project=%3Cscript%3Ealert(1)%3C%2Fscript%3E&text=%3Cb%3E");
        // The refused project parameter reads back as the string "null"; text comes back decoded
        // as sent.
        assertEquals("null", lines[1]);
        assertEquals("<b>", lines[2]);
    }

    @Test
    public void letsPlainTextThrough() throws Exception {
        assertEquals("demo project", echo("project=demo+project")[1]);
    }
}
