/*
 * Drives the issue web application over HTTP as logged-in users and checks both the pages it
 * answers and the rows it leaves in the database. A class-level setup creates the two test
 * projects and reshapes the fields of issuea: a multi-select platform, a model menu whose values
 * depend on the platform value, and a link field. It then starts the server, which is stopped
 * after the last test. The tests share that server and one lazily created login through bob().
 * Each test adds fresh issues with submit and finds them by synopsis rather than by fixed numbers.
 * Database rows pile up across tests in whatever order JUnit runs them.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.IssueFixture;
import com.normenix.util.Label;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The issue pages and servlets in the running web application, on the test projects issuea and issueb. */
public class IssueServletTest {
    /**
     * Started once in start() and shared by every test; its base URL prefixes every expected
     * Location header.
     */
    static IssueWebApp web;
    /**
     * Cached login session; read it only through bob() so all tests reuse one login and its token.
     */
    static IssueWebApp.User bob;

    /**
     * Order matters: both projects must exist before their field and fieldset rows are changed,
     * and the web application is started only after the rows it will read are in place.
     */
    @BeforeClass
    public static void start() throws Exception {
        IssueFixture.project("issuea");
        IssueFixture.project("issueb");
        // Field 0 of issuea becomes type 10, which ajaxEventsAnswerTheirFragments checks through
        // the multiple select that its add_row event answers.
        IssueFixture.update("update field set type = 10 where project = 'issuea' and field_id = 0"); // a multi-select
        // Field 1, Model, is a plain menu of type 0 whose values are the fieldset rows inserted
        // next.
        IssueFixture.update("insert into field (project, field_id, label, type) values ('issuea', 1, 'Model', 0)");
        // Each model value names field 0 as its parent and the parent value it belongs under:
        // debian and ubuntu under linux, win11 under windows; the dependent-menu test relies on
        // exactly this split.
        IssueFixture.update("insert into fieldset (project, field_id, value, sort, parent_id, parent_value) values" // by platform
                + " ('issuea', 1, 'debian', 0, 0, 'linux'), ('issuea', 1, 'ubuntu', 1, 0, 'linux'), ('issuea', 1, 'win11', 0, 0, 'windows')");
        // Field 2, Related, is type 7 with params naming issuea; the link test posts its link
        // event to pick an issue of that project.
        IssueFixture.update("insert into field (project, field_id, label, type, params) values ('issuea', 2, 'Related', 7, 'issuea')");
        web = new IssueWebApp();
    }

    /**
     * Stops the shared server once after all tests of the class.
     */
    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    /**
     * Logs in on the first call and returns the same session afterwards, so every test shares one
     * login, its cookies and its token.
     */
    static IssueWebApp.User bob() throws Exception {
        if (bob == null)
            bob = web.new User("bob", "bob2024");
        return bob;
    }

    /**
     * Posts a URL-encoded body to /form with no session, giving the client address in
     * X-Forwarded-For; the refused and accepted cases below differ only in that address.
     */
    static HttpURLConnection formPost(String from, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(web.base + "/form").openConnection();
        // Redirects are not followed, so the caller can inspect the Location header itself.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Forwarded-For", from);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for the answer, so the headers are
        // ready for the caller.
        c.getResponseCode();
        return c;
    }

    /**
     * An address outside the allowed range gets no redirect and saves no issue; a loopback address
     * is redirected to the next target, and the new trail row carries the user of the posted
     * e-mail address as its author.
     */
    @Test
    public void formPostFromAnAllowedAddressOnly() throws Exception {
        // next is the URL-encoded /thanks path; it becomes the redirect target once the post is
        // accepted.
        String fields = "project=issuea&email=bob%40localhost&category=hardware&detail=Posted+by+a+form&next=%2Fthanks";
        HttpURLConnection refused = formPost("10.20.30.40", fields + "&synopsis=From+outside");
        assertEquals(null, refused.getHeaderField("Location"));
        // The query helper answers text, so the count is compared as the string 0.
        assertEquals("0", IssueFixture.query("select count(*) from issuea_issue where synopsis = 'From outside'"));

        HttpURLConnection saved = formPost("127.0.0.1", fields + "&synopsis=From+the+intranet");
        assertEquals(web.base + "/thanks", saved.getHeaderField("Location"));
        assertEquals("bob", IssueFixture.query("select t.author from issuea_issue i, issuea_trail t"
                + " where t.issue_id = i.id and i.synopsis = 'From the intranet'"));
    }

    @Test
    public void newIssueFormShowsTheFieldsInOrder() throws Exception {
        String page = bob().page("/newissue.jsp?project=issuea");
        // The three indexes only fix the relative order: synopsis must be found (index above 0)
        // and come before field_0, which comes before category.
        int synopsis = page.indexOf("name=\"synopsis\"");
        int platform = page.indexOf("name=\"field_0\"");
        int category = page.indexOf("name=\"category\"");
        assertTrue(page, synopsis > 0 && synopsis < platform && platform < category);
        assertTrue(page, page.contains("<option value=\"hardware\">hardware</option>"));
        assertTrue(page, page.contains("</label> *</th>")); // the synopsis is mandatory
    }

    /** Saves a new issue of issuea as the page posts it; its number. */
    static int submit(IssueWebApp.User user, String synopsis, String... more) throws Exception {
        // The fixed parameters come first and the caller's extra name/value pairs are appended
        // after them; responsible auto lets the application choose, and for category hardware the
        // next test sees it choose bob.
        String[] params = {"project", "issuea", "synopsis", synopsis, "detail", "from the page", "category", "hardware",
                "responsible", "auto"};
        // Joins the two arrays: for more = {"field_0", "linux"} all holds 12 entries, with the
        // extra pair at indexes 10 and 11.
        String[] all = new String[params.length + more.length];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        HttpURLConnection c = user.post("/issue", all);
        // A refused post also answers with a redirect (see the blank-synopsis case), so a 302
        // alone does not prove the issue was saved.
        assertEquals(302, c.getResponseCode());
        // max(id) picks the highest-numbered issue with that synopsis, which is the one just saved
        // as long as ids grow; an earlier run leaving the same synopsis does not matter.
        return Integer.parseInt(IssueFixture.query("select max(id) from issuea_issue where synopsis = '" + synopsis + "'"));
    }

    /**
     * A blank synopsis is refused with a redirect to the list carrying msg, and the required-field
     * message names the synopsis label; a valid submit writes a trail row with author, state,
     * responsible and detail, and the next page links the new number.
     */
    @Test
    public void submitNewIssueOrItsMissingField() throws Exception {
        HttpURLConnection refused = bob().post("/issue", "project", "issuea", "synopsis", " ", "detail", "text");
        assertEquals(web.base + "/list.jsp?msg", refused.getHeaderField("Location"));
        // Builds the expected text by putting the project's label for synopsis into the
        // field.required message.
        String required = StringUtil.replace(MessageCode.get("field.required"), Label.getInstance().get("synopsis", "issuea"));
        assertTrue(bob().page("/newissue.jsp?msg").contains(required));

        int number = submit(bob(), "Web issue");
        assertEquals("bob,open,bob,from the page", IssueFixture.query("select concat_ws(',', author, state, responsible, detail)"
                + " from issuea_trail where issue_id = " + number));
        assertTrue(bob().page("/newissue.jsp?msg").contains("issue=" + number + "\">" + number + "</a>"));
    }

    /**
     * An edit moves the issue from open to analyzed and hands it to another user, and the page
     * shows each change as an old and a new value. Going back from analyzed to open is refused, so
     * the trail keeps just two rows: the creation and the one accepted edit.
     */
    @Test
    public void editAlongTheWorkflowShowsOldAndNewValues() throws Exception {
        int number = submit(bob(), "To analyze");
        assertTrue(bob().page("/editissue.jsp?project=issuea&issue=" + number).contains("To analyze"));
        HttpURLConnection saved = bob().post("/issue", "project", "issuea", "issue", String.valueOf(number),
                "synopsis", "To analyze", "state", "analyzed", "responsible", "alice", "detail", "looked at it");
        assertEquals(302, saved.getResponseCode());
        String page = bob().page("/editissue.jsp?project=issuea&issue=" + number);
        assertTrue(page, page.contains("<span class=\"old\">open</span> &rarr; <span class=\"new\">analyzed</span>"));
        // The responsible is shown by full name, not by login.
        assertTrue(page, page.contains("<span class=\"old\">Bob Baker</span> &rarr; <span class=\"new\">Alice Archer</span>"));

        HttpURLConnection denied = bob().post("/issue", "project", "issuea", "issue", String.valueOf(number),
                "synopsis", "To analyze", "state", "open", "detail", "back"); // analyzed -> open: not in the workflow
        assertEquals(web.base + "/list.jsp?msg", denied.getHeaderField("Location"));
        assertEquals("2", IssueFixture.query("select count(*) from issuea_trail where issue_id = " + number));
    }

    /**
     * Each event answers a bare fragment rather than a page. The last request is sent without the
     * session, and its answer begins with error:.
     */
    @Test
    public void ajaxEventsAnswerTheirFragments() throws Exception {
        int number = submit(bob(), "Ajax");
        String ajax = "/issue?project=issuea&issue=" + number + "&event=";
        // responsible_list for state analyzed, with alice preselected, answers a whole select
        // element.
        String responsibles = bob().page(ajax + "responsible_list&state=analyzed&responsible=alice");
        assertTrue(responsibles, responsibles.startsWith("<select name=\"responsible\">")
                && responsibles.contains("<option value=\"alice\" selected"));
        assertTrue(bob().page(ajax + "responsible&state=open&default=true")
                .contains("<option value=\"bob\" selected>Bob Baker</option>")); // hardware: bob
        assertTrue(bob().page(ajax + "cc_list").startsWith("<select name=\"cc_users\" multiple size=\"5\">"));
        // base_roles answers bare text: the group of the user named in base.
        assertEquals("developer", bob().page(ajax + "base_roles&base=bob"));
        // add_row for the multi-select field answers a new multiple select that offers linux among
        // its values.
        String row = bob().page(ajax + "add_row&field=field_0");
        assertTrue(row, row.startsWith("<select multiple name=\"field_0\" id=\"field_0\">") && row.contains("linux"));
        // Sent through WebAppServer directly with an empty map and no body, so none of the user's
        // cookies go with it.
        String expired = WebAppServer.text(WebAppServer.send("GET", web.base + ajax + "cc_list",
                Collections.<String, String>emptyMap(), null, null));
        assertTrue(expired, expired.startsWith("error:"));
    }

    /**
     * The issue is saved with platform linux and model debian, so its edit page must offer only
     * the models under linux, with debian selected.
     */
    @Test
    public void dependentMenuOfAnIssueOffersTheValuesOfItsParentsValue() throws Exception {
        int number = submit(bob(), "Dependent", "field_0", "linux", "field_1", "debian");
        String page = bob().page("/editissue.jsp?project=issuea&issue=" + number);
        // Cuts the page down to the field_1 select, from its opening tag to the first closing
        // select after it, so options of other menus cannot match.
        String model = page.substring(page.indexOf("<select name=\"field_1\""));
        model = model.substring(0, model.indexOf("</select>"));
        assertTrue(model, model.contains("\"debian\" selected") && model.contains("\"ubuntu\"") && !model.contains("win11"));
    }

    /**
     * The link event on field_2 sends the user to the list with a requestor id. Picking an issue
     * there through quickaction returns to the form with that issue offered. Saving the form
     * stores one crosslink row, which shows on the linked issue, and remove_links deletes it
     * again.
     */
    @Test
    public void linkPickedFromTheListShowsOnBothIssuesAndIsRemovedFromTheIssuePage() throws Exception {
        int linked = submit(bob(), "Linked");
        int number = submit(bob(), "Linking");
        String list = bob().post("/issue", "project", "issuea", "issue", String.valueOf(number), "synopsis", "Linking",
                "field_2", "", "event", "link:issuea:field_2").getHeaderField("Location");
        // The greedy pattern drops everything up to the last requestor=, leaving the requestor id
        // alone.
        String form = list.replaceFirst(".*requestor=", "");
        // Strips the base URL so page() receives a path.
        assertTrue(bob().page(list.substring(web.base.length())).contains("name=\"requestor\" value=\"" + form + "\""));
        // The picked issue is posted as a checkbox named number:project with the value on.
        String back = bob().post("/quickaction", "project", "issuea", "requestor", form, "action", "select",
                linked + ":issuea", "on").getHeaderField("Location");
        assertTrue(bob().page(back.substring(web.base.length())).contains("<option value=\"" + linked + "\">"));
        bob().post("/issue", "project", "issuea", "issue", String.valueOf(number), "form", form, "synopsis", "Linking",
                "state", "open", "detail", "linked");
        assertTrue(bob().page("/editissue.jsp?project=issuea&issue=" + linked).contains(">issuea:" + number + "</a>"));
        // Counts the links whose source is the linking issue; the count goes from 1 after saving
        // to 0 after remove_links.
        String links = "select count(*) from crosslink where src_type = 'issuea' and src_id = " + number;
        assertEquals("1", IssueFixture.query(links));
        assertEquals("", bob().page("/issue?project=issuea&issue=" + number + "&event=remove_links&field=field_2&ids="
                + linked + "&token=" + bob().token)); // the options left
        assertEquals("0", IssueFixture.query(links));
    }

    /**
     * Two edits by the same user change the category away and back; each in-place change adds a
     * note line of its own, so the notes split on the line separator into exactly two lines.
     */
    @Test
    public void notesOfChangesInPlaceAreLinesOfTheirOwn() throws Exception {
        int number = submit(bob(), "Noted");
        IssueWebApp.User alice = web.new User("alice", "alice2024");
        for (String category : new String[] {"software", "hardware"})
            alice.post("/issue", "project", "issuea", "issue", String.valueOf(number), "synopsis", "Noted",
                    "category", category, "state", "open", "responsible", "bob");
        String[] notes = IssueFixture.query("select notes from issuea_trail where issue_id = " + number).split(System.lineSeparator());
        assertEquals(2, notes.length);
        assertTrue(notes[0].startsWith("Changed by alice on ") && notes[1].startsWith("Changed by alice on "));
    }

    /**
     * A user with a group but no project is sent to the list by both issue pages; the person is
     * created only if missing, so repeated runs reuse it.
     */
    @Test
    public void issuePageOfAUserWithoutProjectSendsToTheList() throws Exception {
        if (com.normenix.persistence.PersonEntity.getPerson("noproject") == null) {
            com.normenix.bean.Person p = new com.normenix.bean.Person("noproject");
            p.setGroup("developer");
            p.hashPassword("noproject2024");
            p.save();
        }
        IssueWebApp.User none = web.new User("noproject", "noproject2024");
        assertTrue(none.get("/editissue.jsp?issue=1").getHeaderField("Location").endsWith("/list.jsp"));
        assertTrue(none.get("/newissue.jsp").getHeaderField("Location").endsWith("/list.jsp"));
    }

    /**
     * The first caller holds the lock: a second user's lock request answers the holder's full
     * name, the locked column starts with the holder's login and a colon, and unlock clears it to
     * null.
     */
    @Test
    public void lockHeldByOneUserUntilUnlocked() throws Exception {
        int number = submit(bob(), "Locked");
        String lock = "/issue?project=issuea&issue=" + number + "&event=";
        // A granted lock answers the empty string.
        assertEquals("", bob().page(lock + "lock&token=" + bob().token));
        IssueWebApp.User alice = web.new User("alice", "alice2024");
        String held = alice.page(lock + "lock&token=" + alice.token);
        assertTrue(held, held.contains("Bob Baker")); // who holds the lock
        assertTrue(IssueFixture.query("select locked from issuea_issue where id = " + number).startsWith("bob:"));
        bob().page(lock + "unlock&token=" + bob().token);
        assertEquals("null", IssueFixture.query("select locked from issuea_issue where id = " + number));
    }

    /**
     * branch redirects to a new-issue form filled from the issue; move saves a copy under issueb,
     * redirects to its edit page and deletes the original from issuea.
     */
    @Test
    public void branchAndMove() throws Exception {
        int number = submit(bob(), "Branched");
        HttpURLConnection branch = bob().post("/issue", "project", "issuea", "issue", String.valueOf(number), "event", "branch");
        String form = branch.getHeaderField("Location");
        assertTrue(form, form.startsWith(web.base + "/newissue.jsp?form="));
        assertTrue(bob().page(form.substring(web.base.length())).contains("value=\"Branched\""));

        HttpURLConnection move = bob().post("/issue", "project", "issuea", "issue", String.valueOf(number),
                "event", "move", "target", "issueb");
        // The moved issue gets a new number in issueb, so it is found there by its synopsis.
        String moved = IssueFixture.query("select max(id) from issueb_issue where synopsis = 'Branched'");
        assertTrue(move.getHeaderField("Location"), move.getHeaderField("Location")
                .startsWith(web.base + "/editissue.jsp?project=issueb&issue=" + moved + "&time="));
        assertEquals("0", IssueFixture.query("select count(*) from issuea_issue where id = " + number));
    }

    /**
     * An attachment form is opened with event new, and every upload goes to its form id. A
     * 5000-byte file is kept, while a 1100 KiB file and an .exe are each refused with a message.
     * ok returns to the new-issue form, and after submitting only the kept file is linked for
     * download, giving back the same bytes.
     */
    @Test
    public void attachmentsUploadedScannedAndDownloaded() throws Exception {
        HttpURLConnection kept = bob().post("/issue", "project", "issuea", "synopsis", "With a file", "event", "new");
        // The form id is everything after the last form= in the redirect.
        String formId = kept.getHeaderField("Location").replaceFirst(".*form=", "");
        String upload = "/upload?form=" + formId;
        byte[] data = new byte[5000];
        // A fixed seed gives the same bytes on every run, so the download can be compared byte for
        // byte.
        new java.util.Random(1).nextBytes(data);
        assertEquals(web.base + "/attach.jsp?form=" + formId, bob().upload(upload, "data.bin", data).getHeaderField("Location"));
        // 1100 KiB is 1,126,400 bytes; the refusal redirects with msg, and the page then shows the
        // upload.failed text.
        assertTrue(bob().upload(upload, "big.bin", new byte[1100 * 1024]).getHeaderField("Location").endsWith("&msg"));
        assertTrue(bob().page("/attach.jsp?form=" + formId + "&msg").contains(MessageCode.get("upload.failed")));
        assertTrue(bob().upload(upload, "tool.exe", "MZ".getBytes()).getHeaderField("Location").endsWith("&msg"));
        assertTrue(bob().page("/attach.jsp?form=" + formId + "&msg").contains(MessageCode.get("upload.virus")));
        assertEquals(web.base + "/newissue.jsp?project=issuea&form=" + formId + "&return=true",
                bob().post(upload, "action", "ok").getHeaderField("Location"));

        int number = submit(bob(), "With a file", "form", formId);
        String page = bob().page("/editissue.jsp?project=issuea&issue=" + number);
        // Captures each href that leads to /download.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*/download[^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        assertFalse(page, link.find()); // data.bin only
        // reset rewinds the matcher, so find() lands on the first link again before group(1) is
        // read.
        link.reset().find();
        // The page holds the link HTML-escaped, so &amp; is turned back into & before requesting
        // it.
        String download = link.group(1).replace("&amp;", "&"); // the context path is ""
        assertArrayEquals(data, WebAppServer.bytes(bob().get(download)));
    }

    /**
     * Without the screenshot edition the attach page has no applet, and a PNG posted to
     * /screencapture is refused with the expired-session text.
     */
    @Test
    public void screenCaptureOnlyWithTheLicence() throws Exception {
        assertFalse(com.normenix.bean.Project.Edition.screenshot());
        assertNull(web.app.context.getServletContext().getAttribute("screenshot"));
        HttpURLConnection kept = bob().post("/issue", "project", "issuea", "synopsis", "Capture", "event", "new");
        String formId = kept.getHeaderField("Location").replaceFirst(".*form=", "");
        assertFalse(bob().page("/attach.jsp?form=" + formId).contains("<applet"));
        String refused = WebAppServer.text(WebAppServer.send("POST", web.base + "/screencapture",
                Collections.singletonMap("form", formId), "image/png", "png"));
        assertEquals("Your session has expired or the request is invalid.", refused);
    }

    /**
     * quickaction without an action sends a user who has seen no list to the project list. Closing
     * two issues at once closes only the analyzed one, and the page names the open one as denied
     * together with its state.
     */
    @Test
    public void quickCloseOfSeveralIssuesReportsTheDeniedOnes() throws Exception {
        IssueWebApp.User carol = web.new User("carol", "carol2024"); // no list seen yet: no page to go back to
        assertEquals(web.base + "/list.jsp?project=issuea", carol.post("/quickaction", "project", "issuea",
                "issue", "1").getHeaderField("Location")); // no action given
        int open = submit(bob(), "Quick open");
        int analyzed = submit(bob(), "Quick analyzed");
        assertTrue(bob().page("/editissue.jsp?project=issuea&issue=" + analyzed).contains("value=\"close\"")); // close.label of issuea_fields
        bob().post("/issue", "project", "issuea", "issue", String.valueOf(analyzed), "synopsis", "Quick analyzed",
                "state", "analyzed", "detail", "ready");
        assertEquals(200, bob().get("/list.jsp?project=issuea").getResponseCode()); // the list and its refer URL
        // Each picked issue is a checkbox named number:project; the redirect goes back to the list
        // fetched just before, with msg added.
        HttpURLConnection done = bob().post("/quickaction", "project", "issuea", "action", "close",
                open + ":issuea", "on", analyzed + ":issuea", "on");
        assertEquals(web.base + "/list.jsp?project=issuea&msg", done.getHeaderField("Location"));
        assertTrue(bob().page("/list.jsp?project=issuea&msg").contains(
                MessageCode.get("close.denied") + "issuea:" + open + " (open)"));
        // The open issue's trail still says open, while the newest trail row of the analyzed issue
        // says closed.
        assertEquals("open", IssueFixture.query("select state from issuea_trail where issue_id = " + open));
        assertEquals("closed", IssueFixture.query("select state from issuea_trail where issue_id = " + analyzed
                + " order by id desc limit 1"));
    }

    /**
     * A quote in the field name and in the requestor comes back as &quot;, so neither can end the
     * attribute it sits in.
     */
    @Test
    public void theFieldNameAndTheRequestorAreEscapedInTheAnswers() throws Exception {
        assertTrue(bob().page("/issue?project=issuea&event=add_row&field=category%22&token=" + bob().token)
                .startsWith("<select name=\"category&quot;\" id=\"category&quot;\">"));
        int number = submit(bob(), "Asked for", "requestor", "link:issuea\"");
        assertTrue(bob().page("/newissue.jsp?msg").contains("issue=" + number + "&requestor=link:issuea&quot;\">"));
    }
}
