/*
 * Starts a local HTTP server whose handler answers each request with "got " followed by the
 * request body. It then runs HttpPost.main against that server with standard output captured and
 * checks the printed answer. HttpPing must report the URL alive before the post.
 */
package com.normenix.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpPostTest {

    @Test
    public void mainPostsTheDataAndPrintsTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = ("got " + new String(body, "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
            assertTrue(HttpPing.isAlive(new URL(url)));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            HttpPost.main(new String[] { url, "a=1&b=2" });
        } finally {
            System.setOut(out);
            server.stop(0);
        }
        // trim ignores any line break printed around the answer.
        assertEquals("got a=1&b=2", printed.toString("UTF-8").trim());
    }
}
