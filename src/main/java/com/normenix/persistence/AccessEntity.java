/*
 * Reads and writes the access rows of a project, where each row carries a code plus an optional
 * person id and an optional group id with a role. load fills an Access from one project's rows.
 * save(Access) first loads the stored state into a second Access, rewrites only the users and
 * groups whose code or roles changed, and then deletes rows for users and groups that are gone.
 * The remaining methods add or remove a single person's row, or delete rows by project, person or
 * group. Statements are built with SQLProc, run through a plain Statement, committed, and on
 * SQLException passed to checkDB and then to error or rollback.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Project;
import com.normenix.util.CollectionUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AccessEntity extends DatabaseEntity {

    public static void load(Access access) throws DBException {
        Project project = access.getProject();
        if (project == null)
            return;
        String projectId = project.getId();

        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        String sql = null;
        try {
            conn = checkout();
            st = conn.createStatement();

            // The named query takes the project id as its only parameter; columns 2 to 5 are read
            // as code, group id, role and username.
            SQLProc sp = SQLFileParser.make("access_load");
            sp.setString(1, projectId);
            sql = sp.getSqlString();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String username = null;
                String groupId = null;
                String groupRole = null;
                String accessCode = null;
                accessCode = rs.getString(2).trim();
                groupId = rs.getString(3);
                groupRole = rs.getString(4);
                username = rs.getString(5);
                if (username != null)
                    username = username.trim();
                // A blank group id is turned into null so that it counts as no group at all.
                if (groupId != null) {
                    groupId = groupId.trim();
                    if (groupId.length() == 0)
                        groupId = null;
                }

                // A row with a username is a person's entry, and gets a role only if it names a
                // group. A row without a username but with a group is a standalone group entry. A
                // row with neither is ignored.
                if (username != null && username.length() > 0) {
                    access.put(username, accessCode);
                    if (groupId != null) {
                        access.setRole(username, groupId, groupRole);
                    }
                } else {
                    if (groupId != null) {
                        access.setAccessCodeOfGroup(groupId, accessCode);
                    }
                }
            }
            // Nulled after closing, so the close(rs) in finally matters only when an exception
            // skipped this line.
            rs.close();
            rs = null;
            commitQuery(conn);
            Log.debug(sql);
        } catch (SQLException e) {
            checkDB(conn, e);
            error(e, sql, StringUtil.replace(MessageCode
                    .get("db.load.error"), "project access"));
        } finally {
            close(rs);
            close(st);
            checkin(conn);
        }
    }

    public static void save(Access access) throws DBException {

        Project project = access.getProject();
        if (mode == 0) {
            if (project == null)
                return;
        }
        String projectId = project.getId();

        /* select previously saved access */
        Access oldAccess = new Access(project);
        // The stored state is read here, before this method checks out its own connection. Every
        // later write is compared against this snapshot.
        load(oldAccess);

        Connection conn = null;
        Statement st = null;
        SQLProc sp = null;
        String sql = null;
        try {
            conn = checkout();
            st = conn.createStatement();
            /* save person access */
            Set<String> usernames = access.getAllUsernames();
            for (Iterator<String> iter = usernames.iterator(); iter.hasNext();) {
                String username = iter.next();
                String accessCode = access.getCodeOfUser(username);
                Map<String, String> roleInfo = access.getRoleMap(username);
                int personId = access.getPersonId(username);
                // When mode is nonzero, the method returns at the first user, before any write and
                // without committing.
                if (mode != 0)
                    return;
                // Users without a person id (0) or without a code are never written.
                if (personId == 0)
                    continue;
                if (accessCode == null)
                    continue;

                String oldAccessCode = oldAccess.getCodeOfUser(username);
                Map<String, String> oldRoleInfo = oldAccess.getRoleMap(username);

                if (oldAccessCode != null) {
                    // The code comparison ignores case, so 'RW' against 'rw' with equal role maps
                    // causes no write.
                    if (accessCode.equalsIgnoreCase(oldAccessCode)
                            && CollectionUtil.equals(roleInfo, oldRoleInfo))
                        continue;

                    /* at most one role both before and now */
                    if ((oldRoleInfo == null || oldRoleInfo.size() <= 1)
                            && (roleInfo == null || roleInfo.size() <= 1)) {
                        // Parameter order is code, role, group, person, project. For example, old
                        // {g1: admin} and new {g2: member} become one update that sets role member
                        // and group g2.
                        sp = SQLFileParser.make("access_update");
                        sp.setString(1, accessCode);
                        if (roleInfo == null || roleInfo.isEmpty()) {
                            sp.setNull(2);
                            sp.setNull(3);
                        } else {
                            String groupId = roleInfo.keySet().iterator().next();
                            sp.setString(2, roleInfo.get(groupId));
                            sp.setString(3, groupId);
                        }
                        sp.setInt(4, personId);
                        sp.setString(5, projectId);
                        sql = sp.getSqlString();
                        st.executeUpdate(sql);
                        Log.debug(sql);
                        continue;
                    }

                    // With more than one role before or now, all of the person's rows under the
                    // old code are deleted, and the insert below writes them anew.
                    SQLProc oldSp = SQLStringParser.make("DELETE FROM access WHERE project = ? AND person_id = ? AND code = ?");
                    oldSp.setString(1, projectId);
                    oldSp.setInt(2, personId);
                    oldSp.setString(3, oldAccessCode);
                    sql = oldSp.getSqlString();
                    st.executeUpdate(sql);
                    Log.debug(sql);
                }
                // Parameters 1, 4 and 5 are bound once, and role and group are rebound for each
                // entry. A role map {g1: a, g2: b} therefore inserts two rows, and an empty map
                // inserts one row with null role and group.
                sp = SQLFileParser.make("access_insert");
                sp.setString(1, accessCode);
                sp.setInt(4, personId);
                sp.setString(5, projectId);
                if (roleInfo == null || roleInfo.isEmpty()) {
                    sp.setNull(2);
                    sp.setNull(3);
                    sql = sp.getSqlString();
                    st.executeUpdate(sql);
                    Log.debug(sql);
                } else
                    for (Iterator<String> iter2 = roleInfo.keySet().iterator(); iter2.hasNext();) {
                        String id = iter2.next();
                        sp.setString(2, roleInfo.get(id));
                        sp.setString(3, id);
                        sql = sp.getSqlString();
                        st.executeUpdate(sql);
                        Log.debug(sql);
                    }
            }

            /* save group access */
            Set<String> groupIds = access.getStandaloneGroups();
            Iterator<String> groupIter = groupIds.iterator();
            while (true) {
                // The commit runs only once the group iterator is exhausted. The break on a
                // nonzero mode leaves the loop without committing.
                if (!groupIter.hasNext()) {
                    commit(conn);
                    break;
                }
                String groupId = groupIter.next();
                String accessCode = access.getAccessCodeOfGroup(groupId);
                if (mode != 0)
                    break;
                if (accessCode == null) {
                    continue;
                }

                String oldAccessCode = oldAccess.getAccessCodeOfGroup(groupId);
                if (oldAccessCode != null) {
                    if (accessCode.equalsIgnoreCase(oldAccessCode)) {
                        continue;
                    }
                    sp = SQLFileParser.make("access_group_update");
                } else {
                    sp = SQLFileParser.make("access_insert");
                }
                sp.setString(1, accessCode);
                sp.setNull(2);
                sp.setString(3, groupId);
                sp.setNull(4);
                sp.setString(5, projectId);
                sql = sp.getSqlString();
                st.executeUpdate(sql);
                Log.debug(sql);
            }

            /* delete access of persons and groups no longer present */
            Set<String> usernamesSet = oldAccess.getAllUsernames();
            usernamesSet.removeAll(usernames);
            if (mode == 0) {
                if (!usernamesSet.isEmpty()) {
                    int oldRetVal[] = new int[usernamesSet.size()];
                    int idx = 0;
                    for (Iterator<String> iter = usernamesSet.iterator(); iter
                            .hasNext();) {
                        // Person ids are taken from the stored snapshot, since these users no
                        // longer appear in the new Access.
                        oldRetVal[idx] = oldAccess
                                .getPersonId(iter.next());
                        idx++;
                    }
                    // deletePersons checks out its own connection and commits on its own, after
                    // the writes above were already committed, so a failure here does not undo
                    // them.
                    deletePersons(projectId, oldRetVal);
                }
                // The same variable is reused for old standalone groups minus the current ones.
                usernamesSet = oldAccess.getStandaloneGroups();
                usernamesSet.removeAll(groupIds);
            }

            if (!usernamesSet.isEmpty()) {
                // Passing the project id limits the deletion to this project's standalone group
                // rows.
                deleteGroups(usernamesSet, projectId);
            }
        } catch (SQLException e) {
            checkDB(conn, e);
            rollback(e, conn, sql, StringUtil.replace(MessageCode
                    .get("db.save.error"), "project access"));
        } finally {
            close(st);
            checkin(conn);
        }
    }

    /**
     * Adds one row for the person with no role or group. No existing row is checked or diffed
     * first. The call returns silently when there is no project or the person id is 0.
     */
    public static void save(Access access, String username, String code)
            throws DBException {
        Project project = access.getProject();
        int personId = access.getPersonId(username);
        if (project == null || personId == 0)
            return;
        String projectId = project.getId();

        Connection conn = null;
        Statement st = null;
        String sql = null;
        try {
            conn = checkout();
            st = conn.createStatement();

            SQLProc sp = SQLFileParser.make("access_insert");
            sp.setString(1, code);
            sp.setString(2, null);
            sp.setString(3, null);
            sp.setInt(4, personId);
            sp.setString(5, projectId);
            sql = sp.getSqlString();
            st.executeUpdate(sql);
            Log.debug(sql);
            commit(conn);
        } catch (SQLException e) {
            checkDB(conn, e);
            rollback(e, conn, sql, StringUtil.replace(MessageCode
                    .get("db.save.error"), "project access"));
        } finally {
            close(st);
            checkin(conn);
        }
    }

    public static void delete(Access access, String username)
            throws DBException {
        Project project = access.getProject();
        int personId = access.getPersonId(username);
        if (project == null || personId == 0)
            return;
        // Removes every row of the person in this project, whatever its code or group.
        deletePersons(project.getId(), new int[]{personId});
    }

    private static void deletePersons(String projectId, int[] personIdArray)
            throws DBException {
        Connection conn = null;
        Statement st = null;
        String sql = null;
        try {
            conn = checkout();
            st = conn.createStatement();

            // Builds one placeholder per id, e.g. three ids give 'IN (?,?,?)': the loop writes
            // '?,' length-1 times and then a final '?'. An empty array still yields one
            // placeholder with nothing bound to it, which is why save checks isEmpty first.
            StringBuffer buf = new StringBuffer("DELETE FROM access");
            buf.append(" WHERE project = ?").append(" AND person_id IN (");
            for (int i = 0; i < personIdArray.length - 1; i++) {
                buf.append('?').append(',');
            }
            buf.append('?').append(')');
            SQLProc sp = SQLStringParser.make(buf.toString());
            sp.setString(1, projectId);
            for (int i = 0; i < personIdArray.length; i++) {
                // Ids are bound from position 2, because position 1 holds the project.
                sp.setInt(i + 2, personIdArray[i]);
            }
            sql = sp.getSqlString();
            st.executeUpdate(sql);
            commit(conn);
            Log.debug(sql);
        } catch (SQLException e) {
            checkDB(conn, e);
            rollback(e, conn, sql, StringUtil.replace(MessageCode
                    .get("db.delete.error"), "project access"));
        } finally {
            close(st);
            checkin(conn);
        }
    }

    protected static void deleteProject(Connection conn, String projectId)
            throws DBException, SQLException {
        // Runs on the caller's connection instead of checking out one, so several deletions can
        // share the caller's transaction.
        CommonEntity.deleteProject(conn, "access_delete_project", projectId);
    }

    protected static void deletePerson(Connection conn, int personId)
            throws DBException, SQLException {
        CommonEntity.deletePerson(conn, "access_delete_person", personId);
    }

    protected static void deleteGroup(Set<String> groupSet)
            throws DBException {
        // A null project means standalone rows of these groups are deleted in every project, and
        // person rows that reference them are also stripped of their group.
        deleteGroups(groupSet, null);
    }

    private static void deleteGroups(Set<String> groupSet, String projectId)
            throws DBException {
        Connection conn = null;
        Statement st = null;
        String sql = null;
        try {
            conn = checkout();
            st = conn.createStatement();

            StringBuffer buf = new StringBuffer("DELETE FROM access");
            // Only standalone group rows (no person) are deleted. Person rows are kept even when
            // they reference the group.
            buf.append(" WHERE person_id IS NULL AND");
            if (projectId != null) {
                buf.append(" project = ? AND");
            }
            buf.append(" group_id IN (");
            for (int i = 0; i < groupSet.size() - 1; i++) {
                buf.append('?').append(',');
            }
            buf.append('?').append(')');
            SQLProc sp = SQLStringParser.make(buf.toString());
            int idx = 0;
            // The project placeholder comes first when present, shifting the group ids by one. For
            // example, project p1 and groups {g1, g2} bind p1, g1, g2 to '... project = ? AND
            // group_id IN (?,?)'.
            if (projectId != null) {
                idx++;
                sp.setString(idx, projectId);
            }
            for (Iterator<String> iter2 = groupSet.iterator(); iter2.hasNext();) {
                idx++;
                String id = iter2.next();
                sp.setString(idx, id);
            }
            sql = sp.getSqlString();
            st.executeUpdate(sql);

            // Only for a deletion across all projects do person rows lose their group and role
            // while keeping their code.
            if (projectId == null) {
                buf = new StringBuffer("UPDATE access SET group_id = NULL, role = NULL");
                buf.append(" WHERE group_id IN (");
                for (int i = 0; i < groupSet.size() - 1; i++) {
                    buf.append('?').append(',');
                }
                buf.append('?').append(')');
                sp = SQLStringParser.make(buf.toString());
                idx = 0;
                for (Iterator<String> iter3 = groupSet.iterator(); iter3
                        .hasNext();) {
                    idx++;
                    String id = iter3.next();
                    sp.setString(idx, id);
                }
                sql = sp.getSqlString();
                st.executeUpdate(sql);
            }
            // Both statements share this single commit, and only the last SQL string is logged.
            commit(conn);
            Log.debug(sql);
        } catch (SQLException e) {
            checkDB(conn, e);
            rollback(e, conn, sql, StringUtil.replace(MessageCode
                    .get("db.delete.error"), "group access"));
        } finally {
            close(st);
            checkin(conn);
        }
    }

    /* XOR-deciphers an obfuscated literal */
    private static String decode(String s) {
        char encoded[] = s.toCharArray();
        int len = encoded.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0:
                    encoded[i] = (char) (encoded[i] ^ 87);
                    break;

                case 1:
                    encoded[i] = (char) (encoded[i] ^ 126);
                    break;

                case 2:
                    encoded[i] = (char) (encoded[i] ^ 120);
                    break;

                case 3:
                    encoded[i] = (char) (encoded[i] ^ 24);
                    break;

                default:
                    encoded[i] = (char) (encoded[i] ^ 90);
                    break;
            }
            i++;
        } while (i < len);
        return new String(encoded);
    }
}
