package com.normenix.persistence;

import com.normenix.bean.Project;
import com.normenix.util.InfoException;

/**
 * Persists the projects. Its statements come with the projects issue.
 */
public class ProjectEntity extends DatabaseEntity {

  public static void load(Project project) throws DBException, InfoException {
    throw new DBException("ProjectEntity.load");
  }

  public static void save(Project project) throws DBException, InfoException {
    throw new DBException("ProjectEntity.save");
  }

  public static void delete(Project project) throws DBException {
    throw new DBException("ProjectEntity.delete");
  }

  public static void delete(String projectId) throws DBException {
    throw new DBException("ProjectEntity.delete");
  }

  public static void updateStatus(Project project) throws DBException {
    throw new DBException("ProjectEntity.updateStatus");
  }

  public static void updateEmailAddress(Project project) throws DBException {
    throw new DBException("ProjectEntity.updateEmailAddress");
  }

  public static void updateAnnouncement(Project project) throws DBException {
    throw new DBException("ProjectEntity.updateAnnouncement");
  }

  public static void updateReportFields(Project project) throws DBException {
    throw new DBException("ProjectEntity.updateReportFields");
  }

  public static void updateDefaultShowColumns(Project project) throws DBException {
    throw new DBException("ProjectEntity.updateDefaultShowColumns");
  }

  public static void updateShowOnlyAliasResponsibles(Project project) throws DBException {
    throw new DBException("ProjectEntity.updateShowOnlyAliasResponsibles");
  }
}
