package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueFixture;
import com.normenix.bean.Person;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryFixture;
import com.normenix.persistence.DBException;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The query form as QueryServlet reads it, run against the issues of QueryFixture. */
public class QueryServletTest {
    /**
     * The project of the fixture issues; its id is the key of the query stored in the session.
     */
    static Project project;
    /**
     * Database ids of the fixture issues; an issue's position here is the digit that found()
     * writes for it.
     */
    static int[] ids;

    @BeforeClass
    public static void issues() throws Exception {
        project = QueryFixture.project();
        ids = QueryFixture.ids;
    }

    /** Posts the query form of alice and lists the query it leaves in the session. */
    static String run(String user, String... parameters) throws Exception {
        // Grows the parameter array by two and puts action=query at the end, so parameters must
        // come in name/value pairs: {"field_0", "windows"} becomes {"field_0", "windows",
        // "action", "query"}.
        Requests web = new Requests(QueryFixture.person(user));
        String[] all = Arrays.copyOf(parameters, parameters.length + 2);
        all[parameters.length] = "action";
        all[parameters.length + 1] = "query";
        new QueryServlet().doPost(web.request(all), web.response());
        // A run query redirects to the list and leaves the query in the session, under the
        // project's id.
        assertEquals("/list.jsp", web.redirect);
        Query query = SessionUtil.getQuery(web.session, project.getId());
        return found(query.list().getIssues());
    }

    /** The fixture's numbers (0..3) of the issues, in their order. */
    static String found(Issue[] issues) {
        // For each issue in list order, appends the index of its id in ids; an issue outside the
        // fixture adds nothing. With ids = {11, 12, 13, 14} and issues 13 then 11, the result is
        // 20.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < issues.length; i++)
            for (int k = 0; k < ids.length; k++)
                if (ids[k] == issues[i].getId())
                    b.append(k);
        return b.toString();
    }

    @Test
    public void queryByMenuValue() throws Exception {
        assertEquals("20", run("alice", "field_0", "windows"));
    }

    @Test
    public void queryByNumberRange() throws Exception {
        // The range joins both bounds with &; fixture issues 3 and 1 match, in that order.
        assertEquals("31", run("alice", "field_1", ">=6 & <=15"));
    }

    @Test
    public void queryByDateRange() throws Exception {
        assertEquals("21", run("alice", "arrived", "2024-02-01,2024-03-31"));
    }

    @Test
    public void queryByRelativeDate() throws Exception {
        // The relative date is given as a count, a unit and an operator; only fixture issue 3
        // matches.
        assertEquals("3", run("alice", "arrived_count", "7", "arrived_op", ">=", "arrived_unit", "days"));
    }

    /**
     * search with a comma list of ids finds those two issues. The query is then saved, its id
     * looked up by name, run in a new session and removed at the end.
     */
    @Test
    public void queryByEntryIdsSavedAndRunAgain() throws Exception {
        Person alice = QueryFixture.person("alice");
        Requests web = new Requests(alice);
        QueryServlet servlet = new QueryServlet();
        servlet.doPost(web.request("search", ids[0] + "," + ids[2]), web.response());
        assertEquals("20", found(SessionUtil.getQuery(web.session, project.getId()).list().getIssues()));
        // Saving needs the session's token.
        servlet.doPost(web.request("action", "save", "name", "Numbers", "token", SessionUtil.getToken(web.session)),
                web.response());
        assertEquals("/queries.jsp?msg", web.redirect);
        String id = servlet.getExistedQueryId("Numbers", alice.getStoredQuery());
        Requests again = new Requests(alice);
        servlet.doPost(again.request("action", "run", "query", id), again.response());
        String found = found(SessionUtil.getQuery(again.session, project.getId()).list().getIssues());
        assertTrue(found, found.equals("20") || found.equals("02")); // in the saved query's order
        servlet.doPost(again.request("action", "remove", "query", id, "token", SessionUtil.getToken(again.session)),
                again.response());
    }

    @Test
    public void queryByText() throws Exception {
        assertEquals("1", run("alice", "synopsis", "flicker"));
        Requests web = new Requests(QueryFixture.person("alice"));
        new QueryServlet().doPost(web.request("search", "linux"), web.response());   // any field
        assertEquals("31", found(SessionUtil.getQuery(web.session, project.getId()).list().getIssues()));
    }

    @Test
    public void closedIssuesLeftOutWhenAsked() throws Exception {
        // The order 3, 1, 0 is the list's order, not the fixture's.
        assertEquals("310", run("alice", "category", "software", "category", "hardware", "ignore_closed", "on"));
    }

    /**
     * Saves a query sorted on field_1 in order d, runs it in a fresh session and checks its name
     * and results. It then removes it and expects loading it by id to fail with OBJECT_NOT_EXIST.
     */
    @Test
    public void saveRunAgainAndRemoveQuery() throws Exception {
        Person alice = QueryFixture.person("alice");
        Requests web = new Requests(alice);
        // The token is read before the first post and reused for the save.
        String token = SessionUtil.getToken(web.session);
        QueryServlet servlet = new QueryServlet();
        servlet.doPost(web.request("action", "query", "category", "software", "field_1", ">=6 & <=15", "sort",
                "field_1", "order", "d"),
                web.response());
        servlet.doPost(web.request("action", "save", "name", "Software", "token", token), web.response());
        assertEquals("/queries.jsp?msg", web.redirect);
        String id = servlet.getExistedQueryId("Software", alice.getStoredQuery());

        Requests again = new Requests(alice);
        servlet.doPost(again.request("action", "run", "query", id), again.response());
        Query query = SessionUtil.getQuery(again.session, project.getId());
        assertEquals("Software", query.getQueryName());
        // The sort on field_1 in order d puts fixture issue 1 before issue 3.
        assertEquals("13", found(query.list().getIssues()));

        servlet.doPost(again.request("action", "remove", "query", id, "token", SessionUtil.getToken(again.session)),
                again.response());
        assertEquals(null, servlet.getExistedQueryId("Software", alice.getStoredQuery()));
        try {
            new Query(alice, id).list();
            fail("removed");
        } catch (DBException e) {
            assertEquals(DBException.OBJECT_NOT_EXIST, e.getType());
        }
    }

    /**
     * Denies field_0 to the guest group, so a query on it by carol throws a DBException naming the
     * field; finally clears the denied groups so other tests see the field again.
     */
    @Test
    public void filterOnDeniedFieldRefused() throws Exception {
        project.getFieldBase().setDeniedGroups("field_0", new String[] {"guest"});
        // setupDeniedFields is called after each change of the denied groups, here and in finally.
        project.setupDeniedFields();
        try {
            run("carol", "field_0", "linux");
            fail("the platform is hidden from guests");
        } catch (DBException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("field_0") != -1);
        } finally {
            project.getFieldBase().setDeniedGroups("field_0", new String[0]);
            project.setupDeniedFields();
        }
    }

    /**
     * The field is denied only in issueb, yet listing a query over both projects still fails with
     * an error that names the field.
     */
    @Test
    public void filterOnFieldDeniedInAnotherProjectShownRefused() throws Exception {
        Project other = IssueFixture.project("issueb");
        other.getFieldBase().setDeniedGroups("field_0", new String[] {"guest"});
        other.setupDeniedFields();
        try {
            Person carol = QueryFixture.person("carol");
            // Loads the user's projects and sets the current one before her request is built.
            carol.loadProjectList();
            carol.setProject(project);
            Requests web = new Requests(carol);
            new QueryServlet().doPost(web.request("action", "query", "field_0", "linux", "projects", project.getId(),
                    "projects", "issueb"), web.response());
            SessionUtil.getQuery(web.session, project.getId()).list();
            fail("the platform is hidden from guests in issueb");
        } catch (DBException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("field_0") != -1);
        } finally {
            other.getFieldBase().setDeniedGroups("field_0", new String[0]);
            other.setupDeniedFields();
        }
    }

    @Test
    public void aDateOperatorGivenAsAWordIsReadAsItsSign() throws Exception {
        // A word such as after gives the same result as the sign >=, for a fixed date and for a
        // relative one.
        assertEquals(run("alice", "arrived", "2024-02-01", "arrived_op", ">="),
                run("alice", "arrived", "2024-02-01", "arrived_op", "after"));
        assertEquals("3", run("alice", "arrived_count", "7", "arrived_op", "after", "arrived_unit", "days"));
    }

    @Test
    public void theOptionsMenuEscapesTheFieldName() throws Exception {
        Requests web = new Requests(QueryFixture.person("alice"));
        // The options action writes its answer to the response text, where the quote in the field
        // name appears as &quot;.
        new QueryServlet().doPost(web.request("action", "options", "field", "category\""), web.response());
        assertTrue(web.text.toString(), web.text.toString().startsWith("<select name=\"category&quot;\""));
    }
}
