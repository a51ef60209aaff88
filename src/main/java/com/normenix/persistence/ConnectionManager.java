/*
 * Opens JDBC connections in three forms: with a property set, with user and password, or with the
 * URL alone. Each overload uses DriverManager when no Driver is given, and otherwise calls that
 * Driver's connect directly, rethrowing any SQLException unchanged.
 */
package com.normenix.persistence;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionManager {
	
	/**
	 * The private constructor leaves only the static methods for use.
	 */
	private ConnectionManager() {
	}
	
	public static Connection getConnection(Driver dvr, String dbURL, Properties connProps)
    	  	throws SQLException {
	    Connection conn = null;
        if (dvr == null) {
	  	    try {		
	    	    conn = DriverManager.getConnection(dbURL, connProps);
	    	}
	  	    catch (SQLException sqle) {
		  	    throw sqle;
		    }
        }
  	    else {
            try {
    	        // Driver.connect returns null when the driver does not accept the URL, so this
    	        // branch can return null, where DriverManager would throw instead.
    	        conn = dvr.connect(dbURL, connProps);
            }
            catch (SQLException sqle) {
        	    throw sqle;
            }
  	    }    	
        return conn;
    }
	
	
	public static Connection getConnection(Driver dvr, String dbURL, String user, String password) 
			throws SQLException {
	    Connection conn = null;
        if (dvr == null) {
	  	    try {		
	    	    conn = DriverManager.getConnection(dbURL, user, password);
	    	}
	  	    catch (SQLException sqle) {
		  	    throw sqle;
		    }
        }
  	    else {
  	    	// Credentials go to connect as the standard user and password properties. The password
  	    	// is added only when a user is given, and a null user leaves the properties empty.
  	    	Properties connProps = new Properties();
            if (user != null) {
    	        connProps.setProperty("user", user);
                if (password != null) {
                    connProps.setProperty("password", password);
                }
            }
            try {
    	        conn = dvr.connect(dbURL, connProps);
            }
            catch (SQLException sqle) {
        	    throw sqle;
            }
  	    }    	
        return conn;
    }

	
	public static Connection getConnection(Driver dvr, String dbURL) throws SQLException {
	    Connection conn = null;
        if (dvr == null) {
	  	    try {		
	    	    conn = DriverManager.getConnection(dbURL);
	    	}
	  	    catch (SQLException sqle) {
		  	    throw sqle;
		    }
        }
  	    else {
            try {
    	        conn = dvr.connect(dbURL, new Properties());
            }
            catch (SQLException sqle) {
        	    throw sqle;
            }
  	    }    	
        return conn;		
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String xorStr) {
        char c[] = xorStr.toCharArray();
        int cb = 0;
        do {
            c[cb] ^= "p7f6\b".charAt(cb % 5);
            cb++;
        } while (cb < c.length);
        return new String(c);
    }    
}
