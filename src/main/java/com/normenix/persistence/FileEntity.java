/*
 * Reads and writes file rows (name, type and binary content) in a table set chosen by the caller's
 * source string, which replaces "{prefix}" in named SQL statements. Each load method checks out
 * its own connection, runs a SQLProc-built query, closes the result, commits the query and checks
 * the connection back in within finally. SQL errors go through checkDB and then error, with a
 * message-code text filled with the source, id and filename. The save methods instead work on a
 * connection the caller passes in, so checkout and checkin stay with the caller. loadFilenames
 * returns only names and lengths grouped by reference id, while loadFile and loadFiles return full
 * contents.
 */
package com.normenix.persistence;

import com.normenix.bean.File;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class handles reading and saving of File objects from database.
 */
public class FileEntity extends DatabaseEntity {

	/**
	 * Loads the one file matching id and filename. A zero id raises the no-trail alert before any
	 * query runs.
	 */
	public static File loadFile(String p_strSource, int p_nId, String p_strFilename) throws DBException, InfoException {
		if (p_nId == 0) {
			Assert.alert(MessageCode.get("file.no.trail"));
		}

		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		File file = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();

			// In "file_load", parameter 1 is the id and parameter 2 the filename, and "{prefix}"
			// becomes the source, so one statement serves every table set.
			SQLProc sqlProc = SQLFileParser.make("file_load");
			sqlProc.setInt(1, p_nId);
			sqlProc.setString(2, p_strFilename);
			sql = sqlProc.getSqlString("{prefix}", p_strSource);

			result = statement.executeQuery(sql);
			if (result. 
				next()) {
				// The returned File takes the name as stored in the row, not the argument's
				// spelling.
				p_strFilename = result.getString(1);
				String type = result.getString(2);
				byte[] content = result.getBytes(3);
				// Trims spaces around the type; a null type stays null.
				if (type != null) {
					type = type.trim();
				}
				file = new File(p_strFilename, type, content);
			}
			result.close();
			// Nulling result after closing it means the finally block is given null for it instead
			// of the closed result.
			result = null;

			commitQuery(connection);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(connection, e);
			// The two-argument replace fills the source into the message template, then "{1}" gets
			// the id and "{2}" the filename.
			error(e, sql,
					StringUtil.replace(StringUtil.replace(StringUtil.replace(MessageCode.get("file.load.error"),
							p_strSource), "{1}",String.valueOf(p_nId)),
							"{2}", p_strFilename));
		} finally {
			close(result);
			close(statement);
			checkin(connection);
		}
		// A null file here, whether because no row matched or because error returned without
		// throwing, leads to the not-found alert naming source, id and filename.
		if (file == null) {
			Assert.alert(StringUtil.replace(StringUtil.replace(StringUtil.replace(MessageCode.get("file.not.found"),
							p_strSource),
							"{1}", String.valueOf(p_nId)), "{2}", p_strFilename));
		}
		return file;
	}

	/**
	 * Loads every file stored for the id, whatever its name. Returns null rather than an empty
	 * collection when no row matches.
	 */
	public static Collection loadFiles(String p_strSource, int p_nId) throws DBException, InfoException {
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		Collection files = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();

			SQLProc sqlProc = SQLFileParser.make("file_load");
			sqlProc.setInt(1, p_nId);
			sqlProc.setNull(2);
			sql = sqlProc.getSqlString("{prefix}", p_strSource);

			// Cuts the SQL at the first " AND ", dropping the filename condition, so the null
			// bound at parameter 2 never reaches the query. This relies on that condition being
			// the first " AND " in "file_load". If " AND " is absent, indexOf returns -1 and
			// substring throws StringIndexOutOfBoundsException.
			sql = sql.substring(0, sql.indexOf(" AND "));

			result = statement.executeQuery(sql);
			while (result.next()) {
				String name = result.getString(1);
				String type = result.getString(2);
				byte[] content = result.getBytes(3);
				if (type != null) {
					type = type.trim();
				}
				// The list is created on the first row, so no rows means a null result.
				if (files == null) {
					files = new ArrayList();
				}
				files.add(
						new File(name, type, content));
			}
			result.close();
			result = null;

			commitQuery(connection);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(connection, e);
			// "*" takes the filename's place in the error text.
			error(e, sql,
				StringUtil.replace(StringUtil.replace(StringUtil.replace(MessageCode.get("file.load.error"),
								p_strSource), "{1}", String.valueOf(p_nId)),
								"{2}", "*"));
		} finally {
			close(result);
			close(statement);
			checkin(connection);
		}
		return files;
	}

	/**
	 * Groups names and lengths by the reference id in column 1, returning null when no row
	 * matches. For example, rows (5,"a",10), (5,"b",20) and (7,"c",3) give {5=[a,b], 7=[c]}.
	 */
	protected static Map loadFilenames(String p_strSource, int p_nId) throws DBException, InfoException {
		Connection connection = null;
		Statement statement = null;
		ResultSet result = null;
		Map files = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();

			SQLProc sqlProc = SQLFileParser.make("file_names");
			sqlProc.setInt(1, p_nId);
			sql = sqlProc.getSqlString("{prefix}", p_strSource);

			result = statement.executeQuery(sql);
			while (result.next()) {
				Integer refId = new Integer(result.getInt(1));
				String filename = result.getString(2);
				int length = result.getInt(3);
				if (files == null) {
					files = new HashMap();
				}
				List files1 = (List)files.get(refId);
				if (files1 == null) {
					files1 = new ArrayList();
					files.put(refId, files1);
				}
				files1.add(new File(filename, length));
			}
			result.close();
			result = null;

			commitQuery(connection);
			Log.debug(sql);
		} catch (SQLException e) { 
			checkDB(connection, e);
			error(e, sql, StringUtil.replace(StringUtil.replace(MessageCode.get("file.list.error"), p_strSource),
				"{1}", String.valueOf(p_nId)));
		} finally { 
			close(result);
			close(statement);
			checkin(connection);
		}
		return files;
	}

	/**
	 * Inserts each File under refId on the caller's connection without committing. Returns the
	 * recorded name and length pairs, or null for a null or empty collection. A SQLException is
	 * logged and rethrown, and the statement is closed in finally.
	 */
	protected static File[] saveFile(Connection p_connection, Collection p_files, String p_strSource, int p_nRefId)
			throws DBException, InfoException, SQLException {
		if ((p_files == null) || (p_files.isEmpty())) {
			return null;
		}
		if (p_nRefId == 0) {
			Assert.alert(MessageCode.get("file.no.trail"));
		}
		ArrayList savedFiles = new ArrayList(p_files.size());
		// getRawString keeps the "?" placeholders for the prepared statement; only "{prefix}" is
		// replaced as text.
		String sql = SQLFileParser.make("file_insert").getRawString();
		sql = StringUtil.replace(sql, "{prefix}", p_strSource);
		File file = null;
		PreparedStatement statement = p_connection.prepareStatement(sql);
		try {
			for (Iterator it = p_files.iterator(); it.hasNext();) { 
				file = (File)it.next();
				String name = file.getName();
				byte[] content = file.getContent();
				// A file with a null name is always skipped. When mode is 0, a file with null
				// content is skipped as well.
				if ((name != null) && ((content != null) || (mode != 0))) {
					int nameLength = name.length();
					if (mode == 0) {
						// When mode is 0, names longer than 200 characters keep their first 200,
						// both in the insert and in the returned record. For example, a
						// 250-character name is stored as characters 0 to 199.
						if (nameLength > 200) {
							name = name.substring(0, 200);
						}
						savedFiles.add(new File(name, content.length));
					}
					String type = file.getType();
					statement.setInt(1, p_nRefId);
					statement.setString(2, name);
					statement.setString(3, type);
					statement.setBinaryStream(4, new ByteArrayInputStream(content), content.length);
					// Column 5 receives the byte count separately from the content stream.
					statement.setInt(5, content.length);
					statement.executeUpdate();
				}
			}
			Log.debug(sql);
		} catch (SQLException e) { 
			StringBuffer buffer = new StringBuffer(sql);
			// When mode is 0, the log holds the SQL and, if a file was being processed, its name,
			// type and size on a new line. The exception is then rethrown unchanged.
			if (mode == 0) {
				if (file != null) {
					buffer.append(System.getProperty("line.separator"))
						.append("name: ").append(file.getName())
						.append(", type: ").append(file.getType())
						.append(", size: ").append(file.getContent().length);
				}
				Log.error(buffer.toString());
			}
			throw e;
		} finally {
			close(statement);
		}
		// An empty list, because every file was skipped or because mode was not 0, returns null.
		if ((savedFiles == null) || (savedFiles.isEmpty())) {
			return null;
		}
		return (File[])savedFiles.toArray(new File[savedFiles.size()]);
	}

	/**
	 * Copies the files of id from the source project's tables into rows for refId in a single
	 * "file_copy" statement, with "{prefix}" and "{source}" replaced as text. It commits on the
	 * caller's connection but leaves the connection open; failures are logged with the SQL and
	 * rethrown.
	 */
	protected static void saveFile(Connection p_connection, String p_strSource, int p_nId, String p_strSourceProject, int p_nRefId)
			throws DBException, InfoException, SQLException {
		Statement statement = null;
		String sql = null;
		try { 
			SQLProc sqlProc = SQLFileParser.make("file_copy");
			sqlProc.setInt(1, p_nId);
			sqlProc.setInt(2, p_nRefId);
			sql = sqlProc.getSqlString("{prefix}", p_strSource);
			sql = StringUtil.replace(sql, "{source}", p_strSourceProject);
			statement = p_connection.createStatement();
			statement.executeUpdate(sql);
			commit(p_connection);
			Log.debug(sql);
		} catch (SQLException e) {
			Log.error(new StringBuffer(sql).append('\n').append(e.getMessage()).toString());
			throw e;
		} finally {
			close(statement);
		}
	}

	// Decodes an obfuscated string literal.
	private static String decodeString(String encodedString) {
		char [] encodedChars = encodedString.toCharArray();
		int n = encodedChars.length;
		boolean codeCorruptedFlag = true;
		if (n  <= 1)
			codeCorruptedFlag = false;	
		for (int i=0;codeCorruptedFlag?i<n:true;){ 
			encodedChars[i] = (char) (encodedChars[i] ^ (char) (i % 5 == 0?10:i % 5 == 1?20:i % 5 == 2?118:i % 5 == 3?107:126));
			codeCorruptedFlag = true;
			i++;
		}
		return new String(encodedChars);
	}
}
