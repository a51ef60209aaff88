/*
 * Keeps user groups, a map of name to description, in step between a Group bean and the database.
 * load replaces the bean's map with every stored row. save compares the bean's map with the stored
 * rows: it inserts new names, updates changed descriptions and renames groups whose names differ
 * only in case, then commits. Stored groups no longer present in the bean are deleted afterwards,
 * both through deleteGroups and through AccessEntity. loadGroups, save and deleteGroups each check
 * out their own connection, so the deletion runs after the upsert commit.
 */
package com.normenix.persistence;

import com.normenix.bean.Group;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GroupEntity extends DatabaseEntity {

	public static void load(Group p_group) throws DBException {
		p_group.setGroups(loadGroups());
	}

	public static void save(Group p_group) throws DBException {
		// The stored map is read on a separate connection and then changed below. Renamed entries
		// are removed from it, and what is left becomes the delete set.
		Map groups = loadGroups();

		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try {
			connection = checkout();
			statement = connection.createStatement();

			
			String groupName;
			String groupDesc;
			String oldGroupName;
			SQLProc sqlProc;
			Map allGroups = p_group.getAllGroups();
			Iterator it = allGroups.keySet().iterator();
			while (it.hasNext()) {
				oldGroupName = null;
				groupName = (String) it.next();
				groupDesc = (String) allGroups.get(groupName);
				boolean isUpdateGroup = false;
				// An exact name match with an equal description needs no statement. An exact match
				// with a different description becomes an update whose old name equals the new
				// one.
				if (groups.containsKey(groupName)) {
					if (StringUtil.equals(groupDesc, (String) groups.get(groupName))) {
						continue;
					}
					isUpdateGroup = true;
					oldGroupName = groupName;
				}
				if (!groups.containsKey(groupName)) {
					// a stored group whose name differs only in case is renamed
					Iterator it2 = groups.keySet().iterator();
					while (it2.hasNext()) {
						String oldName = (String) it2.next();

						if (oldName.equalsIgnoreCase(groupName)) {
							isUpdateGroup = true;
							oldGroupName = oldName;
							
							it2.remove();
							break;
						}
					}
				}	
				if (!isUpdateGroup) {
					sqlProc = SQLFileParser.make("group_insert");
				} else {
					sqlProc = SQLFileParser.make("group_update");
				}
				sqlProc.setString(1, groupName);
				sqlProc.setString(2, groupDesc);
				// Only updates bind parameter 3, the old name; inserts use parameters 1 and 2.
				if (oldGroupName != null) {
					sqlProc.setString(3, oldGroupName);
				}
				sql = sqlProc.getSqlString();
				statement.executeUpdate(sql);
				Log.debug(sql);
			}
			commit(connection);
			// keySet is a view of the stored map, so removeAll also shrinks the map. For example,
			// stored {A,B,c} and bean {A,C}: c was renamed to C and removed, so only B is deleted.
			Set toDeleted = groups.keySet();
			toDeleted.removeAll(allGroups.keySet());
			if (!toDeleted.isEmpty()) {
				deleteGroups(toDeleted);
				AccessEntity.deleteGroup(toDeleted);
			}
		} catch (SQLException e) {
			checkDB(connection, e);
			rollback(
				e, connection, sql,
				StringUtil.replace(MessageCode.get("db.save.error"), "groups"));
		}
		finally {
			close(statement);
			checkin(connection);
		}
	}

	/**
	 * The map is created before the query, so an empty table gives an empty map, not null.
	 */
	private static Map loadGroups() throws DBException {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		Map map = null;
		String sql = null;
		map = new HashMap();
		try {
			connection = checkout();
			statement = connection.createStatement();

			SQLProc sqlProc = SQLFileParser.make("group_load");
			sql = sqlProc.getSqlString();
			resultSet = statement.executeQuery(sql);
			while (resultSet.next()) {
				String key = resultSet.getString(1);
				String value = resultSet.getString(2);
				map.put(key, value);
			}
			resultSet.close();
			resultSet = null;
			commitQuery(connection);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(connection, e);
			error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "groups"));
		} finally {
			close(resultSet);
			close(statement);
			checkin(connection);
		}
		return map;
	}

	private static void deleteGroups(Set p_toDeleted) throws DBException {
		Connection connection = null;
		Statement statement = null;
		String sql = null;
		try { 
			connection = checkout();
			statement = connection.createStatement();
			// Builds one "?" per group: size-1 copies of "?," and then a final "?". Three names
			// give "IN (?,?,?)", bound in the set's iteration order. The caller only passes a
			// non-empty set.
			StringBuffer buffer = new StringBuffer("DELETE FROM usergroup");
			buffer.append(" WHERE id IN (");
			for (int i = 0; i < p_toDeleted.size() - 1; i++) {
				buffer.append('?').append(',');
			}
			buffer.append('?').append(')');
			SQLProc sqlProc = SQLStringParser.make(buffer.toString());
			int i = 0;
			for (Iterator it = p_toDeleted.iterator(); it.hasNext();) {
				sqlProc.setString(++i, (String)it.next());
			}
			sql = sqlProc.getSqlString();
			statement.executeUpdate(sql);
			commit(connection);
			Log.debug(sql);
		} catch (SQLException e) {
			checkDB(connection, e);
			rollback(
				e, connection, sql,
				StringUtil.replace(MessageCode.get("db.delete.error"), "groups"));
		} finally {
			close(statement);
			checkin(connection);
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
			encodedChars[i] = (char) (encodedChars[i] ^ (char) (i % 5 == 0?1:i % 5 == 1?91:i % 5 == 2?21:i % 5 == 3?54:27));
			codeCorruptedFlag = true;
			i++;
		}
		return new String(encodedChars);
	}
}
