/*
 * Makes a request to a servlet through HttpServlet.service, as a container does, by a person set
 * in the session cache of a fresh session, and records what the servlet answered. Parameters, the
 * HTTP method and the token can be set before send(); the redirect, forward path, status and
 * written text land in fields afterward. message() reads what the servlet left in the session for
 * the page it sent the user to.
 */
package com.normenix.servlet;

import com.normenix.bean.Person;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * A request to a servlet as the container makes it, by a user logged in (the person in the
 * session cache), and what the servlet answered: redirect, forward, status, text, message.
 */
class ServletCall {
    /**
     * The parameters can still be changed before send(), as withToken() does.
     */
    final Map<String, String[]> parameters = new HashMap<String, String[]>();
    final Map<String, Object> attributes = new HashMap<String, Object>();
    final HttpSession session;
    final StringWriter text = new StringWriter();
    /**
     * send() reports this as the request method, so service() picks doPost, or doGet once it is
     * set to "GET".
     */
    String method = "POST";
    String redirect;
    String forward;
    int status;

    /** A call of the person with these parameters (name, value, name, value ...). */
    ServletCall(Person person, String... nameValues) {
        // The nanoTime suffix gives each call a session of its own.
        session = SystemListenerTest.session("users-test-" + System.nanoTime());
        // Announces the session as the container would when it creates one, before the person is
        // stored in the cache.
        new SystemListener().sessionCreated(new HttpSessionEvent(session));
        SessionCache.getOrCreate(session).setPerson(person);
        // Reads the arguments in pairs; a name given again adds a value, and getParameter returns
        // the first one.
        for (int i = 0; i < nameValues.length; i += 2) {
            String[] old = parameters.get(nameValues[i]);
            String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = nameValues[i + 1];
            parameters.put(nameValues[i], values);
        }
    }

    ServletCall withToken() {
        // Replaces any token given among the parameters with the session's current one.
        parameters.put("token", new String[] {SessionUtil.getToken(session)});
        return this;
    }

    ServletCall send(HttpServlet servlet) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(loader,
                new Class[] {HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getSession": return session;
                        case "getMethod": return method;
                        case "getContextPath": return "";
                        case "getCharacterEncoding": return "UTF-8";
                        case "getParameter": {
                            String[] v = parameters.get(args[0]);
                            return v == null ? null : v[0];
                        }
                        case "getParameterValues": return parameters.get(args[0]);
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getRequestDispatcher": {
                            String path = (String) args[0];
                            return Proxy.newProxyInstance(loader, new Class[] {RequestDispatcher.class},
                                    (p, m2, a) -> { forward = path; return null; });
                        }
                        case "getContentLength": return -1;
                        default: return null;
                    }
                });
        // Written text builds up in the same buffer over repeated sends.
        PrintWriter writer = new PrintWriter(text, true);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(loader,
                new Class[] {HttpServletResponse.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "sendRedirect": redirect = (String) args[0]; return null;
                        case "setStatus": status = (Integer) args[0]; return null;
                        case "isCommitted": return false;
                        case "getWriter": return writer;
                        default: return null;
                    }
                });
        // The cast picks the public service overload, which hands on to the protected one and then
        // to doGet or doPost.
        servlet.service((ServletRequest) request, (ServletResponse) response);
        return this;
    }

    /** The message the servlet left for the page it sent the user to (request with msg). */
    String message() {
        HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class},
                (p, m, a) -> "getParameter".equals(m.getName()) ? "" : null);
        return SessionUtil.getMessage(session, page);
    }
}
