/*
 * Persists a project's workflow settings as name, kind and value rows. load fills a Workflow from
 * its project's rows: kind 2 as single strings, kind 5 as two boolean close flags, and any other
 * kind as arrays. save compares the current workflow with a previous one, which the one-argument
 * form reads back from the database, and issues update, insert or rename statements for changed
 * entries, committing them first. Names and flags that disappeared are deleted afterwards through
 * deleteValues, each call on its own pooled connection with its own commit, and only when mode is
 * 0.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.Workflow;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WorkflowEntity extends DatabaseEntity {

    /**
     * Returns without touching the workflow when it has no project; otherwise the statement named
     * workflow_load is bound with the project id as its only parameter.
     */
    public static void load(Workflow wf) throws DBException {
        final Project project = wf.getProject();
        if (project == null) return;

        final String projectId = project.getId();

        Connection conn = null;
        Statement stmt = null;
        ResultSet resSet = null;
        String sqlStr = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();
            SQLProc sql = SQLFileParser.make("workflow_load");
            sql.setString(1, projectId);

            sqlStr = sql.getSqlString();

            resSet = stmt.executeQuery(sqlStr);
            // Both flags are reset first because only the presence of a kind-5 row turns one on,
            // so a project without such rows ends with both false.
            wf.setCloseAllowedOnlyByResponsible(false);
            wf.setCloseAllowedOnlyByOriginalAuthor(false);
            while (resSet.next()) {
                String name = resSet.getString(1).trim();
                int kind = resSet.getInt(2);
                String value = resSet.getString(3).trim();
                if (kind == 2) {
                    wf.put(name, kind, value);
                } else if (kind == 5) {
                    if ("close_responsible".equals(name)) wf.setCloseAllowedOnlyByResponsible(true);
                    else if ("close_originator".equals(name)) wf.setCloseAllowedOnlyByOriginalAuthor(true);
                } else {
                    // Any kind other than 2 or 5 is split into an array by StringUtil.makeArray,
                    // matching readValue, which joins kinds 1, 3 and 4 back into one string.
                    wf.put(name, kind, StringUtil.makeArray(value));
                }
            }
            resSet.close();
            // Nulled after closing so the finally block passes null to close rather than the
            // already-closed result set.
            resSet = null;

            commitQuery(conn);

            Log.debug(sqlStr);
        } catch (SQLException e) {
            checkDB(conn, e);

            String msg = StringUtil.replace(MessageCode.get("db.load.error"),
                                             "workflow");
            // sqlStr is still null here when the failure came before the statement text was built.
            error(e, sqlStr, msg);
        } finally {
            close(resSet);
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Reads the stored state into a fresh Workflow for the same project and compares against it,
     * so only entries that differ are written.
     */
    public static void save(Workflow current) throws DBException {
        final Workflow previous = new Workflow(current.getProject());
        load(previous);

        save(previous, current);
    }

    public static void save(Workflow previous, Workflow current) throws DBException {
        final Project project = current.getProject();
        // With mode 0 a missing project ends the call with nothing written.
        if (mode == 0 && project == null) return;

        final String projectId = project.getId();

        Connection conn = null;
        Statement stmt = null;
        SQLProc ps = null;
        String sqlStr = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            // Index i holds the names of kind i + 1; these same set objects are used again in the
            // deletion pass at the end.
            final Set[] category = {current.keySet(1),
                                    current.keySet(2),
                                    current.keySet(3),
                                    current.keySet(4)};

            Set differs = null;

            for (int i = 0; i < category.length; i++) {
                final int kind = i + 1;

                final Set keys = category[i];
                // Statement to make the state of database completely equivalent to the current one.
                for (Iterator j = keys.iterator(); j.hasNext();) {
                    final String name = (String)j.next();

                    String cValue = readValue(current, name, kind);
                    if (cValue == null) {
                        // A name whose current value is null is dropped from its category set, so
                        // the final pass does not count it as kept and deletes it if it was stored
                        // before.
                        j.remove();
                        continue;
                    }

                    String pValue = readValue(previous, name, kind);
                    String oldName = null;
                    if (pValue != null) {
                        // Equal joined values need no statement; a different value becomes
                        // workflow_update.
                        if (cValue.equals(pValue)) continue;
                        ps = SQLFileParser.make("workflow_update");
                    } else {
                        // The name may already be stored in another letter case.
                        if (previous != null) {
                            // With no stored value under this exact name, a stored name of the
                            // same kind that differs only in letter case is renamed instead of a
                            // new row being inserted; the first such match is taken and removed
                            // through the iterator.
                            for (Iterator m = previous.keySet(kind).iterator(); m.hasNext();) {
                                final String prevName = (String)m.next();
                                if (prevName.equalsIgnoreCase(name)) {
                                    oldName = prevName;
                                    m.remove();
                                    break;
                                }
                            }
                        }
                        if (oldName == null) {
                            ps = SQLFileParser.make("workflow_insert");
                        } else {
                            ps = SQLFileParser.make("workflow_rename");
                        }
                    }

                    // Parameters are bound as value, name, the old name only for a rename, project
                    // id, then kind, so update and insert take four and rename takes five;
                    // renaming Status to STATUS binds value, STATUS, Status, project, kind.
                    int k = 1;
                    ps.setString(k++, cValue);
                    ps.setString(k++, name);
                    if (oldName != null) ps.setString(k++, oldName);
                    ps.setString(k++, projectId);
                    ps.setInt(k++, kind);

                    sqlStr = ps.getSqlString();
                    stmt.executeUpdate(sqlStr);

                    Log.debug(sqlStr);
                }
            }

            // A flag newly set inserts a kind-5 row with value Y, a flag newly cleared is queued
            // in differs for deletion after the commit, and an unchanged flag writes nothing.
            if (current.isCloseAllowedOnlyByResponsible()) {
                if (!previous.isCloseAllowedOnlyByResponsible()) {
                    ps = SQLFileParser.make("workflow_insert");
                    ps.setString(1,
                            "Y");
                    ps.setString(2,
                            "close_responsible");
                    ps.setString(3, projectId);
                    ps.setInt(4, 5);
                    sqlStr = ps.getSqlString();
                    stmt.executeUpdate(sqlStr); // No need to commit now.

                    Log.debug(sqlStr);
                }
            } else {
                if (previous.isCloseAllowedOnlyByResponsible()) {
                    // Sized for the two flag names that are the only entries ever added.
                    if (differs == null) differs = new HashSet(2);
                    differs.add("close_responsible");
                }
            }

            if (current.isCloseAllowedOnlyByOriginalAuthor()) {
                if (!previous.isCloseAllowedOnlyByOriginalAuthor()) {
                    ps = SQLFileParser.make("workflow_insert");
                    ps.setString(1,
                            "Y");
                    ps.setString(2,
                            "close_originator");
                    ps.setString(3, projectId);
                    ps.setInt(4, 5);
                    sqlStr = ps.getSqlString();
                    stmt.executeUpdate(sqlStr); // No need to commit now.

                    Log.debug(sqlStr);
                }
            } else {
                if (previous.isCloseAllowedOnlyByOriginalAuthor()) {
                    if (differs == null) differs = new HashSet(2);
                    differs.add("close_originator");
                }
            }

            // Updates, inserts, renames and flag inserts are committed here, before deleteValues
            // runs on its own connection.
            commit(conn);

            if (mode == 0) {
                if (differs != null && !differs.isEmpty()) deleteValues(projectId, 5, differs);
            }

            for (int i = 0; i < category.length; i++) {
                final int kind = i + 1;

                // Names stored before minus the names still in category i: previous {a, b, c} and
                // current {a, c} leave {b} to delete.
                Set lefts = previous.keySet(kind);
                lefts.removeAll(category[i]);
                // When mode is not 0 the method returns on the first kind, so no stale names are
                // deleted; the finally block still closes the statement and checks the connection
                // back in.
                if (mode == 0) {
                    if (!lefts.isEmpty()) deleteValues(projectId, kind, lefts);
                } else return;
            }
        } catch (SQLException e) {
            checkDB(conn, e);

            final String msg = StringUtil.replace(MessageCode.get("db.save.error"),
                                                   "workflow");
            // sqlStr holds the last statement built, so the rollback message names the one being
            // run when the failure occurred.
            rollback(e, conn, sqlStr, msg);
        } finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Turns an entry into one comparable string: kind 2 is cast directly, kinds 1, 3 and 4 are
     * arrays joined by StringUtil.makeString, and any other kind, including 5, gives null.
     */
    private static String readValue(Workflow wf, String name, int kind) {
        String value = null;

        if (kind == 2) {
            value = (String)wf.get(name, kind);
        } else if (kind == 1 || kind == 3 || kind == 4) {
            value = StringUtil.makeString((String[])wf.get(name, kind));
        }

        return value;
    }

    /**
     * Deletes the rows of one kind whose names are in values, committing on its own checked-out
     * connection; every caller passes only non-empty sets.
     */
    private static void deleteValues(String projectId, int kind, Set values) throws DBException {
        Connection conn = null;
        Statement stmt = null;
        SQLProc ps = null;
        String sqlStr = null;

        try {
            conn = checkout();
            stmt = conn.createStatement();

            StringBuffer sql = new StringBuffer("DELETE FROM workflow");
            sql.append(" WHERE project = ?");
            sql.append(" AND kind = ");
            sql.append(kind);
            sql.append(" AND name IN (");
            // Writes size - 1 "?," pairs and then one closing "?", so three names give IN (?,?,?);
            // the kind is appended as a literal number rather than bound.
            for (int i = 0; i < values.size() - 1; i++) {
                sql.append('?').append(',');
            }
            sql.append('?').append(')');

            ps = SQLStringParser.make(sql.toString());
            int k = 1;

            // Parameter 1 is the project id; the names follow in the set's iteration order,
            // filling the placeholders one to one.
            ps.setString(k++, projectId);
            for (Iterator j = values.iterator(); j.hasNext();) {
                ps.setString(k++, (String)j.next());
            }
            sqlStr = ps.getSqlString();

            stmt.executeUpdate(sqlStr);
            commit(conn);

            Log.debug(sqlStr);
        } catch (SQLException e) {
            checkDB(conn, e);

            final String msg = StringUtil.replace(MessageCode.get("db.delete.error"),
                                                   "workflow");
            rollback(e, conn, sqlStr, msg);
        } finally {
            close(stmt);
            checkin(conn);
        }
    }

    /**
     * Hands the named statement workflow_delete_project, the project id and the caller's
     * connection to CommonEntity instead of checking out a pooled one.
     */
    protected static void deleteProject(Connection conn, String id) throws DBException, SQLException {
        CommonEntity.deleteProject(conn, "workflow_delete_project", id);
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, so applying the
     * method twice returns the input.
     */
    private static String decodeText(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int j = 0;

        // The first character is decoded before the length is checked.
        do {
            int key;
            switch (j % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 81;
            }
            chars[j] = (char)(chars[j] ^ key);
            j++;
        } while (j < length);

        return new String(chars);
    }
}
