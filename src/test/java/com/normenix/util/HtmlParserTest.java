/*
 * Tests HtmlParser: escaping plain text while keeping line breaks and spaces, telling HTML from
 * text, removing scripts and event handlers, and escaping for attributes and JavaScript names.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HtmlParserTest {

    @Test
    public void plainTextIsEscapedAndKeepsItsLayout() {
        // < and > are escaped, the lone & stays, the newline becomes <br> and the two spaces
        // become a space and &nbsp;.
        assertEquals("a &lt;b&gt; &<br>x &nbsp;y", HtmlParser.toHtml("a <b> &\nx  y"));
        // A lone "<" followed by a space is not taken as a tag.
        assertFalse(HtmlParser.isHtml("if a < b then a/b"));
    }

    @Test
    public void htmlLosesScriptsAndEventHandlers() {
        String page = "<html><body><p>Hi</p><script>alert(1)</script><img src=x onerror=alert(2)>"
                + "<table><tr><td>x</td></tr></table></body></html>";
        assertTrue(HtmlParser.isHtml(page));
        assertEquals("<html><body><p>Hi</p><table><tr><td>x</td></tr></table></body></html>",
                HtmlParser.toHtml(page));
        // unbalanced tables are not taken as HTML
        assertFalse(HtmlParser.isHtml("<html><body><table></body></html>"));
        // a document start without its end still counts
        assertTrue(HtmlParser.isHtml("<html>\n<head>\n<title>x</title>"));
    }

    @Test
    public void outputIsSanitizedForAttributes() {
        // Quotes, angle brackets and ' are escaped, and "javascript:" is broken up as
        // "javascript_:".
        assertEquals("a&quot;&gt;&lt;b&#39;javascript_:x", HtmlParser.sanitizeOut("a\"><b'javascript:x"));
        assertEquals("x", HtmlParser.sanitizeOut("x<embed src=y>"));
        // The opening bracket after alert is escaped as &#40;, the closing one left as is.
        assertEquals("say alert&#40;1)", HtmlParser.sanitize("say alert(1)"));
        assertEquals("a&quot;b", HtmlParser.escapeQuotation("a\"b"));
        assertEquals("a\\'&quot;", HtmlParser.escapeQuotation2("a'\""));
        // ö becomes its two UTF-8 bytes in hex, _C3_B6; the space, hyphen and dot each become _.
        assertEquals("J_C3_B6rg_Smith_Jr_", HtmlParser.jsName("J\u00f6rg Smith-Jr."));
    }

    @Test
    public void everyImageWithALoadOrErrorHandlerIsRemoved() {
        assertEquals("<p>a</p>", HtmlParser.sanitize("<p>a</p><img src=x onload=go()>"));
        // Only the image with onerror goes; the plain image and the text stay.
        assertEquals("<img src=a.png>b", HtmlParser.sanitize("<img src=a.png><img src=x onerror=go()>b"));
    }
}
