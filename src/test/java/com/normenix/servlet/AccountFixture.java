/*
 * start builds the whole environment once per JVM, in an order where each step needs the one
 * before. The SMTP server comes first because its port goes into every settings folder. The
 * database is then recreated, the TableManager commands and direct SQL make the accounts, and two
 * Jetty servers start, each with its own settings folder first on its class path. Tests drive the
 * servers through Client, which keeps cookies and sees redirects as they are. They read back state
 * through sql, query, person and mailTo.
 */
package com.normenix.servlet;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.normenix.persistence.TableManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The accounts of the web application, on a database of their own (normenix_acc) made by the
 * TableManager command as the README runs it: the admin ("create"), the project "sample" with
 * its users alice, bob, carol ("project sample"), a second project "second" that bob may use,
 * and erin, fay, gil (developers of sample; fay also of second) for the tests that change them. Two instances of the
 * application: {@link #app} lets users register; {@link #sso} has single sign-on by the
 * container (Jetty's BASIC login on /login.jsp, realm file user bob) and no registration.
 * Mail goes to a GreenMail SMTP server on a free port. Started once for all account tests.
 */
final class AccountFixture {
    /**
     * Every settings folder points its URL at this one database, so both instances and the
     * TableManager runs share the same accounts.
     */
    static final String DB = "normenix_acc";
    static final String ADMIN_PASSWORD = "admin2024";

    static GreenMail mail;
    static Server app;
    static Server sso;
    static WebAppContext appContext;
    static WebAppContext ssoContext;
    static int appPort;
    static int ssoPort;

    /**
     * Set only at the end of start, so a failure before that leaves it false and the next call
     * runs the whole setup again.
     */
    private static boolean started;

    private AccountFixture() {
    }

    /**
     * Synchronized, so that callers on different threads see a single setup.
     */
    static synchronized void start() throws Exception {
        if (started)
            return;
        int smtp = WebAppServer.freePort();
        mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mail.start();

        // The first instance lets users register; this folder is also the one the create and
        // project commands read.
        File base = settings("acc", smtp, "self.register=true\n");
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            // The connection names no database, so the database can be dropped and made anew, and
            // each run starts empty.
            c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DB);
            c.createStatement().executeUpdate("CREATE DATABASE " + DB);
        }
        // create comes before project because create makes the system tables, such as person and
        // seq.
        tableManager(base, "create", ADMIN_PASSWORD, "admin@localhost");
        tableManager(base, "project", "sample");
        // "second": the sample's settings, bob may edit; no users made again
        File second = settings("acc2", smtp, "");
        File projects = new File(second, "projects");
        projects.mkdir();
        Files.write(new File(projects, "persons.properties").toPath(), "# none\n".getBytes());
        // Copies the fields, assignment and workflow settings of sample under the name second_,
        // replacing any earlier copy.
        for (String part : new String[] {"fields", "assignment", "workflow"}) {
            try (InputStream in = TableManager.class.getClassLoader()
                    .getResourceAsStream("projects/sample_" + part + ".properties")) {
                Files.copy(in, new File(projects, "second_" + part + ".properties").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.write(new File(projects, "second_access.properties").toPath(), "bob=edit\n".getBytes());
        tableManager(second, "project", "second");
        // Gives the second project a display name.
        sql("UPDATE project SET name = 'Second project' WHERE id = 'second'");
        // developers of sample, each for the tests that change or rely on him (password = name + 2024)
        user(901, "erin", "sample");
        user(902, "fay", "sample", "second");
        user(903, "gil", "sample");

        appPort = WebAppServer.freePort();
        appContext = context(base);
        app = start(appPort, appContext);

        // The single sign-on instance has its own folder: container sign-on, no registration, and
        // the realm file beside its settings.
        File ssoDir = settings("sso", smtp, "sso.provider=container\n");
        File realm = new File(ssoDir, "realm.properties");
        Files.write(realm.toPath(), "bob: bobsecret,user\n".getBytes());
        ssoPort = WebAppServer.freePort();
        ssoContext = context(ssoDir);
        // The security handler must be set before the server starts.
        ssoContext.setSecurityHandler(basicLogin(realm));
        sso = start(ssoPort, ssoContext);

        // A shutdown hook stops the servers when the JVM ends, since start has no stop; if one
        // stop throws, the stops after it are skipped.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                app.stop();
                sso.stop();
                mail.stop();
            } catch (Exception e) {
                // the JVM ends anyway
            }
        }));
        started = true;
    }

    /** A folder first on the class path: the database, mail port and settings of one instance. */
    private static File settings(String name, int smtp, String settings) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        // Changes "/normenix?" to "/normenix_acc?" in the URL. The mail port is changed only if
        // the resource holds "mail.smtp.port=3025" exactly.
        String db = read("database.properties").replace("/normenix?", "/" + DB + "?");
        Files.write(new File(dir, "database.properties").toPath(), db.getBytes(StandardCharsets.ISO_8859_1));
        String mailSettings = read("mail.properties").replace("mail.smtp.port=3025", "mail.smtp.port=" + smtp);
        Files.write(new File(dir, "mail.properties").toPath(), mailSettings.getBytes(StandardCharsets.ISO_8859_1));
        // normenix-local.properties carries the settings of one instance, for example
        // "self.register=true\n", or nothing for the second project.
        Files.write(new File(dir, "normenix-local.properties").toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
        return dir;
    }

    private static String read(String resource) throws Exception {
        try (InputStream in = TableManager.class.getClassLoader().getResourceAsStream(resource)) {
            // ISO-8859-1 keeps every byte as one character, so writing with the same charset gives
            // the file back unchanged apart from the replacements.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Runs the TableManager command line in a new JVM with the folder first on the class path. */
    private static void tableManager(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = dir + File.pathSeparator + System.getProperty("java.class.path");
        cmd[3] = TableManager.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        // A nonzero exit stops start, with the arguments and all of the command's output in the
        // message.
        if (p.waitFor() != 0)
            throw new IllegalStateException("TableManager " + String.join(" ", args) + ": " + out);
    }

    /** A developer with access to the projects; salt and hash as Person.hashPassword makes them. */
    private static void user(int id, String name, String... projects) throws Exception {
        // The row gets group developer, a full name equal to the user name, and the mail address
        // name@localhost.
        sql("INSERT INTO person (id, username, password, salt, group_id, fullname, email) VALUES (" + id + ", '"
                + name + "', '" + com.normenix.security.MD5.hash(name + "2024", "s" + id) + "', 's" + id
                + "', 'developer', '" + name + "', '" + name + "@localhost')");
        // Adds one access row with code edit for each project given.
        for (String project : projects)
            sql("INSERT INTO access (project, person_id, code) VALUES ('" + project + "', " + id + ", 'edit')");
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "")) {
            // Each statement runs on its own.
            for (String s : statements)
                c.createStatement().executeUpdate(s);
        }
    }

    static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next())
                b.append(rs.getString(1)).append('\n');
        }
        // The result has one line per row from the first column, and "" when there are no rows.
        return b.toString();
    }

    private static WebAppContext context(File firstOnClassPath) throws Exception {
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        // The settings folder comes before the folder of the compiled classes, so its properties
        // files are found first.
        context.setExtraClasspath(firstOnClassPath.getAbsolutePath() + ";" + new File(AdditionalPermission.class
                .getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath());
        // With parent priority off, the web application looks in its own class path first, so the
        // folder's database.properties wins over the one on the test class path.
        context.setParentLoaderPriority(false);
        return context;
    }

    private static Server start(int port, WebAppContext context) throws Exception {
        Server server = new Server(port);
        // Adds annotation scanning before JettyWebXmlConfiguration, so that servlets and filters
        // declared by annotations are set up.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Jetty's BASIC authentication with the realm file, asked on /login.jsp only. */
    private static ConstraintSecurityHandler basicLogin(File realm) {
        // The role "user" matches the role that the realm file gives bob.
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        // Only /login.jsp asks for the BASIC login; every other path stays open.
        mapping.setPathSpec("/login.jsp");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(new HashLoginService("normenix", realm.getAbsolutePath()));
        security.addConstraintMapping(mapping);
        return security;
    }

    /** The person of the client's session as the application sees it: its user name and project. */
    static String[] person(WebAppContext context, Client client) throws Exception {
        String id = client.cookies.get("JSESSIONID");
        HttpSession session = id == null ? null
                : context.getSessionHandler().getSession(context.getSessionHandler().getSessionIdManager().getId(id));
        if (session == null)
            return null;
        // SessionUtil and the Person it returns are loaded by the web application's class loader,
        // so they are reached by reflection. The result is null when there is no cookie, no
        // session or no person in it.
        Class<?> util = context.getClassLoader().loadClass("com.normenix.servlet.SessionUtil");
        Object person = util.getMethod("getPerson", HttpSession.class).invoke(null, session);
        if (person == null)
            return null;
        Method name = person.getClass().getMethod("getUsername");
        Method project = person.getClass().getMethod("getProjectId");
        return new String[] {(String) name.invoke(person), (String) project.invoke(person)};
    }

    /** The last mail GreenMail received for the address (waits a little for it), or null. */
    static javax.mail.internet.MimeMessage mailTo(String address) throws Exception {
        // Polls up to 50 times, 100 ms apart, for about five seconds in all. It looks at the
        // newest mail first and matches only the first recipient, exactly.
        for (int i = 0; i < 50; i++) {
            javax.mail.internet.MimeMessage[] got = mail.getReceivedMessages();
            for (int j = got.length - 1; j >= 0; j--) {
                javax.mail.Address[] to = got[j].getAllRecipients();
                if (to != null && to.length > 0 && to[0].toString().equals(address))
                    return got[j];
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A browser of one instance: keeps its cookies, follows no redirect. */
    static final class Client {
        final int port;
        /**
         * Cookies by name, in the order first set; headers are sent with every request.
         */
        final Map<String, String> cookies = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * status, location, body and setCookies describe the last response.
         */
        int status;
        String location;
        String body;
        List<String> setCookies;

        Client(int port) {
            this.port = port;
        }

        Client get(String path) throws Exception {
            return send("GET", path, null);
        }

        /** Posts the form; name, value, name, value ... */
        Client post(String path, String... fields) throws Exception {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                if (form.length() > 0)
                    form.append('&');
                // Fields come in name and value pairs; values are URL-encoded as UTF-8, names are
                // sent as given.
                form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            return send("POST", path, form.toString());
        }

        private Client send(String method, String path, String form) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            // Redirects are not followed, so the redirect status and Location reach the caller.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet())
                cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
            if (cookie.length() > 0)
                c.setRequestProperty("Cookie", cookie.toString());
            for (Map.Entry<String, String> e : headers.entrySet())
                c.setRequestProperty(e.getKey(), e.getValue());
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = c.getResponseCode();
            location = c.getHeaderField("Location");
            if (location != null)
                location = location.replaceFirst("^http://localhost:" + port, "");
            setCookies = c.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String s : setCookies) {
                    // Keeps the name=value part before the first ";". A cookie sent with max-age=0
                    // is removed, and any other cookie replaces the value under its name.
                    String pair = s.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    String name = pair.substring(0, eq).trim();
                    if (s.toLowerCase().contains("max-age=0"))
                        cookies.remove(name);
                    else
                        cookies.put(name, pair.substring(eq + 1).trim());
                }
            }
            // For a status of 400 or more, the body is read from the error stream; when there is
            // no stream, the body is "".
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return this;
        }

        /** The session token of the last page shown. */
        String token() {
            // The hidden field must have name="token" before its value attribute, with exactly
            // these quotes and spaces.
            Matcher m = Pattern.compile("name=\"token\" value=\"([^\"]+)\"").matcher(body);
            return m.find() ? m.group(1) : null;
        }

        /** Shows the login page, then logs in; the answer is the login's. */
        Client login(String username, String password, String... more) throws Exception {
            get("/login.jsp");
            // Fetching the login page first gives the client its session cookie. more adds further
            // name and value pairs after the user name and password.
            String[] fields = new String[4 + more.length];
            fields[0] = "username";
            fields[1] = username;
            fields[2] = "password";
            fields[3] = password;
            System.arraycopy(more, 0, fields, 4, more.length);
            return post("/login", fields);
        }

        /** Follows the redirect of the last answer. */
        Client follow() throws Exception {
            return get(location);
        }
    }
}
