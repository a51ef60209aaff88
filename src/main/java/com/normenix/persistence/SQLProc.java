package com.normenix.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A SQL statement with positional '?' parameters that can be rendered
 * as a literal SQL string or bound to a prepared statement.
 */
public interface SQLProc {

  public String getSqlString() throws DBException;
  public String getSqlString( String token, String value )
     throws DBException;

  public String getRawString();

  public void setString( int index, String s );
  public void setLong( int index, long l );
  public void setInt( int index, int i );
  public void setDate( int index, Date date );
  public void setTimestamp( int index, Timestamp timestamp );
  public void setObject( int index, Object o );
  public void setNull( int index );

  public void clearParameters();
  public int getParameterCount();
  public PreparedStatement getPreparedStatement( Connection connection )
      throws SQLException;
}
