/*
 * Persists reminder definitions keyed by project id and reminder name, and keeps per-issue
 * reminder times in a table whose name is built by replacing {prefix} with the project id. load
 * and loadAll share loadFields, which reads a fixed column layout starting after a given column,
 * and save binds the same fields in the same order followed by name and project. setTimestamp and
 * getTimestamp both first run remind_load to find which issue numbers already have a time for the
 * reminder. Methods that open their own connection get it from checkout and hand it back in
 * finally, through checkin or, in save and the two-argument delete, push.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.Reminder;
import com.normenix.bean.ReminderEmailTemplate;
import com.normenix.mail.EmailTemplate;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ReminderEntity extends DatabaseEntity {

    /**
     * Only the first matching row is used; when none matches the reminder keeps the values it
     * already had. col starts at 0 so loadFields reads from column 1.
     */
    public static void load( Reminder reminder ) throws DBException, InfoException {
        int col = 0;
        String projectId = reminder.getProject();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc sqlProc = SQLFileParser.make( "reminder_load" );
            sqlProc.setString( 1, projectId );
            sqlProc.setString( 2, reminder.getName() );
            sql = sqlProc.getSqlString();
            rs = statement.executeQuery( sql );
            if ( rs.next() ) {
                loadFields( reminder, rs, col );
            }
            rs.close();
            rs = null;
            commitQuery( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            error( se, sql, StringUtil.replace( MessageCode.get( "db.load.error" ), "reminder" ) );
        } finally {
            close( rs );
            close( statement );
            checkin( connection );
        }
    }

    /**
     * col is the last column already consumed and every read pre-increments it, so from load (col
     * 0) repeat interval is column 1, priority 11, actions 12, subject 13 and body 14, while
     * loadAll passes 2 and shifts all of these by two.
     */
    private static void loadFields( Reminder reminder, ResultSet rs, int col ) throws SQLException {
        reminder.setRepeatInterval( rs.getInt( ++ col ) );
        reminder.setRepeatHolidayFlag( rs.getInt( ++ col ) );
        reminder.setSdt( rs.getString( ++ col ) );
        reminder.setCdt( rs.getString( ++ col ) );
        reminder.setCdm( rs.getString( ++ col ) );
        reminder.setAuthor( rs.getString( ++ col ) );
        reminder.setResponsible( rs.getString( ++ col ) );
        reminder.setState( rs.getString( ++ col ) );
        reminder.setCategory( rs.getString( ++ col ) );
        reminder.setSeverity( rs.getString( ++ col ) );
        reminder.setPriority( rs.getString( ++ col ) );
        String action = rs.getString( ++ col );
        // Actions are stored as one semicolon-joined string, the form save writes; a null or blank
        // value leaves the reminder's actions untouched.
        if ( action != null && action.trim().length() != 0 ) {
            reminder.setActions( StringUtil.makeList( action, ";" ) );
        }
        // A result set without the subject and body columns throws here; the exception is only
        // logged in debug mode, so the fields read above still stand and no template is set.
        try {
            String subject = rs.getString( ++ col );
            String body = rs.getString( ++ col );
            // A template is built when either text is non-empty, using the project's e-mail
            // address from Project.getInstance; both null, as save writes for a default template,
            // leaves the reminder without one.
            if (( subject != null && subject.length() != 0 ) || ( body != null && body.length() != 0 )) {
                Project project = Project.getInstance( reminder.getProject() );
                reminder.setEmailTemplate( new ReminderEmailTemplate( project.getEmailAddress(), subject, body ) );
            }
        } catch ( SQLException se ) {
            if ( Log.doDebug() ) {
                Log.debug( new StringBuffer().append( se.toString() ).append( " (the reminder has no subject and body columns)" ).toString() );
            }
        }
    }

    /**
     * Returns an empty array when no rows come back. Each row starts with project and name, which
     * construct the reminder, and then carries the same layout loadFields reads.
     */
    public static Reminder[] loadAll() throws DBException, InfoException {
        ArrayList list = new ArrayList();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            sql = SQLFileParser.make( "reminder_list" ).getSqlString();
            rs = statement.executeQuery( sql );
            while ( rs.next() ) {
                int col = 0;
                String project = rs.getString( ++ col );
                String name = rs.getString( ++ col );
                Reminder reminder = new Reminder( project, name );
                loadFields( reminder, rs, col );
                list.add( reminder );
            }
            rs.close();
            rs = null;
            commitQuery( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            error( se, sql, StringUtil.replace( MessageCode.get( "db.load.error" ), "reminders" ) );
        } finally {
            close( rs );
            close( statement );
            checkin( connection );
        }
        return (Reminder[])list.toArray( new Reminder[0] );
    }

    public static void save( Reminder reminder ) throws DBException, InfoException {
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            // isPersisted chooses between the update and insert statements, which take the same 16
            // placeholders: 14 fields in loadFields order, then name and project.
            SQLProc sqlProc = reminder.isPersisted() ? SQLFileParser.make( "reminder_update" ) : SQLFileParser.make( "reminder_insert" );
            int col = 0;
            sqlProc.setInt( ++ col, reminder.getRepeatInterval() );
            sqlProc.setInt( ++ col, reminder.getRepeatHolidayFlag() );
            sqlProc.setString( ++ col, reminder.getSdt() );
            sqlProc.setString( ++ col, reminder.getCdt() );
            sqlProc.setString( ++ col, reminder.getCdm() );
            sqlProc.setString( ++ col, reminder.getAuthorAsString() );
            sqlProc.setString( ++ col, reminder.getResponsibleAsString() );
            sqlProc.setString( ++ col, reminder.getStateAsString() );
            sqlProc.setString( ++ col, reminder.getCategoryAsString() );
            sqlProc.setString( ++ col, reminder.getSeverityAsString() );
            sqlProc.setString( ++ col, reminder.getPriorityAsString() );
            // Actions are joined with ';', the separator loadFields splits on.
            sqlProc.setString( ++ col, StringUtil.makeString( reminder.getActions(), ';' ) );
            EmailTemplate emailTemplate = reminder.getEmailTemplate();
            // A missing or default template is stored as null subject and body, so a reload does
            // not turn the default into a custom template.
            if ( emailTemplate == null || emailTemplate.isDefault() ) {
                sqlProc.setString( ++ col, null );
                sqlProc.setString( ++ col, null );
            } else {
                sqlProc.setString( ++ col, emailTemplate.getSubject() );
                sqlProc.setString( ++ col, emailTemplate.getBody() );
            }
            sqlProc.setString( ++ col, reminder.getName() );
            sqlProc.setString( ++ col, reminder.getProject() );
            sql = sqlProc.getSqlString();
            statement.executeUpdate( sql );
            commit( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            rollback( se, connection, sql, StringUtil.replace( MessageCode.get( "db.save.error" ), "reminder" ) );
        } finally {
            close( statement );
            push( connection );
        }
    }

    /**
     * Records the current time for each issue number in seqs for this reminder: numbers that
     * already have a row get their time updated, the others get new rows. seqs must hold Integer
     * values and is changed in place, ending with only the numbers that were inserted.
     */
    public static void setTimestamp( Reminder reminder, Set seqs ) throws DBException, InfoException {
        // A null set returns early only when mode is 0; an empty set always returns without
        // touching the database.
        if ( mode == 0 && seqs == null ) {
            return;
        }
        if ( seqs.isEmpty() ) {
            return;
        }
        String projectId = reminder.getProject();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            connection = checkout();
            SQLProc sqlProc = SQLFileParser.make( "remind_load" );
            sqlProc.setString( 1, reminder.getName() );
            // The table prefix is replaced by the project id, and SQLExpr expands {id} into a
            // condition on issue_id covering the numbers in seqs.
            sql = sqlProc.getSqlString( "{prefix}", projectId );
            sql = new SQLExpr( "issue_id" ).make( sql, "{id}", seqs );
            statement = connection.createStatement();
            rs = statement.executeQuery( sql );
            Log.debug( sql );
            // Seqs returned by the query are updated in one statement, the remaining ones one by one.
            Set applied = null;
            while ( rs.next() ) {
                Integer seq = new Integer( rs.getInt( 1 ) );
                if ( applied == null ) {
                    applied = new HashSet();
                }
                applied.add( seq );
                // Removing each found number leaves seqs holding only those with no row yet; for
                // seqs {3, 5, 8} with rows for 3 and 8, one update covers {3, 8} and 5 is
                // inserted.
                seqs.remove( seq );
            }
            rs.close();
            rs = null;
            // One time is taken for the whole call, so updated and inserted rows carry the same
            // timestamp.
            long currentDate = System.currentTimeMillis();
            if ( applied != null && !applied.isEmpty() ) {
                SQLProc sqlProcApplied = SQLFileParser.make( "remind_update" );
                sqlProcApplied.setTimestamp( 1, new Timestamp( currentDate ) );
                sqlProcApplied.setString( 2, reminder.getName() );
                sql = sqlProcApplied.getSqlString( "{prefix}", projectId );
                sql = new SQLExpr( "issue_id" ).make( sql, "{id}", applied );
                statement.executeUpdate( sql );
                Log.debug( sql );
            }
            if ( !seqs.isEmpty() )
                for ( Iterator iter = seqs.iterator(); iter.hasNext(); ) {
                    Integer seq = (Integer)iter.next();
                    // A fresh statement definition is made per number because each binds its own
                    // values.
                    SQLProc sqlProcNotApplied = SQLFileParser.make( "remind_insert" );
                    sqlProcNotApplied.setTimestamp( 1, new Timestamp( currentDate ) );
                    sqlProcNotApplied.setInt( 2, seq.intValue() );
                    sqlProcNotApplied.setString( 3, reminder.getName() );
                    sql = sqlProcNotApplied.getSqlString( "{prefix}", projectId );
                    statement.executeUpdate( sql );
                    Log.debug( sql );
                }
            // A single commit covers the update and all inserts; an SQLException at any step goes
            // to rollback instead.
            commit( connection );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            rollback( se, connection, sql, StringUtil.replace( MessageCode.get( "db.save.error" ), "reminder times" ) );
        } finally {
            close( rs );
            close( statement );
            checkin( connection );
        }
    }

    /**
     * Returns a map from issue number to the reminder's recorded Timestamp. The result is null for
     * a null or empty seqs and also when no row matches, since the map is only created on the
     * first row; numbers missing from the map have no recorded time, and seqs itself is not
     * modified.
     */
    public static Map getTimestamp( Reminder reminder, Set seqs ) throws DBException, InfoException {
        if ( seqs == null || seqs.isEmpty() ) {
            return null;
        }
        String projectId = reminder.getProject();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        Map timestampMap = null;
        try {
            connection = checkout();
            SQLProc sqlProc = SQLFileParser.make( "remind_load" );
            sqlProc.setString( 1, reminder.getName() );
            sql = sqlProc.getSqlString( "{prefix}", projectId );
            sql = new SQLExpr( "issue_id" ).make( sql, "{id}", seqs );
            statement = connection.createStatement();
            rs = statement.executeQuery( sql );
            while ( rs.next() ) {
                Integer seq = new Integer( rs.getInt( 1 ) );
                if ( timestampMap == null ) {
                    timestampMap = new HashMap();
                }
                timestampMap.put( seq, rs.getTimestamp( 2 ) );
            }
            rs.close();
            rs = null;
            commitQuery( connection );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            rollback( se, connection, sql, StringUtil.replace( MessageCode.get( "db.load.error" ), "reminder times" ) );
        } finally {
            close( rs );
            close( statement );
            checkin( connection );
        }
        return timestampMap;
    }

    public static void delete( Reminder reminder ) throws DBException {
        delete( reminder.getProject(), reminder.getName() );
    }

    /**
     * Deletes the reminder definition and then all its recorded times in the prefixed table under
     * one commit, so a failure rolls back both; the error message names the reminder.
     */
    public static void delete( String projectId, String name ) throws DBException {
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc sqlProc = SQLFileParser.make( "reminder_delete" );
            sqlProc.setString( 1, projectId );
            sqlProc.setString( 2, name );
            sql = sqlProc.getSqlString();
            statement.executeUpdate( sql );
            sqlProc = SQLFileParser.make( "remind_delete" );
            sqlProc.setString( 1, name );
            sql = sqlProc.getSqlString( "{prefix}", projectId );
            statement.executeUpdate( sql );
            commit( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            rollback( se, connection, sql, StringUtil.replace( MessageCode.get( "db.delete.error" ), name ) );
        } finally {
            close( statement );
            push( connection );
        }
    }

    /**
     * Uses the caller's connection and leaves committing and returning it to the caller;
     * SQLException propagates.
     */
    protected static void deleteProject( Connection connection, String projectId ) throws DBException, SQLException {
        CommonEntity.deleteProject( connection, "reminder_delete_project", projectId );
    }

    // Decodes a string constant with a rotating five-value XOR key.
    private static String decodeString( String s ) {
        char[] cc = s.toCharArray();
        int d = cc.length;
        int i = 0;
        do {
            cc[i] = (char)( cc[i] ^ ( 0 == i % 5 ? 10 : 1 == i % 5 ? 41 : 2 == i % 5 ? 115 : 3 == i % 5 ? 38 : 46 ) );
            i ++;
        } while ( i < d );
        return new String( cc );
    }

}
