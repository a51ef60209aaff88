package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normenix.servlet.AccountFixture.Client;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single sign-on with the setting sso.provider=container (ContainerAuth): Jetty's BASIC login
 * with a realm file on /login.jsp logs the user in without the login form.
 */
public class SingleSignOnTest {

    @BeforeClass
    public static void start() throws Exception {
        AccountFixture.start();
    }

    @Test
    public void theUserTheContainerAuthenticatedIsLoggedInWithoutTheForm() throws Exception {
        Client browser = new Client(AccountFixture.ssoPort);
        // Without credentials the container answers 401 before the page runs.
        assertEquals(401, browser.get("/login.jsp").status);

        // BASIC credentials are the Base64 of "user:password". bob must be in the realm file.
        browser.headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bobsecret".getBytes()));
        browser.get("/login.jsp");
        // The authenticated request is sent to /login, which logs bob in and sends him to the
        // list.
        assertEquals("/login", browser.location);
        browser.follow();
        assertEquals("/list.jsp", browser.location);
        assertTrue(browser.cookies.containsKey("grncookie"));
        assertEquals("bob", AccountFixture.person(AccountFixture.ssoContext, browser)[0]);
    }
}
