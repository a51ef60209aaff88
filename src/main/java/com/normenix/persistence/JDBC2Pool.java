/*
 * Provides JDBC connections from a data source that the application container manages, found by a
 * JNDI lookup, and does not pool connections itself. The constructor reads the database name and
 * then runs configure and lookupDataSource. Any DBException or RuntimeException from that setup is
 * caught and stored in initError instead of being thrown, so a failed pool still constructs and
 * reports the error at each checkout. Once setup succeeds, checkout asks the data source for a
 * connection, and checkin or push closes it. The pool-count getters return -1, and the lifecycle
 * methods do nothing.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JDBC2Pool implements JDBCPool {
    /**
     * Assigned only by lookupDataSource. checkout never uses it while initError is set, which
     * covers the case where it stayed null.
     */
    private DataSource dataSource;
    private String poolName;
    private String databaseName;
    /**
     * Null means setup succeeded. Otherwise it holds the message that every checkout throws.
     */
    private String initError = null;

    protected JDBC2Pool(String poolName) {
        this.poolName = poolName;
        // Read before configure because lookupDataSource's success log calls getDatabaseName.
        this.databaseName = DBProperties.getDatabaseName(poolName);
        try {
            this.configure();
        } catch (DBException dbe) {
            // Keeps the cause text, e.g. "Container pool not ready: No JNDI name of the data
            // source".
            this.initError = "Container pool not ready: "
                    + dbe.getMessage();
        } catch (RuntimeException rte) {
            // Logged with its stack trace because initError keeps only a generic message. One
            // example is a ClassCastException when the JNDI object is not a DataSource.
            Log.error(rte);
            this.initError = "Cannot configure the container pool";
        }
    }

    /**
     * @return connection pool name of this object.
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * @return name of the database this pool is related to.
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Use this method to establish a new database connection.
     *
     * @return established JDBC connection
     * @throws DBException if unable to make a connection to database.
     */
    public Connection checkout() throws DBException {
        // Setup failures show up here, on every call, rather than at construction.
        if (initError != null) {
            throw new DBException(initError);
        } else {
            Connection con = null;

            try {
                // A new request to the container's data source on each call; this class keeps no
                // connection between calls.
                con = dataSource.getConnection();
            } catch (SQLException sqle) {
                // The SQLException is kept as the cause of the DBException.
                throw new DBException("Cannot get a connection from the data source",
                        sqle);
            }
            return con;
        }
    }

    /**
     * Closes the given connection.
     */
    public void checkin(Connection con) {
        try {
            // The connection is closed outright, so callers must not use it after checkin.
            con.close();
        } catch (SQLException sqle) {
            // A close failure is only logged at info level and not rethrown, so the callers'
            // finally blocks go on normally.
            Log.info("Cannot close the connection",
                    sqle);
        }
    }

    /**
     * Use this method to close a database connection.
     */
    public void push(Connection con) {
        // Behaves exactly like checkin in this class.
        checkin(con);
    }

    /**
     * Does nothing.
     */
    public void setStaled(Connection con) {
    }

    /*
     * No connection pool is maintained by this class hence all 
     * these methods returns -1 to indicate lack of pool.
     */
    public int getPooledConnectionsAvailable() {
        return -1;
    }

    public int getPooledConnectionsUnavailable() {
        return -1;
    }

    public int getPooledConnectionsStaled() {
        return -1;
    }

    // Does nothing.
    public void refresh() {
    }

    /**
     * Does nothing.
     */
    public void clearPool() {
    }

    /**
     * Does nothing
     */
    public void shutdown() {
    }

    /**
     * Configures underlying data source.
     */
    private void configure() throws DBException {
        // The JNDI name key depends on the pool, e.g. pool "main" reads "main.jndi". The user and
        // password keys are shared by every pool.
        Properties p = DBProperties.getProperties();
        String jndiName = p.getProperty(getPoolName()
                + ".jndi");
        String userName = p.getProperty("jndi.user");
        String password = p.getProperty("jndi.password");
        lookupDataSource(jndiName, userName, password);
    }

    /**
     * Jndi lookup for resource manager data source.
     */
    private void lookupDataSource(String jndiName, String userName, String password)
            throws DBException {
        // A missing or empty name fails before any naming context is created.
        if (jndiName == null || jndiName.length() == 0) {
            throw new DBException("No JNDI name of the data source");
        }
        try {
            InitialContext ic = null;
            // The && binds tighter than ||, so an explicit environment is built when either the
            // user or the password is non-empty. Only the non-empty values are put into it.
            if (userName != null && userName.length() != 0
                    || password != null && password.length() != 0) {
                Properties props = new Properties();
                if (userName != null && userName.length() != 0) {
                    // These are the standard JNDI environment keys for principal and credentials.
                    props.put("java.naming.security.principal", userName);
                }
                if (password != null && password.length() != 0) {
                    props.put("java.naming.security.credentials", password);
                }
                ic = new InitialContext(props);
            } else {
                // With no credentials, the default context uses the JNDI environment of the
                // platform.
                ic = new InitialContext();
            }
            // A result that is not a DataSource throws a ClassCastException here, which the
            // constructor catches as a RuntimeException.
            dataSource = (DataSource) ic.lookup(jndiName);
        } catch (NamingException ex) {
            // A present password is logged as "****" and an absent one as null. The
            // NamingException goes to the log but is not chained into the DBException.
            Log.error("JNDI lookup failed: " + jndiName + ", user: " + userName + ", password: "
                    + (password == null ? null : "****"), ex);
            throw new DBException("JNDI lookup failed");
        }
        // A lookup that returns null is treated as a failure, just like a NamingException.
        if (dataSource == null) {
            String errMsg = "Data source " + jndiName + " not found";
            Log.error(errMsg);
            throw new DBException(errMsg);
        }
        Log.info("Pool "
                + getPoolName() + '.' + getDatabaseName()
                + " uses the data source " + jndiName
                + " of the container");
    }

    /**
     * Decodes an XOR-masked string.
     */
    private static String decryptString(String val) {
        int cb = 0;
        int cey;
        char[] cstr = val.toCharArray();
        int strlen = cstr.length;
        do {
            switch (cb % 5) {
                case 0:
                    cey = 122;
                    break;
                case 1:
                    cey = 87;
                    break;
                case 2:
                    cey = 99;
                    break;
                case 3:
                    cey = 78;
                    break;
                default:
                    cey = 126;
                    break;
            }
            cstr[cb] = ((char) ((int) cstr[cb] ^ cey));
            cb++;
        } while (cb < strlen);
        return new String(cstr);
    }
}
