/*
 * Checks the export servlet against the issue list it is given. A query of alice with three shown
 * columns is stored in the session under querya, together with its list. The servlet then runs and
 * its bytes are decoded. The assertions fix the content type, the byte order mark, the heading row
 * built from the labels and the first data row built from the first issue's values.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.normenix.bean.Issue;
import com.normenix.bean.Query;
import com.normenix.bean.QueryFixture;
import com.normenix.util.Label;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The CSV export of the listed issues (UTF-8 pages: tab separated UTF-16LE for Excel). */
public class ExportServletTest {

    @Test
    public void headingsAndValuesMatchTheList() throws Exception {
        QueryServletTest.issues();
        Requests web = new Requests(QueryFixture.person("alice"));
        Query query = new Query(QueryFixture.person("alice"));
        query.setShowColumns(new String[] {"synopsis", "field_1", "state"});
        // The query and its listed issues are stored under the same name, querya, which is also
        // the name the labels are asked for below.
        SessionUtil.setQuery(web.session, "querya", query);
        SessionUtil.setIssueList(web.session, "querya", query.list());
        new ExportServlet().doGet(web.request("export", "2"), web.response());

        assertEquals("text/csv", web.contentType);
        byte[] bytes = web.bytes.toByteArray();
        // 0xff 0xfe is the UTF-16 little-endian byte order mark; it is checked alone and then
        // skipped by starting the decode at offset 2.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xfe}, Arrays.copyOf(bytes, 2));
        // Rows end in CR LF, so splitting on that pair gives one string per row.
        String[] lines = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE).split("\r\n");
        Label label = Label.getInstance(null);
        // An id column leads although only three columns were set, and only its label is quoted;
        // cells are separated by tabs.
        assertEquals("\"" + label.get("id", "querya") + "\"\t" + label.get("synopsis", "querya") + "\t"
                + label.get("field_1", "querya") + "\t" + label.get("state", "querya"), lines[0]);
        Issue[] issues = SessionUtil.getIssueList(web.session, "querya").getIssues();
        // One heading row plus one row per issue of the stored list.
        assertEquals(issues.length + 1, lines.length);
        assertEquals(issues[0].getId() + "\t" + issues[0].get("synopsis") + "\t" + issues[0].get("field_1")
                + "\t" + issues[0].get("state"), lines[1]);
    }
}
