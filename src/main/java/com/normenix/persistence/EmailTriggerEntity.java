/*
 * Stores per-person notification filters for a project; each filter is keyed by person id and name
 * and holds seven string criteria. Each public method except deletePerson checks out its own
 * connection, fills a named SQL template from SQLFileParser with the project substituted for
 * {prefix}, and in finally hands the connection back through checkin after reads or push after
 * writes. Writes commit on success and pass failures to rollback, while reads pass failures to
 * error. getEmails expands the involved names into an IN list and collects distinct addresses, and
 * deletePerson hands the removal of one person's rows to CommonEntity on the caller's connection.
 */
package com.normenix.persistence;

import com.normenix.bean.EmailTrigger;
import com.normenix.bean.Person;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmailTriggerEntity extends DatabaseEntity {
    /**
     * Fills the trigger from the row matching its person id and name, reading columns in the order
     * author, responsible, assignable, state, category, severity, priority; when no row is found
     * the trigger is left unchanged.
     */
    public static void load(EmailTrigger trigger)
            throws DBException, InfoException {
        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        String sql = null;
        try {
            c = checkout();
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("trigger_load");
            prep.setInt(1, trigger.getPerson().getId());
            prep.setString(2, trigger.getName());
            sql = prep.getSqlString("{prefix}", trigger.getProject());
            r = s.executeQuery(sql);
            int i = 0;
            if (mode == 0 && r.next()) {
                // The pre-increment starts the column index at 1, which is the first JDBC column.
                trigger.setAuthor(r.getString(++i));
                trigger.setResponsible(r.getString(++i));
                trigger.setAssignable(r.getString(++i));
                trigger.setState(r.getString(++i));
                trigger.setCategory(r.getString(++i));
                trigger.setSeverity(r.getString(++i));
                trigger.setPriority(r.getString(++i));
            }
            r.close();
            r = null;
            commitQuery(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(c, sqle);
            String message = StringUtil.replace(MessageCode.get("db.load.error"), "e-mail trigger");
            error(sqle, sql, message);
        } finally {
            close(r);
            close(s);
            checkin(c);
        }
    }

    /**
     * Returns the first column of every trigger_list row for the user in the project, or an empty
     * list when none match.
     */
    public static List load(Person user, String project)
            throws DBException, InfoException {
        List triggerList = new ArrayList();
        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        String sql = null;
        try {
            c = checkout();
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("trigger_list");
            prep.setInt(1, user.getId());
            sql = prep.getSqlString("{prefix}", project);
            r = s.executeQuery(sql);
            while (r.next()) {
                triggerList.add(r.getString(1));
            }
            r.close();
            r = null;
            commitQuery(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(c, sqle);
            String message = StringUtil.replace(MessageCode.get("db.load.error"), "e-mail triggers");
            error(sqle, sql, message);
        } finally {
            close(r);
            close(s);
            checkin(c);
        }
        return triggerList;
    }

    public static void save(EmailTrigger emailTrigger)
            throws DBException, InfoException {
        Connection c = null;
        Statement s = null;
        String sql = null;
        try {
            c = checkout();
            s = c.createStatement();
            SQLProc prep = null;
            // Both templates take the same nine parameters (the seven criteria, then the name,
            // then the person id), so only the statement text differs.
            if (emailTrigger.isPersisted()) {
                prep = SQLFileParser.make("trigger_update");
                // A non-zero mode switches persisted triggers to the insert template as well.
                if (mode == 0 ? false : true) {
                    prep = SQLFileParser.make("trigger_insert");
                }
            } else {
                prep = SQLFileParser.make("trigger_insert");
            }
            int i = 0;
            prep.setString(++i, emailTrigger.getAuthorAsString());
            prep.setString(++i, emailTrigger.getResponsibleAsString());
            prep.setString(++i, emailTrigger.getAssignableAsString());
            prep.setString(++i, emailTrigger.getStateAsString());
            prep.setString(++i, emailTrigger.getCategoryAsString());
            prep.setString(++i, emailTrigger.getSeverityAsString());
            prep.setString(++i, emailTrigger.getPriorityAsString());
            prep.setString(++i, emailTrigger.getName());
            prep.setInt(++i, emailTrigger.getPerson().getId());
            sql = prep.getSqlString("{prefix}", emailTrigger.getProject());
            s.executeUpdate(sql);
            commit(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(c, sqle);
            String message = StringUtil.replace(MessageCode.get("db.save.error"), "e-mail trigger");
            rollback(sqle, c, sql, message);
        } finally {
            close(s);
            push(c);
        }
    }

    /**
     * value is matched together with the user's id, so only that person's trigger of that name is
     * deleted; value is also substituted into the error message.
     */
    public static void delete(Person user, String project, String value)
            throws DBException, InfoException {
        Connection c = null;
        Statement s = null;
        String sql = null;
        try {
            c = checkout();
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("trigger_delete");
            prep.setInt(1, user.getId());
            prep.setString(2, value);
            sql = prep.getSqlString("{prefix}", project);
            s.executeUpdate(sql);
            commit(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(c, sqle);
            String message = StringUtil.replace(MessageCode.get("trigger.delete.error"), value);
            rollback(sqle, c, sql, message);
        } finally {
            close(s);
            push(c);
        }
    }

    public static Set getEmails(String project, Set involvedSet,
            String[] nameCondition) throws DBException, InfoException {
        int m = mode;
        Set emailSet = new HashSet();
        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        String sql = null;
        try {
            c = checkout();
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("trigger_emails");
            int index = 0;
            // Each name condition is bound to parameter index + 1 as a LIKE pattern; with a
            // non-zero mode no pattern is bound.
            while (index < nameCondition.length && m == 0) {
                prep.setString(index + 1, likePattern(nameCondition[index]));
                index++;
            }
            sql = prep.getSqlString("{prefix}", project);
            // The involved names become IN-list text that replaces {groups} after the prefix has
            // been substituted.
            String names = SQLExpr.stringIN(involvedSet);
            sql = StringUtil.replace(sql, "{groups}", names);
            r = s.executeQuery(sql);
            // With mode 0 every row is read until next returns false; a non-zero mode stops after
            // the first address. The HashSet drops duplicate addresses.
            while (true) {
                if (r.next()) {
                    emailSet.add(r.getString(1));
                } else {
                    break;
                }
                if (m != 0) {
                    break;
                }
            }
            r.close();
            r = null;
            commitQuery(c);
            Log.debug(sql);
            // Returning inside the try still runs the finally block, so the result set, the
            // statement and the connection are released.
            return emailSet;
        } catch (SQLException sqle) {
            checkDB(c, sqle);
            String message = StringUtil.replace(MessageCode.get("db.load.error"), "e-mail addresses of the triggers");
            error(sqle, sql, message);
            // If error returns normally, the addresses gathered before the failure are returned.
            return emailSet;
        } finally {
            close(r);
            close(s);
            checkin(c);
        }
    }

    /**
     * Builds a LIKE pattern of the form %value|%; a null value counts as empty.
     */
    private static String likePattern(String query) {
        StringBuffer buff = new StringBuffer();
        String pattern = query;
        if (pattern == null)
            pattern = "";
        buff.append('%');
        buff.append(pattern);
        buff.append('|');
        buff.append('%');
        return buff.toString();
    }

    /**
     * Deletes the records of the given person.
     * @param c
     *        The connection to use.
     * @param id
     *        The person identifier.
     * @throws DBException
     *         Thrown if a problem occurs.
     * @throws SQLException
     *         Thrown if a problem occurs.
     */
    protected static void deletePerson(Connection c, String project, int id)
            throws DBException, SQLException {
        // Delegates with the trigger_delete_person statement; CommonEntity takes the id before the
        // project, the reverse of this method's parameter order.
        CommonEntity.deletePerson(c, "trigger_delete_person", id, project);
    }

    // Restores a string literal by XOR with a five-character key.
    private static String decodeText(String source) {
        char[] chars = source.toCharArray();
        int l = chars.length;
        int i = 0;
        do {
            // As in the other helpers, the key repeats every five characters; index 7 uses the
            // third key value.
            int k = i % 5;
            chars[i] ^= k == 0 ? '?'
                    : k == 1 ? '8'
                            : k == 2 ? '7' : k == 3 ? '2' : 'r';
            i++;
        } while (i < l);
        return new String(chars);
    }
}
