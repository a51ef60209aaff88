/*
 * Tests CrosslinkEntity on the live database. save links an issue in one project to issues in
 * another, and getLinks reads a link back from either end as a map from linked project to a map
 * keyed by issue id. delete from either end removes the link. Each test first deletes the issues
 * it uses, so rows left by an earlier run do not change the results.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Links between issues (table crosslink), stored once and shown from both ends. */
public class CrosslinkEntityTest {

    @BeforeClass
    public static void table() {
        // If the table already exists, the create fails and is only logged, so the class runs on
        // both a fresh and an existing database.
        TableManager.executeByQueryName("create_crosslink", null, null); // logs an error if it is there
    }

    /**
     * Each call opens and closes its own connection with try-with-resources.
     */
    static Map links(String project, int id) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/normenix", "root", "")) {
            return CrosslinkEntity.getLinks(c, project, id);
        }
    }

    @Test
    public void linkShownOnBothEndsUntilRemoved() throws Exception {
        CrosslinkEntity.delete(7001, "linka");
        CrosslinkEntity.delete(8001, "linkb");
        CrosslinkEntity.save(7001, "linka", Collections.singleton(8001), "linkb");

        // From linka's issue 7001 the linked ids under linkb are {8001}; from linkb's issue 8001
        // they are {7001} under linka.
        assertEquals(Collections.singleton(8001), ((Map) links("linka", 7001).get("linkb")).keySet());
        assertEquals(Collections.singleton(7001), ((Map) links("linkb", 8001).get("linka")).keySet());
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/normenix", "root", "")) {
            // Given the project on one side, the other project and a set of its ids, this overload
            // returns the linked ids on the first side: here 8001 in linkb for 7001 in linka.
            Set ids = CrosslinkEntity.getLinks(c, "linkb", "linka", Collections.singleton(7001));
            assertEquals(Collections.singleton(8001), ids);
        }

        // Deleting from linkb's end with 7001 removes the one stored link, so neither end shows
        // linkb or linka any more.
        CrosslinkEntity.delete(8001, "linkb", Collections.singleton(7001), "linka"); // from the other end
        assertNull(links("linka", 7001).get("linkb"));
        assertNull(links("linkb", 8001).get("linka"));
    }

    @Test
    public void mainPrintsTheLinksOfItsIssue() throws Exception {
        CrosslinkEntity.delete(958, "demo");
        CrosslinkEntity.save(958, "demo", Collections.singleton(8002), "linkb");
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        try {
            System.setOut(new java.io.PrintStream(printed, true));
            CrosslinkEntity.main(new String[0]); // the links of demo 958
        } finally {
            System.setOut(out);
            // The issue is deleted in finally, so its row does not stay behind if main fails.
            CrosslinkEntity.delete(958, "demo");
        }
        // The output is a header for the linked project followed by one linked id per line.
        assertEquals("Links to linkb\n8002\n", printed.toString());
    }
}
