package com.normenix.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InstallDBTest {

    /**
     * Shared by every test, so setter values from one test carry into the next; each test sets
     * every value it relies on before calling save or buildUrl.
     */
    private static InstallDB db;
    private String savedDir;
    private File dir;

    @BeforeClass
    public static void load() throws Exception {
        new InstallDB();
        db = new InstallDB(); // a second one in the same run loads the settings too
    }

    @Before
    public void redirect() throws Exception {
        // Init.installDir is static, so the old value is kept here and restored after each test;
        // otherwise the temp path would stay in effect for other test classes.
        savedDir = Init.installDir;
        dir = Files.createTempDirectory("installdb").toFile();
        Init.installDir = dir.getPath();
    }

    @After
    public void restore() {
        Init.installDir = savedDir;
    }

    private static String url(String system, String driver, String host, String port, String other) throws Exception {
        db.setSystem(system);
        Field f = InstallDB.class.getDeclaredField("settings");
        f.setAccessible(true);
        // When other is given, it goes into both slot 1 and slot 7, so for "other" both slots hold
        // the full URL.
        f.set(db, new String[] {driver, other != null ? other : "normenix", host, null, null, port, null, other});
        Method m = InstallDB.class.getDeclaredMethod("buildUrl");
        m.setAccessible(true);
        return (String) m.invoke(db);
    }

    @Test
    public void buildsTheUrlOfEachDatabase() throws Exception {
        assertEquals("jdbc:odbc:normenix", url("access", null, null, null, null));
        assertEquals("jdbc:mysql://h:3306/normenix", url("mysql", null, "h", "3306", null));
        // For mssql the host, port and database stay the same, yet four different URL forms come
        // out, chosen only by the driver class name.
        assertEquals("jdbc:microsoft:sqlserver://h:1433;DatabaseName=normenix",
                url("mssql", "com.microsoft.jdbc.sqlserver.SQLServerDriver", "h", "1433", null));
        assertEquals("jdbc:sqlserver://h:1433;databaseName=normenix",
                url("mssql", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "h", "1433", null));
        assertEquals("jdbc:inetdae:h:1433?database=normenix", url("mssql", "com.inet.tds.TdsDriver", "h", "1433", null));
        assertEquals("jdbc:jtds:sqlserver://h:1433/normenix",
                url("mssql", "net.sourceforge.jtds.jdbc.Driver", "h", "1433", null));
        assertEquals("jdbc:oracle:thin:@h:1521:normenix", url("oracle", "oracle.jdbc.OracleDriver", "h", "1521", null));
        // A host that starts with // gives the form @//h:1521/normenix instead of
        // @h:1521:normenix.
        assertEquals("jdbc:oracle:thin:@//h:1521/normenix", url("oracle", "oracle.jdbc.OracleDriver", "//h", "1521", null));
        assertEquals("jdbc:postgresql://h:5432/normenix", url("postgresql", null, "h", "5432", null));
        assertEquals("jdbc:sybase:Tds:h:5000/normenix", url("sybase", null, "h", "5000", null));
        assertEquals("jdbc:pointbase:normenix", url("pointbase", null, null, null, null));
        // With a null port the derby URL has no port part.
        assertEquals("jdbc:derby://h/normenix", url("derby", null, "h", null, null));
        // For "other", the URL given in the settings is returned unchanged.
        assertEquals("jdbc:other:x", url("other", "x.Driver", "h", "1", "jdbc:other:x"));
    }

    /**
     * Sets every connection field, so the shared instance is in a known state whatever an earlier
     * test left behind.
     */
    private void connectTo(String password) {
        db.setSystem("mysql");
        db.setHost("127.0.0.1");
        db.setPort("3306");
        db.setDatabase("normenix");
        db.setUsername("root");
        db.setPassword(password);
    }

    @Test
    public void savesTheTestedConnection() throws Exception {
        connectTo("");
        db.save();
        // Reads the written file as lines, so each check below matches a whole key=value line.
        List<String> lines = Arrays.asList(FileUtil.copyFileToTextArray(dir + "/database.properties", null));
        assertTrue(lines.contains("db.system=mysql"));
        // the URL read from the settings comes back the same, with its options
        assertTrue(lines.contains("db.mysql.url=" + PropertyLoader.getProperties("database").getProperty("db.mysql.url")));
        assertTrue(lines.contains("db.mysql.user=root"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsWritten() {
        connectTo("wrong");
        try {
            db.save();
            fail("connected with a wrong password");
        } catch (Exception e) {
            // The error message must name the host and port that were tried.
            assertTrue(e.getMessage(), e.getMessage().indexOf("127.0.0.1:3306") != -1);
        }
        // save must fail before writing anything, so the fresh temp directory still has no
        // database.properties.
        assertFalse(new File(dir, "database.properties").exists());
    }
}
