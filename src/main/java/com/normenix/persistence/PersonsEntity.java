/*
 * Loads every non-admin row of the person_list query into the given Persons object by calling its
 * add method. The text columns are trimmed, and a blank salt or euid becomes null. Like the other
 * entity helpers, it checks out a connection, ends the read with commitQuery, and checks the
 * connection in within finally.
 */
package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.bean.Persons;
import com.normenix.util.BooleanUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper class to load Persons from database.
 */

public class PersonsEntity extends DatabaseEntity
{
 
    /**
     * For a given persons object loads its state from database.
     * @param persons target persons object to be loaded or updated.
     * @throws DBException if unable to load.
     */
    public static void load(Persons persons) throws DBException
    {
        Connection con = null;
        Statement stmt = null;
        ResultSet rset = null;
        String query = null;
        try
        {
            con = checkout();

            // The SQL text is built before the statement exists, so the catch can still report it.
            final SQLProc query_proc = SQLFileParser.make("person_list");
            query = query_proc.getSqlString();
          
            stmt = con.createStatement();
            rset = stmt.executeQuery(query);
            while (rset.next())
            {
                // The group is column 1 and is checked first, so admin rows are skipped before any
                // other column is read. The match ignores case and surrounding spaces, but the
                // untrimmed group is what gets passed to add.
                String group = rset.getString(1);
                // rows belonging to the admin group are skipped
                if(group != null && group.trim().equalsIgnoreCase(Group.ADMIN))
                    continue;
                int id = rset.getInt(2);
                String login = rset.getString(3).trim();
                String salt = rset.getString(4);
				// Only an all-blank salt is changed: "  " becomes null, while " ab" stays " ab"
				// untrimmed.
				if(salt != null && salt.trim().length() == 0)
					salt = null; 
                String fullname = rset.getString(5);
				if(fullname != null)
					fullname = fullname.trim(); 
                String email = rset.getString(6);
                if(email != null)
                    email = email.trim();
                // Trimmed and then emptied to null, so "  " becomes null and " x " becomes "x".
                String euid = rset.getString(7);
				if(euid != null)
				{
					euid = euid.trim();
					if(euid.length() == 0)
						euid = null;
                }
				String status = rset.getString(8);
 
                // The raw, untrimmed status string goes to BooleanUtil.getStatusAsBoolean with
                // true as its second argument.
                persons.add(id, login, email, fullname, euid, group, BooleanUtil.getStatusAsBoolean(status, true), salt);
            }
			// Nulled after closing, so the finally block only closes it when the loop was cut
			// short by an exception.
			rset.close();
			rset = null;
            commitQuery(con);
            Log.debug(query);
        } catch (SQLException e)
        {
        	// checkDB sees the connection and exception before error builds the load failure from
        	// the query and the "users" message.
        	checkDB(con,e);
        	error(e,query,StringUtil.replace(MessageCode.get("db.load.error"),"users"));
        } finally
        {
            close(rset);
            close(stmt);
            checkin(con);
        }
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
				cey = 41;
				break;
			case 1:
				cey = 3;
				break;
			case 2:
				cey = 82;
				break;
			case 3:
				cey = 26;
				break;
			default:
				cey = 10;
			}
			
			cstr[cb] = ((char) ((char) cstr[cb] ^ (char) cey));
			cb++;
		} while (cb < strlen);
		return new String(cstr);
	}
}
