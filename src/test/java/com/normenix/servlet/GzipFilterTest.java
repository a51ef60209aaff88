/*
 * Starts the whole web application once for the class on a free port and requests message.jsp
 * twice. The first request accepts gzip and must get Content-Encoding gzip with a body that
 * inflates to an HTML page. The second asks for identity encoding and must get no Content-Encoding
 * header and a body readable as text.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GzipFilter on the pages of the web application (web.xml maps it to *.jsp). */
public class GzipFilterTest {

    /**
     * Shared by the test; started once before it in start and stopped after it in stop.
     */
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
    public void compressesOnlyForAClientThatAcceptsGzip() throws Exception {
        String url = "http://localhost:" + app.port + "/message.jsp";

        HttpURLConnection gzip = WebAppServer.send("GET", url,
                Collections.singletonMap("Accept-Encoding", "gzip, deflate"), null, null);
        assertEquals(200, gzip.getResponseCode());
        assertEquals("gzip", gzip.getHeaderField("Content-Encoding"));
        // The body is read as raw bytes and inflated here, as HttpURLConnection does not undo the
        // gzip encoding itself.
        String page = new String(new GZIPInputStream(new ByteArrayInputStream(
                WebAppServer.bytes(gzip))).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<html>"));

        HttpURLConnection plain = WebAppServer.send("GET", url,
                Collections.singletonMap("Accept-Encoding", "identity"), null, null);
        assertEquals(200, plain.getResponseCode());
        // A null header shows the filter left this response uncompressed.
        assertNull(plain.getHeaderField("Content-Encoding"));
        assertTrue(WebAppServer.text(plain).contains("<html>"));
    }
}
