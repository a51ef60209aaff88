/*
 * Exports one issue under ISO-8859-1, with a synopsis holding a comma, quotes and an é, and checks
 * that exactly two CRLF-separated lines come out, the second being the issue's id, quoted synopsis
 * and state.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import com.normenix.util.DateTime;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Without a UTF-8 page charset (setting charset) the export is comma separated in that charset. */
public class CsvExportTest {

    @Test
    public void separatorAndEncodingFollowTheCharset() throws Exception {
        Project project = QueryFixture.project();
        Query query = new Query(QueryFixture.person("bob"));
        query.setShowColumns(new String[] {"synopsis", "state"});
        Issue issue = Issue.load(project, QueryFixture.ids[0]);
        issue.set("synopsis", "Printer jams, \"often\" \u00e9");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsvExport.export(query, new Issue[] {issue}, null, project, new DateTime(), out, "ISO-8859-1", null);

        String[] lines = new String(out.toByteArray(), "ISO-8859-1").split("\r\n");
        assertEquals(2, lines.length);
        // The comma forces quoting and each inner quote is doubled; the é matches only because the
        // bytes are decoded as ISO-8859-1.
        assertEquals(issue.getId() + ",\"Printer jams, \"\"often\"\" \u00e9\",open", lines[1]);
    }
}
