/*
 * A single instance is built when the class loads, and it opens one database connection from the
 * "connection" properties. The instance also keeps the "file" and "project" values, and the static
 * getters read all three from it. If the driver cannot be loaded or the connection fails, the
 * error is logged and the connection stays null.
 */
package com.normenix.persistence;

import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class SingleConnection {

  // Singleton holding one database connection configured from a
  // properties file.

  private Connection connection;
  private String filePath;
  private String projectId;

  private static SingleConnection INSTANCE = new SingleConnection();

  public static Connection getConnection() {
    return INSTANCE.connection;
  }

  public static String getFilePath() {
    return INSTANCE.filePath;
  }

  public static String getProjectId() {
    return INSTANCE.projectId;
  }

  public static void closeConnection() {
    try {
      INSTANCE.connection.close();
    }
    catch( SQLException ignore ) {}
  }

  private SingleConnection() {
    connection = null;

    Properties props = PropertyLoader.getProperties( "connection" );
    String driver = props.getProperty( "driver" );
    String url = props.getProperty( "url" );
    String user = props.getProperty( "user" );
    String password = props.getProperty( "password" );
    filePath = props.getProperty( "file" );
    projectId = props.getProperty( "project" );

    Driver d;
    try {
      // The driver class is loaded and created by reflection from its configured name.
      d = (Driver) Class.forName( driver ).newInstance();
    }
    catch( Exception e ) {
      Log.error( new StringBuffer().append( "Cannot load the driver " ).append( driver ).toString(), e );
      return;
    }

    try {
      // With no user property set, the two-argument call is used and any password is ignored.
      connection = ( user == null ) ?
                   ConnectionManager.getConnection( d, url ) :
                   ConnectionManager.getConnection( d, url, user, password );
      Log.info( new StringBuffer(
          "Single connection to " ).
                append( url ).append( " opened" ).
                toString() );
    }
    catch( SQLException e ) {
      Log.error( new StringBuffer().append( "Cannot connect to " ).append( url ).toString(), e );

    }
  }
  private static String decodeString( String encoded ) {
    char[] decoded = encoded.toCharArray();
    for( int i = 0; i < decoded.length; i++ ) {
      int key = 0;
      switch( i % 5 ) {
        case 0:
          key = 31;
          break;
        case 1:
          key = 85;
          break;
        case 2:
          key = 68;
          break;
        case 3:
          key = 96;
          break;
        default:
          key = 53;
      }
      decoded[ i ] = (char) ( decoded[ i ] ^ key );
    }
    return new String( decoded );
  }
}
