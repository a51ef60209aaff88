/*
 * Logs a user in, opens the preferences page for its form token, posts changes to /prefs and
 * checks the redirect, the message shown and the person row in the database. Each test uses its
 * own user, since the password test changes one user's password and later logins depend on it.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normenix.servlet.AccountFixture.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/** Preferences and the change of password (PrefsServlet, PersonServlet, /prefs.jsp). */
public class PrefsServletTest {

    @BeforeClass
    public static void start() throws Exception {
        AccountFixture.start();
    }

    /**
     * A wrong old password and a new password with a space are each refused with their own
     * message, and only then does a valid change make the new password work and the old one fail.
     */
    @Test
    public void theOldPasswordMustMatchAndTheNewOneMustPassTheRules() throws Exception {
        Client erin = new Client(AccountFixture.appPort).login("erin", "erin2024");
        erin.get("/prefs.jsp");
        // The same token is sent with all three posts below, and the last one must still be
        // accepted.
        String token = erin.token();
        erin.post("/prefs", "token", token, "oldpassword", "wrong", "password", "erin2025");
        assertEquals("/prefs.jsp?msg", erin.location);
        assertTrue(erin.follow().body.contains("Error: The old password is not correct."));
        erin.post("/prefs", "token", token, "oldpassword", "erin2024", "password", "erin 2025");
        assertTrue(erin.follow().body.contains("Error: Password must not contain blank spaces."));

        erin.post("/prefs", "token", token, "oldpassword", "erin2024", "password", "erin2025");
        assertEquals("/prefs.jsp", erin.location);
        assertEquals("/login.jsp?msg", new Client(AccountFixture.appPort).login("erin", "erin2024").location);
        assertEquals("/list.jsp", new Client(AccountFixture.appPort).login("erin", "erin2025").location);
    }

    @Test
    public void preferencesAreSavedAndShownAgain() throws Exception {
        Client fay = new Client(AccountFixture.appPort).login("fay", "fay2024");
        fay.get("/prefs.jsp");
        fay.post("/prefs", "token", fay.token(), "fullname", "Fay Fox", "email", "ffox@localhost",
                "euid", "ff7", "default_project", "second", "mode", "2", "signature", "Regards, Fay");
        assertEquals("/prefs.jsp", fay.location);
        String page = fay.follow().body;
        assertTrue(page, page.contains("value=\"Fay Fox\"") && page.contains("value=\"ffox@localhost\"")
                && page.contains("value=\"ff7\"") && page.contains("<option value=\"second\" selected>")
                && page.contains("<option value=\"2\" selected>") && page.contains(">Regards, Fay</textarea>"));
        // CONCAT_WS joins the six columns with semicolons, and the query helper ends each row with
        // a newline.
        assertEquals("Fay Fox;ffox@localhost;ff7;second;2;Regards, Fay\n", AccountFixture.query(
                "SELECT CONCAT_WS(';', fullname, email, euid, default_project, browse_mode, signature) "
                + "FROM person WHERE username = 'fay'"));
        // a project that is not hers is refused
        fay.post("/prefs", "token", fay.token(), "default_project", "nosuch");
        // Only default_project was posted; the refusal appears on the page that follows.
        assertTrue(fay.follow().body.contains("The project nosuch is not available to you."));
    }

    /**
     * A GET of /prefs is answered 405, and a posted group is not applied: the group in the
     * database stays developer.
     */
    @Test
    public void theModeAloneMustBePostedAndTheGroupStaysTheAdminsChoice() throws Exception {
        Client gil = new Client(AccountFixture.appPort).login("gil", "gil2024");
        assertEquals(405, gil.get("/prefs?mode=1").status);
        gil.get("/prefs.jsp");
        gil.post("/prefs", "token", gil.token(), "group", "project_admin");
        assertEquals("developer\n", AccountFixture.query("SELECT group_id FROM person WHERE username = 'gil'"));
    }
}
