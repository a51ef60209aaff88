/*
 * Tests two hand-offs through the session in SessionUtil. A message stays in the session until a
 * request carries the parameter name that setMessage returned, and that request reads it once. A
 * referring URL is stored per project, and its form parameter is appended or replaced when it is
 * read back.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class SessionUtilTest {

    /**
     * Proxy request whose getParameter answers from the map and whose other methods all return
     * null, so only code that reads parameters can use it.
     */
    private static HttpServletRequest request(final Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(SessionUtilTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
    }

    @Test
    public void theMessageWaitsForTheRequestThatNamesItsParameter() {
        HttpSession session = SystemListenerTest.session("message-test");
        String parameter = SessionUtil.setMessage(session, "Saved.");
        HttpServletRequest without = request(Collections.<String, String>emptyMap());
        // The parameter only has to be present; an empty value is enough.
        HttpServletRequest with = request(Collections.singletonMap(parameter, ""));

        assertNull(SessionUtil.getMessage(session, without));
        assertEquals("Saved.", SessionUtil.getMessage(session, with));
        assertNull(SessionUtil.getMessage(session, with));   // shown once
    }

    @Test
    public void theReferUrlCarriesTheFormIdOnce() {
        HttpSession session = SystemListenerTest.session("refer-test");
        SessionUtil.setReferUrl(session, "demo", "/query?project=demo");
        // The stored URL has no form parameter, so the form id is appended after '&'.
        assertEquals("/query?project=demo&form=f1", SessionUtil.getReferUrl(session, "demo", "f1"));
        SessionUtil.setReferUrl(session, "demo", "/query?form=f1&project=demo");
        assertEquals("/query?form=f2&project=demo", SessionUtil.getReferUrl(session, "demo", "f2"));
    }
}
