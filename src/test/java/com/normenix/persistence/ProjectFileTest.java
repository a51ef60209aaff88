/*
 * Setup copies database.properties, persons.properties and log.properties, with edits, into a temp
 * directory, recreates the database and runs "create". The temp directory comes first on the child
 * JVM's classpath, so TableManager finds these copies before the originals. Methods run in name
 * order because each depends on the one before: b_ expects the sample project from a_, and c_
 * drops it and builds it again from XML.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A project made from its project files with the TableManager command (a new JVM, as the
 * README runs it), on a database of its own (normenix_proj): "project sample" from the
 * .properties files under projects/, "projectxml sample" from projects/project.xml, and
 * "drop sample".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectFileTest {
    /**
     * Also used to rewrite the database name in the copied URL, so the child JVM and query reach
     * the same database.
     */
    static final String DB = "normenix_proj";
    /**
     * Written in setup and read by every child JVM; c_ adds an edited project.xml to it.
     */
    static File dir;

    @BeforeClass
    public static void settings() throws Exception {
        dir = Files.createTempDirectory("pf").toFile();
        InputStream in = ProjectFileTest.class.getClassLoader().getResourceAsStream("database.properties");
        // ISO-8859-1 keeps every byte of the properties file unchanged. The replace needs the URL
        // to have a query after the database name, for example .../normenix?x becomes
        // .../normenix_proj?x.
        String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("/normenix?", "/" + DB + "?");
        Files.write(new File(dir, "database.properties").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        in = ProjectFileTest.class.getClassLoader().getResourceAsStream("projects/persons.properties");
        new File(dir, "projects").mkdir(); // the users of the sample and one without a full name
        // dave's third field is empty, which a_ checks as an empty full name in ":dave@localhost".
        Files.write(new File(dir, "projects/persons.properties").toPath(),
                (new String(in.readAllBytes(), StandardCharsets.ISO_8859_1) + "dave=guest;dave2024;;dave@localhost;sample\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
        in = ProjectFileTest.class.getClassLoader().getResourceAsStream("log.properties"); // the log on the console
        // replace changes every enabled=true in the file, not just the first.
        Files.write(new File(dir, "log.properties").toPath(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)
                .replace("enabled=true", "enabled=false").getBytes(StandardCharsets.ISO_8859_1));
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            // Dropping and creating the database gives every run an empty one, so counts and lists
            // below do not include earlier runs.
            c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DB);
            c.createStatement().executeUpdate("CREATE DATABASE " + DB);
        }
        // If create exits nonzero, setup fails and no test in the class runs; the output becomes
        // the failure message.
        String[] out = run("create", "secret7");
        // The arguments are message, expected and actual: the exit code must be "0", and the
        // child's output is shown if it is not.
        assertEquals(out[1], "0", out[0]);
    }

    /**
     * Returns the first column of each row followed by a newline, or "" when there are no rows.
     */
    static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next())
                b.append(rs.getString(1)).append('\n');
        }
        return b.toString();
    }

    /** Runs TableManager in a new JVM on the database; the exit code, then the output. */
    static String[] run(String... args) throws Exception {
        // The command is java -cp dir<separator>classpath TableManager followed by args, so four
        // fixed slots come before the arguments.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = dir + File.pathSeparator + System.getProperty("java.class.path");
        cmd[3] = TableManager.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into stdout. Reading the stream to the end before waitFor keeps the
        // child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    @Test
    public void a_projectFromItsFiles() throws Exception {
        String[] out = run("project", "sample");
        assertEquals(out[1], "0", out[0]);
        assertEquals("sample\n", query("SELECT id FROM project"));   // project_names: what the admin lists
        // The backslash escapes the LIKE wildcard _, so only tables named with the prefix sample_
        // count; the project must make seven.
        assertEquals("7\n", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"
                + DB + "' AND table_name LIKE 'sample\\_%'"));
        assertEquals("open\nanalyzed\nfeedback\nclosed\n",
                query("SELECT value FROM fieldset WHERE project = 'sample' AND field_id = -3 ORDER BY sort"));
        assertEquals("Platform\n", query("SELECT label FROM field WHERE project = 'sample' AND field_id = 0"));
        assertEquals("alice:change\nbob:edit\ncarol:submit\n", query("SELECT CONCAT(p.username, ':', a.code) "
                + "FROM access a JOIN person p ON p.id = a.person_id ORDER BY p.username"));
        assertEquals("bob\n", query("SELECT username FROM assignment WHERE field_value = 'hardware'"));
        assertEquals(":dave@localhost\n", query("SELECT CONCAT(fullname, ':', email) FROM person WHERE username = 'dave'"));
        assertEquals("open;feedback\n", query("SELECT value FROM workflow WHERE kind = 3 AND name = 'guest'"));
    }

    @Test
    public void b_badNameIsRefused() throws Exception {
        String[] out = run("projectxml", "bad-name");
        // The expected message is built by SanityChecker itself: after isOK, getMessage gives the
        // reason that follows "Invalid project name bad-name".
        SanityChecker checker = new SanityChecker();
        checker.isOK("bad-name");
        assertTrue(out[1], out[1].contains("Invalid project name bad-name" + checker.getMessage()));
        // The refused name must leave the database as it was, still holding only sample.
        assertEquals("sample\n", query("SELECT id FROM project"));
    }

    @Test
    public void c_removeThenProjectOnlyFromXml() throws Exception {
        String[] out = run("drop", "sample");
        assertEquals(out[1], "0", out[0]);
        // drop must remove both the project row and all seven sample_ tables.
        assertEquals("", query("SELECT id FROM project"));
        assertEquals("0\n", query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"
                + DB + "' AND table_name LIKE 'sample\\_%'"));

        InputStream in = ProjectFileTest.class.getClassLoader().getResourceAsStream("projects/project.xml");
        Files.write(new File(dir, "projects/project.xml").toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace(" assignment=\"category\"", "").getBytes(StandardCharsets.UTF_8)); // category by default
        out = run("projectxml", "sample");
        assertEquals(out[1], "0", out[0]);
        // With the assignment attribute removed from the XML, every assignment row uses field -4.
        assertEquals("-4\n", query("SELECT DISTINCT field_id FROM assignment WHERE project = 'sample'"));
        // The project row built from XML holds the name read from project.xml.
        assertEquals("Sample project\n", query("SELECT name FROM project"));
        assertEquals("1\n", query("SELECT type FROM field WHERE project = 'sample' AND field_id = 1"));
        assertEquals("alice\n", query("SELECT username FROM assignment WHERE field_value = 'software'"));
        assertEquals("originator\n", query("SELECT value FROM workflow WHERE kind = 2 AND name = 'feedback'"));
    }
}
