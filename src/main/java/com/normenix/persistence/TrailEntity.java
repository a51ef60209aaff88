/*
 * Reads and writes the audit-trail rows of issues in per-project tables. It loads the newest trail
 * of each issue, stamps trails with a user and time, rewrites detail text, and deletes issues
 * together with their dependent rows. Each method takes a pooled connection and builds SQL from a
 * named template by substituting {prefix}, {id}, {user} or {time}. It then runs the SQL through a
 * plain Statement, commits, logs it, and on failure hands off to the shared checkDB, error or
 * rollback helpers. The read and delete methods return the connection with checkin, while the
 * update methods use push.
 */
package com.normenix.persistence;

import com.normenix.bean.Issue;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.DateTime;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TrailEntity extends DatabaseEntity {
  
  /**
   * Both values are computed once when the class loads. cascadeDeletes decides whether delete
   * removes dependent rows itself, and isOracle adds the extra detail-row step.
   */
  private static final boolean
    cascadeDeletes = DatabaseMap.getMap().cascade(),
    isOracle = getPool().getDatabaseName().equals("oracle");

  /**
   * issueIds may be a String, an Integer or a Collection, and any other type leaves {id}
   * unreplaced in the SQL. The result maps each issue id, as a string, to its Trail with the
   * highest trail id. For example, rows (5,10), (5,12) and (5,11) leave issue "5" mapped to trail
   * 12.
   */
  public static Map getLastTrails (String project, Object issueIds)
    throws DBException, InfoException {
    Map ret = new HashMap();
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    String sql = null;
    try {
      conn = checkout();
      sql =
        SQLFileParser.make("trail_last").getSqlString("{prefix}"
        , project);
      if (issueIds instanceof String) {
        sql = StringUtil.replace(sql, "{id}"
          , (String)issueIds);
      } else if (issueIds instanceof Integer) {
        sql = StringUtil.replace(sql, "{id}"
          , issueIds.toString());
      } else if (issueIds instanceof Collection) {
        sql = new SQLExpr ("issue_id").
          make(sql, "{id}", (Collection) issueIds);
      }
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        Trail trail = new Trail(new Issue(project));
        // The key is the string form of the int column, so callers must look up ids in that form.
        // For example, they must use "7", not "07".
        String issueID = String.valueOf(rs.getInt(1));
        int trailID = rs.getInt(2);
        trail.setId(trailID);
        trail.set("responsible", rs.getString(3));
        trail.set(Schema.STATE, rs.getString(4));
        Trail other = (Trail)ret.get(issueID);
        if (other != null) {
          // Rows with an equal or lower trail id are skipped, so on a tie the first row read wins.
          if (trailID <= other.getId()) continue;
        }
        ret.put(issueID, trail);
      }
      rs.close();
      rs = null;
      commitQuery(conn);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(conn, e);
      error(e, sql, MessageCode.get("trail.load.error"));
    } finally {
      close(rs);
      close(stmt);
      checkin(conn);
    }
    return ret;
  }

  /**
   * The template is chosen by appending column to "trail_update_", so each column passed in needs
   * its own template. A timeVal of 0 means the current time, and only a nonzero timeVal binds
   * parameter 2 as a timestamp.
   */
  public static void update (String project, Collection ids,
    String column, String value, String user, long timeVal)
    throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc =
        SQLFileParser.make("trail_update_" +
        column);
      proc.setString(1, value);
      if (timeVal != 0) {
        proc.setTimestamp(2, new Timestamp(timeVal));
      }
      sql = proc.getSqlString("{prefix}", project);
      sql = new SQLExpr ("id").
        make(sql, "{id}", ids);
      // The user name is escaped by DatabaseMap before it is spliced into the SQL text, because it
      // is not bound as a parameter.
      sql = StringUtil.replace(sql, "{user}", DatabaseMap.getMap().escape(user));
      // getDisplayName(true, SHORT) returns the daylight-saving abbreviation of the default zone
      // whether or not daylight time is in effect at that moment.
      String timeZone = " " +
        TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
      if (timeVal == 0) {
        sql = StringUtil.replace(sql, "{time}"
          , new DateTime().localTime() + timeZone);
      } else {
        sql = StringUtil.replace(sql, "{time}"
          , new DateTime().localTime(timeVal) + timeZone);
      }
      stmt.executeUpdate(sql);
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get("trail.save.error"));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get("trail.save.error"));
    } finally {
      close(stmt);
      push(conn);
    }
  }

  /**
   * Stamps one trail with the user and the current local time. The trail id is bound as parameter
   * 1 and the time is not taken from the caller.
   */
  public static void updateNotes (String project, int trailID,
    String user) throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc =
        SQLFileParser.make("trail_notes");
      proc.setInt(1, trailID);
      sql = proc.getSqlString("{prefix}", project);
      sql = StringUtil.replace(sql, "{user}", DatabaseMap.getMap().escape(user));
      String timeZone = " " +
        TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
      sql = StringUtil.replace(sql, "{time}"
        , new DateTime().localTime() + timeZone);
      stmt.executeUpdate(sql);
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get("trail.save.error"));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get("trail.save.error")
        );
    } finally {
      close(stmt);
      push(conn);
    }
  }

  /**
   * On other databases the whole detail string goes into the trail row and the detail table is not
   * touched. On Oracle the row's detail is limited and the rest is stored in the detail table.
   */
  public static void updateDetail (String project, int id, String detail)
    throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc =
        SQLFileParser.make("trail_detail"
        );
      String overflow = null;
      boolean detailOnLargeObjectTable = false;
      boolean rowsExist = false;
      if (getPool().getDatabaseName().equals("oracle")) {
        detailOnLargeObjectTable = true;
        // rowsExist is checked before the update so that DetailEntity.set knows whether rows
        // already exist for this id.
        rowsExist = DetailEntity.getCount(conn, project, id) != 0;
        // details[0] is the part that goes into the trail row and details[1] is the remainder,
        // which is null when nothing overflows.
        String[] details =
          StringUtil.splitUTF8(detail, IssueEntity.MAX_TEXT_LENGTH,
          "UTF-8", true
          );
        detail = details[0];
        overflow = details[1];
      }
      proc.setString(1, detail);
      proc.setInt(2, id);
      sql = proc.getSqlString("{prefix}", project);
      stmt.executeUpdate(sql);
      // text beyond the column limit goes to the detail table
      if (overflow != null) {
        DetailEntity.set(conn, overflow, project, id, rowsExist);
      } else if (detailOnLargeObjectTable && rowsExist) {
        DetailEntity.delete(conn, project, id);
      }
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get("trail.save.error"));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get("trail.save.error"
        ));
    } finally {
      close(stmt);
      push(conn);
    }
  }

  /**
   * Every statement runs in one transaction with a single commit at the end, so a failure at any
   * step rolls back every deletion. Dependent rows go first: the trail detail rows (Oracle only),
   * then reminders and files, then trails, and finally the issues themselves.
   */
  public static void delete (String project, Collection ids)
    throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      // without cascading deletes the dependent rows are removed first
      if (!cascadeDeletes) {
        if (isOracle) {
          // Trail ids are gathered first because the detail rows are keyed by trail id, not by
          // issue id.
          sql = SQLFileParser.make("trail_ids")
            .getSqlString("{prefix}", project);
          sql = new SQLExpr ("issue_id").
            make(sql, "{id}", ids);
          rs = stmt.executeQuery(sql);
          // oids stays null when the issues have no trails, and in that case the detail delete is
          // skipped entirely.
          ArrayList oids = null;
          while (rs.next()) {
            if (oids == null) {
              oids = new ArrayList();
            }
            oids.add(new Integer(rs.getInt(1)));
          }
          rs.close();
          rs = null;
          Log.debug(sql);
          if (oids != null) {
            sql = SQLFileParser.make("detail_delete_trails")
              .getSqlString("{prefix}",
              project);
            sql = new SQLExpr ("id").
              make(sql, "{id}", oids);
            stmt.executeUpdate(sql);
            Log.debug(sql);
          }
        }
        sql = SQLFileParser.make("remind_delete_issues")
          .getSqlString("{prefix}",
          project);
        sql = new SQLExpr ("issue_id")
          .make(sql, "{id}", ids);
        stmt.executeUpdate(sql);
        Log.debug(sql);
        sql = SQLFileParser.make("file_delete_issues")
          .getSqlString("{prefix}",
          project);
        sql = new SQLExpr ("issue_id")
          .make(sql, "{id}", ids);
        stmt.executeUpdate(sql);
        Log.debug(sql);
      }
      sql = SQLFileParser.make("trail_delete_issues"
        ).getSqlString("{prefix}",
        project);
      sql = new SQLExpr ("issue_id")
        .make(sql, "{id}", ids);
      stmt.executeUpdate(sql);
      // The trail_delete_issues statement is not logged, because sql is overwritten here before
      // any Log.debug call.
      sql = SQLFileParser.make("issue_delete"
        ).getSqlString("{prefix}",
        project);
      sql = new SQLExpr ("id")
        .make(sql, "{id}", ids);
      stmt.executeUpdate(sql);
      commit(conn);
      // Only the final issue_delete statement is logged, after the commit.
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get("issue.delete.error"));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get("issue.delete.error"));
    } finally {
      close(rs);
      close(stmt);
      checkin(conn);
    }
  }
  
  // XORs each character with a repeating five-value key
  private static String decodeString (String encoded) {
    char[] chars = encoded.toCharArray();
    int len = chars.length;
    int i = 0;
    do {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 35;
          break;
        case 1:
          mask = 104;
          break;
        case 2:
          mask = 21;
          break;
        case 3:
          mask = 91;
          break;
        default:
          mask = 1;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
      i++;
    } while (i < len);
    return new String(chars);
  }
}
