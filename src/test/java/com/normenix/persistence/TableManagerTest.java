/*
 * Runs the TableManager command line in child JVMs against a database of its own. A copy of
 * database.properties is placed first on the child's class path, so the child reads that copy. The
 * tests run in name order because each one relies on what the earlier ones left. create makes
 * person and seq, tables adds the project tm1, and drop all is refused while tm1 is there. sql and
 * query reach MariaDB directly as root to set up state and to check it.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normenix.VersionUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The TableManager command line, run as the README runs it (a new JVM), on a
 * database of its own (normenix_tm) so that the other tests keep their tables.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableManagerTest {
    static final String DB = "normenix_tm";
    static File dir;

    @BeforeClass
    public static void settings() throws Exception {
        dir = Files.createTempDirectory("tm").toFile();
        InputStream in = TableManagerTest.class.getClassLoader().getResourceAsStream("database.properties");
        // Points the URL at the database of this class. For example "/normenix?x" becomes
        // "/normenix_tm?x", which only works if the resource holds "/normenix?" exactly.
        String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("/normenix?", "/" + DB + "?");
        // The parameter is added only when the setting is absent, so it is never doubled. The
        // trailing "&" keeps the parameters that were already there.
        if (!text.contains("nullDatabaseMeansCurrent")) // metadata lookups stay in the database
            text = text.replace("/" + DB + "?", "/" + DB + "?nullDatabaseMeansCurrent=true&");
        Files.write(new File(dir, "database.properties").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        // Dropping and creating the database gives every run an empty one.
        sql("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
    }

    static Connection open() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "");
    }

    static void sql(String... statements) throws Exception {
        // This connection names no database, so statements passed to sql must qualify their
        // tables, as in DB + ".person".
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement st = c.createStatement()) {
            for (String s : statements)
                st.executeUpdate(s);
        }
    }

    static String query(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        // Answers the first column of each row, each followed by a newline, so no rows gives ""
        // and one row "x" gives "x\n".
        try (Connection c = open(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next())
                b.append(rs.getString(1)).append('\n');
        }
        return b.toString();
    }

    /** Runs TableManager with the arguments; the exit code, then the output. */
    static String[] run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        // The temporary folder comes first so that its database.properties shadows the one on the
        // test class path.
        cmd[2] = dir + File.pathSeparator + System.getProperty("java.class.path");
        cmd[3] = TableManager.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Standard error is merged into the output, which is read to the end before waitFor, so
        // the child's messages are captured as well.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        // Index 0 holds the exit code as a string, for example "0" or "1", and index 1 holds all
        // the output.
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    @Test
    public void a_versionTestAndUnknownCommand() throws Exception {
        assertTrue(run("version")[1].contains(VersionUID.version));
        String[] test = run("test");
        assertTrue(test[1], test[1].contains("Database: MariaDB") && test[1].contains("Connection test took"));
        assertTrue(run("frobnicate")[1].contains("Usage: java"));
        assertTrue(run("sql")[1].contains("sql needs a project"));
    }

    @Test
    public void b_createMakesTheTablesTheSequenceAndTheAdmin() throws Exception {
        String[] created = run("create", "secret", "root@example.com");
        assertEquals(created[1], "0", created[0]);
        // After create, seq holds only the counter of person.
        assertEquals("person\n", query("SELECT name FROM seq"));
        assertEquals("admin\n", query("SELECT username FROM person WHERE email = 'root@example.com'"));
        // a second create finds the tables there and says so
        assertTrue(run("create", "secret")[1].contains("Cannot create the tables: Cannot create the system tables"));
    }

    @Test
    public void c_projectTablesAndTheirColumns() throws Exception {
        assertTrue(run("tables", "tm1")[1].contains("Creating the tables of the project tm1"));
        String columns = run("columns", "tm1_file")[1];
        assertTrue(columns, columns.contains("trail_id INT") && columns.contains("content LONGBLOB"));
        assertTrue(run("columns", "nosuch")[1].contains("No columns found for table nosuch"));
    }

    @Test
    public void d_dropUser() throws Exception {
        sql("INSERT INTO " + DB + ".person (id, username) VALUES (77, 'bob')");
        assertEquals("0", run("dropuser", "bob")[0]);
        assertEquals("", query("SELECT username FROM person WHERE id = 77"));
    }

    @Test
    public void e_dropAllOnlyWithoutProjectsAndDropSequences() throws Exception {
        String[] refused = run("drop", "all");
        assertEquals("1", refused[0]);
        // The refusal exits with 1 and lists each remaining project on its own line, indented by
        // two spaces.
        assertTrue(refused[1], refused[1].contains("\n  tm1\n"));
        // Removes the seven tables of tm1 by hand so that no project is left. issue comes last
        // because the schema in f_ shows trail referencing issue.
        for (String t : new String[] {"filter", "query", "file", "remind", "trail", "trigger", "issue"})
            sql("DROP TABLE " + DB + ".tm1_" + t);

        // Adds a counter for a project that has no tables, to show that dropseq all removes every
        // row and not only person.
        sql("INSERT INTO " + DB + ".seq VALUES ('x_issue', 4)");
        run("dropseq", "all");
        assertEquals("", query("SELECT name FROM seq"));

        // With no project tables left, drop all succeeds and removes every table.
        assertEquals("0", run("drop", "all")[0]);
        assertEquals("", query("SHOW TABLES"));
    }

    @Test
    public void f_sqlPrintsTheSchemaOfAProject() throws Exception {
        // The demo project has no tables here; sql only prints its schema, with the {prefix}
        // placeholder filled in everywhere.
        String out = run("sql", "demo")[1];
        assertTrue(out.contains("CREATE TABLE person ("));
        assertTrue(out.contains("CREATE TABLE demo_trail ("));
        assertTrue(out.contains("REFERENCES demo_issue (id) ON DELETE CASCADE"));
        assertTrue(out.contains("INSERT INTO seq (name, value) VALUES ('demo_query', 0);"));
        assertFalse(out.contains("{prefix}"));
    }
}
