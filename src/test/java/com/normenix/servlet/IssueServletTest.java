package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.IssueFixture;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The issue pages and servlets in the running web application, on the test projects issuea and issueb. */
public class IssueServletTest {
    static IssueWebApp web;
    static IssueWebApp.User bob;

    @BeforeClass
    public static void start() throws Exception {
        IssueFixture.project("issuea");
        IssueFixture.project("issueb");
        web = new IssueWebApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    static IssueWebApp.User bob() throws Exception {
        if (bob == null)
            bob = web.new User("bob", "bob2024");
        return bob;
    }

    static HttpURLConnection formPost(String from, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(web.base + "/form").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Forwarded-For", from);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
        return c;
    }

    @Test
    public void formPostFromAnAllowedAddressOnly() throws Exception {
        String fields = "project=issuea&email=bob%40localhost&category=hardware&detail=Posted+by+a+form&next=%2Fthanks";
        HttpURLConnection refused = formPost("10.20.30.40", fields + "&synopsis=From+outside");
        assertEquals(null, refused.getHeaderField("Location"));
        assertEquals("0", IssueFixture.query("select count(*) from issuea_issue where synopsis = 'From outside'"));

        HttpURLConnection saved = formPost("127.0.0.1", fields + "&synopsis=From+the+intranet");
        assertEquals(web.base + "/thanks", saved.getHeaderField("Location"));
        assertEquals("bob", IssueFixture.query("select t.author from issuea_issue i, issuea_trail t"
                + " where t.issue_id = i.id and i.synopsis = 'From the intranet'"));
    }

    @Test
    public void newIssueFormShowsTheFieldsInOrder() throws Exception {
        String page = bob().page("/newissue.jsp?project=issuea");
        int synopsis = page.indexOf("name=\"synopsis\"");
        int platform = page.indexOf("name=\"field_0\"");
        int category = page.indexOf("name=\"category\"");
        assertTrue(page, synopsis > 0 && synopsis < platform && platform < category);
        assertTrue(page, page.contains("<option value=\"hardware\">hardware</option>"));
        assertTrue(page, page.contains("</label> *</th>")); // the synopsis is mandatory
    }
}
