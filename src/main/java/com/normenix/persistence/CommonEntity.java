package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class CommonEntity extends DatabaseEntity {

	/**
	 * Delete a project with the given delete statement.
	 * 
	 * @param conn connection from calling method
	 * @param delproject name of the delete statement
	 * @param projId project id
	 * @exception DBException data access error
	 * @exception SQLException data access exception 
	 */
    protected static void deleteProject(Connection conn, String delproject, String projId) 
    	throws DBException, SQLException {
    	
        if (projId == null) {
            return;
        }
        SQLProc sqlproj = SQLFileParser.make(delproject);
        sqlproj.setString(1, projId);
        String sql = sqlproj.getSqlString();
    	Statement stmt = conn.createStatement();
    	try {
		    stmt.executeUpdate(sql);
		    Log.debug(sql);
    	}
		finally {
	   	    close(stmt);	 
    	} 
    }
    
    /**
     * Delete an employee with the given delete statement.
     *
     * @param empId employee id
     */
    protected static void deletePerson(Connection conn, String delPerson, int empId) 
    	throws DBException, SQLException {
    	deletePerson(conn, delPerson, empId, null);
    }
    
    /**
     * Delete an employee with the given delete statement.
     *
     * @param empId employee id
     */
    protected static void deletePerson(Connection conn, String delPerson, int empId, 
    	String project) 
    	throws DBException, SQLException {
    		
        if (empId == 0) {
            return;
        }
        SQLProc sqlper = SQLFileParser.make(delPerson);
        sqlper.setInt(1, empId);
        String sql = null;
        if (project == null) {
        	sql = sqlper.getSqlString();
        }
        else {
            sql = sqlper.getSqlString("{prefix}", project);
        }
        Statement stmt = null;
        stmt = conn.createStatement();
        try {
            stmt.executeUpdate(sql);
            Log.debug(sql);
        }
        finally {
            close(stmt);
    	}     
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String xorStr) {
        char c[] = xorStr.toCharArray();
        int cb = 0;
        do {
            c[cb] ^= "T\u0014\u0036l\u0017".charAt(cb % 5);
            cb++;
        } while (cb < c.length);
        return new String(c);
    }
}
