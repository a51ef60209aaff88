/*
 * Drives ReportServlet directly through a Requests object that fakes request, response and session
 * for alice, over the issues QueryServletTest.issues() creates. Type 1 builds a summary stored in
 * the session under querya and redirects to the result page; type 2 writes a chart as JPEG bytes;
 * a bad date in a filter redirects back to the form with a message.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.QueryFixture;
import com.normenix.bean.Report;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reports over the issues of QueryFixture, as ReportServlet makes them from its form. */
public class ReportServletTest {
    /**
     * Shared by all tests; each request and response it makes records the redirect, content type
     * and bytes read afterwards.
     */
    static Requests web;

    @BeforeClass
    public static void issues() throws Exception {
        // Creates the query fixture issues, then a request source logged in as alice.
        QueryServletTest.issues();
        web = new Requests(QueryFixture.person("alice"));
    }

    @Test
    public void summaryReportOverTwoFieldsAsTable() throws Exception {
        new ReportServlet().doPost(web.request("type", "1", "field", "category", "field2", "state"), web.response());
        assertEquals("/reportresult.jsp", web.redirect);
        Report report = SessionUtil.getReport(web.session, "querya");
        // The counts are joined without separators: "111" is software open, analyzed and closed at
        // 1 each, and "10" is hardware open 1 and closed 0.
        assertEquals("software:111, hardware:10",
                "software:" + report.getCount("software", "open") + report.getCount("software", "analyzed")
                + report.getCount("software", "closed") + ", hardware:" + report.getCount("hardware", "open")
                + report.getCount("hardware", "closed"));
        new ReportServlet().doPost(web.request("type", " 1 ", "field", "category", "field2", "state"), web.response());
        assertEquals("/reportresult.jsp", web.redirect); // a padded type is read as the same
    }

    @Test
    public void distributionReportAsChartImage() throws Exception {
        // A distribution over field_0 with the footnote "Total" is answered with an image rather
        // than a redirect.
        new ReportServlet().doPost(web.request("type", "2", "field", "field_0", "footnote", "Total"), web.response());
        assertEquals("image/jpeg", web.contentType);
        // ImageIO decodes the written bytes; a null image would mean they are not a readable
        // picture.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(web.bytes.toByteArray()));
        assertNotNull(image);
        assertEquals(840, image.getWidth());
    }

    @Test
    public void badDateInTheFilterAnswersWithItsMessage() throws Exception {
        // field_2 gets a range whose first date has the month "1x", which cannot be read as a
        // date.
        new ReportServlet().doPost(web.request("type", "2", "field", "state", "field_2", "2024-1x-05,today"),
                web.response());
        assertEquals("/report.jsp?msg", web.redirect);
        String message = web.message();
        // The message must start with "Error:" and quote the bad part "1x".
        assertTrue(message, message.startsWith("Error:") && message.indexOf("1x") != -1);
    }
}
