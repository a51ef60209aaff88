/*
 * Reads and writes mailbox daemons using SQL that SQLFileParser loads by name. Each public method
 * checks out a connection, fills SQLProc parameters by position, runs the resulting text through a
 * plain Statement, commits, and releases the statement and connection in finally. loadAll decrypts
 * each stored password and registers each row with MailBoxDaemon.add. save encrypts the password
 * and picks insert or update from the daemon's persisted flag. Each write method binds host and
 * username after the other values. On SQLException, checkDB runs first, then error for the read or
 * rollback for the writes.
 */
package com.normenix.persistence;

import com.normenix.bean.MailBoxDaemon;
import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper class to perform CRUD operations on MailBox.
 *
 */

public class MailBoxEntity extends DatabaseEntity {

	/**
	 * Loads all mailbox daemons defined in database.
	 */
	public static void loadAll() throws DBException, InfoException {

		Connection con = null;
		Statement stmt = null;
		ResultSet rset = null;
		// Declared outside try so the catch can report the SQL text. It is still null if the
		// failure happens before getSqlString.
		String query = null;
		try {
			con = checkout();
			stmt = con.createStatement();
			final SQLProc query_proc = SQLFileParser.make("mailbox_load");
			query = query_proc.getSqlString();

			rset = stmt.executeQuery(query);

			while (rset.next()) {
				// Columns are read strictly by position. mailbox_load must return eight columns in
				// this order, with refresh time fifth as an int.
				int i = 1;
				String projid = rset.getString(i++);
				String assign = rset.getString(i++);
				String host = rset.getString(i++);
				String username = rset.getString(i++);
				int refreshTime = rset.getInt(i++);
				String password = rset.getString(i++);
				String properties = rset.getString(i++);
				String active = rset.getString(i++);

				// Trimmed only when present; a null active value reaches MailBoxDaemon.add as
				// null.
				if (active != null) {
					active = active.trim();
				}

				// Stored passwords are encrypted and decrypted here with a fixed key. save writes
				// them back with getEncrypted.
				SecureData secPSW = new SecureData(password);
				password = secPSW.getDecrypted("normenix");
				MailBoxDaemon.add(host, username, projid, assign, refreshTime,
						password, properties, active, true);
			}

			// Nulled after closing, so the finally block only closes it when an exception skipped
			// this line.
			rset.close();
			rset = null;
			// A read ends with commitQuery, while the write methods use commit.
			commitQuery(con);
			Log.debug(query);

		} catch (SQLException e) {
			checkDB(con,e);
			error(e,query, StringUtil.replace(MessageCode.get("db.load.error"),
					"mailboxes"));

		} finally {
			close(rset);
			close(stmt);
			// The read path releases with checkin, while the write paths use push.
			checkin(con);
		}

	}

	/**
	 * 
	 * Saves mailbox daemon into database, updating it if it was already persisted.
	 */
	public static void save(MailBoxDaemon mbd) throws DBException, InfoException {

		Connection con = null;
		Statement stmt = null;
		String query = null;

		try {
			// Decided before checkout. The insert and update SQL get the same eight values in the
			// same order, so both statements must use those positions alike.
			final boolean tfNew = !mbd.isPersisted();

			con = checkout();
			stmt = con.createStatement();

			final SQLProc query_proc = tfNew ? SQLFileParser.make("mailbox_insert") : SQLFileParser
					.make("mailbox_update");

			int i = 1;
			query_proc.setString(i++, mbd.getProjectId());
			query_proc.setString(i++, mbd.getAssignable());
			query_proc.setInt(i++, mbd.getRefreshTime());

			SecureData secPSW = new SecureData(mbd.getPassword());
			query_proc.setString(i++, secPSW.getEncrypted());
			query_proc.setString(i++, mbd.getProperties());
			// An active daemon stores null. An inactive one stores BooleanUtil's false status
			// string. loadAll reads this column back as active.
			query_proc.setString(i++, mbd.isActive() ? null : BooleanUtil
					.getStatusAsString(false));
			query_proc.setString(i++, mbd.getHost());
			query_proc.setString(i++, mbd.getUsername());
			
			query = query_proc.getSqlString();
			stmt.executeUpdate(query);
			commit(con);
			// Reached only when both executeUpdate and commit return normally, so a failed insert
			// stays unpersisted and the next save tries an insert again.
			mbd.setPersisted(true);
			Log.debug(query);

		} catch (SQLException e) {
			checkDB(con,e);
			rollback(e,con,query,StringUtil.replace(MessageCode.get("db.save.error"),
					"mailbox"));
		} finally {
			close(stmt);
			// Runs even after a rollback, so the connection is always handed back.
			push(con);
		}

	}

	/**
	 * Updates mail box daemon status into database.
	 */
	public static void updateStatus(MailBoxDaemon mbd) throws DBException, InfoException {

		Connection con = null;
		Statement stmt = null;
		String query = null;

		try {
			con = checkout();
			stmt = con.createStatement();
			final SQLProc query_proc = SQLFileParser.make("mailbox_status");
			int i = 1;
			// Uses the same active/inactive encoding as save.
			query_proc.setString(i++, mbd.isActive() ? null : BooleanUtil
					.getStatusAsString(false));
			query_proc.setString(i++, mbd.getHost());
			query_proc.setString(i++, mbd.getUsername());
			query = query_proc.getSqlString();
			stmt.executeUpdate(query);
			commit(con);
			Log.debug(query);

		} catch (SQLException e) {
			checkDB(con,e);
			rollback(e,con,query,StringUtil.replace(MessageCode.get("db.save.error"),
					"mailbox status"));

		} finally {
			close(stmt);
			push(con);
		}

	}

	/**
	 * Deletes existing mailbox daemon from database.
	 */
    public static void delete(MailBoxDaemon mbd) throws DBException
    {
        Connection con = null;
        Statement stmt = null;
        String query = null;

        try
        {
            con = checkout();
            stmt = con.createStatement();
            final SQLProc query_proc = SQLFileParser.make("mailbox_delete");

            // Host and username are the only values, at positions 1 and 2.
            query_proc.setString(1, mbd.getHost());
            query_proc.setString(2, mbd.getUsername());
            
            query = query_proc.getSqlString();
            stmt.executeUpdate(query);            
            commit(con);
            Log.debug(query);
            
        } catch (SQLException e)
        {
        	checkDB(con,e);
        	rollback(e,con,query,MessageCode.get("mailbox.delete.error"));
        } finally
        {
            close(stmt);
            push(con);
        }
    }
	
	/**
	 * Deletes the mailbox entries of a project using the given connection.
	 */
	protected static void deleteProject(final Connection con, String projectId) throws DBException, SQLException {
		// Runs on the caller's connection and neither checks out nor releases one. An SQLException
		// reaches the caller directly instead of going through checkDB.
		CommonEntity.deleteProject(con, "mailbox_delete_project", projectId);		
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
				cey = 72;
				break;
			case 1:
				cey = 103;
				break;
			case 2:
				cey = 11;
				break;
			case 3:
				cey = 27;
				break;
			default:
				cey = 87;
			}
			
			cstr[cb] = ((char) ((char) cstr[cb] ^ (char) cey));
			cb++;
		} while (cb < strlen);
		return new String(cstr);
	}
}
