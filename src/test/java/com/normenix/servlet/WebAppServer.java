package com.normenix.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp (its web.xml, pages, filters and servlets) in an
 * embedded Jetty 9.4. The application loads its own copy of the project classes, as a
 * deployed one does, so each instance has its own static state (node id, pool, caches).
 */
class WebAppServer {

    final Server server;
    final WebAppContext context;
    final int port;

    private WebAppServer(Server server, WebAppContext context, int port) {
        this.server = server;
        this.context = context;
        this.port = port;
    }

    /** Starts the application on the port; the folders come first on its class path. */
    static WebAppServer start(int port, File... firstOnClassPath) throws Exception {
        // The server listens on the given port on all interfaces.
        Server server = new Server(port);
        // AnnotationConfiguration goes in before JettyWebXmlConfiguration, so annotated servlets,
        // filters and listeners are found.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        // The path is resolved from the working directory, which must be the project root.
        context.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        StringBuilder classPath = new StringBuilder();
        for (File dir : firstOnClassPath) {
            classPath.append(dir.getAbsolutePath()).append(';');
        }
        // The test run's own class output, found from the code source of AdditionalPermission,
        // comes last.
        classPath.append(new File(AdditionalPermission.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).getAbsolutePath());
        context.setExtraClasspath(classPath.toString());
        // The webapp's loader looks first, so it loads its own copy of the project classes instead
        // of the JVM's, and static state is not shared.
        context.setParentLoaderPriority(false);
        server.setHandler(context);
        server.start();
        return new WebAppServer(server, context, port);
    }

    /**
     * Stops the application. Its pool, on shutdown, deregisters the JDBC drivers it sees, the
     * one of this JVM's class path too: the driver is registered again for the other tests.
     */
    void stop() throws Exception {
        server.stop();
        // The driver is registered only when none is left, so it is never registered twice.
        if (!DriverManager.getDrivers().hasMoreElements()) {
            DriverManager.registerDriver((Driver) Class.forName("org.mariadb.jdbc.Driver")
                    .getDeclaredConstructor().newInstance());
        }
    }

    /**
     * A class as the application sees it, initialized with the application's class loader as
     * the thread's context class loader (resources are looked up through it), as on a
     * request thread of the application.
     */
    Class<?> load(String name) throws ClassNotFoundException {
        Thread thread = Thread.currentThread();
        // The previous context loader is put back even when loading fails.
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(context.getClassLoader());
        try {
            // true: static initializers run now, under the application's loader.
            return Class.forName(name, true, context.getClassLoader());
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Port 0 makes the system pick a free port. The socket is closed before the server binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends a request; returns the connection, answered. */
    static HttpURLConnection send(String method, String url, Map<String, String> headers,
                                  String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the answer.
        connection.getResponseCode();
        return connection;
    }

    static byte[] bytes(HttpURLConnection connection) throws IOException {
        // From status 400 the body comes from the error stream. With no body the stream is null,
        // which gives an empty array.
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? new byte[0] : in.readAllBytes();
    }

    static String text(HttpURLConnection connection) throws IOException {
        return new String(bytes(connection), StandardCharsets.UTF_8);
    }
}
