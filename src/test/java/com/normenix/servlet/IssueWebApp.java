/*
 * Starts the web application on a free port with a temporary directory holding its local
 * properties. It gives tests a User type that is a logged-in session of that server. A User opens
 * a session with one request, finds that session in Jetty's session handler, and puts a Person
 * into it by reflection through the application's own class loader. Its cookie and token are then
 * sent with every get, post and upload. Redirects are not followed, so tests can read Location.
 */
package com.normenix.servlet;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

/**
 * The web application for the issue tests, with a normenix-local.properties of its own (largest
 * upload 1 MB, .exe files refused), and users logged in as LoginServlet logs them in: the Person
 * of the application, logged in with his password, in the session.
 */
class IssueWebApp {
    final WebAppServer app;
    final String base;

    IssueWebApp() throws Exception {
        // A fresh temporary directory for each application; the properties are written before the
        // server starts with it.
        File dir = Files.createTempDirectory("issues").toFile();
        Files.write(new File(dir, "normenix-local.properties").toPath(),
                "post.max.size=1\nvirus.extensions=exe\n".getBytes(StandardCharsets.ISO_8859_1));
        app = WebAppServer.start(WebAppServer.freePort(), dir);
        base = "http://localhost:" + app.port;
    }

    void stop() throws Exception {
        app.stop();
    }

    /** A session of the user: its cookie and its token. */
    class User {
        final String cookie;
        final String token;

        /** Without a password: an administrator of the application's memory only (group admin). */
        User(String username, String password) throws Exception {
            HttpURLConnection c = WebAppServer.send("GET", base + "/message.jsp", new HashMap<>(), null, null);
            // Only the name=value part of Set-Cookie is kept, as it is sent back in the Cookie
            // header.
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            org.eclipse.jetty.server.session.SessionHandler handler = app.context.getSessionHandler();
            // The session id is taken from the cookie value and looked up in the server's handler,
            // so the session can be filled in memory.
            HttpSession session = handler.getSession(handler.getSessionIdManager().getId(cookie.substring(cookie.indexOf('=') + 1)));
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            // Person and SessionUtil must come from the application's class loader, as the test's
            // own classes would be different types; the previous context loader is restored in
            // finally.
            thread.setContextClassLoader(app.context.getClassLoader());
            try {
                Class<?> person = app.load("com.normenix.bean.Person");
                Object p;
                if (password == null) {
                    p = person.getConstructor(String.class).newInstance(username);
                    person.getMethod("setGroup", String.class).invoke(p, "admin");
                    person.getMethod("loadAdmin").invoke(p);
                } else {
                    p = person.getConstructor().newInstance();
                    person.getMethod("login", String.class, String.class).invoke(p, username, password);
                }
                Class<?> util = app.load("com.normenix.servlet.SessionUtil");
                // setPerson is not public, so it is looked up as declared and made accessible.
                Method set = util.getDeclaredMethod("setPerson", HttpSession.class, person);
                set.setAccessible(true);
                set.invoke(null, session, p);
                // The token of the filled session is kept for posts and for GET events that need
                // it.
                token = (String) util.getMethod("getToken", HttpSession.class).invoke(null, session);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }

        HttpURLConnection get(String path) throws Exception {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(base + path).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cookie", cookie);
            // Reading the response code sends the request; the connection is returned with its
            // body unread.
            c.getResponseCode();
            return c;
        }

        String page(String path) throws Exception {
            return WebAppServer.text(get(path));
        }

        /** Posts the form parameters (name, value, name, value ...) with the token. */
        HttpURLConnection post(String path, String... params) throws Exception {
            // The token goes first, then each pair; params must have even length, and only values
            // are URL-encoded.
            StringBuilder body = new StringBuilder("token=").append(token);
            for (int i = 0; i < params.length; i += 2)
                body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(base + path).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Cookie", cookie);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            c.getResponseCode();
            return c;
        }

        /** Posts one file as multipart/form-data (field "file"). */
        HttpURLConnection upload(String path, String name, byte[] content) throws Exception {
            // nanoTime makes a boundary unlikely to appear in the content.
            String boundary = "----b" + System.nanoTime();
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(base + path).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Cookie", cookie);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
            // The part header, the raw content and the closing boundary with its two trailing
            // dashes are written in that order.
            c.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            c.getOutputStream().write(content);
            c.getOutputStream().write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            c.getResponseCode();
            return c;
        }
    }

    /** The value of the first input of that name in the page. */
    static String input(String page, String name) {
        // Only an input written with name before value in double quotes is found; null when none
        // is.
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : null;
    }
}
