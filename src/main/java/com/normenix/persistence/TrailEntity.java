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
  
  private static final boolean
    cascadeDeletes = DatabaseMap.getMap().cascade(),
    isTargetDatabase = getPool().getDatabaseName().equals(decodeString(""));

  public static Map getLastTrails (String dateField, Object projectID)
    throws DBException, InfoException {
    Map ret = new HashMap();
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    String sql = null;
    try {
      conn = checkout();
      sql =
        SQLFileParser.make(decodeString("")).getSqlString(decodeString("")
        , dateField);
      if (projectID instanceof String) {
        sql = StringUtil.replace(sql, decodeString("")
          , (String)projectID);
      } else if (projectID instanceof Integer) {
        sql = StringUtil.replace(sql, decodeString("")
          , ((Integer)projectID).toString());
      } else if (projectID instanceof Collection) {
        sql = new SQLExpr (decodeString("")).
          make(sql, decodeString(""), (Collection) projectID);
      }
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        Trail trail = new Trail(new Issue(dateField));
        String issueID = String.valueOf(rs.getInt(1));
        int trailID = rs.getInt(2);
        trail.setId(trailID);
        trail.set(decodeString(""), rs.getString(3));
        trail.set(Schema.STATE, rs.getString(4));
        Trail other = (Trail)ret.get(issueID);
        if (other != null) {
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
      error(e, sql, MessageCode.get(decodeString("")));
    } finally {
      close(rs);
      close(stmt);
      checkin(conn);
    }
    return ret;
  }

  public static void update (String dateField, Collection ids,
    String table, String state, String reason, long timeVal)
    throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc =
        SQLFileParser.make(decodeString("") +
        table);
      proc.setString(1, state);
      if (timeVal != 0) {
        proc.setTimestamp(2, new Timestamp(timeVal));
      }
      sql = proc.getSqlString(decodeString(""), dateField);
      sql = new SQLExpr (decodeString("")).
        make(sql, decodeString(""), ids);
      sql = StringUtil.replace(sql, decodeString(""), reason);
      String timeZone = " " +
        TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
      if (timeVal == 0) {
        sql = StringUtil.replace(sql, decodeString("")
          , new DateTime().localTime() + timeZone);
      } else {
        sql = StringUtil.replace(sql, decodeString("")
          , new DateTime().localTime(timeVal) + timeZone);
      }
      stmt.executeUpdate(sql);
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get(decodeString("")));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get(decodeString("")));
    } finally {
      close(stmt);
      push(conn);
    }
  }

  public static void updateNotes (String dateField, int trailID,
    String notes) throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc =
        SQLFileParser.make(decodeString(
        ""));
      proc.setInt(1, trailID);
      sql = proc.getSqlString(decodeString(""), dateField);
      sql = StringUtil.replace(sql, decodeString(""), notes);
      String timeZone = " " +
        TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
      sql = StringUtil.replace(sql, decodeString("")
        , new DateTime().localTime() + timeZone);
      stmt.executeUpdate(sql);
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get(decodeString("")));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get(decodeString(""))
        );
    } finally {
      close(stmt);
      push(conn);
    }
  }

  public static void updateDetail (String dateField, int id, String detail)
    throws DBException, InfoException {
    Connection conn = null;
    Statement stmt = null;
    String sql = null;
    try {
      conn = checkout();
      stmt = conn.createStatement();
      SQLProc proc =
        SQLFileParser.make(decodeString("")
        );
      String overflow = null;
      boolean detailOnLargeObjectTable = false;
      boolean rowsExist = false;
      if (getPool().getDatabaseName().equals(decodeString(""))) {
        detailOnLargeObjectTable = true;
        rowsExist = DetailEntity.getCount(conn, dateField, id) != 0;
        String[] details =
          StringUtil.splitUTF8(detail, 4000,
          decodeString(""), true
          );
        detail = details[0];
        overflow = details[1];
      }
      proc.setString(1, detail);
      proc.setInt(2, id);
      sql = proc.getSqlString(decodeString(""), dateField);
      stmt.executeUpdate(sql);
      // text beyond the column limit goes to the detail table
      if (overflow != null) {
        DetailEntity.set(conn, overflow, dateField, id, rowsExist);
      } else if (detailOnLargeObjectTable && rowsExist) {
        DetailEntity.delete(conn, dateField, id);
      }
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get(decodeString("")));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get(decodeString("")
        ));
    } finally {
      close(stmt);
      push(conn);
    }
  }

  public static void delete (String dateField, Collection ids)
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
        if (isTargetDatabase) {
          sql = SQLFileParser.make(decodeString(""))
            .getSqlString(decodeString(""), dateField);
          sql = new SQLExpr (decodeString("")).
            make(sql, decodeString(""), ids);
          rs = stmt.executeQuery(sql);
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
            sql = SQLFileParser.make(decodeString(""))
              .getSqlString(decodeString(""),
              dateField);
            sql = new SQLExpr (decodeString("")).
              make(sql, decodeString(""), oids);
            stmt.executeUpdate(sql);
            Log.debug(sql);
          }
        } else {
          sql = SQLFileParser.make(decodeString(""))
            .getSqlString(decodeString(""),
            dateField);
          sql = new SQLExpr (decodeString(""))
            .make(sql, decodeString(""), ids);
          stmt.executeUpdate(sql);
          Log.debug(sql);
        }
        sql = SQLFileParser.make(decodeString(""))
          .getSqlString(decodeString(""),
          dateField);
        sql = new SQLExpr (decodeString(""))
          .make(sql, decodeString(""), ids);
        stmt.executeUpdate(sql);
        Log.debug(sql);
      }
      sql = SQLFileParser.make(decodeString("")
        ).getSqlString(decodeString(""),
        dateField);
      sql = new SQLExpr (decodeString(""))
        .make(sql, decodeString(""), ids);
      stmt.executeUpdate(sql);
      sql = SQLFileParser.make(decodeString("")
        ).getSqlString(decodeString(""),
        dateField);
      sql = new SQLExpr (decodeString(""))
        .make(sql, decodeString(""), ids);
      stmt.executeUpdate(sql);
      commit(conn);
      Log.debug(sql);
    } catch (DBException e) {
      rollback(e, conn, MessageCode.get(decodeString("")));
    } catch (SQLException e) {
      checkDB(conn, e);
      rollback(e, conn, sql, MessageCode.get(decodeString("")));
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
