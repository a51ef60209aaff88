/*
 * Holds one SQL statement whose positional '?' markers are counted once at construction and filled
 * through the 1-based set methods into a shared parameter array. The filled array is then either
 * spliced into the text by getSqlString or bound to a JDBC statement by getPreparedStatement.
 * Nulls are kept as the string "NULL", which both paths recognise through isNull.
 */
package com.normenix.persistence;

import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class SQLProcImpl implements SQLProc {

  private static final String EMPTY_STRING = "";
  private String sql;
  private Object[] parameters;
  private static final DatabaseMap dbMap = DatabaseMap.getMap();

  /**
   * The SQL is first passed through the database map, and the markers are counted in the converted
   * text, so "a=? and b=?" gives a two-slot array. Every '?' counts, including one inside a quoted
   * literal, and no markers leaves the array null.
   */
  protected SQLProcImpl( String sql ) {
    this.sql = dbMap.convert( sql );

    int count = 0;
    int index = this.sql.indexOf( '?' );
    while( index != -1 ) {
      index = this.sql.indexOf( '?', ++index );
      count++;
    }
    parameters = ( count == 0 ) ? null : new Object[ count ];
  }

  public String getRawString() {
    return sql;
  }

  public String getSqlString() throws DBException {
    return getSqlString( null, null );
  }

  /**
   * The token swap runs before the marker scan and only when both token and value are non-null.
   */
  public String getSqlString( String token, String value )
      throws DBException {
    String s = sql;
    if( token != null && value != null ) {
      s = StringUtil.replace( sql, token, value );
    }

    if( parameters == null ) {
      return s;
    }
    // An unset first slot is treated as no parameters set at all.
    if( parameters[ 0 ] == null ) {
      throw new DBException( "SQL statement parameters are not set" );
    }

    StringBuffer sb = new StringBuffer();
    int pindex = 0;
    int start = 0;
    int index = s.indexOf( '?' );

    while( index != -1 ) {
      sb.append( s.substring( start, index ) );
      Object obj = parameters[ pindex++ ];

      // If a parameter is missing throw exception
      if( obj == null ) {
        // pindex has already been advanced, so the number inserted after '#' is the 1-based
        // position of the missing value.
        Log.error( new StringBuffer( "SQL statement parameter # is missing: " ).insert( 25, pindex ).append(
            s ).toString() );
        throw new DBException( "SQL statement parameter missing" );
      }
      if( obj instanceof String ) {
        // Non-null strings go through the map's makeStr, while the NULL marker is appended
        // unchanged so it renders as the bare SQL keyword; numbers are appended through toString.
        if( !isNull( (String) obj ) ) {
          obj = toMappedString( (String) obj );
        }
      }
      sb.append( obj );
      start = ++index;
      index = s.indexOf( '?', start );
    }
    sb.append( s.substring( start ) );
    return sb.toString();
  }

  public void setString( int index, String s ) {
    if( s == null ) {
      setNull( index );
      return;
    }
    setParameter( index, s );
  }

  public void setLong( int index, long l ) {
    setParameter( index, new Long( l ) );
  }

  public void setInt( int index, int i ) {
    setParameter( index, new Integer( i ) );
  }

  /**
   * The date is kept as a string, so it goes through makeStr in getSqlString and is bound as a
   * string in getPreparedStatement.
   */
  public void setDate( int index, Date date ) {
    if( date == null ) {
      setNull( index );
    }
    else {
      // java.sql.Date renders as yyyy-mm-dd
      java.sql.Date sqlDate = new java.sql.Date( date.getTime() );
      setString( index, sqlDate.toString() );
    }
  }

  public void setTimestamp( int index, Timestamp timestamp ) {
    if( timestamp == null ) {
      setNull( index );
    }
    else {
      String ts = timestamp.toString();
      int decimal = ts.indexOf( '.' );
      // Drops the fractional seconds, so "hh:mm:ss.0" becomes "hh:mm:ss".
      ts = ( decimal > 0 ) ? ts.substring( 0, decimal ) : ts;
      setString( index, ts );
    }
  }

  public void setObject( int index, Object o ) {
    if( o == null ) {
      setNull( index );
    }
    else if( o instanceof Timestamp ) {
      setTimestamp( index, (Timestamp) o );
    }
    else if( o instanceof Date ) {
      setDate( index, (Date) o );
    }
    else {
      setParameter( index, o );
    }
  }

  /**
   * Because isNull ignores case, a real string value "null" passed to setString is also treated as
   * SQL NULL.
   */
  public void setNull( int index ) {
    setString( index, "NULL" );
  }

  /**
   * After clearing, getSqlString throws until the values are set again.
   */
  public void clearParameters() {
    if( parameters == null ) {
      return;
    }

    for( int i = 0; i < parameters.length; i++ ) {
      parameters[ i ] = null;
    }
  }

  public int getParameterCount() {
    return ( parameters != null ) ? parameters.length : 0;
  }

  /**
   * It prepares the converted SQL without any token swap, and unset slots are left unbound.
   */
  public PreparedStatement getPreparedStatement( Connection conn )
      throws SQLException {
    PreparedStatement ps = conn.prepareStatement( sql );

    if( parameters == null || parameters[ 0 ] == null ) {
      return ps;
    }
    for( int i = 0; i < parameters.length; i++ ) {
      Object ith = parameters[ i ];
      if( ith != null ) {
        // setNull's marker is bound as a database null
        ps.setObject( i + 1, ( ith instanceof String && isNull( (String) ith ) ) ? null : ith );
      }
    }
    return ps;
  }

  protected static boolean isNull( String s ) {
    if( s == null || s.length() != 4 ) {
      return false;
    }
    char[] c = s.toCharArray();

    return ( ( c[ 0 ] == 'N' || c[ 0 ] == 'n' ) &&
             ( c[ 1 ] == 'U' || c[ 1 ] == 'u' ) &&
             ( c[ 2 ] == 'L' || c[ 2 ] == 'l' ) &&
             ( c[ 3 ] == 'L' || c[ 3 ] == 'l' ) );
  }

  private String toMappedString( String s ) {
    return dbMap.makeStr( s );
  }

  private void setParameter( int index, Object o ) {
    // index is 1-based, so a value of parameters.length is still in range and is stored at length
    // - 1.
    if( index > parameters.length ) {
      Log.error( new StringBuffer( sql ).append(
          ": parameter index " ).
          append( index ).append( " out of range, value: " ).
          append( o ).toString() );
      throw new ArrayIndexOutOfBoundsException( "SQL statement parameter index out of range" );
    }
    parameters[ index - 1 ] = o;
  }

  private static String decodeString( String encoded ) {
    char[] decoded = encoded.toCharArray();
    for( int i = 0; i < decoded.length; i++ ) {
      int key = 0;
      switch( i % 5 ) {
        case 0:
          key = 50;
          break;
        case 1:
          key = 90;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 24;
          break;
        default:
          key = 55;
      }
      decoded[ i ] = (char) ( decoded[ i ] ^ key );
    }
    return new String( decoded );
  }

}
