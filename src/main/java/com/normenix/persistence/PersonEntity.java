/*
 * Reads and writes the user accounts in the person table and carries out the login. Most methods
 * check out their own connection, run statements made by SQLFileParser (getGroupedUsers builds its
 * own with SQLStringParser), end with commit or commitQuery, hand an SQL error to checkDB and then
 * to error or rollback, and check the connection in again in finally. login finds the stored user
 * by name, refuses inactive or locked accounts, compares the password and counts failures, then
 * copies the stored record onto the given Person and loads the session's projects. delete removes
 * the person's e-mail triggers in every project, and the access rows unless the database cascades,
 * before the person row, all under one commit.
 */
package com.normenix.persistence;

import com.normenix.bean.AppContext;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Query;
import com.normenix.util.BooleanUtil;
import com.normenix.util.DynamicField;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Persists the users (table person). Its statements: person_insert, person_update,
 * person_load, person_get, person_password, person_status, person_timestamp,
 * person_failed, person_reset, person_delete, person_projects.
 */
public class PersonEntity extends DatabaseEntity {

  /** Inserts a new person (id 0: a new id from the sequence "person") or updates it. */
  public static void save(Person person) throws DBException, InfoException {
    Connection connection = null;
    Statement statement = null;
    String sql = null;
    // A person with id 0 is inserted; a user name that is already taken is refused before any
    // connection is used.
    boolean insert = person.getId() == 0;
    if (insert && getPerson(person.getUsername()) != null) {
      throw new InfoException(StringUtil.replace(MessageCode.get("person.exists"), person.getUsername()));
    }
    try {
      // A new id comes from the sequence "person"; setId runs only after the commit, so on an SQL
      // error an inserted person keeps id 0.
      int id = insert ? Sequence.getLast("person") : person.getId();
      connection = checkout();
      SQLProc proc = SQLFileParser.make(insert ? "person_insert" : "person_update");
      int col = 1;
      // An insert takes the id and user name first; an update leaves the user name as it is and
      // takes the id last, after the 13 shared columns, so there are 15 parameters against 14.
      if (insert) {
        proc.setInt(col++, id);
        proc.setString(col++, person.getUsername());
      }
      proc.setString(col++, person.getPassword());
      proc.setString(col++, person.getSalt());
      proc.setString(col++, person.getGroup());
      proc.setString(col++, person.getFullname());
      proc.setString(col++, person.getEmail());
      proc.setString(col++, person.getEuid());
      // The active flag is stored as BooleanUtil's status string, and fill reads it back with
      // getStatusAsBoolean.
      proc.setString(col++, BooleanUtil.getStatusAsString(person.isActive()));
      proc.setString(col++, person.getDefaultProjectId());
      proc.setString(col++, person.getSignature());
      proc.setString(col++, person.getBrowseMode());
      proc.setString(col++, person.getCompany());
      proc.setString(col++, person.getAddress());
      proc.setString(col++, person.getPhone());
      if (!insert) {
        proc.setInt(col++, id);
      }
      sql = proc.getSqlString();
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      commit(connection);
      Log.debug(sql);
      person.setId(id);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("person.save.error"), person.getUsername()));
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  /** Loads the person of the id; an InfoException if there is none. */
  public static Person load(int id) throws DBException, InfoException {
    SQLProc proc = SQLFileParser.make("person_load");
    proc.setInt(1, id);
    Person person = find(proc, String.valueOf(id));
    // Unlike getPerson, an unknown id is an error here.
    if (person == null) {
      throw new InfoException(StringUtil.replace(MessageCode.get("person.unknown"), String.valueOf(id)));
    }
    return person;
  }

  /** The person of the user name, or null if there is none. */
  public static Person getPerson(String username) throws DBException, InfoException {
    SQLProc proc = SQLFileParser.make("person_get");
    proc.setString(1, username);
    return find(proc, username);
  }

  /**
   * Only the first row is read; key appears only in the error message.
   */
  private static Person find(SQLProc proc, String key) throws DBException {
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    Person person = null;
    try {
      connection = checkout();
      sql = proc.getSqlString();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      // No row leaves person null, which getPerson returns and load turns into an InfoException.
      if (resultSet.next()) {
        person = new Person();
        fill(person, resultSet);
      }
      resultSet.close();
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("person.load.error"), key));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
    return person;
  }

  // columns of person_load and person_get: id, username, password, salt, group_id, fullname,
  // email, euid, status, default_project, signature, browse_mode, company, address, phone,
  // failed_logins, failed_time, timestamp
  private static void fill(Person person, ResultSet resultSet) throws SQLException {
    // Columns 16 and 17, the failed logins, are skipped here and read by getFailedLogins; full
    // name, signature, company, address and phone keep their spaces, while the other texts are
    // trimmed.
    person.setId(resultSet.getInt(1));
    person.setUsername(getTrimmed(resultSet.getString(2)));
    person.setPassword(getTrimmed(resultSet.getString(3)));
    person.setSalt(getTrimmed(resultSet.getString(4)));
    person.setGroup(getTrimmed(resultSet.getString(5)));
    person.setFullname(resultSet.getString(6));
    person.setEmail(getTrimmed(resultSet.getString(7)));
    person.setEuid(getTrimmed(resultSet.getString(8)));
    person.setActive(BooleanUtil.getStatusAsBoolean(resultSet.getString(9), true));
    person.setDefaultProject(getTrimmed(resultSet.getString(10)));
    person.setSignature(resultSet.getString(11));
    person.setBrowseMode(getTrimmed(resultSet.getString(12)));
    person.setCompany(resultSet.getString(13));
    person.setAddress(resultSet.getString(14));
    person.setPhone(resultSet.getString(15));
    person.setTimestamp(resultSet.getTimestamp(18));
  }

  public static void delete(Person person) throws DBException, InfoException {
    // Id 0 means the person was neither loaded nor saved, so the id is looked up by user name.
    if (person.getId() == 0) {
      delete(person.getUsername());
    } else {
      delete(person.getId());
    }
  }

  public static void delete(String username) throws DBException, InfoException {
    Person person = getPerson(username);
    // An unknown user name is an error before any row is touched.
    if (person == null) {
      throw new InfoException(StringUtil.replace(MessageCode.get("person.unknown"), username));
    }
    delete(person.getId());
  }

  /** Deletes the person with the access rows and the e-mail triggers of every project. */
  public static void delete(int id) throws DBException, InfoException {
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      // person_projects takes no parameter and yields project ids; the person's e-mail triggers
      // are deleted in each of them.
      sql = SQLFileParser.make("person_projects").getSqlString();
      resultSet = statement.executeQuery(sql);
      List projects = new ArrayList();
      while (resultSet.next()) {
        projects.add(resultSet.getString(1).trim());
      }
      resultSet.close();
      resultSet = null;
      for (Iterator it = projects.iterator(); it.hasNext();) {
        EmailTriggerEntity.deletePerson(connection, (String) it.next(), id);
      }
      // Access rows are deleted here only when cascade() is false; all the deletes share the one
      // commit below.
      if (!DatabaseMap.getMap().cascade()) {
        AccessEntity.deletePerson(connection, id);
      }
      SQLProc proc = SQLFileParser.make("person_delete");
      proc.setInt(1, id);
      sql = proc.getSqlString();
      statement.executeUpdate(sql);
      // One commit covers the trigger, access and person deletes; an SQL error goes to rollback
      // instead.
      commit(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("person.delete.error"), String.valueOf(id)));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
  }

  /**
   * Checks the password of the person (unless already authenticated) and
   * fills the person from the database. A wrong password counts as a failed
   * login; too many of them lock the account for a while.
   */
  public static void login(Person person) throws DBException, InfoException {
    String username = person.getUsername();
    Person stored = getPerson(username);
    if (stored == null) {
      // An unknown name fails unless the person was authenticated elsewhere; in that case the
      // person is saved, which inserts it when its id is 0, and added to Persons.
      if (!person.isAuthenticated()) {
        throw new InfoException(MessageCode.get("login.failed"));
      }
      // a user known to the directory (LDAP) but not yet to the database
      save(person);
      Persons.getInstance().add(person);
      loadSessionData(person);
      return;
    }
    // An inactive account is refused even when it is already authenticated.
    if (!stored.isActive()) {
      throw new InfoException(StringUtil.replace(MessageCode.get("login.inactive"), username));
    }
    if (!person.isAuthenticated()) {
      // The lock is tested before the password: with threshold 5, the fifth failure at time T
      // refuses all logins until T plus the duration; after that, one more wrong password makes
      // the count 6 with a new time and locks again at once.
      long[] failed = getFailedLogins(username);
      boolean lockout = AppContext.getEnableAccountLockout();
      if (lockout && failed[0] >= AppContext.getAccountLockoutThreshold()
          && System.currentTimeMillis() - failed[1] < AppContext.getAccountLockoutDuration()) {
        throw new InfoException(StringUtil.replace(MessageCode.get("login.locked"), username));
      }
      // The given password is compared with equals to the stored string, with no change made to it
      // here; a null one always fails.
      if (person.getPassword() == null || !person.getPassword().equals(stored.getPassword())) {
        if (lockout) {
          // Failures are counted only while lockout is on; count and time are written together.
          updateFailedLogins(username, (int) failed[0] + 1);
        }
        throw new InfoException(MessageCode.get("login.failed"));
      }
      // A success resets the count only when there were failures, which spares an update.
      if (failed[0] != 0) {
        resetFailedLoginCount(username);
      }
      person.setAuthenticated(true);
    }
    // The stored record overwrites every field, the given password included, and the session data
    // is loaded last.
    person.setId(stored.getId());
    person.setUsername(stored.getUsername());
    person.setPassword(stored.getPassword());
    person.setSalt(stored.getSalt());
    person.setGroup(stored.getGroup());
    person.setFullname(stored.getFullname());
    person.setEmail(stored.getEmail());
    person.setEuid(stored.getEuid());
    person.setActive(stored.isActive());
    person.setDefaultProject(stored.getDefaultProjectId());
    person.setSignature(stored.getSignature());
    person.setBrowseMode(stored.getBrowseMode());
    person.setCompany(stored.getCompany());
    person.setAddress(stored.getAddress());
    person.setPhone(stored.getPhone());
    person.setTimestamp(stored.getTimestamp());
    loadSessionData(person);
  }

  // what a logged-in user works with: the administrator's projects, else the user's
  // project list and current project (a user with no project still logs in; the start
  // page says so)
  private static void loadSessionData(Person person) throws DBException {
    // A user without any project gets an InfoException from loadProjectList; it is only logged, so
    // the login still succeeds.
    if (person.isAdmin()) {
      person.loadAdmin();
    } else {
      try {
        loadProjectList(person);
      } catch (InfoException e) {
        Log.info(e.getMessage());
      }
    }
  }

  // the failed logins and the time of the last one (milliseconds) of the user
  private static long[] getFailedLogins(String username) throws DBException {
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    // failed[0] is the count and failed[1] the time in milliseconds; a user with no row gives 0
    // and 0.
    long[] failed = new long[2];
    try {
      connection = checkout();
      SQLProc proc = SQLFileParser.make("person_get");
      proc.setString(1, username);
      sql = proc.getSqlString();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      if (resultSet.next()) {
        failed[0] = resultSet.getInt(16);
        Timestamp time = resultSet.getTimestamp(17);
        // A NULL time becomes 0, so the time since then is huge, and a count at the threshold does
        // not lock.
        failed[1] = time == null ? 0L : time.getTime();
      }
      resultSet.close();
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("person.load.error"), username));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
    return failed;
  }

  private static void updateFailedLogins(String username, int count) throws DBException {
    SQLProc proc = SQLFileParser.make("person_failed");
    proc.setInt(1, count);
    // The time of this failure, from which the lockout duration is measured.
    proc.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
    proc.setString(3, username);
    update(proc, username);
  }

  public static void updatePassword(Person person) throws DBException {
    SQLProc proc = SQLFileParser.make("person_password");
    proc.setString(1, person.getPassword());
    proc.setString(2, person.getSalt());
    proc.setInt(3, person.getId());
    update(proc, person.getUsername());
  }

  public static void updateStatus(Person person) throws DBException {
    SQLProc proc = SQLFileParser.make("person_status");
    proc.setString(1, BooleanUtil.getStatusAsString(person.isActive()));
    proc.setInt(2, person.getId());
    update(proc, person.getUsername());
  }

  public static void updateTimestamp(Person person) throws DBException {
    SQLProc proc = SQLFileParser.make("person_timestamp");
    // The person's timestamp must be set; a null one throws a NullPointerException here.
    proc.setTimestamp(1, new Timestamp(person.getTimestamp().getTime()));
    proc.setInt(2, person.getId());
    update(proc, person.getUsername());
  }

  public static void resetFailedLoginCount(String username) throws DBException {
    SQLProc proc = SQLFileParser.make("person_reset");
    proc.setString(1, username);
    update(proc, username);
  }

  /**
   * Shared by the single-row updates above; each one runs on its own connection and commits at
   * once.
   */
  private static void update(SQLProc proc, String username) throws DBException {
    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      sql = proc.getSqlString();
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      commit(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("person.save.error"), username));
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  /**
   * The users who share one of the groups with the person in the project: the users
   * with one of the groups as their role in the project, or as their own group.
   */
  public static Set getGroupedUsers(String projectId, Set groups) throws DBException {
    Set users = new HashSet();
    // No groups gives an empty set without a query.
    if (groups == null || groups.isEmpty()) {
      return users;
    }
    // One "?" per group: three groups give "?, ?, ?", which is used in both halves of the UNION.
    StringBuffer in = new StringBuffer();
    for (int i = 0; i < groups.size(); i++) {
      in.append(i == 0 ? "?" : ", ?");
    }
    SQLProc proc = SQLStringParser.make(new StringBuffer(
        "SELECT p.username FROM person p, access a WHERE a.person_id = p.id AND a.project = ? AND a.group_id IN (")
        .append(in).append(") UNION SELECT username FROM person WHERE group_id IN (").append(in).append(')')
        .toString());
    int col = 1;
    proc.setString(col++, projectId);
    // Parameters: the project id, then the groups for the access half, then the same groups again
    // for the person half; three groups make seven.
    for (int round = 0; round < 2; round++) {
      for (Iterator it = groups.iterator(); it.hasNext();) {
        proc.setString(col++, (String) it.next());
      }
    }
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    try {
      connection = checkout();
      sql = proc.getSqlString();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      while (resultSet.next()) {
        // User names are trimmed and gathered in a set, so a user found both ways counts once.
        users.add(resultSet.getString(1).trim());
      }
      resultSet.close();
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "users"));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
    return users;
  }

  /**
   * Loads the queries and reports of the current project that the person stored or
   * that are public; the person's default query becomes the current query.
   */
  public static void loadStoredQuery(Person person) throws DBException, InfoException {
    String projectId = person.getProjectId();
    DynamicField queries = new DynamicField("query");
    DynamicField reports = new DynamicField("report");
    // Without a current project the query and report lists are still set, but empty.
    if (projectId != null) {
      Connection connection = null;
      Statement statement = null;
      ResultSet resultSet = null;
      String sql = null;
      try {
        connection = checkout();
        SQLProc proc = SQLFileParser.make("query_person_list");
        proc.setInt(1, person.getId());
        sql = proc.getSqlString("{prefix}", projectId);
        statement = connection.createStatement();
        resultSet = statement.executeQuery(sql);
        while (resultSet.next()) {
          int id = resultSet.getInt(1);
          String name = resultSet.getString(2);
          String type = getTrimmed(resultSet.getString(3));
          // A row with a non-empty type is a report; the others are queries.
          boolean report = type != null && type.length() > 0;
          (report ? reports : queries).add(String.valueOf(id), name);
          // Only a query that the person owns (column 6) and flags as default (column 4) becomes
          // current; if several do, the last row wins.
          if (!report && resultSet.getInt(6) == person.getId()
              && BooleanUtil.getFlagAsBoolean(getTrimmed(resultSet.getString(4)), false)) {
            Query query = new Query(person, id);
            query.setQueryName(name);
            query.setDefault(true);
            query.setPublic(getTrimmed(resultSet.getString(5)));
            person.setQuery(query);
          }
        }
        resultSet.close();
        resultSet = null;
        commitQuery(connection);
        Log.debug(sql);
      } catch (SQLException e) {
        checkDB(connection, e);
        error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "stored queries"));
      } finally {
        close(resultSet);
        close(statement);
        checkin(connection);
      }
    }
    person.setStoredQuery(queries);
    person.setStoredReport(reports);
  }

  /**
   * Loads the projects open to the person (by the person's access, the access of the
   * person's group, or public) with their project groups, and makes the default
   * project, else the first one, the current project. An InfoException if there is
   * none.
   */
  public static void loadProjectList(Person person) throws DBException, InfoException {
    DynamicField projects = null;
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    try {
      connection = checkout();
      SQLProc proc = SQLFileParser.make("person_project_list");
      proc.setInt(1, person.getId());
      // A person with no group is looked up as a guest.
      proc.setString(2, person.getGroup() == null ? Group.GUEST : person.getGroup());
      sql = proc.getSqlString();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      while (resultSet.next()) {
        String id = resultSet.getString(1).trim();
        String name = resultSet.getString(2);
        String group = getTrimmed(resultSet.getString(3));
        // Created on the first row, so null afterwards means no project; setProjectList(null)
        // still runs before the InfoException.
        if (projects == null) {
          projects = new DynamicField("project");
        }
        projects.add(id, name);
        // A non-empty group column is the person's group in that project.
        if (group != null && group.length() > 0) {
          person.addProjectGroup(group, id, name);
        }
      }
      resultSet.close();
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "projects"));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
    person.setProjectList(projects);
    if (projects == null) {
      throw new InfoException(StringUtil.replace(MessageCode.get("person.no.project"), person.getUsername()));
    }
    // The current project is kept if it is still in the list; otherwise the default project, else
    // the first id that switchProject accepts; if none accepts, none is switched to here.
    if (person.getProjectId() == null || !projects.contains(person.getProjectId())) {
      String first = person.getDefaultProjectId();
      if (first == null || !projects.contains(first) || person.switchProject(first) == null) {
        String[] ids = projects.getValue();
        for (int i = 0; ids != null && i < ids.length; i++) {
          if (person.switchProject(ids[i]) != null) {
            break;
          }
        }
      }
    }
  }
}
