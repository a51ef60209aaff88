/*
 * Static factory that turns a SQL string into a SQLProc.
 */
package com.normenix.persistence;

public class SQLStringParser {

  private SQLStringParser() {
  }

  public static SQLProc make( String sql ) throws DBException {
    return new SQLProcImpl( sql );
  }
}
