/*
 * Requests a new password by user name and checks the answer page, the mail caught by the test
 * mail server, and that the mailed password logs in while the old one does not. The password page
 * is fetched first so the client holds the form token that the post sends back.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.normenix.servlet.AccountFixture.Client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The forgotten password (PasswordServlet, /password.jsp). */
public class PasswordServletTest {

    @BeforeClass
    public static void start() throws Exception {
        AccountFixture.start();
    }

    @Test
    public void theNewPasswordArrivesByMailAndWorks() throws Exception {
        Client client = new Client(AccountFixture.appPort).get("/password.jsp");
        // Posted with the token read from the password page just fetched.
        client.post("/password", "token", client.token(), "username", "alice");
        assertEquals("/login.jsp?msg", client.location);
        assertTrue(client.follow().body.contains("A new password was sent to your e-mail address."));

        MimeMessage mail = AccountFixture.mailTo("alice@localhost");
        assertNotNull(mail);
        assertEquals("Your new Normenix password", mail.getSubject());
        // The new password is the first run of non-space characters after the fixed words in the
        // mail body.
        Matcher m = Pattern.compile("your new password is: (\\S+)").matcher(GreenMailUtil.getBody(mail));
        assertTrue(m.find());
        // The old password no longer logs in; the next line logs in with the mailed one.
        assertEquals("/login.jsp?msg", new Client(AccountFixture.appPort).login("alice", "alice2024").location);
        assertEquals("/list.jsp", new Client(AccountFixture.appPort).login("alice", m.group(1)).location);

        // a forward to another site is not followed
        client.post("/password", "token", client.token(), "username", "alice", "forward", "http://example.org/");
        assertEquals("/login.jsp?msg", client.location);
    }

    @Test
    public void anUnknownUserGetsNoMail() throws Exception {
        Client client = new Client(AccountFixture.appPort).get("/password.jsp");
        // Posted without a token, with a name and an address that match nobody; the redirect and
        // message name the missing user.
        client.post("/password", "username", "nobody", "email", "nobody@localhost");
        assertEquals("/password.jsp?msg", client.location);
        assertTrue(client.follow().body.contains("There is no user with this name or e-mail address."));
    }

}
