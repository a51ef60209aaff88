/*
 * Stands in for the container in servlet tests that call doPost directly. One object holds a
 * logged-in person's session and the attribute map; request() builds a request proxy over given
 * parameters, and response() builds a response proxy that records the redirect, content type,
 * status and output in this object's fields. A forward through the request's dispatcher is
 * recorded as a redirect with the prefix "forward:".
 */
package com.normenix.servlet;

import com.normenix.bean.Person;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A session of a logged in person, and the requests and responses of the servlet tests that
 * call doPost directly (no container).
 */
final class Requests {
    /**
     * Shared by every request of this object, so a token taken from it stays valid across posts.
     */
    final HttpSession session;
    /**
     * The sendRedirect target, or "forward:" with the path after a forward; response() sets it
     * back to null.
     */
    String redirect;
    String contentType;
    int status;
    /**
     * response() never clears text and bytes, so what they hold adds up over the responses of this
     * object.
     */
    final StringWriter text = new StringWriter();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Shared by every request made here, so an attribute set in one request is seen by the next.
     */
    final Map<String, Object> attributes = new HashMap<String, Object>();

    Requests(Person person) {
        // The session name is "query-" followed by the username.
        session = SystemListenerTest.session("query-" + person.getUsername());
        SessionUtil.setPerson(session, person);
    }

    /** A request of the parameters name, value, name, value...; a name may come again. */
    HttpServletRequest request(final String... nameValues) {
        final Map<String, String[]> parameters = new HashMap<String, String[]>();
        // Reads the arguments in pairs; a name given again grows its array, for example
        // "a","1","a","2" gives a = {"1","2"}.
        for (int i = 0; i < nameValues.length; i += 2) {
            String[] old = parameters.get(nameValues[i]);
            String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
            values[values.length - 1] = nameValues[i + 1];
            parameters.put(nameValues[i], values);
        }
        // A method not listed returns null, which the proxy cannot turn into a primitive result,
        // so a servlet calling one with a primitive return would get a NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(Requests.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": {
                            String[] v = parameters.get(args[0]);
                            // As with a real request, getParameter gives the first of several
                            // values.
                            return v == null ? null : v[0];
                        }
                        case "getParameterValues": return parameters.get(args[0]);
                        case "getSession": return session;
                        case "getContextPath": return "";
                        case "getCharacterEncoding": return "UTF-8";
                        case "getMethod": return "POST";
                        case "getHeader": return null;
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getRequestDispatcher": return dispatcher((String) args[0]);
                        default: return null;
                    }
                });
    }

    private javax.servlet.RequestDispatcher dispatcher(final String path) {
        return (javax.servlet.RequestDispatcher) Proxy.newProxyInstance(Requests.class.getClassLoader(),
                new Class[] {javax.servlet.RequestDispatcher.class}, (proxy, method, args) -> {
                    // Any call on the dispatcher, forward or include, records its path.
                    redirect = "forward:" + path;
                    return null;
                });
    }

    /** The response: it keeps the redirect, the status, the text or the bytes written. */
    HttpServletResponse response() {
        // Resets what a previous call recorded, so each assertion sees only this response.
        redirect = null;
        contentType = null;
        status = 200;
        // Auto-flush makes println output appear in text at once.
        final PrintWriter writer = new PrintWriter(text, true);
        final ServletOutputStream out = new ServletOutputStream() {
            // Only write(int) is needed; each byte goes into the shared buffer.
            public void write(int b) {
                bytes.write(b);
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(Requests.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendRedirect": redirect = (String) args[0]; return null;
                        case "setContentType": contentType = (String) args[0]; return null;
                        case "setStatus": status = (Integer) args[0]; return null;
                        case "getWriter": return writer;
                        case "getOutputStream": return out;
                        // Never committed, so the servlet may still redirect after writing.
                        case "isCommitted": return false;
                        default: return null;
                    }
                });
    }

    /** The message the last redirect left in the session. */
    String message() {
        // Reading the message needs a request of the page, which here carries an empty msg
        // parameter.
        return SessionUtil.getMessage(session, request("msg", ""));
    }
}
