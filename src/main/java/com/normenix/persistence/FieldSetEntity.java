package com.normenix.persistence;

import com.normenix.bean.FieldEdit;
import com.normenix.bean.FieldSet;

/**
 * Persists a project's menu values and the field settings that depend on
 * them. Its statements come with the projects issue.
 */
public class FieldSetEntity extends DatabaseEntity {

  public static void load(FieldSet fieldSet) throws DBException {
    throw new DBException("FieldSetEntity.load");
  }

  public static void save(FieldSet fieldSet) throws DBException {
    throw new DBException("FieldSetEntity.save");
  }

  public static void save(FieldEdit fieldEdit, String driveField) throws DBException {
    throw new DBException("FieldSetEntity.save");
  }

  public static void delete(FieldEdit fieldEdit, String driveField) throws DBException {
    throw new DBException("FieldSetEntity.delete");
  }
}
