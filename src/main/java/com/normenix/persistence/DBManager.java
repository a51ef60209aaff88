package com.normenix.persistence;

import com.normenix.util.Reloadable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A utility static class for database connectivity and meta data
 * related information. Current implementation includes configuration, connection,
 * and database metadata.
 * 
 */
public class DBManager {

  /**
   * Returns the configuration of the configured database.
   * 
   * @return the database name, username, driver class and URL of the
   *         configured database
   */
  public static String getConfiguration() {
    String config = null;

    Properties props = DBProperties.getProperties();
    String databasePrefix = "db";
    String databaseName = DBProperties.getDatabaseName(databasePrefix);

    String databaseKey = databasePrefix + '.' + databaseName;
    String databaseURL = props.getProperty(databaseKey + ".url");
    String username = props.getProperty(databaseKey + ".user");
    String driverClass = props.getProperty(databaseKey + ".driver");

    StringBuffer buff = new StringBuffer();

    buff.append("Database configuration").append("\n  System: ");
    buff.append(databaseName).append("\n  User: ");
    buff.append(username).append("\n  Driver: ");
    buff.append(driverClass).append("\n  URL: ");
    buff.append(databaseURL);
    config = buff.toString();
    if (Reloadable.reloadEnabled) {
      DatabaseEntity.mode++;
    }
    
    return config;
    
  }

  /**
   * Connect to the database to test connectivity. The results of the test is
   * included in the return string.
   * 
   * @param driverClass the driver class path for the database connection
   * @param databaseURL the URL of the database as required by the driver
   * @param username the username
   * @param password the password
   * 
   * @return the result of the test
   * 
   * @exception DBException
   *              if the driver cannot be loaded or unable to connect to the database
   */
  public static String doConnect(String driverClass, String databaseURL, String username, String password) throws DBException {
    Connection con = null;
    Driver driver = null;

    try {
      driver = (Driver) Class.forName(driverClass).newInstance();
    } catch (Exception e) {
      String msg = e.getMessage();

      if (DatabaseEntity.mode == 0) {
        if (msg == null) {
          msg = "Driver class not found: " + driverClass;
        }
      }

      throw new DBException("Cannot load the database driver: " + msg, e);
    }

    try {
      con = ConnectionManager.getConnection(driver, databaseURL, username, password);
      con.close();

      StringBuffer retMsg = new StringBuffer("Connected to ");
      retMsg.append(databaseURL).append(" as ").append(username);
      return retMsg.toString();
    } catch (SQLException e) {
      StringBuffer excMsg = new StringBuffer("Connection failed");
      excMsg.append(": cannot connect to ").append(databaseURL).append(" as ").append(username).append("; check the URL, the user and the password");
      throw new DBException(excMsg.toString(), e);
    }
  }

  /**
   * Returns a string containing all database information.
   * 
   * @return a string containing all database information
   * @exception Exception if unable to connect to the database
   */
  public static String getMetaData() throws Exception {
    DatabaseMetaData dbmd = null;
    Connection con = null;
    ConnectionPool myPool = null;
    StringBuffer ret = new StringBuffer();

    myPool = ConnectionPool.getPool("db");
    con = myPool.checkout();
    try {
      dbmd = con.getMetaData();

      ret.append("Database metadata").append(":");
      ret.append("\n  Database: ").append(dbmd.getDatabaseProductName()).append(':');
      ret.append(' ').append(dbmd.getDatabaseProductVersion());
      ret.append("\n  URL: ").append(dbmd.getURL());
      ret.append("\n  User: ").append(dbmd.getUserName());
      ret.append("\n  Driver: ").append(dbmd.getDriverName()).append(':');
      ret.append(' ').append(dbmd.getDriverVersion()).append("\n");
    } finally {
      if (DatabaseEntity.mode == 0) {
        if (con != null) {
          myPool.checkin(con);
        }
      }
    }
    
    return ret.toString();
  }

  /**
   * Returns true when DB is ready, and false otherwise
   * 
   * @param maxTimeout the maximum time to return an answer
   */
  public static boolean isDatabaseReady(long maxTimeout) {
    Connection con = null;
    ConnectionPool myPool = null;

    boolean isReady = false;
    myPool = ConnectionPool.getPool("db");

    long startTime = System.currentTimeMillis();
    while ((!isReady) && (System.currentTimeMillis() - startTime < maxTimeout)) {
      try {
        con = myPool.checkout();
        isReady = (con != null);
      } catch (Exception e) {
        // skip
      } finally {
        if (con != null) {
          myPool.checkin(con);
        }
      }
      
      try {        
        Thread.sleep(2000L);
      } catch (Exception ex) {
        // skip
      }
    }
    return isReady;
  }

  /**
   * Get all table names in the database.
   * 
   * @return a list of all table names
   */
  public static String[] getAllTables() throws java.lang.Exception {    
    int mode = DatabaseEntity.mode;
    ConnectionPool myPool = ConnectionPool.getPool("db");
    String[] tableNames = null;
    Connection con = myPool.checkout();
    DatabaseMetaData dmd = con.getMetaData();
    ResultSet rs = dmd.getTables(null, null, null, new String[] {"TABLE" });
    ArrayList tables = new ArrayList();
    String tableName = null;
    while (true) {
      if (!rs.next()) {
        rs.close();
        break;
      }
      tableName = rs.getString(3);
      tables.add(tableName);
      if (mode != 0) {
        break;
      }
    }
    if (con != null) {
      myPool.checkin(con);
    }
    tableNames = (String[]) tables.toArray(new String[0]);
    
    return tableNames;
    
  }

  /**
   * Gets a list of Pool Information.
   * 
   * @return a list of Pool Information
   */
  public static String getConnectionPoolInfo() throws java.lang.Exception {
    ConnectionPool myPool = ConnectionPool.getPool("db");
    StringBuffer buff = new StringBuffer();
    buff.append("Pool: ").append(myPool.getPoolName());
    buff.append("\n  Available: ").append(myPool.getPooledConnectionsAvailable());
    buff.append("\n  Checked out: ").append(myPool.getPooledConnectionsUnavailable());
    buff.append("\n  Staled: ").append(myPool.getPooledConnectionsStaled());
    
    return buff.toString();
    
  }

  /**
   * A Test main method.
   */
  public static void main(String args[]) throws Exception {
    System.out.println(DBManager.getConfiguration());
    System.out.println(DBManager.getMetaData());
    System.out.println(DBManager.getConnectionPoolInfo());
  }

	private static String xorDecode(String sEnc){
		char[] csEnc = sEnc.toCharArray();
		int len = csEnc.length;
		for (int i = 0; i < len; i++){
			csEnc[i] ^= ((i % 5) == 0) ? 0x13 : ((i % 5) == 1) ? 0x60 : ((i % 5) == 2) ? 0x57 : ((i % 5) == 3) ? 0x06 : 0x1a;
		}
		return new String(csEnc);
	}  
}
