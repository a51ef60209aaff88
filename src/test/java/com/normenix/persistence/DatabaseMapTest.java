/*
 * Checks the mapping of generic SQL to the MySQL dialect: a parsed create statement must have its
 * types rewritten and must run on the live server. DatabaseMap.main must print its escape pairs
 * and cascade setting.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

public class DatabaseMapTest {

    @Test
    public void convertsTheGenericSqlToMysql() throws Exception {
        // getRawString gives the statement with TIMESTAMP, CLOB and BLOB turned into DATETIME,
        // LONGTEXT and LONGBLOB, and INTEGER and VARCHAR left as written.
        String sql = SQLStringParser.make(
                "CREATE TABLE infra_map (id INTEGER, name VARCHAR(20), made TIMESTAMP, text CLOB, data BLOB)")
                .getRawString();
        assertEquals("CREATE TABLE infra_map (id INTEGER, name VARCHAR(20), made DATETIME, text LONGTEXT, data LONGBLOB)", sql);
        try (Connection c = JDBC1PoolTest.open()) {
            Statement st = c.createStatement();
            // Dropped first so a table left by a failed run does not stop the create; the table
            // made here is dropped again at the end.
            st.execute("DROP TABLE IF EXISTS infra_map");
            st.execute(sql);
            st.execute("DROP TABLE infra_map");
        }
    }

    @Test
    public void mainPrintsTheEscapesAndASqlFile() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            DatabaseMap.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        // Each escape is printed as character = replacement: the quote doubled, the backslash
        // doubled.
        assertTrue(printed, printed.contains("' = ''"));
        assertTrue(printed, printed.contains("\\ = \\\\"));
        assertTrue(printed, printed.contains("Cascade: true"));
        // getMap() names mysql as the database of the test settings.
        assertEquals("mysql", DatabaseMap.getMap().database());
    }
}
