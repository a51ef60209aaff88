/*
 * Maps a Project bean to its stored row through named SQL statements and drives the loading,
 * saving and deleting of its dependent settings. load reads the row by column position, returns
 * the connection, then has each sub-object load itself and calls setup last. save calls setup
 * first, writes the row, creates the tables of a new project before the same commit, and then
 * saves fields and menu values on their own. delete removes dependent rows and the project row in
 * one transaction, commits, then drops the tables. Every database method checks out its own
 * connection and checks it in inside finally.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.FieldID;
import com.normenix.bean.Project;
import com.normenix.bean.ProjectTheme;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Persists the projects: the project row with its settings, and through the
 * other entities the fields, menu values, access, assignment, escalation,
 * workflow and e-mail templates. A new project gets its own tables.
 * Its statements: project_load, project_insert, project_update, project_status,
 * project_email, project_announcement, project_report_fields,
 * project_show_columns, project_alias_only, project_delete.
 */
public class ProjectEntity extends DatabaseEntity {

  /**
   * Reads the project and all its settings, then sets it up; an InfoException
   * if there is no such project.
   */
  public static void load(Project project) throws DBException, InfoException {
    String projectId = project.getId();
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    boolean found = false;
    try {
      connection = checkout();
      statement = connection.createStatement();
      // The same statement serves exists(); its single parameter is the project id.
      SQLProc proc = SQLFileParser.make("project_load");
      proc.setString(1, projectId);
      sql = proc.getSqlString();
      resultSet = statement.executeQuery(sql);
      // Only the first row is read. With no row, found stays false and the InfoException is raised
      // below, after finally has returned the connection.
      if (resultSet.next()) {
        found = true;
        // Columns are read by position, so the order of these reads must match the select list of
        // project_load; inserting a column shifts every later read.
        int col = 1;
        project.setName(resultSet.getString(col++));
        project.setGroup(getTrimmed(resultSet.getString(col++)));
        project.setType(getTrimmed(resultSet.getString(col++)));
        project.setDesc(resultSet.getString(col++));
        project.setUrl(getTrimmed(resultSet.getString(col++)));
        project.setEmailAddress(getTrimmed(resultSet.getString(col++)));
        project.setAnnouncement(resultSet.getString(col++));
        project.setNoEmailByDefault(BooleanUtil.getFlagAsBoolean(resultSet.getString(col++), false));
        // Active is stored as a status string rather than a flag, and save writes it back with the
        // matching status converter.
        project.setActive(BooleanUtil.getStatusAsBoolean(resultSet.getString(col++), true));
        project.setPublic(BooleanUtil.getFlagAsBoolean(resultSet.getString(col++), false));
        project.setClosedState(getTrimmed(resultSet.getString(col++)));
        col++; // new_state: the first state, set up from the state field
        project.setPriorityField(getTrimmed(resultSet.getString(col++)));
        project.setPriorityUrgent(getTrimmed(resultSet.getString(col++)));
        // The stored order holds field ids where possible; toNames turns them into names before
        // the order is set.
        project.getFieldOrder().setOrder(toNames(resultSet.getString(col++)));
        project.setHiddenReportFields(StringUtil.makeArray(resultSet.getString(col++)));
        project.setDefaultShowColumns(StringUtil.makeArray(resultSet.getString(col++)));
        project.setShowOnlyAliasResponsibles(BooleanUtil.getFlagAsBoolean(resultSet.getString(col++), false));
        ProjectTheme theme = project.getTheme();
        theme.setLogo(resultSet.getString(col++));
        theme.setCss(resultSet.getString(col++));
      }
      resultSet.close();
      // Nulling the reference keeps the close in finally from acting on a result set that is
      // already closed.
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("project.load.error"), projectId));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
    // Checked after finally, so the connection is already checked in when the exception leaves.
    if (!found) {
      throw new InfoException(StringUtil.replace(MessageCode.get("project.unknown"), projectId));
    }

    // The field base is cleared before loading, so that reloading the same Project object starts
    // from an empty field base.
    project.getFieldBase().clear();
    project.getFieldBase().load();
    project.getFieldSet().load();
    project.getAccess().load();
    project.getAssignment().load();
    project.getEscalation().load();
    project.getWorkflow().load();
    ProjectEmailTemplateEntity.load(project);
    // setup runs only after every part, templates included, has been loaded.
    project.setup();
  }

  /**
   * Saves the project row, its fields and menu values (and its access when it
   * has some); a new project gets its row first, then its tables and sequences.
   */
  public static void save(Project project) throws DBException, InfoException {
    String projectId = project.getId();
    // A bean that is not yet persisted is inserted; otherwise its row is updated.
    boolean insert = !project.isPersisted();
    // The existence check runs on its own connection before the insert transaction begins.
    if (insert && exists(projectId)) {
      throw new InfoException(StringUtil.replace(MessageCode.get("project.exists"), projectId));
    }
    // setup runs before the row is written, so the new state written below is the one derived from
    // the state field; load skips that column for the same reason.
    project.setup();

    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      // Both statements take the same fifteen parameters in the same order, with the project id
      // last.
      SQLProc proc = SQLFileParser.make(insert ? "project_insert" : "project_update");
      int col = 1;
      proc.setString(col++, project.getName());
      proc.setString(col++, project.getGroup());
      proc.setString(col++, project.getType());
      proc.setString(col++, project.getDesc());
      proc.setString(col++, project.getUrl());
      proc.setString(col++, project.getEmailAddress());
      proc.setString(col++, BooleanUtil.getFlagAsString(project.isNoEmailByDefault()));
      proc.setString(col++, BooleanUtil.getStatusAsString(project.isActive()));
      proc.setString(col++, BooleanUtil.getFlagAsString(project.isPublic()));
      proc.setString(col++, project.getClosedState());
      proc.setString(col++, project.getNewState());
      proc.setString(col++, project.getPriorityField());
      proc.setString(col++, project.getPriorityUrgent());
      proc.setString(col++, BooleanUtil.getFlagAsString(project.getShowOnlyAliasResponsibles()));
      proc.setString(col++, projectId);
      sql = proc.getSqlString();
      statement.executeUpdate(sql);
      Log.debug(sql);
      // Tables and sequences are created on the same connection before the commit, so a failure
      // there reaches the rollback together with the row insert.
      if (insert) {
        new TableManager().createTables(connection, projectId);
      }
      commit(connection);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("project.save.error"), projectId));
    } finally {
      close(statement);
      checkin(connection);
    }

    // These saves run after the commit, each on its own, so a failure here leaves the project row
    // already saved.
    project.getFieldBase().save();
    project.getFieldSet().save();
    Access access = project.getAccess();
    // Access is written only when it names at least one user or standalone group.
    if (!access.getAllUsernames().isEmpty() || !access.getStandaloneGroups().isEmpty()) {
      access.save();
    }
  }

  /**
   * Delegates to the id-based delete.
   */
  public static void delete(Project project) throws DBException {
    delete(project.getId());
  }

  /**
   * Deletes the project with all its settings, then drops its tables and
   * sequences.
   */
  public static void delete(String projectId) throws DBException {
    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      // These three deletes always run, on the same connection and in the same transaction as the
      // project row.
      MailBoxEntity.deleteProject(connection, projectId);
      ReminderEntity.deleteProject(connection, projectId);
      ProjectEmailTemplateEntity.deleteProject(connection, projectId);
      // When the database map does not report cascading, the remaining settings are deleted here
      // explicitly before the project row.
      if (!DatabaseMap.getMap().cascade()) {
        AccessEntity.deleteProject(connection, projectId);
        AssignmentEntity.deleteProject(connection, projectId);
        WorkflowEntity.deleteProject(connection, projectId);
        FieldBaseEntity.deleteProject(connection, projectId);
        FieldSetEntity.deleteProject(connection, projectId);
      }
      SQLProc proc = SQLFileParser.make("project_delete");
      proc.setString(1, projectId);
      sql = proc.getSqlString();
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      commit(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("project.delete.error"), projectId));
    } finally {
      close(statement);
      checkin(connection);
    }
    // Tables are dropped after the commit, outside that transaction, so a failure here leaves the
    // rows already deleted.
    new TableManager().dropTables(projectId);
  }

  /**
   * Like the other single-purpose updates below, this binds the new values first and the project
   * id last, then runs through update().
   */
  public static void updateStatus(Project project) throws DBException {
    SQLProc proc = SQLFileParser.make("project_status");
    proc.setString(1, BooleanUtil.getStatusAsString(project.isActive()));
    proc.setString(2, project.getId());
    update(proc, project.getId());
  }

  /** Saves the project's e-mail address with its priority field and urgent value. */
  public static void updateEmailAddress(Project project) throws DBException {
    SQLProc proc = SQLFileParser.make("project_email");
    proc.setString(1, project.getEmailAddress());
    proc.setString(2, project.getPriorityField());
    proc.setString(3, project.getPriorityUrgent());
    proc.setString(4, project.getId());
    update(proc, project.getId());
  }

  public static void updateAnnouncement(Project project) throws DBException {
    SQLProc proc = SQLFileParser.make("project_announcement");
    proc.setString(1, project.getAnnouncement());
    proc.setString(2, project.getId());
    update(proc, project.getId());
  }

  public static void updateReportFields(Project project) throws DBException {
    SQLProc proc = SQLFileParser.make("project_report_fields");
    // The array is joined with StringUtil.makeString; load splits it again with
    // StringUtil.makeArray.
    proc.setString(1, StringUtil.makeString(project.getHiddenReportFields()));
    proc.setString(2, project.getId());
    update(proc, project.getId());
  }

  public static void updateDefaultShowColumns(Project project) throws DBException {
    SQLProc proc = SQLFileParser.make("project_show_columns");
    proc.setString(1, StringUtil.makeString(project.getDefaultShowColumns()));
    proc.setString(2, project.getId());
    update(proc, project.getId());
  }

  public static void updateShowOnlyAliasResponsibles(Project project) throws DBException {
    SQLProc proc = SQLFileParser.make("project_alias_only");
    proc.setString(1, BooleanUtil.getFlagAsString(project.getShowOnlyAliasResponsibles()));
    proc.setString(2, project.getId());
    update(proc, project.getId());
  }

  // whether the project row exists
  private static boolean exists(String projectId) throws DBException {
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    boolean found = false;
    try {
      connection = checkout();
      statement = connection.createStatement();
      SQLProc proc = SQLFileParser.make("project_load");
      proc.setString(1, projectId);
      sql = proc.getSqlString();
      resultSet = statement.executeQuery(sql);
      found = resultSet.next();
      resultSet.close();
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("project.load.error"), projectId));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
    return found;
  }

  /**
   * Runs one already-bound statement on its own connection and commits; any SQLException is rolled
   * back under the project's save message.
   */
  private static void update(SQLProc proc, String projectId) throws DBException {
    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      sql = proc.getSqlString();
      statement.executeUpdate(sql);
      commit(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("project.save.error"), projectId));
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  // field ids joined by ; (FieldOrderEntity) to field names
  private static String[] toNames(String ids) {
    String[] names = StringUtil.makeArray(ids);
    // A null or empty stored order yields null rather than an empty array.
    if (names == null || names.length == 0) {
      return null;
    }
    for (int i = 0; i < names.length; i++) {
      try {
        // For entries "12" and "category", the first becomes FieldID.getName(12) and the second,
        // which throws NumberFormatException, stays "category".
        names[i] = FieldID.getName(Integer.parseInt(names[i]));
      } catch (NumberFormatException e) {
        // a name stored as it is
      }
    }
    return names;
  }
}
