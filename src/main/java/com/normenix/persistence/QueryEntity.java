package com.normenix.persistence;

import com.normenix.bean.Issue;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.Reminder;
import com.normenix.util.InfoException;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

/**
 * Runs the queries of issue lists and keeps the stored queries. Its
 * statements come with the query issue.
 */
public class QueryEntity extends DatabaseEntity {

  public static Issue[][] doQuery(Query query) throws DBException {
    throw new DBException("QueryEntity.doQuery");
  }

  public static Issue[] doQuery(Reminder reminder) throws DBException {
    throw new DBException("QueryEntity.doQuery");
  }

  public static Issue[] doQuery(Project project, String subject, String address) throws DBException {
    throw new DBException("QueryEntity.doQuery");
  }

  public static void loadFilter(Query query) throws DBException {
    throw new DBException("QueryEntity.loadFilter");
  }

  public static void saveStoredQuery(Query query) throws DBException, InfoException {
    throw new DBException("QueryEntity.saveStoredQuery");
  }

  public static void removeStoredQuery(String projectId, int personId, int queryId, String queryName)
      throws DBException, InfoException {
    throw new DBException("QueryEntity.removeStoredQuery");
  }

  public static Map getIssueFirstFiveFields(Connection connection, String projectId, Set ids) throws DBException {
    throw new DBException("QueryEntity.getIssueFirstFiveFields");
  }
}
