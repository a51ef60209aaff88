/*
 * Runs the list, query, report and admin pages of a started IssueWebApp on the querya project of
 * QueryFixture. Alice, bob and an admin built in memory are logged in once for the class. The
 * tests check paging, a summary report table, column options, and theme and announcement settings
 * seen on bob's pages. They also check the error shown for posts without a project and the links
 * each user is offered.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.QueryFixture;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The issue list and report pages in the running web application, as alice and bob of QueryFixture. */
public class ListPageTest {
    static IssueWebApp web;
    static IssueWebApp.User alice;
    static IssueWebApp.User bob;
    static IssueWebApp.User admin;
    /**
     * Issue ids of QueryFixture; paging expects ids[3] and ids[1] on the first page and ids[0] on
     * the second.
     */
    static int[] ids;

    @BeforeClass
    public static void start() throws Exception {
        QueryFixture.project();
        ids = QueryFixture.ids;
        web = new IssueWebApp();
        alice = web.new User("alice", "alice2024");
        bob = web.new User("bob", "bob2024");
        // A null password gives an admin built in memory, without a login.
        admin = web.new User("admin", null);
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    /**
     * An issue is listed when the page has an input named id:querya, the name quick actions post.
     */
    private static boolean lists(String page, int id) {
        return page.indexOf("name=\"" + id + ":querya\"") != -1;
    }

    @Test
    public void pageThroughTheList() throws Exception {
        HttpURLConnection c = alice.post("/query", "action", "query", "project", "querya", "rows", "3");
        // The scheme and host are stripped so only the path is compared.
        assertEquals("/list.jsp?project=querya", c.getHeaderField("Location").replaceFirst("^http://[^/]*", ""));
        String first = alice.page("/list.jsp?project=querya");
        // With 3 rows per page and 4 issues, the first page shows 1 to 3 of 4 and links start=3,
        // whose page holds the fourth issue.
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
        // Whitespace is removed before looking for the total row, so table layout does not matter;
        // the totals 3 and 1 add up to 4.
        assertTrue(page, page.replaceAll("\\s", "").indexOf("<tr><th>Total</th><td>3</td><td>1</td><td>4</td></tr>") != -1);
    }

    @Test
    public void theQueryFormOffersColumnsAndSortsByTheirLabels() throws Exception {
        String page = alice.page("/query.jsp?project=querya");
        assertTrue(page, page.contains("<option value=\"field_0\">Platform</option>")
                && page.contains("<option value=\"category\">Category</option>") && !page.contains(">field_0<"));
    }

    @Test
    public void theThemeAndAnnouncementTheAdminSavesShowOnBobsPages() throws Exception {
        // The theme and the announcement are saved by two separate posts; the finally block clears
        // both for the other tests.
        admin.post("/projecttheme", "project", "querya", "css", "css/querya.css", "logo", "images/querya.png");
        admin.post("/projecttheme", "project", "querya", "announcement", "Down on Sunday.");
        try {
            for (String path : new String[] {"/list.jsp?project=querya", "/newissue.jsp?project=querya",
                    "/editissue.jsp?project=querya&issue=" + ids[0]}) {
                String page = bob.page(path);
                assertTrue(path + page, page.contains("href=\"/css/querya.css\"") && page.contains("src=\"/images/querya.png\"")
                        && page.contains("Down on Sunday."));
            }
        } finally {
            admin.post("/projecttheme", "project", "querya", "css", "", "logo", "");
            admin.post("/projecttheme", "project", "querya", "announcement", "");
        }
    }

    @Test
    public void aThemeOrEmailPostWithoutProjectShowsItsMessageOnTheAdminPage() throws Exception {
        for (String servlet : new String[] {"/projecttheme", "/projectemail"}) {
            // Each post without a project is followed through at most three redirects until
            // admin.jsp, where the error is shown.
            String path = admin.post(servlet, "project", "").getHeaderField("Location").replaceFirst("^http://[^/]*", "");
            for (int i = 0; i < 3 && !path.startsWith("/admin.jsp"); i++)
                path = admin.get(path).getHeaderField("Location").replaceFirst("^http://[^/]*", "");
            String page = admin.page(path);
            assertTrue(servlet + page, page.contains("Error: No project was given."));
        }
    }

    @Test
    public void theListAndAdminPagesLinkWhatTheUserMayReach() throws Exception {
        String list = bob.page("/list.jsp?project=querya");
        assertTrue(list, list.contains("href=\"/prefs.jsp\"") && list.contains("href=\"/login?action=logout\"")
                && list.contains("href=\"/login?action=switch&amp;project=querya\""));
        String page = admin.page("/admin.jsp");
        for (String link : new String[] {"/fieldorder.jsp?project=querya", "/workflow.jsp?project=querya",
                "/routing.jsp?project=querya", "/projectemail.jsp?project=querya", "/projecttheme.jsp?project=querya",
                "/permission.jsp?project=querya", "/emailtrigger.jsp?project=querya", "/reminder.jsp?project=querya",
                "/users.jsp", "/groups.jsp", "/mailbox.jsp", "/prefs.jsp", "/login?action=logout"})
            assertTrue(link, page.contains("href=\"" + link + "\""));
        String form = bob.page("/newissue.jsp?project=querya");
        // Splitting with limit -1 keeps trailing pieces, so the count of auto options is exact
        // even when one is last.
        assertEquals(form, 1, form.split("value=\"auto\"", -1).length - 1);
    }
}
