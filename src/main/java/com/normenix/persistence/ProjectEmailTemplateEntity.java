/*
 * Reads, writes and removes a project's e-mail templates through named SQL statements from
 * SQLFileParser, each bound by position and run as literal SQL on a checked-out connection. load
 * fills a Project with one template per returned row and marks each one as coming from the
 * database, which makes a later save pick the update statement instead of the insert. save and
 * delete commit their single statement and roll back on SQLException, while deleteProject works
 * inside a connection the caller already holds.
 */
package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.bean.ProjectEmailTemplate;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ProjectEmailTemplateEntity extends DatabaseEntity {

    public static void load( Project project ) throws DBException {
        String projectId = project.getId();
        // No query runs without a usable project id: an empty id always returns early, and a null
        // id returns early when mode is 0.
        if ( mode == 0 && projectId == null ) {
            return;
        }
        if ( projectId.length() == 0 ) {
            return;
        }
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc sqlProc = SQLFileParser.make( "template_load" );
            sqlProc.setString( 1, projectId );
            sql = sqlProc.getSqlString();
            rs = statement.executeQuery( sql );
            Log.debug( sql );
            // Each row becomes a template handed to the project through setEmailTemplate; column 4
            // is the usage number that delete later keys on.
            while ( rs.next() ) {
                ProjectEmailTemplate et = new ProjectEmailTemplate( project, rs.getString( 1 ), rs.getString( 2 ) );
                int attachment = rs.getInt( 3 );
                // Column 3 can only turn the flag on: a flag the constructor already set stays
                // true, otherwise 1 gives true and any other value false.
                if ( !et.getAttachmentFlag() ) {
                    et.setAttachmentFlag( attachment == 1 );
                }
                et.setUsage( rs.getInt( 4 ) );
                et.setFromDb( true );
                project.setEmailTemplate( et );
            }
            // Closing and clearing the set here means finally hands close a null instead of the
            // already closed result set.
            rs.close();
            rs = null;
            commitQuery( connection );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            error( se, sql, StringUtil.replace( MessageCode.get( "template.load.error" ), projectId ) );
        } finally {
            close( rs );
            close( statement );
            checkin( connection );
        }
    }

    /**
     * Binds subject, body, the attachment flag as 1 or 0, usage and project id in that order, so
     * the insert and update statements must both declare their placeholders in this order; a
     * template without a project is not saved.
     */
    public static void save( ProjectEmailTemplate et ) throws DBException {
        Project project = et.getProject();
        if ( project == null ) {
            return;
        }
        String projectId = project.getId();
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc sqlProc = SQLFileParser.make( et.isFromDb() ? "template_update" : "template_insert" );
            int col = 1;
            sqlProc.setString( col ++, et.getSubject() );
            sqlProc.setString( col ++, et.getBody() );
            sqlProc.setInt( col ++, et.getAttachmentFlag() ? 1 : 0 );
            sqlProc.setInt( col ++, et.getUsage() );
            sqlProc.setString( col ++, projectId );
            sql = sqlProc.getSqlString();
            statement.executeUpdate( sql );
            // After a successful statement the template counts as stored, so saving the same
            // object again updates rather than inserts.
            et.setFromDb( true );
            commit( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            rollback( se, connection, sql, StringUtil.replace( MessageCode.get( "template.save.error" ), projectId ) );
        } finally {
            close( statement );
            checkin( connection );
        }
    }

    /**
     * Removes the row matching the template's usage and project id; a template with no project is
     * ignored.
     */
    public static void delete( ProjectEmailTemplate et ) throws DBException {
        Project project = et.getProject();
        if ( project == null ) {
            return;
        }
        String projectId = project.getId();
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc sqlProc = SQLFileParser.make( "template_delete" );
            int col = 1;
            sqlProc.setInt( col ++, et.getUsage() );
            sqlProc.setString( col ++, projectId );
            sql = sqlProc.getSqlString();
            statement.executeUpdate( sql );
            commit( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            // The message gets the project id and, in the {1} slot, acknowledgement when usage is
            // 1 or notification otherwise, so usage 2 yields notification.
            rollback( se, connection, sql, StringUtil.replace( StringUtil.replace( MessageCode.get( "template.delete.error" ), projectId ), "{1}", et.getUsage() == 1 ? "acknowledgement" : "notification" ) );
        } finally {
            close( statement );
            checkin( connection );
        }
    }

    /**
     * Runs on the caller's connection without checking out, committing or returning it, so it
     * joins the caller's transaction and lets SQLException propagate.
     */
    protected static void deleteProject( Connection connection, String projectId ) throws DBException, SQLException {
        CommonEntity.deleteProject( connection, "template_delete_project", projectId );
    }

    // Decodes a string constant with a rotating five-value XOR key.
    private static String decodeString( String s ) {
        char[] cc = s.toCharArray();
        int d = cc.length;
        int i = 0;
        do {
            cc[i] = (char)( cc[i] ^ ( 0 == i % 5 ? 29 : 1 == i % 5 ? 36 : 2 == i % 5 ? 115 : 3 == i % 5 ? 124 : 52 ) );
            i ++;
        } while ( i < d );
        return new String( cc );
    }

}
