/*
 * Exercises what SystemListener does when a session ends. The session's entry is dropped from
 * SessionCache. When the private static flag unlockOnSessionEnd is set by reflection, the issue
 * locks held by the session's user are cleared in that user's projects. Sessions are dynamic
 * proxies backed by a map, so no servlet container is needed. The unlock test builds and reads its
 * issue table in a local MariaDB database through plain JDBC.
 */
package com.normenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

import com.normenix.bean.Person;
import com.normenix.persistence.TableManager;
import com.normenix.util.DynamicField;

public class SystemListenerTest {

    /** A session with an id and attributes, nothing more. */
    static HttpSession session(final String id) {
        // Attributes live only in this map, one per proxy, so getAttribute sees what setAttribute
        // stored.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpSession) Proxy.newProxyInstance(SystemListenerTest.class.getClassLoader(),
                new Class[] {HttpSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getId": return id;
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "getLastAccessedTime": return System.currentTimeMillis();
                        // hashCode and equals go by identity, so each proxy is a distinct hash
                        // key.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        // Every other method returns null, so it does nothing; one with a
                        // primitive return type would throw NullPointerException, because null
                        // cannot be unboxed.
                        default: return null;
                    }
                });
    }

    @Test
    public void removesTheEndedSessionFromTheCache() {
        SystemListener listener = new SystemListener();
        HttpSession session = session("listener-test");
        listener.sessionCreated(new HttpSessionEvent(session));
        SessionCache.getOrCreate(session).setPerson(new Person("guest"));
        assertNotNull(SessionCache.get(session));

        listener.sessionDestroyed(new HttpSessionEvent(session));
        assertNull(SessionCache.get(session));
    }

    /**
     * Runs one statement on its own connection. A statement starting with SELECT returns its rows
     * as "int=string" pairs joined by single spaces; any other statement is executed as an update
     * and yields null.
     */
    private static String sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://127.0.0.1:3306/normenix?createDatabaseIfNotExist=true", "root", "");
             Statement st = c.createStatement()) {
            if (!statement.startsWith("SELECT")) {
                st.executeUpdate(statement);
                return null;
            }
            StringBuilder rows = new StringBuilder();
            try (ResultSet rs = st.executeQuery(statement)) {
                while (rs.next()) {
                    // Only the first two columns are read; a SQL NULL in the second prints as
                    // "null", which the expected "1=null" relies on.
                    rows.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
                }
            }
            return rows.toString().trim();
        }
    }

    @Test
    public void unlocksTheIssuesOfTheUserWhenTheSettingIsOn() throws Exception {
        // Any table left by an earlier run is dropped before TableManager's named query
        // create_issue makes it again for the prefix listenertest.
        sql("DROP TABLE IF EXISTS listenertest_issue");
        TableManager.executeByQueryName("create_issue", "listenertest", null);
        sql("INSERT INTO listenertest_issue (id, locked) VALUES (1, 'bob:1'), (2, 'ann:1')");
        // The flag is a private static boolean, so it is set on null through reflection; finally
        // turns it off again so later tests see the default.
        Field unlock = SystemListener.class.getDeclaredField("unlockOnSessionEnd");
        unlock.setAccessible(true);
        unlock.setBoolean(null, true);
        try {
            Person bob = new Person("bob");
            bob.setId(987654);   // no such user: the timestamp update of the logoff changes nothing
            DynamicField projects = new DynamicField();
            // The project list is what ties bob to the listenertest_issue table.
            projects.add("listenertest", "Listener test");
            bob.setProjectList(projects);
            SystemListener listener = new SystemListener();
            HttpSession session = session("unlock-test");
            listener.sessionCreated(new HttpSessionEvent(session));
            SessionCache.getOrCreate(session).setPerson(bob);

            listener.sessionDestroyed(new HttpSessionEvent(session));
            // Only bob's lock is cleared to NULL; ann's row keeps her lock.
            assertEquals("1=null 2=ann:1", sql("SELECT id, locked FROM listenertest_issue ORDER BY id"));
        } finally {
            unlock.setBoolean(null, false);
            sql("DROP TABLE IF EXISTS listenertest_issue");
        }
    }
}
