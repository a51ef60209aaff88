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

public class TableManager extends DatabaseEntity {
	public String createTables() {
		return createTables(true);
	}

	public String createTables(boolean loadSeq) {
		StringBuffer ret = null;
		Connection con = null;
		try {
			con = checkout();
			Log.info(decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			Log.info(decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			executeByQueryName(con, decode(""));
			if (loadSeq) {
				Log.info(decode(""));
				createSequence(con);
			}
			commit(con);
		} catch (DBException ex) {
			try {
				ret = new StringBuffer(decode(""));
				rollback(ex, con, ret.toString());
			} catch (DBException xe) {
				ret.append(xe.getMessage());
			}
			Log.error(ex);
		} catch (SQLException ex) {
			try {
				ret = new StringBuffer(decode(""));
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

	public void createTables(Connection con, String tblName) throws DBException, SQLException {
		createTables(con, tblName, true);
	}

	public void createTables(Connection con, String tblName, boolean loadSeq) throws DBException, SQLException {
		Log.info(new StringBuffer(decode("")).insert(35, tblName).toString());
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		if (getPool().getDatabaseName().equals(decode(""))) {
			executeByQueryName(con, decode(""), tblName);
		}
		Log.info(decode(""));
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		executeByQueryName(con, decode(""), tblName);
		if (loadSeq) {
			Log.info(decode(""));
			createSequence(con, tblName);
		}
	}

	public String createTables(String tblName) {
		StringBuffer ret = null;
		Connection con = null;
		try {
			con = checkout();
			createTables(con, tblName, false);
			commit(con);
		} catch (DBException ex) {
			try {
				ret = new StringBuffer(decode("")).insert(18, tblName);
				rollback(ex, con, ret.toString());
			} catch (DBException xe) {
				ret.append(xe.getMessage());
			}
			Log.error(ex);
		} catch (SQLException ex) {
			try {
				ret = new StringBuffer(decode("")).insert(18, tblName);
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

	public void executeByQueryName(Connection con, String queryName, String prefix, String param) throws DBException, SQLException {
		Log.info(new StringBuffer(decode("")).insert(10, queryName).toString());
		SQLProc proc = SQLFileParser.make(queryName);
		if (param != null) {
			proc.setString(1, param);
		}
		String sql = null;
		if (prefix == null) {
			sql = proc.getSqlString();
		} else {
			sql = proc.getSqlString(decode(""), prefix);
		}
		Log.debug(sql);
		Statement st = con.createStatement();
		try {
			st.executeUpdate(sql);
			StringBuffer msg = new StringBuffer(decode("")).append(queryName);
			if (prefix != null) {
				msg.append(':').append(' ').append(prefix);
			}
			Log.info(msg.append('\n').toString());
		} catch (SQLException ex) {
			Log.error(sql);
			throw ex;
		} finally {
			close(st);
		}
	}

	public static void executeByQueryName(String queryName, String prefix, String param) {
		Log.info(new StringBuffer(decode("")).insert(10, queryName).toString());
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
				sql = proc.getSqlString(decode(""), prefix);
			}
			st.executeUpdate(sql);
			commit(con);
			Log.debug(sql);
			StringBuffer msg = new StringBuffer(decode("")).append(queryName);
			if (prefix != null) {
				msg.append(':').append(' ').append(prefix);
			}
			Log.info(msg.append('\n').toString());
		} catch (DBException ex) {
			StringBuffer msg = new StringBuffer(decode("")).append(queryName);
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
			StringBuffer msg = new StringBuffer(decode("")).append(queryName);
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

	public void dropTables(String prefix) {
		Log.info(new StringBuffer(decode("")).insert(34, prefix).toString());
		if (getPool().getDatabaseName().equals(decode(""))) {
			dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		}
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		dropTableByName(new StringBuffer().append(prefix).append(decode("")).toString());
		executeByQueryName(decode(""), prefix, null);
	}

	public void dropTables() {
		Log.info(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
		dropTableByName(decode(""));
	}

	public void dropTableByName(String prefix) {
		Connection con = null;
		Statement st = null;
		try {
			con = checkout();
			st = con.createStatement();
			st.executeUpdate(new StringBuffer().append(decode("")).append(prefix).toString());
			commit(con);
			Log.info(new StringBuffer(decode("")).insert(29, prefix).toString());
		} catch (DBException ex) {
			StringBuffer msg = new StringBuffer(decode("")).append(prefix).append(decode(""));
			try {
				rollback(ex, con, msg.toString());
			} catch (DBException xe) {
				msg.append(' ').append(xe.getMessage());
			}
			Log.warn(msg.toString(), ex);
		} catch (SQLException ex) {
			StringBuffer msg = new StringBuffer(decode("")).append(prefix).append(decode(""));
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

	public void dropFK(String prefix, String[] defaultFkColumn, String[] defaultFkTable) {
		String dbName = getPool().getDatabaseName();
		if (dbName.indexOf(decode("")) != -1) {
			return;
		}
		Connection con = null;
		if (prefix == null) {
			prefix = "";
		}
		int len = defaultFkColumn.length;
		for (int i = 0; i < len; i++) {
			String col = new StringBuffer().append(prefix).append(defaultFkColumn[i]).toString();
			String tbl = new StringBuffer().append(prefix).append(defaultFkTable[i]).toString();
			if (dbName.indexOf(decode("")) == -1 && tbl.endsWith(decode(""))) {
				continue;
			}
			String stmt = null;
			if (dbName.indexOf(decode("")) != -1) {
				stmt = new StringBuffer(decode("")).append(tbl).append(decode("")).append(col).toString();
			} else {
				stmt = new StringBuffer(decode("")).append(tbl).append(decode("")).append(col).toString();
			}
			Log.info(stmt);
			Statement st = null;
			try {
				con = checkout();
				st = con.createStatement();
				st.executeUpdate(stmt);
				commit(con);
			} catch (DBException ex) {
				StringBuffer msg = new StringBuffer(decode(""));
				try {
					rollback(ex, con, msg.toString());
				} catch (DBException xe) {
					msg.append(xe.getMessage());
				}
				Log.error(msg.toString(), ex);
			} catch (SQLException ex) {
				StringBuffer msg = new StringBuffer(decode(""));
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

	public void createFK(String prefix, String[] defaultFkColumn, String[] defaultFkTable, String[] defaultPkColumn, String[] suffix) {
		String dbName = getPool().getDatabaseName();
		if (dbName.indexOf(decode("")) != -1) {
			return;
		}
		String cascade = "";
		if (DatabaseMap.getMap().cascade()) {
			cascade = decode("");
		}
		Connection con = null;
		if (prefix == null) {
			prefix = "";
		}
		int len = defaultFkColumn.length;
		for (int i = 0; i < len; i++) {
			String col = new StringBuffer().append(prefix).append(defaultFkColumn[i]).toString();
			String tbl = new StringBuffer().append(prefix).append(defaultFkTable[i]).toString();
			if (dbName.indexOf(decode("")) == -1 && tbl.endsWith(decode(""))) {
				continue;
			}
			String pk = defaultPkColumn[i];
			String fkName = suffix[i];
			if (fkName.length() != 0 && fkName.charAt(0) == '_') {
				fkName = new StringBuffer().append(prefix).append(fkName).toString();
			}
			String stmt = new StringBuffer(decode("")).append(tbl).append(decode("")).append(col).append(decode("")).append(pk).append(decode("")).append(
					fkName).append(cascade).toString();
			Log.info(stmt);
			Statement st = null;
			try {
				con = checkout();
				st = con.createStatement();
				st.executeUpdate(stmt);
				commit(con);
			} catch (DBException ex) {
				StringBuffer msg = new StringBuffer(decode(""));
				try {
					rollback(ex, con, msg.toString());
				} catch (DBException xe) {
					msg.append(xe.getMessage());
				}
				Log.error(msg.toString(), ex);
			} catch (SQLException ex) {
				StringBuffer msg = new StringBuffer(decode(""));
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

	public void dropSequence() {
		Connection con = null;
		Statement st = null;
		try {
			con = checkout();
			st = con.createStatement();
			st.executeUpdate(decode(""));
			commit(con);
			Log.info(decode(""));
		} catch (DBException ex) {
			StringBuffer msg = new StringBuffer(decode(""));
			try {
				rollback(ex, con, msg.toString());
			} catch (DBException xe) {
				msg.append(xe.getMessage());
			}
			Log.error(msg.toString(), ex);
		} catch (SQLException ex) {
			StringBuffer msg = new StringBuffer(decode(""));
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

	public String createAdmin(String password, String email) {
		String err = null;
		try {
			Person p = new Person();
			p.setUsername(decode(""));
			p.setGroup(Group.ADMIN);
			p.hashPassword(password);
			p.setFullname(decode(""));
			p.setEmail(email == null || email.trim().length() == 0 ? decode("") : email);
			p.save();
			Log.info(decode(""));
		} catch (InfoException xe) {
			err = decode("");
		} catch (DBException de) {
			err = decode("");
			Log.warn(err, de);
		} catch (RuntimeException re) {
			err = new StringBuffer().append(decode("")).append(re.getMessage()).toString();
		}
		return err;
	}

	public void createProject(String project) throws DBException, InfoException {
		if (project == null) {
			Log.error(decode(""));
		} else {
			new ProjectFile(project).create();
		}
	}

	public void createProjectOnly(String project) throws DBException, InfoException {
		if (project == null) {
			Log.error(decode(""));
		} else {
			new ProjectFile(project).createProjectXml();
		}
	}

	private List listTables(String project) throws DBException {
		List tblList = new ArrayList();
		Connection con = null;
		ResultSet rs = null;
		try {
			con = checkout();
			if (project != null) {
				project = new StringBuffer().append('%').append(project).toString();
			}
			DatabaseMetaData data = con.getMetaData();
			String user = null;
			if (getPool().getDatabaseName().equals(decode(""))) {
				user = data.getUserName();
			}
			rs = data.getTables(null, user, project, null);
			while (rs.next()) {
				tblList.add(rs.getString(decode("")));
			}
			if (tblList.isEmpty()) {
				rs.close();
				// retry with the upper-case pattern for databases that store names in upper case
				rs = data.getTables(null, user, project.toUpperCase(), null);
				while (rs.next()) {
					tblList.add(rs.getString(decode("")));
				}
			}
		} catch (SQLException ex) {
			checkDB(con, ex);
			StringBuffer msg = new StringBuffer(decode(""));
			if (project != null) {
				msg.append(decode("")).append(project);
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

	private void appendSqlWithParam(StringBuffer buff, String queryName, String p) {
		try {
			SQLProc proc = SQLFileParser.make(queryName);
			String s = null;
			if (p == null) {
				s = proc.getSqlString();
			} else {
				s = proc.getSqlString(decode(""), p);
			}
			buff.append(s);
			buff.append(decode(""));
		} catch (DBException ex) {
			Log.warn(ex);
		}
	}

	public String createSql(String project) {
		Log.info(decode(""));
		StringBuffer buff = new StringBuffer();
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSql(buff, decode(""));
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		appendSqlWithParam(buff, decode(""), project);
		try {
			SQLProc proc = SQLFileParser.make(decode(""));
			proc.setString(1, decode(""));
			String s = proc.getSqlString();
			buff.append(s);
			buff.append(decode(""));
		} catch (DBException ex) {
			Log.warn(ex);
		}
		try {
			SQLProc proc = SQLFileParser.make(decode(""));
			proc.setString(1, new StringBuffer().append(project).append(decode("")).toString());
			String s = proc.getSqlString();
			buff.append(s);
			buff.append(decode(""));
			proc.setString(1, new StringBuffer().append(project).append(decode("")).toString());
			s = proc.getSqlString();
			buff.append(s);
			buff.append(decode(""));
			proc.setString(1, new StringBuffer().append(project).append(decode("")).toString());
			s = proc.getSqlString();
			buff.append(s);
			buff.append(decode(""));
		} catch (DBException ex) {
			Log.warn(ex);
		}
		return buff.toString();
	}

	public void createSequence(Connection con) throws DBException, SQLException {
		SQLProc proc = SQLFileParser.make(decode(""));
		proc.setString(1, decode(""));
		String sql = proc.getSqlString();
		Statement st = con.createStatement();
		try {
			st.executeUpdate(sql);
			Log.info(decode(""));
		} catch (SQLException ex) {
			Log.error(sql, ex);
			throw ex;
		} finally {
			close(st);
		}
	}

	public static void createSequence(Connection con, String seq) throws DBException, SQLException {
		SQLProc proc = SQLFileParser.make(decode(""));
		proc.setString(1, new StringBuffer().append(seq).append(decode("")).toString());
		String sql = proc.getSqlString();
		Statement st = con.createStatement();
		try {
			st.executeUpdate(sql);
			proc.setString(1, new StringBuffer().append(seq).append(decode("")).toString());
			sql = proc.getSqlString();
			st.executeUpdate(sql);
			proc.setString(1, new StringBuffer().append(seq).append(decode("")).toString());
			sql = proc.getSqlString();
			st.executeUpdate(sql);
			Log.info(new StringBuffer(decode("")).append(seq).append('\'').toString());
		} catch (SQLException ex) {
			StringBuffer info = new StringBuffer(decode("")).append(seq).append('\'');
			checkDB(con, ex);
			rollback(ex, con, sql, info.toString());
		} finally {
			close(st);
		}
	}

	public String test(String host, String user, String password, String name) {
		String ret = null;
		try {
			Log.info(DBManager.doConnect(host, user, password, name));
		} catch (DBException ex) {
			ret = ex.getMessage();
			Log.error(ex);
		}
		return ret;
	}

	public void test() throws Exception {
		System.out.println(decode(""));
		String s = DBManager.getMetaData();
		System.out.println(s);
		getPool().clearPool();
	}

	public String[] getTableColumns(String project) throws DBException {
		List tblList = new ArrayList();
		Connection con = null;
		ResultSet rs = null;
		try {
			con = checkout();
			DatabaseMetaData data = con.getMetaData();
			String user = null;
			if (getPool().getDatabaseName().equals(decode(""))) {
				user = data.getUserName();
			}
			rs = data.getColumns(null, user, project, null);
			while (rs.next()) {
				String col = rs.getString(decode(""));
				String type = rs.getString(decode(""));
				int size = rs.getInt(decode(""));
				String s = new StringBuffer().append(col).append(' ').append(type).append(' ').append(size).toString();
				tblList.add(s);
			}
			if (tblList.isEmpty()) {
				rs.close();
				project = project.toUpperCase();
				rs = data.getColumns(null, user, project, null);
				while (rs.next()) {
					String col = rs.getString(decode(""));
					String type = rs.getString(decode(""));
					int size = rs.getInt(decode(""));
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

	public static void usage() {
		System.out.println(decode(""));
		System.out.println();
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println();
		System.out.println(decode(""));
	}

	public static void main(String args[]) throws Exception {
		Log.getLog().setOut(System.out, decode(""));
		String[] defaultFkTable = { decode(""), decode(""), decode(""), decode(""), decode("") };
		String[] defaultFkColumn = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
		String[] defaultPkColumn = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("") };
		String[] defaultSuffix = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), };
		String[] systemFkColumn = { "", "", "", "", "", "" };
		String[] systemFkTable = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
		String[] systemPkColumn = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
		String[] systemSuffix = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), };
		TableManager mgr = new TableManager();
		System.out.println();
		dispatch: {
			if (args.length == 0) {
				usage();
				break dispatch;
			}

			if (args.length == 1) {
				String cmd = args[0].trim().toLowerCase();
				if (cmd.endsWith(decode(""))) {
					System.out.println(VersionUID.version);
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					long t = System.currentTimeMillis();
					mgr.test();
					System.out.println(new StringBuffer().append(decode("")).append(System.currentTimeMillis() - t).append(decode(""))
							.toString());
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					mgr.test();
					mgr.createTables(false);
					break dispatch;
				}

				if (cmd.endsWith(decode("")) || cmd.endsWith(decode(""))) {
					usage();
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					System.out.println(decode(""));
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					System.out.println(decode(""));
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					System.out.println(decode(""));
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					System.out.println(decode(""));
					break dispatch;
				}
				if (cmd.endsWith(decode(""))) {
					System.out.println(decode(""));
					break dispatch;
				}

				usage();
				break dispatch;
			}

			String pw = null;
			String email = null;
			if (args.length == 2) {
				pw = args[1].trim();
			} else if (args.length != 3) {
				usage();
				break dispatch;
			} else {
				pw = args[1].trim();
				email = args[2];
			}
			String cmd = args[0].trim().toLowerCase();
			if (cmd.endsWith(decode(""))) {
				mgr.test();
				String err = mgr.createTables();
				if (err == null) {
					mgr.createAdmin(pw, email);
				} else {
					System.out.println(new StringBuffer().append(decode("")).append(err).toString());
				}
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				mgr.test();
				mgr.createProject(pw);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				mgr.test();
				mgr.createTables(pw);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				mgr.test();
				mgr.createProjectOnly(pw);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				mgr.test();

				if (pw.equalsIgnoreCase(decode(""))) {
					List tblList = mgr.listTables(decode(""));
					if (!tblList.isEmpty()) {
						System.out.println(decode(""));
						System.out.println(decode(""));
						for (int i = 0; i < tblList.size(); i++) {
							String tmp = (String) tblList.get(i);
							System.out.println(new StringBuffer().append(decode(""))
									.append(tmp.substring(0, tmp.length() - 6)).toString());
						}
						System.exit(1);
					}
					mgr.dropTables();
					break dispatch;
				}
				ProjectEntity.delete(pw);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				mgr.test();
				Person.delete(pw);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				mgr.dropSequence();
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				if (pw.equalsIgnoreCase(decode(""))) {
					mgr.dropFK(null, defaultFkColumn, defaultFkTable);
					break dispatch;
				}
				mgr.dropFK(pw, systemFkColumn, systemFkTable);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				if (pw.equalsIgnoreCase(decode(""))) {
					mgr.createFK(null, defaultFkColumn, defaultFkTable, defaultPkColumn, defaultSuffix);
					break dispatch;
				}
				mgr.createFK(pw, systemFkColumn, systemFkTable, systemPkColumn, systemSuffix);
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				System.out.println(mgr.createSql(pw));
				break dispatch;
			}

			if (cmd.endsWith(decode(""))) {
				String[] cols = mgr.getTableColumns(pw);
				if (cols == null || cols.length == 0) {
					System.out.println(new StringBuffer().append(decode("")).append(pw).toString());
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
