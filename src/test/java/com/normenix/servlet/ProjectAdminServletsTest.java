/*
 * Calls the project settings servlets through HttpServlet.service, with request and response
 * objects built by java.lang.reflect.Proxy, so the servlets run their normal dispatch without a
 * container. Call holds the request parameters, the attributes and a session whose SessionCache
 * carries the calling person, and it records whether the servlet redirected or forwarded. Setup
 * creates project ptest7s with a two-valued state field and a category field, plus an admin and a
 * developer. The tests check the refusals across five servlets and the message for a missing
 * project, and that changes from three servlets show at once in Project.getInstance.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normenix.bean.FieldSet;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.persistence.TableManager;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project settings servlets called as the container calls them: they refuse a request
 * without the session token and a user who is not an administrator, and a change is seen at
 * once by the project in memory.
 */
public class ProjectAdminServletsTest {

    static final String ID = "ptest7s";
    static Project project;
    static Person admin;
    static Person developer;

    @BeforeClass
    public static void create() throws Exception {
        // Clears any project row and tables with this id so that setup starts from none.
        drop();
        project = Project.getInstance(ID);
        FieldSet fields = project.getFieldSet();
        // state gets two values, at positions 0 and 1; category gets one.
        fields.put("state", "open", 0, null, null, null, null);
        fields.put("state", "closed", 1, null, null, null, null);
        fields.put("category", "software", 0, null, null, null, null);
        project.save();
        admin = new Person("admin");
        admin.setGroup("admin");
        admin.loadAdmin();
        developer = new Person("ptest7dev");
        developer.setGroup("developer");
        Persons.getInstance().add(developer);
        developer.setProject(project);
    }

    @AfterClass
    public static void drop() throws Exception {
        // Connects to the local normenix database directly, deletes the project row, then drops
        // its tables through TableManager.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/normenix", "root", "")) {
            c.createStatement().executeUpdate("DELETE FROM project WHERE id = '" + ID + "'");
        }
        new TableManager().dropTables(ID);
    }

    /** What the servlet answered: a redirect, or a forward with the request attributes. */
    static class Call {
        /**
         * Each name maps to all values posted under it, in the order given.
         */
        final Map<String, String[]> parameters = new HashMap<String, String[]>();
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final HttpSession session;
        String redirect;
        String forward;

        Call(Person person, String... nameValues) {
            // A new session per Call, its id built with System.nanoTime, so each Call has its own
            // SessionCache entry and token.
            session = SystemListenerTest.session("admin-test-" + System.nanoTime());
            // The servlets read the caller from the session cache, so the person is set before any
            // request is made.
            SessionCache.getOrCreate(session).setPerson(person);
            // nameValues is read in pairs; an odd count makes nameValues[i + 1] run past the end
            // and throw.
            for (int i = 0; i < nameValues.length; i += 2) {
                String[] old = parameters.get(nameValues[i]);
                // A repeated name grows its array by one, so order=category, order=state gives
                // order = [category, state].
                String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
                values[values.length - 1] = nameValues[i + 1];
                parameters.put(nameValues[i], values);
            }
        }

        Call withToken() {
            // Puts the session's current token in as the only token value, replacing any token
            // given before.
            parameters.put("token", new String[] {SessionUtil.getToken(session)});
            return this;
        }

        /**
         * Builds the request and response proxies, then calls service, which dispatches on
         * getMethod (always POST here) to doPost.
         */
        Call post(HttpServlet servlet) throws Exception {
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                        // Methods not listed return null; for a method with a primitive return
                        // type the proxy then throws NullPointerException, so only
                        // object-returning methods may fall through to the default.
                        switch (method.getName()) {
                            case "getSession": return session;
                            case "getMethod": return "POST";
                            case "getContextPath": return "";
                            case "getParameter": {
                                String[] v = parameters.get(args[0]);
                                // getParameter gives the first value, or null for a name never
                                // posted.
                                return v == null ? null : v[0];
                            }
                            case "getParameterValues": return parameters.get(args[0]);
                            case "getAttribute": return attributes.get(args[0]);
                            // Attributes the servlet sets land in the Call's map, where the tests
                            // read the message.
                            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                            case "getRequestDispatcher": {
                                String path = (String) args[0];
                                // Any call on the dispatcher, such as forward, only records the
                                // path; nothing is rendered.
                                return Proxy.newProxyInstance(getClass().getClassLoader(),
                                        new Class[] {RequestDispatcher.class}, (p, m, a) -> {
                                            forward = path;
                                            return null;
                                        });
                            }
                            default: return null;
                        }
                    });
            HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "sendRedirect": redirect = (String) args[0]; return null;
                            // The response never reports itself committed, and getWriter returns a
                            // writer whose text is dropped.
                            case "isCommitted": return false;
                            case "getWriter": return new PrintWriter(new StringWriter());
                            default: return null;
                        }
                    });
            // The casts select the public service overload that takes the generic request and
            // response.
            servlet.service((javax.servlet.ServletRequest) request, (javax.servlet.ServletResponse) response);
            return this;
        }
    }

    /**
     * The five settings servlets over which the refusal test loops, shared as single instances.
     */
    static final HttpServlet[] SERVLETS = {
        new FieldOrderServlet(), new WorkflowServlet(), new RoutingServlet(),
        new ProjectEmailServlet(), new ProjectThemeServlet()
    };

    @Test
    public void everyAdminServletRefusesNonAdminsAndRequestsWithoutToken() throws Exception {
        String denied = MessageCode.get("admin.denied");
        // When admin.denied has no {0}, the whole text is the prefix; otherwise it is the part
        // before the placeholder.
        String prefix = denied.indexOf("{0}") < 0 ? denied : denied.substring(0, denied.indexOf("{0}"));
        for (HttpServlet servlet : SERVLETS) {
            String name = servlet.getClass().getSimpleName();
            Call noToken = new Call(admin, "project", ID, "announcement", "x").post(servlet);
            assertNull(name, noToken.redirect);
            assertNull(name, noToken.forward);

            // With a token, the non-admin is stopped by the admin check and forwarded to the
            // message page.
            Call user = new Call(developer, "project", ID).withToken().post(servlet);
            assertEquals(name, "/message.jsp", user.forward);
            String message = (String) user.attributes.get("message");
            assertTrue(name + ": " + message, message.startsWith(prefix));
        }
    }

    @Test
    public void aMissingProjectAnswersWithItsMessage() throws Exception {
        // With no project parameter, WorkflowServlet redirects to the admin page with msg.
        Call call = new Call(admin).withToken().post(new WorkflowServlet());
        assertEquals("/admin.jsp?msg", call.redirect);
        // getMessage reads the message stored in the session, given a request proxy that answers
        // "" to every getParameter call and null to everything else.
        assertEquals(MessageCode.get("error") + " " + StringUtil.replace(MessageCode.get("param.missing"), "project"),
                SessionUtil.getMessage(call.session, (HttpServletRequest) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
                        (p, m, a) -> "getParameter".equals(m.getName()) ? "" : null)));
    }

    @Test
    public void changesAreSeenAtOnceByTheProjectInMemory() throws Exception {
        // The announcement posted to ProjectThemeServlet is read straight from the cached project.
        Call theme = new Call(admin, "project", ID, "announcement", "Down on Sunday.").withToken()
                .post(new ProjectThemeServlet());
        assertEquals("/projecttheme.jsp?msg&project=" + ID, theme.redirect);
        assertEquals("Down on Sunday.", Project.getInstance(ID).getAnnouncement());

        // Repeating order three times gives the new field sequence, and the project's fields come
        // back in exactly that order.
        Call order = new Call(admin, "project", ID, "order", "category", "order", "state", "order", "synopsis")
                .withToken().post(new FieldOrderServlet());
        assertEquals("/fieldorder.jsp?msg&project=" + ID, order.redirect);
        assertArrayEquals(new String[] {"category", "state", "synopsis"}, Project.getInstance(ID).getFields());

        // assign_0 names the assignee for the category's value at position 0, which the fixture
        // set to software.
        Call routing = new Call(admin, "project", ID, "field", "category", "assign_0", "alice").withToken()
                .post(new RoutingServlet());
        assertEquals("/routing.jsp?msg&project=" + ID, routing.redirect);
        assertEquals("alice", Project.getInstance(ID).getAssignment().get("software"));
    }
}
