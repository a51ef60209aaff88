/*
 * Loads and saves a project's assignment and escalation entries, which share one table and are
 * told apart by the hours column. save(Assignment) writes null hours and save(Escalation) writes a
 * number; each load keeps or skips rows depending on whether hours reads as zero. Every public
 * method checks a connection out, builds SQL from a named statement through SQLFileParser and runs
 * it on a plain Statement. It then commits, or passes an SQLException to checkDB and then error or
 * rollback, and always closes the statement and checks the connection back in. A save replaces one
 * kind of row for the project: it deletes those rows first, then inserts one row per item, and
 * commits once at the end.
 */
package com.normenix.persistence;

import com.normenix.bean.Assignment;
import com.normenix.bean.Escalation;
import com.normenix.bean.FieldID;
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

public class AssignmentEntity extends DatabaseEntity {

    public static void load(Assignment a)
            throws DBException {
        // A null assignment, or one without a project, is ignored and nothing is read.
        if ((a == null) || (a.getProject() == null)) {
            return;
        }
        String projId = a.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            // assignment_load takes the project id as its only parameter. Its columns are read by
            // position: nick, first field id and code, second field id and code, then hours.
            SQLProc sqlProc = SQLFileParser.make("assignment_load");
            sqlProc.setString(1, projId);
            sql = sqlProc.getSqlString();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                String nick = rset.getString(1);
                int fieldId = rset.getInt(2);
                String fieldCode = getTrimmed(rset.getString(3));
                int field2Id = rset.getInt(4);
                String field2Code = getTrimmed(rset.getString(5));
                int hours = rset.getInt(6);
                // getInt returns 0 for SQL NULL, so rows written by save(Assignment) with null
                // hours are kept here. Rows with a nonzero hours value belong to the escalation
                // load and are skipped.
                if (hours != 0) {
                    continue;
                }
                // The field names are set again on every usable row, so the last row decides them:
                // a row with codes A and null clears field2Name even if an earlier row had both
                // codes. Rows where both codes are null are dropped.
                if ((fieldCode != null) && (field2Code != null)) {
                    a.setFieldName(FieldID.getName(fieldId));
                    a.setField2Name(FieldID.getName(field2Id));
                    a.put(fieldCode, field2Code, nick);
                }
                else if ((fieldCode != null) && (field2Code == null)) {
                    a.setFieldName(FieldID.getName(fieldId));
                    a.setField2Name(null);
                    a.put(fieldCode, nick);
                }
                else if ((fieldCode == null) && (field2Code != null)) {
                    a.setFieldName(null);
                    a.setField2Name(FieldID.getName(field2Id));
                    // With only the second code present, the entry goes through the single-code
                    // put, the same one a lone first code uses, and fieldName is cleared.
                    a.put(field2Code, nick);
                }
            }
            // rset is nulled after closing so finally does not close it again; the finally call
            // covers only the exception path.
            rset.close();
            rset = null;
            
            commitQuery(conn); 
            Log.debug(sql);
        }
        catch (SQLException sqle) {
            // checkDB gets the connection and exception first. error then gets the failing SQL
            // text and the db.load.error message with "assignment" filled in by
            // StringUtil.replace.
            checkDB(conn, sqle);
            error(sqle, sql, StringUtil.replace(MessageCode.get("db.load.error"), "assignment"));
        }
        finally {
            close(rset);
            close(stmt);
            checkin(conn);
        }
    }
    
    /**
     * Mirrors load(Assignment), but keeps only rows whose hours read as nonzero and passes hours
     * into each put, so a stored hours of 0 or null never reaches the Escalation.
     */
    public static void load(Escalation e)
            throws DBException {
        if ((e == null) || (e.getProject() == null)) {
            return;
        }
        String projId = e.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc sqlProc = SQLFileParser.make("escalation_load");
            sqlProc.setString(1, projId);
            sql = sqlProc.getSqlString();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                String nick = rset.getString(1);
                int fieldId = rset.getInt(2);
                String fieldCode = getTrimmed(rset.getString(3));
                int field2Id = rset.getInt(4);
                String field2Code = getTrimmed(rset.getString(5));
                int hours = rset.getInt(6);
                if (hours == 0) {
                    continue;
                }
                // Example: a row with codes A and B and hours 8 sets both field names and calls
                // put(A, B, 8, nick).
                if ((fieldCode != null) && (field2Code != null)) {
                    e.setFieldName(FieldID.getName(fieldId));
                    e.setField2Name(FieldID.getName(field2Id));
                    e.put(fieldCode, field2Code, hours, nick);
                }
                else if ((fieldCode != null) && (field2Code == null)) {
                    e.setFieldName(FieldID.getName(fieldId));
                    e.setField2Name(null);
                    e.put(fieldCode, hours, nick);
                }
                else if ((fieldCode == null) && (field2Code != null)) {
                    e.setFieldName(null);
                    e.setField2Name(FieldID.getName(field2Id));
                    e.put(field2Code, hours, nick);
                }
            }
            rset.close();
            rset = null;
            
            commitQuery(conn); 
            Log.debug(sql);

        }
        catch (SQLException sqle) {
            checkDB(conn, sqle);
            error(sqle, sql, StringUtil
                    .replace(MessageCode.get("db.load.error"), "escalation"));
        }
        finally {
            close(rset);
            close(stmt);
            checkin(conn);
        }
    }

    public static void save(Assignment a)
            throws DBException {
        if ((a == null) || (a.getProject() == null)) {
            return;
        }
        String projId = a.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc sproc = SQLFileParser.make("assignment_delete");
            sproc.setString(1, projId);
            sql = sproc.getSqlString();
            // The suffix is appended to the assignment_delete text, so only this project's
            // null-hours rows are removed, and rows saved by save(Escalation) stay in place.
            sql += " AND hours IS NULL";
            stmt.executeUpdate(sql);
            Log.debug(sql);

            SQLProc stmtAsignProc = SQLFileParser.make("assignment_insert");
            String fieldName = a.getFieldName();
            String field2Name = a.getField2Name();
            // 0 is the id used when the assignment has no field name; FieldID.getId turns a name
            // back into the id that load turned into a name.
            int fieldId = 0;
            int field2Id = 0;
            if (fieldName != null) {
                fieldId = FieldID.getId(fieldName);
            }
            if (field2Name != null) {
                field2Id = FieldID.getId(field2Name);
            }
            String fieldCode = null;
            String field2Code = null;
            String username = null;
            for (Iterator it = a.iterator(); it.hasNext();) {
                Object obj = it.next();
                // Each item is cast to a String array and read in order as fieldCode, field2Code,
                // username.
                String[] item = (String[]) obj;
                fieldCode = item[0];
                field2Code = item[1];
                username = item[2];
                // assignment_insert parameters: 1 username, 2 first field id, 3 first code, 4
                // second field id, 5 second code, 6 hours, 7 project id. One SQLProc is reused for
                // all items, and each setter overwrites the previous row's value.
                stmtAsignProc.setString(1, username);
                // A field id is written only when the row has that code, otherwise the id is set
                // to null. A row with codes A and null therefore gets fieldId, A, null, null.
                if (fieldCode != null) {
                    stmtAsignProc.setInt(2, fieldId);
                }
                else {
                    stmtAsignProc.setNull(2);
                }
                stmtAsignProc.setString(3, fieldCode);
                if (field2Code != null) {
                    stmtAsignProc.setInt(4, field2Id);
                }
                else {
                    stmtAsignProc.setNull(4);
                }
                stmtAsignProc.setString(5, field2Code);
                // Hours is always null for assignments, which keeps these rows out of the
                // escalation load.
                stmtAsignProc.setNull(6);
                stmtAsignProc.setString(7, projId);
                sql = stmtAsignProc.getSqlString();
                stmt.executeUpdate(sql);
                Log.debug(sql);
            }
            // The delete and all inserts commit together. On an SQLException, rollback receives
            // the connection and the last SQL text tried.
            commit(conn);
        }
        catch (SQLException sqle) {
            checkDB(conn, sqle);
            rollback(sqle, conn, sql, StringUtil
                    .replace(MessageCode.get("db.save.error"), "assignment"));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }
    
    /**
     * Same replace-all sequence as save(Assignment), but it deletes the project's rows with
     * non-null hours and writes each item's hours.
     */
    public static void save(Escalation e)
        throws DBException {
        if ((e == null) || (e.getProject() == null)) {
            return;
        }
        String projId = e.getProject().getId();

        Connection conn = null;
        Statement stmt = null;
        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc sproc = SQLFileParser.make("assignment_delete");
            sproc.setString(1, projId);
            sql = sproc.getSqlString();
            sql += " AND hours IS NOT NULL";
            stmt.executeUpdate(sql);
            Log.debug(sql);

            SQLProc stmtAsignProc = SQLFileParser.make("assignment_insert");
            String fieldName = e.getFieldName();
            String field2Name = e.getField2Name();
            int fieldId = 0;
            int field2Id = 0;
            if (fieldName != null) {
                fieldId = FieldID.getId(fieldName);
            }
            if (field2Name != null) {
                field2Id = FieldID.getId(field2Name);
            }
            String fieldCode = null;
            String field2Code = null;
            String username = null;
            String hours = null;
            for (Iterator it = e.iterator(); it.hasNext();) {
                Object obj = it.next();
                // Escalation items carry four strings: fieldCode, field2Code, hours, username.
                String[] item = (String[]) obj;
                fieldCode = item[0];
                field2Code = item[1];
                hours = item[2];
                username = item[3];
                stmtAsignProc.setString(1, username);
                if (fieldCode != null) {
                    stmtAsignProc.setInt(2, fieldId);
                }
                else {
                    stmtAsignProc.setNull(2);
                }
                stmtAsignProc.setString(3, fieldCode);
                if (field2Code != null) {
                    stmtAsignProc.setInt(4, field2Id);
                }
                else {
                    stmtAsignProc.setNull(4);
                }
                stmtAsignProc.setString(5, field2Code);
                // A null or non-numeric hours string throws NumberFormatException. The
                // SQLException handler does not catch it, so finally returns the connection
                // without a commit or rollback call.
                stmtAsignProc.setInt(6, Integer.parseInt(hours));
                stmtAsignProc.setString(7, projId);
                sql = stmtAsignProc.getSqlString();
                stmt.executeUpdate(sql);
                Log.debug(sql);
            }
            commit(conn);
        }
        catch (SQLException sqle) {
            checkDB(conn, sqle);
            rollback(sqle, conn, sql, StringUtil
                    .replace(MessageCode.get("db.save.error"), "escalation"));
        }
        finally {
            close(stmt);
            checkin(conn);
        }
    }    

    /**
     * Removes all of the project's rows through assignment_delete_project on the caller's
     * connection, so the caller owns that connection and its transaction. A null project id does
     * nothing.
     */
    protected static void deleteProject(Connection conn, String projId)
            throws DBException, SQLException {
        CommonEntity.deleteProject(conn, "assignment_delete_project", projId);
    }

    /**
     * Returns null for a null username; otherwise it returns the distinct first-column values of
     * assignment_projects for that user, or an empty set if none match.
     */
    protected static Set getPersonProject(String username)
            throws DBException {
        if (username == null) {
            return null;
        }
        Set set = new HashSet();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;

        String sql = null;
        try {
            conn = checkout();
            stmt = conn.createStatement();

            SQLProc stmtProj = SQLFileParser.make("assignment_projects");
            stmtProj.setString(1, username);
            sql = stmtProj.getSqlString();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                set.add(rset.getString(1));
            }
            rset.close();
            rset = null;
            
            commitQuery(conn);
            Log.debug(sql);
        }
        catch (SQLException sqle) {
            checkDB(conn, sqle);
            // Unlike the load methods, no message is passed to error; if error returns, the set
            // built so far is returned.
            error(sqle, sql, null);
        }
        finally {
            close(rset);
            close(stmt);
            checkin(conn);
        }
        return set;
    }
    
    // XOR-decodes an obfuscated string literal
    private static String decodeString(String xorStr) {
        char c[] = xorStr.toCharArray();
        int cb = 0;
        do {
            c[cb] ^= "TJF(J".charAt(cb % 5);
            cb++;
        } while (cb < c.length);
        return new String(c);
    }
}
