/*
 * Moves a project's menu values between the FieldSet in memory and the fieldset table, together
 * with the FieldEdit lists of fields that a drive field's value disables, hides or makes
 * mandatory. load empties the FieldEdit settings first, then puts every row into the FieldSet, and
 * takes the three lists only from rows without a parent. save(FieldSet) deletes the project's rows
 * and inserts them all again, while save(FieldEdit, ...) and delete touch only the three list
 * columns of one drive field's rows. load, the two saves and delete each check out a connection,
 * log the statements they run, end with commit or commitQuery, hand an SQL error to error or
 * rollback, and check the connection in again in finally; the lists travel as strings built by
 * StringUtil.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldEdit;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persists a project's menu values (table fieldset: one row per value, with the
 * values of the fields it depends on) and the field settings that depend on
 * them: the fields a value of a drive field disables, hides or makes mandatory
 * are kept on the row of that value (FieldEdit).
 * Its statements: fieldset_load, fieldset_insert, fieldset_delete_project,
 * fieldset_edit, fieldset_edit_clear.
 */
public class FieldSetEntity extends DatabaseEntity {

  /** Loads the menu values of the project, and the FieldEdit settings kept with them. */
  public static void load(FieldSet fieldSet) throws DBException {
    Project project = fieldSet.getProject();
    // Without a project nothing is read, and the FieldEdit is left as it is.
    if (project == null) {
      return;
    }
    String projectId = project.getId();
    FieldEdit fieldEdit = project.getFieldEdit();
    // Clearing first drops settings whose rows are gone; otherwise a removed value would keep its
    // lists.
    clear(fieldEdit);

    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      SQLProc proc = SQLFileParser.make("fieldset_load");
      proc.setString(1, projectId);
      sql = proc.getSqlString();
      resultSet = statement.executeQuery(sql);
      while (resultSet.next()) {
        // Columns: field id, value, sort, parent id and value, second parent id and value, then
        // the disabled, hidden and mandatory lists.
        String name = FieldID.getName(resultSet.getInt(1));
        String value = resultSet.getString(2);
        int sort = resultSet.getInt(3);
        int parentId = resultSet.getInt(4);
        String parentValue = resultSet.getString(5);
        int parent2Id = resultSet.getInt(6);
        String parent2Value = resultSet.getString(7);
        // A parent counts only when its value is set; getInt gives 0 for NULL, so the id alone
        // cannot tell.
        String parent = parentValue == null ? null : FieldID.getName(parentId);
        String parent2 = parent2Value == null ? null : FieldID.getName(parent2Id);
        fieldSet.put(name, value, sort, parent, parentValue, parent2, parent2Value);
        // Lists come only from rows of a field with no parent, the same rows that save writes them
        // to.
        if (parent == null && parent2 == null && value != null) {
          fieldEdit.setDisabled(name, value, toList(resultSet.getString(8)));
          fieldEdit.setHidden(name, value, toList(resultSet.getString(9)));
          fieldEdit.setMandatory(name, value, toList(resultSet.getString(10)));
        }
      }
      resultSet.close();
      resultSet = null;
      commitQuery(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "menu values"));
    } finally {
      close(resultSet);
      close(statement);
      checkin(connection);
    }
  }

  /** Replaces the menu values of the project by those of the field set. */
  public static void save(FieldSet fieldSet) throws DBException {
    Project project = fieldSet.getProject();
    if (project == null) {
      return;
    }
    String projectId = project.getId();
    // May be null, as the drive test below allows; then the three list columns are written as
    // NULL.
    FieldEdit fieldEdit = project.getFieldEditNoCreate();

    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      // The delete and all the inserts share one connection and one commit, so saving replaces the
      // project's rows.
      CommonEntity.deleteProject(connection, "fieldset_delete_project", projectId);

      // One SQLProc serves all rows; every parameter is set again for each row.
      SQLProc proc = SQLFileParser.make("fieldset_insert");
      for (Iterator it = fieldSet.getNames().iterator(); it.hasNext();) {
        String key = (String) it.next();
        Map values = fieldSet.getItems(key);
        if (values == null) {
          continue;
        }
        // name, parent, parent value, second parent, second parent value
        String[] parts = FieldSet.splitKey(key);
        for (Iterator vt = values.keySet().iterator(); vt.hasNext();) {
          String value = (String) vt.next();
          // Eleven parameters: project, field id, value, sort position, the two parent pairs, then
          // the three lists.
          int col = 1;
          proc.setString(col++, projectId);
          proc.setInt(col++, FieldID.getId(parts[0]));
          proc.setString(col++, value);
          proc.setInt(col++, ((Integer) values.get(value)).intValue());
          setParent(proc, col, parts[1], parts[2]);
          // setParent fills two columns, so col moves on by two.
          col += 2;
          setParent(proc, col, parts[3], parts[4]);
          col += 2;
          // A row with a parent, or any row when there is no FieldEdit, gets NULL in the three
          // list columns.
          boolean drive = fieldEdit != null && parts[1] == null && parts[3] == null;
          proc.setString(col++, drive ? toString(fieldEdit.getDisabled(parts[0], value)) : null);
          proc.setString(col++, drive ? toString(fieldEdit.getHidden(parts[0], value)) : null);
          proc.setString(col++, drive ? toString(fieldEdit.getMandatory(parts[0], value)) : null);
          sql = proc.getSqlString();
          statement.executeUpdate(sql);
          Log.debug(sql);
        }
      }
      commit(connection);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("db.save.error"), "menu values"));
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  /**
   * Saves the fields that the values of the drive field disable, hide or make
   * mandatory, on the rows of its values.
   */
  public static void save(FieldEdit fieldEdit, String driveField) throws DBException {
    Project project = fieldEdit.getProject();
    // Nothing is written without a project or a drive field.
    if (project == null || driveField == null) {
      return;
    }
    String projectId = project.getId();
    int fieldId = FieldID.getId(driveField);

    Set values = new HashSet();
    values.addAll(keys(fieldEdit, driveField));

    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      // The settings on all of the drive field's rows are cleared first, so a value whose lists
      // were all removed keeps none after the updates below.
      sql = clearSql(projectId, fieldId);
      statement.executeUpdate(sql);
      Log.debug(sql);

      SQLProc proc = SQLFileParser.make("fieldset_edit");
      for (Iterator it = values.iterator(); it.hasNext();) {
        String value = (String) it.next();
        // The three lists come first, then project, field id and value pick the row; an empty list
        // is stored as NULL.
        proc.setString(1, toString(fieldEdit.getDisabled(driveField, value)));
        proc.setString(2, toString(fieldEdit.getHidden(driveField, value)));
        proc.setString(3, toString(fieldEdit.getMandatory(driveField, value)));
        proc.setString(4, projectId);
        proc.setInt(5, fieldId);
        proc.setString(6, value);
        sql = proc.getSqlString();
        statement.executeUpdate(sql);
        Log.debug(sql);
      }
      commit(connection);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("db.save.error"), driveField));
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  /** Removes the settings that the values of the drive field hold. */
  public static void delete(FieldEdit fieldEdit, String driveField) throws DBException {
    Project project = fieldEdit.getProject();
    if (project == null || driveField == null) {
      return;
    }
    Connection connection = null;
    Statement statement = null;
    String sql = null;
    try {
      connection = checkout();
      statement = connection.createStatement();
      // The same clearing as in save, with no updates after it.
      sql = clearSql(project.getId(), FieldID.getId(driveField));
      statement.executeUpdate(sql);
      commit(connection);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(connection, e);
      rollback(e, connection, sql, StringUtil.replace(MessageCode.get("db.delete.error"), driveField));
    } finally {
      close(statement);
      checkin(connection);
    }
  }

  /**
   * Runs on the caller's connection and commits nothing here, so it joins the caller's
   * transaction.
   */
  protected static void deleteProject(Connection connection, String projectId)
      throws DBException, SQLException {
    CommonEntity.deleteProject(connection, "fieldset_delete_project", projectId);
  }

  private static String clearSql(String projectId, int fieldId) throws DBException {
    SQLProc proc = SQLFileParser.make("fieldset_edit_clear");
    proc.setString(1, projectId);
    proc.setInt(2, fieldId);
    return proc.getSqlString();
  }

  private static void setParent(SQLProc proc, int col, String parent, String parentValue) {
    // Both the parent name and its value are needed; otherwise both columns are NULL, which load
    // reads as no parent.
    if (parent != null && parentValue != null) {
      proc.setInt(col, FieldID.getId(parent));
      proc.setString(col + 1, parentValue);
    } else {
      proc.setNull(col);
      proc.setNull(col + 1);
    }
  }

  // the drive field's values that hold a setting
  private static Set keys(FieldEdit fieldEdit, String driveField) {
    Set values = new HashSet();
    Project project = fieldEdit.getProject();
    // Only the field's current options are looked at, so lists kept for a value no longer offered
    // are not saved; no options gives an empty set.
    String[] options = project.getFieldSet().getOptions(driveField);
    if (options == null) {
      return values;
    }
    for (int i = 0; i < options.length; i++) {
      if (fieldEdit.getDisabled(driveField, options[i]) != null
          || fieldEdit.getHidden(driveField, options[i]) != null
          || fieldEdit.getMandatory(driveField, options[i]) != null) {
        values.add(options[i]);
      }
    }
    return values;
  }

  // forgets the settings held in memory before they are read again
  private static void clear(FieldEdit fieldEdit) {
    Set drives = new HashSet();
    // The drive fields of the three kinds are merged, so a field found in more than one kind is
    // cleared only once.
    addAll(drives, fieldEdit.getDriveFieldsForDisabled());
    addAll(drives, fieldEdit.getDriveFieldsForHidden());
    addAll(drives, fieldEdit.getDriveFieldsMandatory());
    for (Iterator it = drives.iterator(); it.hasNext();) {
      String drive = (String) it.next();
      fieldEdit.clearDisabled(drive);
      fieldEdit.clearHidden(drive);
      fieldEdit.clearMandatory(drive);
    }
  }

  private static void addAll(Set set, Iterator it) {
    // A null iterator adds nothing.
    while (it != null && it.hasNext()) {
      set.add(it.next());
    }
  }

  private static List toList(String s) {
    String[] names = StringUtil.makeArray(s);
    // A string with no names gives null, not an empty list.
    if (names == null || names.length == 0) {
      return null;
    }
    List list = new ArrayList(names.length);
    for (int i = 0; i < names.length; i++) {
      list.add(names[i]);
    }
    return list;
  }

  private static String toString(List list) {
    // An empty list is stored as NULL, the same as no list, so the table never holds an empty list
    // string.
    return list == null || list.isEmpty() ? null : StringUtil.makeString(list);
  }
}
