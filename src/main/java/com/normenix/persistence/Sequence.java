package com.normenix.persistence;

import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The counters that number the issues and trails of each project: one row of
 * the sequence table per name, made by TableManager.createSequence.
 */
public class Sequence extends DatabaseEntity {

  /** Steps the named counter by one and answers its new value. */
  public static int getLast(String name) throws DBException {
    return next(name, 1);
  }

  /** Steps the counter of the prefix and the class (Issue: "issue") by one. */
  public static int getLast(String prefix, Class cls) throws DBException {
    // The prefix is prepended as given, so a prefix of "demo_" with Issue names the counter
    // "demo_issue", the same row reset("demo", "issue", n) sets.
    return next(prefix + cls.getSimpleName().toLowerCase(), 1);
  }

  /** Steps the counter of the prefix and the class by the step. */
  public static int getLast(String prefix, Class cls, int step) throws DBException {
    return next(prefix + cls.getSimpleName().toLowerCase(), step);
  }

  /** Sets the counter "project_name" to the value; false if that failed. */
  public static boolean reset(String project, String name, int value) {
    Connection connection = null;
    PreparedStatement statement = null;
    String sql = null;
    try {
      connection = checkout();
      sql = SQLFileParser.make("sequence_reset").getRawString();
      statement = connection.prepareStatement(sql);
      statement.setInt(1, value);
      statement.setString(2, project + '_' + name);
      // The update is committed even when no row matched; only exactly one row answers true.
      int rows = statement.executeUpdate();
      commit(connection);
      Log.debug(sql);
      return rows == 1;
    } catch (Exception e) {
      Log.error(sql, e);
      return false;
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  /**
   * Synchronized so that two threads of this JVM never interleave the step and the read of a
   * counter. Both statements run on one connection and are committed together. If the rollback
   * call returns, the caller gets 0.
   */
  private static synchronized int next(String name, int step) throws DBException {
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    try {
      connection = checkout();
      sql = SQLFileParser.make("sequence_next").getRawString();
      statement = connection.prepareStatement(sql);
      statement.setInt(1, step);
      statement.setString(2, name);
      statement.executeUpdate();
      // The first statement is closed here because the finally block only closes the one the
      // variable holds last.
      close(statement);
      sql = SQLFileParser.make("sequence_last").getRawString();
      statement = connection.prepareStatement(sql);
      statement.setString(1, name);
      resultSet = statement.executeQuery();
      // A missing row means the name has no counter; it is thrown so it takes the rollback path.
      if (!resultSet.next())
        throw new SQLException(name);
      int value = resultSet.getInt(1);
      commit(connection);
      Log.debug(sql);
      return value;
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, name);
      return 0;
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
  }
}
