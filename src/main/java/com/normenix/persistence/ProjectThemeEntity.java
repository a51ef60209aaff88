/*
 * Writes a project's theme, its logo and CSS values, with the single project_theme statement,
 * committing on success and rolling back with a theme error message on SQLException.
 */
package com.normenix.persistence;

import com.normenix.bean.ProjectTheme;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ProjectThemeEntity extends DatabaseEntity {

    /**
     * Binds logo, css and the project id in that order; the project id comes straight from the
     * theme as a string and goes into the statement with no empty or null check.
     */
    public static void save( ProjectTheme theme ) throws DBException {
        String projectId = theme.getProject();
        Connection connection = null;
        Statement statement = null;
        String sql = null;
        try {
            connection = checkout();
            statement = connection.createStatement();
            SQLProc sqlProc = SQLFileParser.make( "project_theme" );
            int col = 1;
            sqlProc.setString( col ++, theme.getLogo() );
            sqlProc.setString( col ++, theme.getCss() );
            sqlProc.setString( col ++, projectId );
            sql = sqlProc.getSqlString();
            statement.executeUpdate( sql );
            // The connection is committed only after the update succeeds; finally closes the
            // statement and checks the connection back in on every path.
            commit( connection );
            Log.debug( sql );
        } catch ( SQLException se ) {
            checkDB( connection, se );
            rollback( se, connection, sql, StringUtil.replace( MessageCode.get( "theme.save.error" ), projectId ) );
        } finally {
            close( statement );
            checkin( connection );
        }
    }

    // Decodes a string constant with a rotating five-value XOR key.
    private static String decodeString( String s ) {
        char[] cc = s.toCharArray();
        int d = cc.length;
        int i = 0;
        do {
            cc[i] = (char)( cc[i] ^ ( 0 == i % 5 ? 101 : 1 == i % 5 ? 77 : 2 == i % 5 ? 127 : 3 == i % 5 ? 25 : 125 ) );
            i ++;
        } while ( i < d );
        return new String( cc );
    }

}
