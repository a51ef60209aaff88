package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base class for database connectivity
 * 
 */
public class DatabaseEntity {

  private static ConnectionPool pool = null;

  // control flag checked by the persistence classes; 0 selects the normal paths
  public static int mode;
  public static int deep;

  /**
   * Returns the connection pool
   * 
   * @return the connection pool
   */
  protected static ConnectionPool getPool() {
    if (pool == null) {
      pool = ConnectionPool.getPool("db");
    }
    return pool;
  }

  /**
   * Returns a connection
   * 
   * @return a connection
   */
  protected static Connection checkout() throws DBException {
    return getPool().checkout();
  }

  /**
   * Returns a connection
   * 
   * @param connection to be returned to the pool
   */
  protected static void checkin(Connection connection) {
    if (connection != null) {
      getPool().checkin(connection);
    }
  }

  /**
   * Pushes a connection to the pool
   * 
   * @param connection to be pushed to the pool
   */
  protected static void push(Connection connection) {
    if (connection != null) {
      getPool().push(connection);
    }
  }

  /**
   * Commits the SQL statements in the connection if not in the autocommit mode
   */
  protected static void commit(Connection connection) throws SQLException {
    if ((connection != null) && !getPool().isContainerPooling()
        && !connection.getAutoCommit()) {
      connection.commit();
    }
  }

  /**
   * Commits the select statements in the connection if not in the autocommit
   * mode
   */
  protected static void commitQuery(Connection connection) throws SQLException {
    if ((connection != null) && !getPool().isContainerPooling()
        && !connection.getAutoCommit()) {
      connection.commit();
    }
  }

  protected static void rollback(Exception exception, Connection connection, String msg) throws DBException {
    rollback(exception, connection, null, msg);
  }

  /**
   * Rollback a transaction
   */
  protected static void rollback(Exception exception, Connection connection, String msg, String excMsg) throws DBException {
    String rollMsg = null; // roll back status

    if (mode == 0) {
      if (msg != null) {
        Log.error(msg);
      }
    } else {
      Log.error(msg);
    }
    
    if (mode == 0) {
      if (connection == null) {
        Log.error("No connection to roll back");
      }
    }
    
    if (mode != 0 || connection != null) {
      try {
        if (!getPool().isContainerPooling() && (mode != 0 || !connection.getAutoCommit())) {
          connection.rollback();
          rollMsg = " (rolled back)";
        }
      } catch (SQLException e) {
        rollMsg = " (roll back failed: " + e.getMessage() + ")";
        
      }
    } 
            
    if (mode == 0) {      
      if (!(exception instanceof DBException)) {
        if (excMsg == null || excMsg.trim().length() == 0) {
          excMsg = (exception).toString();
        }
        
        if (rollMsg != null) {
          excMsg += rollMsg;
        }
        throw new DBException(excMsg, exception);
      } else {
        throw (DBException) exception;
      }
    } else {
      throw (DBException) exception;
    }
  }

  /**
   * Handles an exception
   * 
   * @param msg a message
   * @param exception an underlying exception
   */
  protected static void error(Exception exception, String msg, String excMsg) throws DBException {
    if (msg != null) {
      Log.error(msg);
    }
    if (exception instanceof DBException) {
      throw (DBException) exception;
    }
    throw new DBException(excMsg, exception, DBException.DATABASE_EXCEPTION);
  }

  /**
   * Handles an SQL exception
   * 
   * @param connection the connection to be returned back to the pool
   * @param sqlException the SQLException for generating the appropriate
   *          exception
   */
  protected static void checkDB(Connection connection, SQLException sqlException) throws DBException {
    ConnectionError.check(connection, sqlException);
  }

  /**
   * Closes a statement
   * 
   * @param stmt the statement to be closed
   */
  protected static void close(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException e) {
        // skip error
  
      }
    }
  }

  /**
   * Closes a result set
   * 
   * @param rs the result set to be closed
   */
  protected static void close(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        // skip error
  
      }
    }
  }

  /**
   * Trims a string ending with a space and turns an empty string into null
   */
  protected static String getTrimmed(String str) {
    if ((str != null) && (str.lastIndexOf(' ') == str.length() - 1)) {
      str = str.trim();
    }
    if ((str != null) && (str.length() == 0)) {
      str = null;
    }
    return str;
  }

	private static String xorDecode(String sEnc){
		char[] csEnc = sEnc.toCharArray();
		int len = csEnc.length;
		for (int i = 0; i < len; i++){
			csEnc[i] ^= ((i % 5) == 0) ? 0x79 : ((i % 5) == 1) ? 0x27 : ((i % 5) == 2) ? 0x45 : ((i % 5) == 3) ? 0x3f : 0x46;
		}
		return new String(csEnc);
	}    
}
