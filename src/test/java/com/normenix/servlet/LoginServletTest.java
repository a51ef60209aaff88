/*
 * Logs in, out and between projects through the running application with AccountFixture's client,
 * and checks the redirect target, the cookies and the person the server session holds. The fixture
 * is started once per class, and each test builds fresh clients, so no cookies carry over between
 * tests. AccountFixture.person answers the session's user name at index 0 and current project at
 * index 1, or null when the session holds nobody.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normenix.servlet.AccountFixture.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/** Log in and out, the return URL and the project switch (LoginServlet, /login.jsp). */
public class LoginServletTest {

    @BeforeClass
    public static void start() throws Exception {
        AccountFixture.start();
    }

    /**
     * A new client starts with no cookies, so each call begins a fresh anonymous session.
     */
    private static Client client() {
        return new Client(AccountFixture.appPort);
    }

    @Test
    public void theAdminOfTableManagerGoesToTheAdminPage() throws Exception {
        // The admin goes to the admin page and still receives the grncookie cookie.
        Client admin = client().login("admin", AccountFixture.ADMIN_PASSWORD);
        assertEquals("/admin.jsp", admin.location);
        assertTrue(admin.cookies.containsKey("grncookie"));
        assertEquals("admin", AccountFixture.person(AccountFixture.appContext, admin)[0]);
    }

    @Test
    public void aUserGoesToTheStartPageOfHisDefaultProject() throws Exception {
        Client bob = client().login("bob", "bob2024");
        assertEquals("/list.jsp", bob.location);
        assertTrue(bob.cookies.containsKey("grncookie"));
        String[] person = AccountFixture.person(AccountFixture.appContext, bob);
        assertEquals("bob", person[0]);
        assertEquals("sample", person[1]);
    }

    @Test
    public void aWrongPasswordAnUnknownUserAndAnEmptyFieldEachSayWhy() throws Exception {
        // Each row holds a user name, a password and the text the login page must show after the
        // attempt.
        String[][] cases = {
            {"bob", "wrong", "Error: Wrong user name or password."},
            {"nobody", "x", "Error: There is no user nobody."},
            {"", "x", "Please give a user name."},
            {"bob", "", "Please give a password."}};
        for (String[] c : cases) {
            Client client = client().login(c[0], c[1]);
            assertEquals("/login.jsp?msg", client.location);
            // follow() runs while the message argument is built, so client.body already holds the
            // login page when contains is checked.
            assertTrue(client.follow().body, client.body.contains(c[2]));
            // A failed login leaves no person in the session.
            assertNull(AccountFixture.person(AccountFixture.appContext, client));
        }
    }

    @Test
    public void logoutEndsTheSessionAndItsCookie() throws Exception {
        // Logout expires grncookie with Max-Age=0 and redirects to the login page. The client then
        // drops the cookie, and the old session holds nobody.
        Client bob = client().login("bob", "bob2024");
        String session = bob.cookies.get("JSESSIONID");
        bob.get("/login?action=logout");
        assertEquals("/login.jsp", bob.location);
        assertTrue(bob.setCookies.toString(), bob.setCookies.stream()
                .anyMatch(c -> c.startsWith("grncookie=") && c.contains("Max-Age=0")));
        assertTrue(!bob.cookies.containsKey("grncookie"));
        // Putting the old session id back shows that the session itself was ended, not just the
        // client's cookie, since a protected page now redirects to login.
        bob.cookies.put("JSESSIONID", session);
        assertNull(AccountFixture.person(AccountFixture.appContext, bob));
        assertEquals("/login.jsp", bob.get("/prefs.jsp").location);
    }

    @Test
    public void theReturnUrlAndTheProjectTakeTheUserThere() throws Exception {
        // A local path in url is followed; a project given in the return URL or as a parameter
        // becomes the session's project.
        assertEquals("/prefs.jsp", client().login("bob", "bob2024", "url", "/prefs.jsp").location);
        // not a local URL, or the login itself: the start page
        assertEquals("/list.jsp", client().login("bob", "bob2024", "url", "http://example.com/").location);
        assertEquals("/list.jsp", client().login("bob", "bob2024", "url", "/login.jsp").location);
        Client bob = client().login("bob", "bob2024", "url", "/list.jsp?project=second&x=1");
        assertEquals("/list.jsp?project=second&x=1", bob.location);
        assertEquals("second", AccountFixture.person(AccountFixture.appContext, bob)[1]);
        bob = client().login("bob", "bob2024", "project", "second");
        assertEquals("second", AccountFixture.person(AccountFixture.appContext, bob)[1]);
    }

    @Test
    public void aUserWithTwoProjectsSwitchesBetweenThem() throws Exception {
        Client bob = client().login("bob", "bob2024");
        bob.get("/login?action=switch&project=second");
        assertEquals("/list.jsp", bob.location);
        assertEquals("second", AccountFixture.person(AccountFixture.appContext, bob)[1]);
        bob.get("/login?action=switch&project=sample");
        assertEquals("sample", AccountFixture.person(AccountFixture.appContext, bob)[1]);
        // gil has no access to second: he stays where he is and is told why
        Client gil = client().login("gil", "gil2024");
        // A switch to a project the user cannot use redirects with msg and leaves the current
        // project unchanged.
        gil.get("/login?action=switch&project=second");
        assertEquals("/list.jsp?msg", gil.location);
        assertEquals("sample", AccountFixture.person(AccountFixture.appContext, gil)[1]);
    }

    @Test
    public void theSessionOfTheLoginPageIsRenewedAtLogin() throws Exception {
        // The anonymous login page gives a session id, which must differ once the login succeeds.
        Client bob = client().get("/login.jsp");
        String before = bob.cookies.get("JSESSIONID");
        bob.login("bob", "bob2024");
        assertTrue(before != null && !before.equals(bob.cookies.get("JSESSIONID")));
    }
}
