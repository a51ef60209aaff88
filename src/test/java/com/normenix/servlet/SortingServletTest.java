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
        // a new column keeps the way of the last sort: the list came newest (highest id) first
        assertEquals("2130", sort(web, "field_1"));    // cost 20, 12, 7, 5
        assertEquals("0312", sort(web, "field_1"));    // the other way
        assertEquals("0231", sort(web, "field_0"));    // platform (windows, linux), then cost as before
        assertEquals("3102", sort(web, "field_0"));    // linux first, cost still ascending
        assertEquals("3120", sort(web, "arrived"));    // descending still: the newest first
        assertEquals("0213", sort(web, "arrived"));
    }

    @Test
    public void theQueryNameIsEncodedInTheReturnAddress() throws Exception {
        Requests web = new Requests(QueryFixture.person("alice"));
        new SortingServlet().doGet(web.request("page", "list.jsp", "project", "querya", "sort", "id", "query", "My bugs"),
                web.response());
        assertEquals("/list.jsp?project=querya&query=My+bugs&sorted=true", web.redirect);
    }
}
