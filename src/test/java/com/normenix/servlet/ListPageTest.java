package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.QueryFixture;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The issue list and report pages in the running web application, as alice of QueryFixture. */
public class ListPageTest {
    static IssueWebApp web;
    static IssueWebApp.User alice;
    static int[] ids;

    @BeforeClass
    public static void start() throws Exception {
        QueryFixture.project();
        ids = QueryFixture.ids;
        web = new IssueWebApp();
        alice = web.new User("alice", "alice2024");
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    private static boolean lists(String page, int id) {
        return page.indexOf("name=\"" + id + ":querya\"") != -1;
    }

    @Test
    public void pageThroughTheList() throws Exception {
        HttpURLConnection c = alice.post("/query", "action", "query", "project", "querya", "rows", "3");
        assertEquals("/list.jsp?project=querya", c.getHeaderField("Location").replaceFirst("^http://[^/]*", ""));
        String first = alice.page("/list.jsp?project=querya");
        assertTrue(first, first.indexOf("issues 1\n to 3 of 4") != -1 && first.indexOf("start=3\">next") != -1);
        assertTrue(lists(first, ids[3]) && lists(first, ids[1]) && !lists(first, ids[0]));
        String second = alice.page("/list.jsp?project=querya&start=3");
        assertTrue(second, lists(second, ids[0]) && !lists(second, ids[3]) && second.indexOf("previous") != -1);
    }

    @Test
    public void summaryReportPageShowsItsTable() throws Exception {
        HttpURLConnection c = alice.post("/report", "project", "querya", "type", "1", "field", "category",
                "field2", "state");
        assertTrue(c.getHeaderField("Location").endsWith("/reportresult.jsp"));
        String page = alice.page("/reportresult.jsp");
        assertTrue(page, page.replaceAll("\\s", "").indexOf("<tr><th>Total</th><td>3</td><td>1</td><td>4</td></tr>") != -1);
    }
}
