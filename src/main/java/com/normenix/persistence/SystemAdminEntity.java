/*
 * Loads the project list into a SystemAdmin. It takes a connection from the DatabaseEntity pool
 * and runs the statement named "project_names", adding each row's first two columns as a project.
 * The query is committed before the connection is returned, and on a SQL failure checkDB and error
 * are given the connection, the exception and the query text. The finally block always closes the
 * result set and statement and checks the connection back in.
 */
package com.normenix.persistence;

import com.normenix.bean.SystemAdmin;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SystemAdminEntity extends DatabaseEntity {

  public static void load( SystemAdmin sa ) throws DBException {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;

    String sql = null;
    try {
      conn = checkout();
      sql = SQLFileParser.make( "project_names" ).getSqlString();
      stmt = conn.createStatement();
      rs = stmt.executeQuery( sql );

      while( rs.next() ) {
        sa.addProject( rs.getString( 1 ), rs.getString( 2 ) );
      }
      rs.close();
      // The set is nulled after its explicit close, so the finally block gets null rather than the
      // already-closed set.
      rs = null;

      commitQuery( conn );
      Log.debug( sql );
    }
    catch( SQLException e ) {
      checkDB( conn, e );
      // The load-error message gets "projects" through StringUtil.replace.
      error( e, sql, StringUtil.replace( MessageCode.get( "db.load.error" ),
          "projects" ) );
    }
    finally {
      close( rs );
      close( stmt );
      checkin( conn );
    }
  }
  private static String decodeString( String encoded ) {
    char[] decoded = encoded.toCharArray();
    for( int i = 0; i < decoded.length; i++ ) {
      int key = 0;
      switch( i % 5 ) {
        case 0:
          key = 68;
          break;
        case 1:
          key = 38;
          break;
        case 2:
          key = 37;
          break;
        case 3:
          key = 61;
          break;
        default:
          key = 45;
      }
      decoded[ i ] = (char) ( decoded[ i ] ^ key );
    }
    return new String( decoded );
  }

}
