/*
 * Recognises SQL errors that signal a broken database connection by matching lowercase marker
 * substrings in the exception message. The markers start as a built-in list and, at class load,
 * are replaced by the values of the dberrors properties when those load. When check finds a
 * marker, it marks the connection stale in the shared pool and throws DBException.
 */
package com.normenix.persistence;

import com.normenix.util.MessageCode;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

public class ConnectionError {
	private static String[] errorMarkers = new String [] {
		"connection reset", "broken pipe",
		"communications link failure","connection is closed",
		"connection closed","socket",
		"gone away",};

    static {
	    try {
	    	// Loaded values replace the built-in list entirely, so an empty dberrors leaves no
	    	// markers; a MissingResourceException keeps the defaults. Values are lowercased to
	    	// match check, and any that fail the String cast are logged and skipped.
	    	Properties ep = PropertyLoader.getProperties("dberrors");
	    	if (ep != null) {
		        Iterator it = ep.values().iterator();
		        ArrayList al = new ArrayList(ep.size());
		        while (it.hasNext()) {
		        	try {
		        	    al.add(((String)it.next()).toLowerCase());
		        	}
		        	catch(Exception e) {
		        	    Log.error(e);
		        	}
		        }
		        errorMarkers = (String[])al.toArray(new String[0]);
	    	}
	    }
	    catch(MissingResourceException e) {
	    }    	
    }
	
	protected static void check(Connection con, SQLException sqle) throws DBException {
		String sqleMsg = sqle.getMessage();
		// With a null connection or message nothing is checked; the method returns and the caller
		// keeps handling the error.
		if (con == null || sqleMsg == null) {
			return;
		}
		sqleMsg = sqleMsg.toLowerCase();
		for (int i = 0; i < errorMarkers.length; i++) {
			if (sqleMsg.indexOf(errorMarkers[i]) != -1) {
		        DatabaseEntity.getPool().setStaled(con);
		        Log.info("Staled connection: " + con);
				throw new DBException(MessageCode.get("db.connection.lost"), sqle);
			}
		}
	}
	
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String xorStr) {
        char c[] = xorStr.toCharArray();
        int cb = 0;
        do {
            c[cb] ^= "q\u0010):P".charAt(cb % 5);
            cb++;
        } while (cb < c.length);
        return new String(c);
    }

}
