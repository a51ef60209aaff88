/*
 * Reads and writes crosslinks between typed objects, each stored as a source id and type paired
 * with a destination id and type, using named SQL templates from SQLFileParser. Every read runs a
 * "from" query and then a "to" query on one Statement and merges both into one result, so a link
 * is found whichever side the object is on. The getLinks overloads use a connection owned by the
 * caller and commit it after reading. save and both delete methods check out their own connection,
 * commit or roll back, and return it with push. SQL errors go through checkDB and then error or
 * rollback, which receive the failing SQL text.
 */
package com.normenix.persistence;

import com.normenix.bean.Crosslink;
import com.normenix.bean.Issue;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CrosslinkEntity extends DatabaseEntity {


	/**
	 * Returns, for one object, a map from linked object type to a sorted map keyed by linked id,
	 * each value a new Issue of that type. Rows from both queries land in the same nested map, so
	 * an id found in both directions appears once.
	 */
	public static Map getLinks(Connection conn, String type, int objectNo)
			throws DBException {
		Statement stmt = null;
		ResultSet rs = null;

		String exceptionSql = null;

		Map result = new HashMap();
		try {
			stmt = conn.createStatement();

			SQLProc sqlProc = SQLFileParser.make("crosslink_from");
			sqlProc.setInt(1, objectNo);
			sqlProc.setString(2, type);

			exceptionSql = sqlProc.getSqlString();
			rs = stmt.executeQuery(exceptionSql);

			String dest_type;
			Map slist;
			while (rs.next()) {
				// Column 1 is the other object's type and column 2 is its id.
				dest_type = rs.getString(1);

				slist = (Map) result.get(dest_type);
				if (slist == null) {
					slist = Crosslink.createSortedMap();
					result.put(dest_type, slist);
				}
				slist.put(new Integer(rs.getInt(2)), new Issue(dest_type));

			}
			Log.debug(exceptionSql);

			// Reuses the same Statement, so the first ResultSet is closed before the second query
			// runs.
			sqlProc = SQLFileParser.make("crosslink_to");
			sqlProc.setInt(1, objectNo);
			sqlProc.setString(2, type);

			exceptionSql = sqlProc.getSqlString();

			rs.close();
			rs = stmt.executeQuery(exceptionSql);

			while (rs.next()) {
				dest_type = rs.getString(1);

				slist = (Map) result.get(dest_type);
				if (slist == null) {
					slist = Crosslink.createSortedMap();
					result.put(dest_type, slist);
				}
				slist.put(new Integer(rs.getInt(2)), new Issue(dest_type));
			}

			rs.close();
			rs = null;

			DatabaseEntity.commitQuery(conn);
			Log.debug(exceptionSql);

		} catch (SQLException ex) {
			DatabaseEntity.checkDB(conn, ex);
			error(
					ex,
					exceptionSql,
					StringUtil.replace(
							MessageCode.get("crosslink.error"),
							"read"));

		} finally {
			close(rs);
			close(stmt);
		}
		return result;
	}

	/**
	 * Collects the column 1 ids returned by the crosslink_list_from and crosslink_list_to queries
	 * for the two types into one set, limited to the ids in list when one is given.
	 */
	public static Set getLinks(Connection conn, String type1, String type2,
			Set list) throws DBException {
		Statement stmt = null;
		ResultSet rs = null;

		String exceptionSql = null;

		Set result = new HashSet();
		try {
			stmt = conn.createStatement();

			SQLProc sqlProc = SQLFileParser.make("crosslink_list_from");
			sqlProc.setString(1, type1);
			sqlProc.setString(2, type2);

			exceptionSql = sqlProc.getSqlString();

			// large lists are filtered in memory instead of in the SQL
			boolean isFilter = (list != null && list.size() > SQLExpr.maxInItems);
			// Example: if list holds more than SQLExpr.maxInItems ids, the SQL is cut before " AND
			// dest_id" and each row's column 2 is checked against list in the loop below;
			// otherwise SQLExpr fills the {ids} placeholder.
			int pos = (isFilter) ? exceptionSql.indexOf(" AND dest_id") : 0;

			if (isFilter && pos > 0)
				exceptionSql = exceptionSql.substring(0, pos);
			else
				exceptionSql = new SQLExpr("dest_id").make(exceptionSql,
						"{ids}", list);

			rs = stmt.executeQuery(exceptionSql);

			while (rs.next()) {
				// When filtering, a row's column 1 is kept only if its column 2 is in list.
				if (isFilter && pos >= 0) {
					if (!list.contains(new Integer(rs.getInt(2)))) {
						continue;
					}
				}

				result.add(new Integer(rs.getInt(1)));
			}
			Log.debug(exceptionSql);

			sqlProc = SQLFileParser.make("crosslink_list_to");
			sqlProc.setString(1, type1);
			sqlProc.setString(2, type2);

			exceptionSql = sqlProc.getSqlString();

			// The reverse query matches the id list against src_id rather than dest_id, so the
			// text searched for changes too.
			pos = (isFilter) ? exceptionSql.indexOf(" AND src_id") : 0;

			if (isFilter && pos > 0)
				exceptionSql = exceptionSql.substring(0, pos);
			else
				exceptionSql = new SQLExpr("src_id").make(exceptionSql,
						"{ids}", list);
			rs.close();
			rs = stmt.executeQuery(exceptionSql);

			while (rs.next()) {
				if (isFilter && pos >= 0) {
					if (!list.contains(new Integer(rs.getInt(2)))) {
						continue;
					}
				}
				result.add(new Integer(rs.getInt(1)));
			}

			rs.close();
			rs = null;

			DatabaseEntity.commitQuery(conn);
			Log.debug(exceptionSql);

		} catch (SQLException ex) {
			DatabaseEntity.checkDB(conn, ex);
			error(
					ex,
					exceptionSql,
					StringUtil.replace(
							MessageCode.get("crosslink.error"),
							"read"));

		} finally {
			close(rs);
			close(stmt);
		}
		return result;
	}

	/**
	 * Builds a map from linked type to a map from source id to a sorted set of destination ids,
	 * limited to the types in knownIds and, when destNos is given, to those ids.
	 */
	public static Map getLinks(Connection conn, String type, Set destNos,
			Collection knownIds) throws DBException {
		Statement stmt = null;
		ResultSet rs = null;

		String exceptionSql = null;

		Map result = new HashMap();
		try {
			stmt = conn.createStatement();

			SQLProc sqlProc = SQLFileParser.make("crosslink_map_from");
			sqlProc.setString(1, type);
			exceptionSql = sqlProc.getSqlString();

			// knownIds fills {types} as a list of strings; the id list is handled after this, as
			// in the other overload.
			exceptionSql = new SQLExpr("dest_type").makeString(exceptionSql,
					"{types}", knownIds);

			// large lists are filtered in memory instead of in the SQL
			boolean isFilter = (destNos != null && destNos.size() > SQLExpr.maxInItems);
			int pos = (isFilter) ? exceptionSql.indexOf(" AND src_id") : 0;

			if (isFilter && pos > 0)
				exceptionSql = exceptionSql.substring(0, pos);
			else
				exceptionSql = new SQLExpr("src_id").make(exceptionSql,
						"{ids}", destNos);

			rs = stmt.executeQuery(exceptionSql);

			while (rs.next()) {
				Map slist;
				Integer srcNo = new Integer(rs.getInt(1));
				Integer destNo = new Integer(rs.getInt(2));
				// Rows whose srcNo is outside destNos are skipped only when the SQL condition was
				// actually cut off.
				if (isFilter && pos > 0) {
					if (!destNos.contains(srcNo)) {
						continue;
					}
				}

				// Column 3 is the linked object's type, used as the outer key.
				String objectType = rs.getString(3);
				slist = (Map) result.get(objectType);
				if (slist == null) {
					slist = new HashMap();
					result.put(objectType, slist);
				}
				Set destList = (Set) slist.get(srcNo);
				if (destList == null) {
					destList = Crosslink.createSortedSet();
					slist.put(srcNo, destList);
				}
				destList.add(destNo);
			}
			Log.debug(exceptionSql);

			sqlProc = SQLFileParser.make("crosslink_map_to");
			sqlProc.setString(1, type);
			exceptionSql = sqlProc.getSqlString();

			// In the reverse direction the type list applies to src_type and the id list to
			// dest_id.
			exceptionSql = new SQLExpr("src_type").makeString(exceptionSql,
					"{types}", knownIds);

			pos = (isFilter) ? exceptionSql.indexOf(" AND dest_id") : 0;

			if (isFilter && pos > 0)
				exceptionSql = exceptionSql.substring(0, pos);
			else
				exceptionSql = new SQLExpr("dest_id").make(exceptionSql,
						"{ids}", destNos);
			rs.close();
			rs = stmt.executeQuery(exceptionSql);

			while (rs.next()) {
				Map slist;
				Integer srcNo = new Integer(rs.getInt(1));
				Integer destNo = new Integer(rs.getInt(2));
				if (isFilter && pos > 0) {
					if (!destNos.contains(srcNo)) {
						continue;
					}
				}

				String objectType = rs.getString(3);
				slist = (Map) result.get(objectType);
				if (slist == null) {
					slist = new HashMap();
					result.put(objectType, slist);
				}
				Set destList = (Set) slist.get(srcNo);
				if (destList == null) {
					destList = Crosslink.createSortedSet();
					slist.put(srcNo, destList);
				}
				destList.add(destNo);
			}

			rs.close();
			rs = null;

			DatabaseEntity.commitQuery(conn);
			Log.debug(exceptionSql);

		} catch (SQLException ex) {
			DatabaseEntity.checkDB(conn, ex);
			error(
					ex,
					exceptionSql,
					StringUtil.replace(
							MessageCode.get("crosslink.error"),
							"read"));

		} finally {
			close(rs);
			close(stmt);
		}
		return result;
	}

	/**
	 * Inserts one link row per id in destList, all sharing srcNo, srcType and destType, in a
	 * single transaction.
	 */
	public static void save(int srcNo, String srcType, Set destList,
			String destType) throws DBException {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		String exceptionSql = null;
		try {
			conn = checkout();
			stmt = conn.createStatement();

			// The raw template is prepared once; parameters 1, 2 and 4 stay fixed while parameter
			// 3 changes per destination id. An empty destList inserts nothing but still commits.
			exceptionSql = SQLFileParser.make("crosslink_insert").getRawString();
			pstmt = conn.prepareStatement(exceptionSql);

			pstmt.setInt(1, srcNo);
			pstmt.setString(2, srcType);
			pstmt.setString(4, destType);
			for (Iterator iter = destList.iterator(); iter.hasNext();) {
				int destId = ((Integer) iter.next()).intValue();
				pstmt.setInt(3, destId);
				pstmt.executeUpdate();
			}

			// Committing only after the loop means a failed insert rolls back every earlier insert
			// of this call.
			commit(conn);

			Log.debug(exceptionSql);
		} catch (SQLException ex) {
			DatabaseEntity.checkDB(conn, ex);
			rollback(
					ex,
					conn,
					exceptionSql,
					StringUtil.replace(
							MessageCode.get("crosslink.error"),
							"save"));

		} finally {
			close(stmt);
			close(pstmt);
			// push runs in finally, so the checked-out connection goes back even on failure.
			push(conn);
		}
		return;
	}

	/**
	 * Removes the object's links; parameters 1–2 and 3–4 both get the same number and type, so one
	 * statement can match it on either side of a link.
	 */
	public static void delete(int objNo, String objType) throws DBException {
		Connection conn = null;
		Statement stmt = null;
		Statement stmt2 = null;
		String exceptionSql = null;

		try {
			conn = checkout();
			stmt = conn.createStatement();
			SQLProc sqlProc = SQLFileParser.make("crosslink_delete");

			sqlProc.setInt(1, objNo);
			sqlProc.setString(2, objType);
			sqlProc.setInt(3, objNo);
			sqlProc.setString(4, objType);

			exceptionSql = sqlProc.getSqlString();

			stmt.executeUpdate(exceptionSql);
			commit(conn);
			Log.debug(exceptionSql);
		} catch (SQLException ex) {
			DatabaseEntity.checkDB(conn, ex);
			rollback(
					ex,
					conn,
					exceptionSql,
					StringUtil.replace(
							MessageCode.get("crosslink.error"),
							"delete"));

		} finally {
			close(stmt);
			close(stmt2);
			push(conn);
		}

		return;
	}

	public static void delete(int srcNo, String srcType, Set destIds,
			String destType) throws DBException {

		// A null or empty set returns before any connection is checked out.
		if (destIds == null || destIds.isEmpty())
			return;

		Connection conn = null;
		Statement stmt = null;
		Statement stmt2 = null;
		String exceptionSql = null;

		try {
			conn = checkout();
			stmt = conn.createStatement();

			SQLProc sqlProc = SQLFileParser.make("crosslink_delete_dest");

			sqlProc.setInt(1, srcNo);
			sqlProc.setString(2, srcType);
			sqlProc.setString(3, destType);
			sqlProc.setInt(4, srcNo);
			sqlProc.setString(5, srcType);
			sqlProc.setString(6, destType);

			exceptionSql = sqlProc.getSqlString();

			// After the six parameters are set, the ids are written into {ids} by
			// SQLExpr.numberIN.
			exceptionSql = StringUtil.replace(exceptionSql, "{ids}", SQLExpr.numberIN(destIds));
			stmt.executeUpdate(exceptionSql);
			commit(conn);

			Log.debug(exceptionSql);
		} catch (SQLException ex) {
			DatabaseEntity.checkDB(conn, ex);
			rollback(
					ex,
					conn,
					exceptionSql,
					StringUtil.replace(
							MessageCode.get("crosslink.error"),
							"delete"));

		} finally {
			close(stmt);
			close(stmt2);
			push(conn);
		}

		return;
	}

	/**
	 * Prints the linked ids per type for one object, using a connection from checkout.
	 */
	public static void main(String[] args) throws Exception {
		Map slist;
		Set kset;
		Set dlist;
		Connection conn = null;
		
		conn = checkout();

		String type = "demo";
		int objNo = 958;
		slist = getLinks(conn, type, objNo);
		kset = slist.keySet();
		for (Iterator iter = kset.iterator(); iter.hasNext();) {
			type = (String) iter.next();
			dlist = ((Map) slist.get(type)).keySet(); // the linked issue numbers

			if (dlist != null) {
				System.out.println("Links to " + type);

				for (Iterator iterator = dlist.iterator(); iterator.hasNext();) {
					System.out.println(iterator.next());
				}
			}
		}
	}

	// XOR-decodes an encoded string literal
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each char is XORed with one of five keys picked by its index mod 5; XORing twice
			// with the same key gives the input back.
			switch (i % 5) {
			case 0:
				key = 30;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 85;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
