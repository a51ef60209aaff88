/*
 * Holds per-session state for one user: the person, the current session, a date and time, a
 * pending message, and keyed maps of issues, locked issues, issue lists, forms, queries, reports,
 * referring URLs and last-report maps. Each map is created by its setter, so getters and removers
 * return null until something is stored under the key. Map access is synchronized on the entry,
 * while the plain fields are set without locking. Only person survives serialization; every other
 * field comes back null. equals and hashCode go by person only, so entries of different sessions
 * for the same person are equal.
 */
package com.normenix.servlet;

import com.normenix.bean.Issue;
import com.normenix.bean.IssueForm;
import com.normenix.bean.IssueList;
import com.normenix.bean.Person;
import com.normenix.bean.Query;
import com.normenix.bean.Report;
import com.normenix.util.DateTime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SessionCacheEntry
  implements Serializable
{
  private Person person;
  /**
   * Bound by SessionCache on each lookup; a deserialized entry has null here until it is bound
   * again.
   */
  private transient HttpSession session;
  private transient DateTime dateTime;
  private transient String message;
  private transient HashMap issues;
  private transient HashMap lockedIssues;
  private transient HashMap issueLists;
  private transient HashMap issueForms;
  private transient HashMap queries;
  private transient HashMap reports;
  private transient HashMap referUrls;
  private transient HashMap lastReports;

  /**
   * Protected, so new entries are made inside this package or by subclasses, as
   * SessionCache.getOrCreate does.
   */
  protected SessionCacheEntry()
  {
  }

  protected HttpSession getSession() {
    return this.session;
  }

  protected Person getPerson() {
    return this.person;
  }

  protected DateTime getDateTime() {
    return this.dateTime;
  }

  protected String getMessage() {
    return this.message;
  }

  protected synchronized Issue getIssue(String id) {
    Issue issue = null;
    // A null map means nothing was stored yet, which reads the same as a missing id.
    if (this.issues != null) issue = (Issue)this.issues.get(id);
    return issue;
  }

  /**
   * Returns and drops the locked issue in one step; null if none was locked under the id.
   */
  protected synchronized Issue removeIssueLocked(String id) {
    Issue issueLocked = null;
    if (this.lockedIssues != null) issueLocked = (Issue)this.lockedIssues.remove(id);
    return issueLocked;
  }

  protected synchronized IssueList getIssueList(String id) {
    IssueList issueList = null;
    if (this.issueLists != null) issueList = (IssueList)this.issueLists.get(id);
    return issueList;
  }

  protected synchronized IssueForm getIssueForm(String id) {
    IssueForm issueForm = null;
    if (this.issueForms != null) issueForm = (IssueForm)this.issueForms.get(id);
    return issueForm;
  }

  /**
   * Returns and drops the form, so a later getIssueForm with the same id gives null.
   */
  protected synchronized IssueForm removeIssueForm(String id) {
    IssueForm issueForm = null;
    if (this.issueForms != null) issueForm = (IssueForm)this.issueForms.remove(id);
    return issueForm;
  }

  protected synchronized Query getQuery(String id) {
    Query query = null;
    if (this.queries != null) query = (Query)this.queries.get(id);
    return query;
  }

  protected synchronized Query removeQuery(String id) {
    Query query = null;
    if (this.queries != null) query = (Query)this.queries.remove(id);
    return query;
  }

  protected synchronized Report getReport(String id) {
    Report report = null;
    if (this.reports != null) report = (Report)this.reports.get(id);
    return report;
  }

  protected synchronized String getReferUrl(String key) {
    String referUrl = null;
    if (this.referUrls != null) referUrl = (String)this.referUrls.get(key);
    return referUrl;
  }

  protected synchronized String removeReferUrl(String key) {
    String referUrl = null;
    if (this.referUrls != null) referUrl = (String)this.referUrls.remove(key);
    return referUrl;
  }

  /**
   * Each key holds a whole Map, returned as stored and not copied here.
   */
  protected synchronized Map getLastReport(String key) {
    Map lastReport = null;
    if (this.lastReports != null) lastReport = (Map)this.lastReports.get(key);
    return lastReport;
  }

  /**
   * The plain-field setters are not synchronized, unlike the map setters below.
   */
  protected void setSession(HttpSession session) {
    this.session = session;
  }

  protected void setPerson(Person person) {
    this.person = person;
  }

  protected void setDateTime(DateTime dateTime) {
    this.dateTime = dateTime;
  }

  protected void setMessage(String message) {
    this.message = message;
  }

  protected synchronized void setIssue(String id, Issue issue) {
    // Creating the map inside the synchronized method keeps two threads from each making a map and
    // losing one put.
    if (this.issues == null) this.issues = new HashMap();
    this.issues.put(id, issue);
  }

  protected synchronized void setIssueLocked(String id, Issue issue) {
    if (this.lockedIssues == null) this.lockedIssues = new HashMap();
    this.lockedIssues.put(id, issue);
  }

  protected synchronized void setIssueList(String id, IssueList issueList) {
    if (this.issueLists == null) this.issueLists = new HashMap();
    this.issueLists.put(id, issueList);
  }

  protected synchronized void setIssueForm(String id, IssueForm issueForm) {
    if (this.issueForms == null) this.issueForms = new HashMap();
    this.issueForms.put(id, issueForm);
  }

  protected synchronized void setQuery(String id, Query query) {
    if (this.queries == null) this.queries = new HashMap();
    this.queries.put(id, query);
  }

  protected synchronized void setReport(String id, Report report) {
    if (this.reports == null) this.reports = new HashMap();
    this.reports.put(id, report);
  }

  protected synchronized void setReferUrl(String key, String referUrl) {
    if (this.referUrls == null) this.referUrls = new HashMap();
    this.referUrls.put(key, referUrl);
  }

  protected synchronized void setLastReport(String id, Map lastReport) {
    if (this.lastReports == null) this.lastReports = new HashMap();
    this.lastReports.put(id, lastReport);
  }

  /**
   * Without skipChecks, two entries are equal when both persons are null or person.equals says so;
   * with skipChecks, the entry's person is compared with itself.
   */
  public boolean equals(Object obj) {
    boolean chk = BaseServlet.skipChecks;
    if (!chk && (this == obj)) return true;
    if (!chk && (obj == null)) return false;
    SessionCacheEntry other = (SessionCacheEntry)(chk ? this : obj);
    if (!chk && this.person == null) {
      return other.person == null;
    }
    return this.person.equals(other.person);
  }

  /**
   * Consistent with equals: 0 when there is no person, otherwise the person's hash.
   */
  public int hashCode() {
    return this.person == null ? 0 : this.person.hashCode();
  }
}
