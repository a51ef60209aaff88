/*
 * Checks self-registration end to end: a client from AccountFixture opens /register.jsp, posts the
 * form with the page's token to /register, and the test then checks the redirect, the person row
 * read by AccountFixture.query and the mail caught by AccountFixture.mailTo. All three tests share
 * one fixture started once for the class, so its database and mailbox carry over between them. The
 * captcha test turns on a static flag in the application's own class loader and turns it off again
 * in a finally block, so the other tests run without a captcha.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.normenix.servlet.AccountFixture.Client;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Self-registration of new users (RegisterServlet, /register.jsp). */
public class RegisterServletTest {

    /**
     * Starts the shared fixture once; every test uses its appPort, ssoPort, appContext and mail.
     */
    @BeforeClass
    public static void start() throws Exception {
        AccountFixture.start();
    }

    /**
     * Returns a client that has already loaded the registration page, so the next post can send
     * its token().
     */
    private static Client form(int port) throws Exception {
        return new Client(port).get("/register.jsp");
    }

    @Test
    public void aNewUserIsStoredAnnouncedByMailAndLogsIn() throws Exception {
        // right after a start: the registration page opens the project the user comes from
        java.lang.reflect.Field cache = AccountFixture.appContext.getClassLoader()
                .loadClass("com.normenix.bean.Project").getDeclaredField("entityCache");
        // The field is static, so get(null) reads it; removing the "sample" entry from Project's
        // cache makes the page load that project anew.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).remove("sample");
        Client dave = new Client(AccountFixture.appPort).get("/register.jsp?project=sample");
        // The form names the project again next to the page parameter and sends website empty.
        dave.post("/register", "token", dave.token(), "username", "dave", "password", "dave2024",
                "fullname", "Dave Dunn", "email", "dave@localhost", "project", "sample", "website", "");
        // A successful post ends on the issue list, so the new user is logged in by the
        // registration itself.
        assertEquals("/list.jsp", dave.location);
        // Element 0 of person is compared with the user name here, element 1 with the project
        // further down.
        assertEquals("dave", AccountFixture.person(AccountFixture.appContext, dave)[0]);
        // Each row of the query result ends in a newline, so one row gives "guest:dave@localhost"
        // plus its line break.
        assertEquals("guest:dave@localhost\n", AccountFixture.query(
                "SELECT CONCAT(group_id, ':', email) FROM person WHERE username = 'dave'"));

        MimeMessage mail = AccountFixture.mailTo("admin@localhost");
        assertEquals("A new Normenix user registered", mail.getSubject());
        // The body must carry the user name with the full name, the project and the access level.
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body, body.contains("User: dave (Dave Dunn)") && body.contains("Project: sample")
                && body.contains("Access: submit"));

        // A fresh login with the chosen password proves the password was stored, and the project
        // chosen at registration comes back.
        Client again = new Client(AccountFixture.appPort).login("dave", "dave2024");
        assertEquals("/list.jsp", again.location);
        assertEquals("sample", AccountFixture.person(AccountFixture.appContext, again)[1]);
    }

    @Test
    public void aBadPasswordATakenNameAndRegistrationSwitchedOffEachSayWhy() throws Exception {
        Client client = form(AccountFixture.appPort);
        // "short" has 5 characters, below the 8 the message asks for, so the answer redirects to
        // the page with msg.
        client.post("/register", "token", client.token(), "username", "gus", "password", "short",
                "fullname", "Gus", "email", "gus@localhost");
        assertEquals("/register.jsp?msg", client.location);
        assertTrue(client.follow().body.contains("Error: Password must be at least 8 characters long."));

        // carol's row is expected before this post; the refusal is read from the body of the
        // post's answer, and her full name must stay unchanged.
        client.post("/register", "token", client.token(), "username", "carol", "password", "carol2099",
                "fullname", "Another Carol", "email", "carol2@localhost");
        assertTrue(client.body, client.body.contains("The user carol exists already."));
        assertEquals("Carol Cole\n", AccountFixture.query("SELECT fullname FROM person WHERE username = 'carol'"));

        // the single sign-on instance has no self.register
        Client off = form(AccountFixture.ssoPort);
        // The form page itself already says registration is off.
        assertTrue(off.body.contains("Registration is switched off."));
        // This post carries no token; its answer is an empty body and no row for hal is written.
        off.post("/register", "username", "hal", "password", "hal20245", "fullname", "Hal", "email", "hal@localhost");
        assertEquals("", off.body);
        assertEquals("", AccountFixture.query("SELECT username FROM person WHERE username = 'hal'"));
    }

    @Test
    public void aRegistrationGetsNoAdminGroupAndUsesItsCaptchaOnce() throws Exception {
        // enableCaptcha is a static field of AppContext as loaded in the application, set by
        // reflection for this test only.
        java.lang.reflect.Field captcha = AccountFixture.appContext.getClassLoader()
                .loadClass("com.normenix.bean.AppContext").getDeclaredField("enableCaptcha");
        captcha.setAccessible(true);
        captcha.set(null, true);
        try {
            Client ivy = form(AccountFixture.appPort);
            String token = ivy.token();
            // Asking /register with mode=set gives a captcha cookie; its value is kept to be sent
            // again later.
            String answer = ivy.get("/register?mode=set").cookies.get("captcha");
            ivy.post("/register", "token", token, "username", "ivy", "password", "short", "fullname", "Ivy",
                    "email", "ivy@localhost", "group", "project_admin");
            // The captcha was right but the password too short, so this first try fails on the
            // password.
            assertTrue(ivy.follow().body.contains("Error: Password must be at least 8 characters long."));
            // The saved answer is sent again with a valid form; the post still ends on
            // register.jsp?msg, so the same captcha answer is taken only once.
            ivy.cookies.put("captcha", answer);
            ivy.post("/register", "token", ivy.token(), "username", "ivy", "password", "ivy20245", "fullname", "Ivy",
                    "email", "ivy@localhost", "group", "project_admin", "project", "sample");
            assertEquals("/register.jsp?msg", ivy.location);

            Client jo = form(AccountFixture.appPort);
            token = jo.token();
            // jo gets a fresh captcha cookie before posting; the group parameter project_admin is
            // ignored and the row holds guest.
            jo.get("/register?mode=set").post("/register", "token", token, "username", "jo", "password", "jo202455", "fullname", "Jo",
                    "email", "jo@localhost", "group", "project_admin", "project", "sample");
            assertEquals("guest\n", AccountFixture.query("SELECT group_id FROM person WHERE username = 'jo'"));
        } finally {
            // Turns the captcha off again even when an assertion fails, since the flag is shared
            // by the whole application.
            captcha.set(null, false);
        }
    }
}
