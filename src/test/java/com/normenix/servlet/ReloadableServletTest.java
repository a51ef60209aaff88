/*
 * Runs two web application servers on free ports that share one temporary folder holding a node
 * file listing both URLs, and checks the /reload endpoint between them. A reload started on the
 * first node makes the second call the static invalidate method of this class, which records its
 * argument in calls. Posts that come from the receiving node itself, carry a short node id, use
 * another content type or name another method leave calls empty. calls is a synchronized list
 * because the servers add to it from their own request threads, and it is cleared before each
 * test.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cluster reload between two instances of the web application, both listed in the node file.
 * Each instance has its own classes, so its own node id; this test class is shared by both.
 */
public class ReloadableServletTest {

    /** The arguments of the calls that a node's ReloadableServlet made here. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The static method that the reload names. */
    public static void invalidate(String argument) {
        // Reached through the reload request, since the reload names this class and this method;
        // it records what it was called with.
        calls.add(argument);
    }

    /**
     * Started once for the class and stopped after all tests.
     */
    private static WebAppServer first;
    private static WebAppServer second;

    @BeforeClass
    public static void start() throws Exception {
        // Both ports are chosen before either server starts, because the node file must list both
        // URLs first.
        int firstPort = WebAppServer.freePort();
        int secondPort = WebAppServer.freePort();
        File dir = Files.createTempDirectory("nodes").toFile();
        dir.deleteOnExit();
        File nodes = new File(dir, "nodes.properties");
        nodes.deleteOnExit();
        try (Writer out = new FileWriter(nodes)) {
            // The first URL ends with a slash and the second does not, so the file holds both
            // forms.
            out.write("node.1=http://localhost:" + firstPort + "/\n"
                    + "node.2=http://localhost:" + secondPort + "\n");
        }
        // Both servers get the same folder, so they read the same node file.
        first = WebAppServer.start(firstPort, dir);
        second = WebAppServer.start(secondPort, dir);
    }

    @AfterClass
    public static void stop() throws Exception {
        first.stop();
        second.stop();
    }

    @Before
    public void clear() {
        // calls is static and shared by all tests, so each starts from an empty list.
        calls.clear();
    }

    @Test
    public void aReloadOnOneNodeCallsTheMethodOnTheOther() throws Exception {
        // ReloadableManager is loaded through the first server's class loader, so this is that
        // node's copy with its own node id; the assertion follows at once, so it counts on the
        // reload having arrived before invoke returns.
        first.load("com.normenix.bean.ReloadableManager")
                .getMethod("invalidate", String.class, String.class)
                .invoke(null, ReloadableServletTest.class.getName(), "p1");
        // the first node posts to itself too, and ignores its own post
        assertEquals(Arrays.asList("p1"), calls);
    }

    /**
     * Posts a reload form to the second server naming this class, invalidate and the argument x,
     * and returns the answer as text; the node id is URL-encoded because it goes into a form body.
     */
    private String post(String contentType, String node) throws Exception {
        return WebAppServer.text(WebAppServer.send("POST",
                "http://localhost:" + second.port + "/reload",
                Collections.<String, String>emptyMap(), contentType,
                "node=" + URLEncoder.encode(node, "UTF-8") + "&class="
                        + ReloadableServletTest.class.getName() + "&method=invalidate&args=x"));
    }

    @Test
    public void ignoresItsOwnPostAShortNodeIdAndAnotherContentType() throws Exception {
        String form = "application/x-www-form-urlencoded";
        // nodeID is a public static field, read from each server's own copy of the class.
        String itself = (String) second.load("com.normenix.bean.ReloadableManager")
                .getField("nodeID").get(null);
        String other = (String) first.load("com.normenix.bean.ReloadableManager")
                .getField("nodeID").get(null);
        // The ids must differ between the two nodes and be at least 30 characters, so
        // "short-node-id" below is too short.
        assertTrue(itself.length() >= 30 && !itself.equals(other));

        // Each of the three posts is answered with an empty body, and none of them reaches
        // invalidate.
        assertEquals("", post(form, itself));
        assertEquals("", post(form, "short-node-id"));
        assertEquals("", post("text/plain", other));
        assertEquals(Collections.emptyList(), calls);
    }

    /** A static method that the reload does not name. */
    public static void reset(String argument) {
        // Records its argument just as invalidate does, so a call to it would show in calls.
        calls.add(argument);
    }

    @Test
    public void onlyTheInvalidateMethodIsCalled() throws Exception {
        String other = (String) first.load("com.normenix.bean.ReloadableManager").getField("nodeID").get(null);
        // Uses a valid node id of the other server, so only the method name decides; reading the
        // response code waits for the request to finish before calls is checked.
        WebAppServer.send("POST", "http://localhost:" + second.port + "/reload", Collections.<String, String>emptyMap(),
                "application/x-www-form-urlencoded", "node=" + URLEncoder.encode(other, "UTF-8") + "&class="
                        + ReloadableServletTest.class.getName() + "&method=reset&args=x").getResponseCode();
        assertEquals(Collections.emptyList(), calls);
    }
}
