/*
 * Creates, drops and inspects the application's database schema, and also serves as a command-line
 * tool for it. Named SQL statements are loaded through SQLFileParser, optionally given a table
 * prefix and a first parameter, and run on connections checked out from the inherited pool. System
 * tables and per-project tables (a prefix plus a suffix such as _issue) follow separate paths.
 * Batch creation runs every statement on one connection and commits once at the end. Drop and
 * foreign-key operations use a fresh connection and commit per statement, so one failure does not
 * stop the rest. main parses the arguments, usually tests the connection first, and dispatches to
 * one of these operations.
 */
package com.normenix.persistence;

import com.normenix.VersionUID;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Methods returning String report failure as message text and success as null. Methods taking a
 * Connection never commit, so the caller must commit.
 */
public class TableManager extends DatabaseEntity {
	/**
	 * Creates the system tables together with the person sequence row; see the boolean overload
	 * for the result.
	 */
	public String createTables() {
		return createTables(true);
	}

	/**
	 * Runs all system-table DDL, then the indexes, then (when loadSeq is true) the person
	 * sequence, all on one connection with a single commit. Any failure skips the remaining steps
	 * and goes to rollback. Returns null on success, otherwise "Cannot create the system tables: "
	 * followed by any message from a failing rollback or checkDB.
	 */
	public String createTables(boolean loadSeq) {
		StringBuffer ret = null;
		Connection con = null;
		try {
			con = checkout();
			Log.info("Creating the system tables");
			executeByQueryName(con, "create_person");
			executeByQueryName(con, "create_usergroup");
			executeByQueryName(con, "create_project");
			executeByQueryName(con, "create_access");
			executeByQueryName(con, "create_assignment");
			executeByQueryName(con, "create_workflow");
			executeByQueryName(con, "create_field");
			executeByQueryName(con, "create_fieldset");
			executeByQueryName(con, "create_crosslink");
			executeByQueryName(con, "create_mailbox");
			executeByQueryName(con, "create_template");
			executeByQueryName(con, "create_reminder");
			executeByQueryName(con, "create_holiday");
			executeByQueryName(con, "create_seq");
			Log.info("Creating the indexes");
			executeByQueryName(con, "index_crosslink_dest");
			executeByQueryName(con, "index_access_group");
			executeByQueryName(con, "index_fieldset_field");
			executeByQueryName(con, "index_mailbox_project");
			// The single-argument tables command passes false, so the seq table is created without
			// its person row.
			if (loadSeq) {
				Log.info("Creating the sequence");
				createSequence(con);
			}
			commit(con);
		} catch (DBException ex) {
			try {
				// The message is built before rollback so the inner catch can append to it; a
				// non-null ret is what tells the caller the run failed.
				ret = new StringBuffer("Cannot create the system tables: ");
				rollback(ex, con, ret.toString());
			} catch (DBException xe) {
				ret.append(xe.getMessage());
			}
			Log.error(ex);
		} catch (SQLException ex) {
			try {
				ret = new StringBuffer("Cannot create the system tables: ");
				// If checkDB throws, rollback is skipped and the DBException message is appended
				// instead.
				checkDB(con, ex);
				rollback(ex, con, "");
			} catch (DBException xe) {
				ret.append(xe.getMessage());
			}
			Log.error(ex);
		} finally {
			// checkin runs on every path, with con still null if checkout itself failed.
			checkin(con);
		}
		return ret != null ? ret.toString() : null;
	}

	public void createTables(Connection con, String tblName) throws DBException, SQLException {
		createTables(con, tblName, true);
	}

	/**
	 * Adds the tables of one project, named with tblName as prefix, then their indexes and
	 * optionally the three project sequences. All of this runs on the caller's connection without
	 * a commit, and the first failing statement's exception propagates. The detail table is made
	 * only when the pool reports the database name exactly as "oracle".
	 */
	public void createTables(Connection con, String tblName, boolean loadSeq) throws DBException, SQLException {
		// The header is 35 characters long, so insert(35, ...) appends the name, e.g. "Creating
		// the tables of the project bugs".
		Log.info(new StringBuffer("Creating the tables of the project ").insert(35, tblName).toString());
		executeByQueryName(con, "create_issue", tblName);
		executeByQueryName(con, "create_trail", tblName);
		executeByQueryName(con, "create_file", tblName);
		executeByQueryName(con, "create_trigger", tblName);
		executeByQueryName(con, "create_remind", tblName);
		executeByQueryName(con, "create_query", tblName);
		executeByQueryName(con, "create_filter", tblName);
		if (getPool().getDatabaseName().equals("oracle")) {
			executeByQueryName(con, "create_detail", tblName);
		}
		Log.info("Creating the indexes");
		executeByQueryName(con, "index_trail_date", tblName);
		executeByQueryName(con, "index_trail_state", tblName);
		executeByQueryName(con, "index_issue_parent", tblName);
		executeByQueryName(con, "index_issue_arrived", tblName);
		if (loadSeq) {
			Log.info("Creating the sequences");
			createSequence(con, tblName);
		}
	}

	/**
	 * Creates one project's tables, without sequences, in its own transaction. "Cannot create the
	 * " is 18 characters, so for tblName "bugs" the error text starts "Cannot create the bugs
	 * tables: ". Returns null on success.
	 */
	public String createTables(String tblName) {
		StringBuffer ret = null;
		Connection con = null;
		try {
			con = checkout();
			createTables(con, tblName, false);
			commit(con);
		} catch (DBException ex) {
			try {
				ret = new StringBuffer("Cannot create the  tables: ").insert(18, tblName);
				rollback(ex, con, ret.toString());
			} catch (DBException xe) {
				ret.append(xe.getMessage());
			}
			Log.error(ex);
		} catch (SQLException ex) {
			try {
				ret = new StringBuffer("Cannot create the  tables: ").insert(18, tblName);
				checkDB(con, ex);
				rollback(ex, con, "");
			} catch (DBException xe) {
				ret.append(xe.getMessage());
			}
			Log.error(ex);
		} finally {
			checkin(con);
		}
		return ret != null ? ret.toString() : null;
	}

	public void executeByQueryName(Connection con, String queryName) throws DBException, SQLException {
		executeByQueryName(con, queryName, null);
	}

	public void executeByQueryName(Connection con, String queryName, String prefix) throws DBException, SQLException {
		executeByQueryName(con, queryName, prefix, null);
	}

	/**
	 * Loads the named statement and binds param as parameter 1 when given. When a prefix is given,
	 * it asks getSqlString for the text with the {prefix} token and that prefix. It then runs the
	 * result as an update on the caller's connection without committing. Example: queryName
	 * "create_issue" with prefix "bugs" logs "Executed create_issue: bugs".
	 */
	public void executeByQueryName(Connection con, String queryName, String prefix, String param) throws DBException, SQLException {
		// "Executing " is 10 characters, so the insert appends the query name.
		Log.info(new StringBuffer("Executing ").insert(10, queryName).toString());
		SQLProc proc = SQLFileParser.make(queryName);
		if (param != null) {
			proc.setString(1, param);
		}
		String sql = null;
		if (prefix == null) {
			sql = proc.getSqlString();
		} else {
			sql = proc.getSqlString("{prefix}", prefix);
		}
		Log.debug(sql);
		Statement st = con.createStatement();
		try {
			st.executeUpdate(sql);
			StringBuffer msg = new StringBuffer("Executed ").append(queryName);
			if (prefix != null) {
				msg.append(':').append(' ').append(prefix);
			}
			Log.info(msg.append('\n').toString());
		} catch (SQLException ex) {
			Log.error(sql);
			// Rethrown after logging the SQL, so a batch caller such as createTables can roll its
			// whole transaction back.
			throw ex;
		} finally {
			close(st);
		}
	}

	/**
	 * Self-contained variant: it checks out its own connection, runs one statement and commits it.
	 * Failures are logged with the SQL and a message and are never thrown. sql is still null in
	 * the log if the statement could not be built.
	 */
	public static void executeByQueryName(String queryName, String prefix, String param) {
		Log.info(new StringBuffer("Executing ").insert(10, queryName).toString());
		Connection con = null;
		Statement st = null;
		String sql = null;
		try {
			con = checkout();
			st = con.createStatement();
			SQLProc proc = SQLFileParser.make(queryName);
			if (param != null) {
				proc.setString(1, param);
			}
			if (prefix == null) {
				sql = proc.getSqlString();
			} else {
				sql = proc.getSqlString("{prefix}", prefix);
			}
			st.executeUpdate(sql);
			// Committed before the SQL is logged, so a log line at debug level means the change is
			// already stored.
			commit(con);
			Log.debug(sql);
			StringBuffer msg = new StringBuffer("Executed ").append(queryName);
			if (prefix != null) {
				msg.append(':').append(' ').append(prefix);
			}
			Log.info(msg.append('\n').toString());
		} catch (DBException ex) {
			StringBuffer msg = new StringBuffer("Cannot execute ").append(queryName);
			if (prefix != null) {
				msg.append(':').append(' ').append(prefix);
			}
			try {
				rollback(ex, con, msg.toString());
			} catch (DBException xe) {
				msg.append(':').append(xe.getMessage());
			}
			Log.error(sql);
			Log.error(msg.toString(), ex);
		} catch (SQLException ex) {
			StringBuffer msg = new StringBuffer("Cannot execute ").append(queryName);
			if (prefix != null) {
				msg.append(':').append(' ').append(prefix);
			}
			try {
				checkDB(con, ex);
				rollback(ex, con, "");
			} catch (DBException xe) {
				msg.append(':').append(xe.getMessage());
			}
			Log.error(sql);
			Log.error(msg.toString(), ex);
		} finally {
			close(st);
			checkin(con);
		}
	}

	/**
	 * Drops a project's tables one by one, each on its own connection, so a missing table only
	 * logs a warning and the rest still go. Each table goes before the one its foreign key in main
	 * points to, e.g. _file before _trail and _trail before _issue. The method ends with _issue
	 * and then runs sequence_drop with the prefix.
	 */
	public void dropTables(String prefix) {
		Log.info(new StringBuffer("Dropping the tables having prefix ").insert(34, prefix).toString());
		// Matches createTables, which makes the _detail table only for "oracle".
		if (getPool().getDatabaseName().equals("oracle")) {
			dropTableByName(new StringBuffer().append(prefix).append("_detail").toString());
		}
		dropTableByName(new StringBuffer().append(prefix).append("_filter").toString());
		dropTableByName(new StringBuffer().append(prefix).append("_query").toString());
		dropTableByName(new StringBuffer().append(prefix).append("_file").toString());
		dropTableByName(new StringBuffer().append(prefix).append("_remind").toString());
		dropTableByName(new StringBuffer().append(prefix).append("_trail").toString());
		dropTableByName(new StringBuffer().append(prefix).append("_trigger").toString());
		dropTableByName(new StringBuffer().append(prefix).append("_issue").toString());
		executeByQueryName("sequence_drop", prefix, null);
	}

	/**
	 * Drops the system tables, each in its own transaction. access, whose keys reference person
	 * and project, goes first, and person and project go last.
	 */
	public void dropTables() {
		Log.info("Dropping the system tables");
		dropTableByName("access");
		dropTableByName("assignment");
		dropTableByName("workflow");
		dropTableByName("field");
		dropTableByName("fieldset");
		dropTableByName("crosslink");
		dropTableByName("mailbox");
		dropTableByName("template");
		dropTableByName("reminder");
		dropTableByName("holiday");
		dropTableByName("seq");
		dropTableByName("usergroup");
		dropTableByName("person");
		dropTableByName("project");
	}

	/**
	 * Runs "drop table <name>" and commits. Errors are logged as warnings and not rethrown, so
	 * callers get no signal whether the table existed.
	 */
	public void dropTableByName(String tableName) {
		Connection con = null;
		Statement st = null;
		try {
			con = checkout();
			st = con.createStatement();
			st.executeUpdate(new StringBuffer().append("drop table ").append(tableName).toString());
			commit(con);
			Log.info(new StringBuffer("Table dropped from database: ").insert(29, tableName).toString());
		} catch (DBException ex) {
			StringBuffer msg = new StringBuffer("Cannot drop the table ").append(tableName).append(":");
			try {
				rollback(ex, con, msg.toString());
			} catch (DBException xe) {
				msg.append(' ').append(xe.getMessage());
			}
			Log.warn(msg.toString(), ex);
		} catch (SQLException ex) {
			StringBuffer msg = new StringBuffer("Cannot drop the table ").append(tableName).append(":");
			try {
				checkDB(con, ex);
				rollback(ex, con, "");
			} catch (DBException xe) {
				msg.append(' ').append(xe.getMessage());
			}
			Log.warn(msg.toString(), ex);
		} finally {
			close(st);
			checkin(con);
		}
	}

	/**
	 * Drops the constraints named prefix + defaultFkColumn[i] from tables prefix +
	 * defaultFkTable[i], with one connection and commit per constraint. A failure is logged and
	 * the loop goes on. Nothing happens when the database name contains "access", and a null
	 * prefix means the names are used as they are.
	 */
	public void dropFK(String prefix, String[] defaultFkColumn, String[] defaultFkTable) {
		String dbName = getPool().getDatabaseName();
		if (dbName.indexOf("access") != -1) {
			return;
		}
		Connection con = null;
		if (prefix == null) {
			prefix = "";
		}
		// The column array sets the count, so the table array must be at least as long.
		int len = defaultFkColumn.length;
		for (int i = 0; i < len; i++) {
			String col = new StringBuffer().append(prefix).append(defaultFkColumn[i]).toString();
			String tbl = new StringBuffer().append(prefix).append(defaultFkTable[i]).toString();
			// _detail tables are only created on oracle, so their constraints are skipped
			// elsewhere.
			if (dbName.indexOf("oracle") == -1 && tbl.endsWith("_detail")) {
				continue;
			}
			String stmt = null;
			// MySQL takes "drop foreign key"; other databases get, e.g., "alter table bugs_trail
			// drop constraint bugs_trail_issue".
			if (dbName.indexOf("mysql") != -1) {
				stmt = new StringBuffer("alter table ").append(tbl).append(" drop foreign key ").append(col).toString();
			} else {
				stmt = new StringBuffer("alter table ").append(tbl).append(" drop constraint ").append(col).toString();
			}
			Log.info(stmt);
			Statement st = null;
			try {
				// A connection is checked out and in for each constraint, so none is held across
				// iterations.
				con = checkout();
				st = con.createStatement();
				st.executeUpdate(stmt);
				commit(con);
			} catch (DBException ex) {
				StringBuffer msg = new StringBuffer("Cannot drop the foreign key");
				try {
					rollback(ex, con, msg.toString());
				} catch (DBException xe) {
					msg.append(xe.getMessage());
				}
				Log.error(msg.toString(), ex);
			} catch (SQLException ex) {
				StringBuffer msg = new StringBuffer("Cannot drop the foreign key");
				try {
					checkDB(con, ex);
					rollback(ex, con, "");
				} catch (DBException xe) {
					msg.append(':').append(' ').append(xe.getMessage());
				}
				Log.error(stmt);
				Log.error(msg.toString(), ex);
			} finally {
				close(st);
				checkin(con);
			}
		}
	}

	/**
	 * Adds each foreign key as a separate committed statement, with " on delete cascade" when
	 * DatabaseMap reports cascade. Failures are logged and the next key is tried. Index i of every
	 * array describes the i-th key, and the loop length comes from defaultFkColumn.
	 */
	public void createFK(String prefix, String[] defaultFkColumn, String[] defaultFkTable, String[] defaultPkColumn, String[] suffix) {
		String dbName = getPool().getDatabaseName();
		if (dbName.indexOf("access") != -1) {
			return;
		}
		String cascade = "";
		if (DatabaseMap.getMap().cascade()) {
			cascade = " on delete cascade";
		}
		Connection con = null;
		if (prefix == null) {
			prefix = "";
		}
		int len = defaultFkColumn.length;
		for (int i = 0; i < len; i++) {
			String col = new StringBuffer().append(prefix).append(defaultFkColumn[i]).toString();
			String tbl = new StringBuffer().append(prefix).append(defaultFkTable[i]).toString();
			if (dbName.indexOf("oracle") == -1 && tbl.endsWith("_detail")) {
				continue;
			}
			String pk = defaultPkColumn[i];
			String fkName = suffix[i];
			// A target starting with '_' is a project table, so the prefix goes in front: "bugs"
			// and "_issue(id)" give "bugs_issue(id)", while "person(id)" stays as it is.
			if (fkName.length() != 0 && fkName.charAt(0) == '_') {
				fkName = new StringBuffer().append(prefix).append(fkName).toString();
			}
			// For prefix "bugs" and index 0 this builds "alter table bugs_trail add constraint
			// bugs_trail_issue foreign key (issue_id) references bugs_issue(id)"; the pk array
			// supplies the referencing column.
			String stmt = new StringBuffer("alter table ").append(tbl).append(" add constraint ").append(col).append(" foreign key (").append(pk).append(") references ").append(
					fkName).append(cascade).toString();
			Log.info(stmt);
			Statement st = null;
			try {
				con = checkout();
				st = con.createStatement();
				st.executeUpdate(stmt);
				commit(con);
			} catch (DBException ex) {
				StringBuffer msg = new StringBuffer("Cannot create the foreign key");
				try {
					rollback(ex, con, msg.toString());
				} catch (DBException xe) {
					msg.append(xe.getMessage());
				}
				Log.error(msg.toString(), ex);
			} catch (SQLException ex) {
				StringBuffer msg = new StringBuffer("Cannot create the foreign key");
				try {
					checkDB(con, ex);
					rollback(ex, con, "");
				} catch (DBException xe) {
					msg.append(':').append(' ').append(xe.getMessage());
				}
				Log.error(stmt);
				Log.error(msg.toString(), ex);
			} finally {
				close(st);
				checkin(con);
			}
		}
	}

	/**
	 * Empties the seq table with "delete from seq" rather than dropping it, removing every
	 * sequence row in one committed statement.
	 */
	public void dropSequence() {
		Connection con = null;
		Statement st = null;
		try {
			con = checkout();
			st = con.createStatement();
			st.executeUpdate("delete from seq");
			commit(con);
			Log.info("Dropped the sequences");
		} catch (DBException ex) {
			StringBuffer msg = new StringBuffer("Cannot drop the sequences");
			try {
				rollback(ex, con, msg.toString());
			} catch (DBException xe) {
				msg.append(xe.getMessage());
			}
			Log.error(msg.toString(), ex);
		} catch (SQLException ex) {
			StringBuffer msg = new StringBuffer("Cannot drop the sequences");
			try {
				checkDB(con, ex);
				rollback(ex, con, "");
			} catch (DBException xe) {
				msg.append(':').append(' ').append(xe.getMessage());
			}
			Log.error(msg.toString(), ex);
		} finally {
			close(st);
			checkin(con);
		}
	}

	/**
	 * Saves a person "admin" in the ADMIN group with the hashed password. A null or blank email
	 * becomes "admin@localhost". Returns null on success and a fixed text when save throws
	 * InfoException, which is taken to mean the user exists. Other failures return an error text.
	 */
	public String createAdmin(String password, String email) {
		String err = null;
		try {
			Person p = new Person();
			p.setUsername("admin");
			p.setGroup(Group.ADMIN);
			p.hashPassword(password);
			p.setFullname("Administrator");
			p.setEmail(email == null || email.trim().length() == 0 ? "admin@localhost" : email);
			p.save();
			Log.info("Created the admin user");
		} catch (InfoException xe) {
			err = "The admin user exists already";
		} catch (DBException de) {
			err = "Cannot create the admin user";
			Log.warn(err, de);
		} catch (RuntimeException re) {
			err = new StringBuffer().append("Cannot create the admin user: ").append(re.getMessage()).toString();
		}
		return err;
	}

	/**
	 * A null project only logs an error; nothing is thrown.
	 */
	public void createProject(String project) throws DBException, InfoException {
		if (project == null) {
			Log.error("No project given");
		} else {
			new ProjectFile(project).create();
		}
	}

	/**
	 * Like createProject, but calls createProjectXml on the ProjectFile instead of create.
	 */
	public void createProjectOnly(String project) throws DBException, InfoException {
		if (project == null) {
			Log.error("No project given");
		} else {
			new ProjectFile(project).createProjectXml();
		}
	}

	/**
	 * Returns the table names matching '%' + tableSuffix, e.g. "_issue" becomes "%_issue". On
	 * oracle the search is limited to the user's schema. SQL errors go through checkDB and are
	 * rethrown as a DBException naming the pattern.
	 */
	private List listTables(String tableSuffix) throws DBException {
		List tblList = new ArrayList();
		Connection con = null;
		ResultSet rs = null;
		try {
			con = checkout();
			if (tableSuffix != null) {
				tableSuffix = new StringBuffer().append('%').append(tableSuffix).toString();
			}
			DatabaseMetaData data = con.getMetaData();
			String user = null;
			if (getPool().getDatabaseName().equals("oracle")) {
				user = data.getUserName();
			}
			rs = data.getTables(null, user, tableSuffix, null);
			while (rs.next()) {
				tblList.add(rs.getString("TABLE_NAME"));
			}
			if (tblList.isEmpty()) {
				rs.close();
				// retry with the upper-case pattern for databases that store names in upper case
				rs = data.getTables(null, user, tableSuffix.toUpperCase(), null);
				while (rs.next()) {
					tblList.add(rs.getString("TABLE_NAME"));
				}
			}
		} catch (SQLException ex) {
			checkDB(con, ex);
			StringBuffer msg = new StringBuffer("Cannot list the tables");
			if (tableSuffix != null) {
				msg.append(" matching ").append(tableSuffix);
			}
			throw new DBException(msg.toString(), ex);
		} finally {
			close(rs);
			checkin(con);
		}
		return tblList;
	}

	private void appendSql(StringBuffer buff, String queryName) {
		appendSqlWithParam(buff, queryName, null);
	}

	/**
	 * Appends one named statement plus ";\n". A statement that cannot be built is logged and left
	 * out, and the script goes on.
	 */
	private void appendSqlWithParam(StringBuffer buff, String queryName, String p) {
		try {
			SQLProc proc = SQLFileParser.make(queryName);
			String s = null;
			if (p == null) {
				s = proc.getSqlString();
			} else {
				s = proc.getSqlString("{prefix}", p);
			}
			buff.append(s);
			buff.append(";\n");
		} catch (DBException ex) {
			Log.warn(ex);
		}
	}

	/**
	 * Builds a script, returned and not run, for the system tables, the project's tables (project
	 * as prefix) with some indexes, and the seq rows. For project "bugs" the last statements
	 * insert rows for person, bugs_issue, bugs_trail and bugs_query.
	 */
	public String createSql(String project) {
		Log.info("Printing the creation SQL");
		StringBuffer buff = new StringBuffer();
		appendSql(buff, "create_person");
		appendSql(buff, "create_usergroup");
		appendSql(buff, "create_project");
		appendSql(buff, "create_access");
		appendSql(buff, "create_assignment");
		appendSql(buff, "create_workflow");
		appendSql(buff, "create_field");
		appendSql(buff, "create_fieldset");
		appendSql(buff, "create_crosslink");
		appendSql(buff, "create_mailbox");
		appendSql(buff, "create_template");
		appendSql(buff, "create_reminder");
		appendSql(buff, "create_holiday");
		appendSqlWithParam(buff, "create_issue", project);
		appendSqlWithParam(buff, "create_trail", project);
		appendSqlWithParam(buff, "create_file", project);
		appendSqlWithParam(buff, "create_trigger", project);
		appendSqlWithParam(buff, "create_remind", project);
		appendSqlWithParam(buff, "create_query", project);
		appendSql(buff, "create_seq");
		appendSql(buff, "index_crosslink_dest");
		appendSql(buff, "index_access_group");
		appendSql(buff, "index_fieldset_field");
		appendSqlWithParam(buff, "create_filter", project);
		appendSqlWithParam(buff, "index_trail_date", project);
		appendSqlWithParam(buff, "index_trail_state", project);
		try {
			SQLProc proc = SQLFileParser.make("sequence_insert");
			proc.setString(1, "person");
			String s = proc.getSqlString();
			buff.append(s);
			buff.append(";\n");
		} catch (DBException ex) {
			Log.warn(ex);
		}
		try {
			SQLProc proc = SQLFileParser.make("sequence_insert");
			// One SQLProc is reused, with parameter 1 set again before each getSqlString.
			proc.setString(1, new StringBuffer().append(project).append("_issue").toString());
			String s = proc.getSqlString();
			buff.append(s);
			buff.append(";\n");
			proc.setString(1, new StringBuffer().append(project).append("_trail").toString());
			s = proc.getSqlString();
			buff.append(s);
			buff.append(";\n");
			proc.setString(1, new StringBuffer().append(project).append("_query").toString());
			s = proc.getSqlString();
			buff.append(s);
			buff.append(";\n");
		} catch (DBException ex) {
			Log.warn(ex);
		}
		return buff.toString();
	}

	/**
	 * Inserts the person sequence row on the caller's connection without committing; an SQL
	 * failure is logged and rethrown.
	 */
	public void createSequence(Connection con) throws DBException, SQLException {
		SQLProc proc = SQLFileParser.make("sequence_insert");
		proc.setString(1, "person");
		String sql = proc.getSqlString();
		Statement st = con.createStatement();
		try {
			st.executeUpdate(sql);
			Log.info("Created the sequence person");
		} catch (SQLException ex) {
			Log.error(sql, ex);
			throw ex;
		} finally {
			close(st);
		}
	}

	/**
	 * Inserts sequence rows for project + "_issue", "_trail" and "_query" through one Statement,
	 * setting parameter 1 again before each. On SQLException it calls checkDB, then rollback with
	 * the last SQL and a message such as "Cannot create the sequences of 'bugs'".
	 */
	public static void createSequence(Connection con, String project) throws DBException, SQLException {
		SQLProc proc = SQLFileParser.make("sequence_insert");
		proc.setString(1, new StringBuffer().append(project).append("_issue").toString());
		String sql = proc.getSqlString();
		Statement st = con.createStatement();
		try {
			st.executeUpdate(sql);
			proc.setString(1, new StringBuffer().append(project).append("_trail").toString());
			sql = proc.getSqlString();
			st.executeUpdate(sql);
			proc.setString(1, new StringBuffer().append(project).append("_query").toString());
			sql = proc.getSqlString();
			st.executeUpdate(sql);
			Log.info(new StringBuffer("Created the sequences of '").append(project).append('\'').toString());
		} catch (SQLException ex) {
			StringBuffer info = new StringBuffer("Cannot create the sequences of '").append(project).append('\'');
			checkDB(con, ex);
			rollback(ex, con, sql, info.toString());
		} finally {
			close(st);
		}
	}

	/**
	 * Connects with the given driver and credentials through DBManager and logs what doConnect
	 * returns. Returns null on success, or the DBException message.
	 */
	public String test(String driverClass, String url, String username, String password) {
		String ret = null;
		try {
			Log.info(DBManager.doConnect(driverClass, url, username, password));
		} catch (DBException ex) {
			ret = ex.getMessage();
			Log.error(ex);
		}
		return ret;
	}

	/**
	 * Prints the database metadata, then clears the pool. Exceptions are not caught, so in main a
	 * failing connection ends the program before the command runs.
	 */
	public void test() throws Exception {
		System.out.println("Testing the connection ...");
		String s = DBManager.getMetaData();
		System.out.println(s);
		getPool().clearPool();
	}

	/**
	 * Returns one "name type size" string per column, e.g. "id INTEGER 10". If nothing matched, it
	 * retries with the table name upper-cased. It returns null when no columns are found at all,
	 * and on oracle the search is limited to the user's schema.
	 */
	public String[] getTableColumns(String table) throws DBException {
		List tblList = new ArrayList();
		Connection con = null;
		ResultSet rs = null;
		try {
			con = checkout();
			DatabaseMetaData data = con.getMetaData();
			String user = null;
			if (getPool().getDatabaseName().equals("oracle")) {
				user = data.getUserName();
			}
			rs = data.getColumns(null, user, table, null);
			while (rs.next()) {
				String col = rs.getString("COLUMN_NAME");
				String type = rs.getString("TYPE_NAME");
				int size = rs.getInt("COLUMN_SIZE");
				String s = new StringBuffer().append(col).append(' ').append(type).append(' ').append(size).toString();
				tblList.add(s);
			}
			if (tblList.isEmpty()) {
				rs.close();
				table = table.toUpperCase();
				rs = data.getColumns(null, user, table, null);
				while (rs.next()) {
					String col = rs.getString("COLUMN_NAME");
					String type = rs.getString("TYPE_NAME");
					int size = rs.getInt("COLUMN_SIZE");
					String s = new StringBuffer().append(col).append(' ').append(type).append(' ').append(size).toString();
					tblList.add(s);
				}
			}
		} catch (SQLException ex) {
			checkDB(con, ex);
			throw new DBException(ex);
		} finally {
			close(rs);
			checkin(con);
		}
		if (tblList == null || tblList.isEmpty()) {
			return null;
		} else {
			return (String[]) tblList.toArray(new String[0]);
		}
	}

	/**
	 * main shows this summary for no arguments, an unrecognised command, or more than three
	 * arguments.
	 */
	public static void usage() {
		System.out.println("Usage: java -cp <classpath> com.normenix.persistence.TableManager <command> [arguments]");
		System.out.println();
		System.out.println("  version                         print the version");
		System.out.println("  test                            test the database connection");
		System.out.println("  create <password> [email]       create the system tables, the sequence and the user admin");
		System.out.println("  tables [<project>]              create the system tables without the sequence, or the tables of a project");
		System.out.println("  project <project>               create a project (tables, users, settings) from its .properties files");
		System.out.println("  projectxml <project>            create a project's settings from project.xml");
		System.out.println("  drop all | drop <project>       drop the system tables, or a project and its tables");
		System.out.println("  dropuser <username>             delete a user");
		System.out.println("  dropseq all                     delete all the sequences");
		System.out.println("  dropfk | createfk all|<project> drop or add the foreign keys of the system tables or a project");
		System.out.println("  sql <project>                   print the SQL that creates the tables, with those of the project");
		System.out.println("  columns <table>                 list the columns of a table");
		System.out.println();
		System.out.println("The database is set in database.properties (db.system, db.<system>.url, .user, .password).");
	}

	/**
	 * Sends the log to the console, then handles one command. Commands match with endsWith on the
	 * trimmed, lower-cased first argument, so "create", "Create" and "--create" all match. A
	 * single argument runs an argument-free command or says what is missing. With two or three
	 * arguments, args[1] is the command argument, and a third is the email, read only by create.
	 * Each branch ends with break dispatch to reach the closing blank line.
	 */
	public static void main(String args[]) throws Exception {
		Log.getLog().setOut(System.out, "TableManager: the log goes to the console");
		// Entry i of the default arrays gives a system foreign key: constraint name, holding
		// table, referencing column and referenced table(column). The system arrays do the same
		// for project tables, where a leading '_' marks a name that receives the project prefix.
		String[] defaultFkTable = { "access", "access", "assignment", "workflow", "field", "fieldset" };
		String[] defaultFkColumn = { "access_person", "access_project", "assignment_project", "workflow_project", "field_project", "fieldset_project" };
		String[] defaultPkColumn = { "person_id", "project", "project", "project", "project", "project",
				"project" };
		String[] defaultSuffix = { "person(id)", "project(id)", "project(id)", "project(id)", "project(id)", "project(id)", "project(id)", };
		String[] systemFkColumn = { "_trail_issue", "_file_trail", "_remind_issue", "_detail_trail", "_query_person", "_filter_query" };
		String[] systemFkTable = { "_trail", "_file", "_remind", "_detail", "_query", "_filter" };
		String[] systemPkColumn = { "issue_id", "trail_id", "issue_id", "id", "person_id", "query_id" };
		String[] systemSuffix = { "_issue(id)", "_trail(id)", "_issue(id)", "_trail(id)", "person(id)", "_query(id)", };
		TableManager mgr = new TableManager();
		System.out.println();
		dispatch: {
			if (args.length == 0) {
				usage();
				break dispatch;
			}

			if (args.length == 1) {
				String cmd = args[0].trim().toLowerCase();
				if (cmd.endsWith("version")) {
					System.out.println(VersionUID.version);
					break dispatch;
				}
				if (cmd.endsWith("test")) {
					long t = System.currentTimeMillis();
					mgr.test();
					System.out.println(new StringBuffer().append("Connection test took ").append(System.currentTimeMillis() - t).append(" ms")
							.toString());
					break dispatch;
				}
				// Without a project, tables creates the system tables without the person sequence
				// row; with a project, the two-argument branch creates that project's tables
				// instead.
				if (cmd.endsWith("tables")) {
					mgr.test();
					mgr.createTables(false);
					break dispatch;
				}

				if (cmd.endsWith("help") || cmd.endsWith("?")) {
					usage();
					break dispatch;
				}
				if (cmd.endsWith("create")) {
					System.out.println("create needs the admin password: create <password> [email]");
					break dispatch;
				}
				if (cmd.endsWith("drop")) {
					System.out.println("drop needs all or a project: drop all | drop <project>");
					break dispatch;
				}
				if (cmd.endsWith("project")) {
					System.out.println("project needs a project: project <project>");
					break dispatch;
				}
				if (cmd.endsWith("sql")) {
					System.out.println("sql needs a project: sql <project>");
					break dispatch;
				}
				if (cmd.endsWith("columns")) {
					System.out.println("columns needs a table: columns <table>");
					break dispatch;
				}

				usage();
				break dispatch;
			}

			String arg = null;
			String email = null;
			if (args.length == 2) {
				arg = args[1].trim();
			} else if (args.length != 3) {
				usage();
				break dispatch;
			} else {
				arg = args[1].trim();
				email = args[2];
			}
			String cmd = args[0].trim().toLowerCase();
			// Tables and sequence come first; the admin user is created only when createTables
			// returned null.
			if (cmd.endsWith("create")) {
				mgr.test();
				String err = mgr.createTables();
				if (err == null) {
					mgr.createAdmin(arg, email);
				} else {
					System.out.println(new StringBuffer().append("Cannot create the tables: ").append(err).toString());
				}
				break dispatch;
			}

			if (cmd.endsWith("project")) {
				mgr.test();
				mgr.createProject(arg);
				break dispatch;
			}

			if (cmd.endsWith("tables")) {
				mgr.test();
				mgr.createTables(arg);
				break dispatch;
			}

			if (cmd.endsWith("projectxml")) {
				mgr.test();
				mgr.createProjectOnly(arg);
				break dispatch;
			}

			if (cmd.endsWith("drop")) {
				mgr.test();

				// drop all refuses while any table ends in _issue and prints each project name:
				// "_issue" is 6 characters, so "bugs_issue" prints "bugs". It then exits with
				// status 1 without dropping anything.
				if (arg.equalsIgnoreCase("all")) {
					List tblList = mgr.listTables("_issue");
					if (!tblList.isEmpty()) {
						System.out.println("These projects still have tables; drop each of them first:");
						System.out.println("  java -cp <classpath> com.normenix.persistence.TableManager drop <project>");
						for (int i = 0; i < tblList.size(); i++) {
							String tmp = (String) tblList.get(i);
							System.out.println(new StringBuffer().append("  ")
									.append(tmp.substring(0, tmp.length() - 6)).toString());
						}
						System.exit(1);
					}
					mgr.dropTables();
					break dispatch;
				}
				// Any argument other than all is taken as a project name for ProjectEntity.delete.
				ProjectEntity.delete(arg);
				break dispatch;
			}

			if (cmd.endsWith("dropuser")) {
				mgr.test();
				Person.delete(arg);
				break dispatch;
			}

			// dropseq reads no argument and deletes every sequence row.
			if (cmd.endsWith("dropseq")) {
				mgr.dropSequence();
				break dispatch;
			}

			if (cmd.endsWith("dropfk")) {
				// "all" works on the system keys with no prefix; any other argument is the prefix
				// for the project arrays.
				if (arg.equalsIgnoreCase("all")) {
					mgr.dropFK(null, defaultFkColumn, defaultFkTable);
					break dispatch;
				}
				mgr.dropFK(arg, systemFkColumn, systemFkTable);
				break dispatch;
			}

			if (cmd.endsWith("createfk")) {
				if (arg.equalsIgnoreCase("all")) {
					mgr.createFK(null, defaultFkColumn, defaultFkTable, defaultPkColumn, defaultSuffix);
					break dispatch;
				}
				mgr.createFK(arg, systemFkColumn, systemFkTable, systemPkColumn, systemSuffix);
				break dispatch;
			}

			// sql skips the connection test since it only prints the script.
			if (cmd.endsWith("sql")) {
				System.out.println(mgr.createSql(arg));
				break dispatch;
			}

			if (cmd.endsWith("columns")) {
				String[] cols = mgr.getTableColumns(arg);
				if (cols == null || cols.length == 0) {
					System.out.println(new StringBuffer().append("No columns found for table ").append(arg).toString());
				} else {
					for (int i = 0; i < cols.length; i++) {
						System.out.println(cols[i]);
					}
				}
				break dispatch;
			}
			usage();
		}
		System.out.println();
	}

	// Reverses the XOR masking applied to the string literals of this class.
	private static String decode(String s) {
		// Each character is XORed with one of five key characters chosen by its index mod 5, so
		// the key repeats every five characters. Running the result through again restores the
		// input.
		char[] ca = s.toCharArray();
		int length = ca.length;
		for (int i = 0; i < length; i++) {
			int pos = i % 5;
			switch (pos) {
			case 0:
				ca[i] ^= '{';
				break;
			case 1:
				ca[i] ^= '5';
				break;
			case 2:
				ca[i] ^= '\022';
				break;
			case 3:
				ca[i] ^= '\\';
				break;
			default:
				ca[i] ^= 'J';
				break;
			}
		}
		return new String(ca);
	}
}
