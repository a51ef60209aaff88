package com.normenix.servlet;

import static org.junit.Assert.assertEquals;

import com.normenix.bean.Query;
import com.normenix.bean.QueryFixture;

import org.junit.Test;

/** Sorting the listed issues of QueryFixture by one and by two columns, both ways. */
public class SortingServletTest {

    private static String sort(Requests web, String column) throws Exception {
        new SortingServlet().doGet(web.request("page", "list.jsp", "project", "querya", "sort", column),
                web.response());
        assertEquals("/list.jsp?project=querya&sorted=true", web.redirect);
        return QueryServletTest.found(SessionUtil.getIssueList(web.session, "querya").getIssues());
    }

    @Test
    public void sortByOneAndTwoColumnsBothWays() throws Exception {
        QueryServletTest.issues();
        Requests web = new Requests(QueryFixture.person("alice"));
        Query query = new Query(QueryFixture.person("alice"));
        SessionUtil.setIssueList(web.session, "querya", query.list());
        assertEquals("0312", sort(web, "field_1"));    // cost 5, 7, 12, 20
        assertEquals("2130", sort(web, "field_1"));    // the other way
        assertEquals("1320", sort(web, "field_0"));    // platform (linux, windows), then cost as before
        assertEquals("2013", sort(web, "field_0"));    // windows first, cost still the other way
    }
}
