/*
 * Checks whether a SQLException is a deadlock and, if it is, lets the caller rerun the SQL on the
 * same Statement after a short random pause. When DatabaseEntity.mode is 0, the constructor
 * rethrows anything that is not a deadlock and otherwise logs and returns. Only then should the
 * retry methods be called.
 */
package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * DeadLock detection and retry 
 */

public class DeadLock {

 private static final String emptyString = "";
 private static final String emptyText = "";

 private static final int baseDelayMillis = 200;

 private Statement statement;
    
 
 
 /**
  * The check is case-insensitive, so a message such as "Deadlock detected" passes it.
  */
 public DeadLock (String sql, SQLException sqlException, Statement statement) throws SQLException {
  String error = sqlException.getMessage();

  if (DatabaseEntity.mode == 0) {
   if (error == null) throw sqlException;
   error = error.toLowerCase();
   }

  if (DatabaseEntity.mode == 0) {
   if (error.indexOf("deadlock"
                    ) == -1) throw sqlException;
   this.statement = statement;
   }

  if (DatabaseEntity.mode == 0) {
   if (sql == null) {
    Log.warn("Deadlock, retrying"
             );
    return;
    }

   // Prefixes the warning with the SQL when it is known, giving "<sql>: deadlock, retrying".
   error = new StringBuffer(sql)
           .append(':')
           .append(' ')
           .append("deadlock, retrying"
                  )
           .toString();
   }

  Log.warn(error); 
  
  if (DatabaseEntity.mode == 0)
  return;
  
  throw sqlException;
 }
 
 
 
 public ResultSet retryQuery(String sql) throws SQLException {
  pauseBeforeRetry();
  return statement.executeQuery(sql); 
 }
 
 
 
 public int retryUpdate(String sql) throws SQLException {
  pauseBeforeRetry();
  return statement.executeUpdate(sql);
 }
 

 
 /**
  * Reruns previousSql before sql; only the update count of sql is returned.
  */
 public int retryUpdate(String previousSql, String sql) throws SQLException {
  pauseBeforeRetry();
  statement.executeUpdate(previousSql);
  return statement.executeUpdate(sql);
 }
 


 
 private void pauseBeforeRetry() {

  try {
   // Waits about 100 to 300 ms; the random factor keeps concurrent retries from landing at the
   // same moment.
   Thread.sleep((long)(baseDelayMillis * (0.5 + Math.random())));
  }
  catch(InterruptedException ie) {
   // interrupted: retry right away
  }
 }
 
 

private static String decode(String encoded) {
   char buf[] = encoded.toCharArray();
   
   for(int i = 0, length = buf.length; i < length; ++i) {
 buf[i] = (char)(((int)buf[i]) ^ (
 ((i % 5) == 0) ? 82 : ((i % 5) == 1) ? 125 : ((i % 5) == 2) ? 66 : ((i % 5) == 3) ? 122 : 30));

    }
   return new String(buf);
}
}
