/*
 * Builds issue-list SQL by appending conditions that start with "and" and end with a line
 * separator to a project's query_issues text, then runs the text through select, which turns each
 * row into an Issue holding one Trail. The three doQuery variants (interactive or stored query,
 * reminder, e-mail match) and the crosslink lookup all share that path; for a query, list is run
 * once per shown project while the filter is pointed at that project. Stored queries keep their
 * sort as "column:order;column2:order2", their options as "name=value;…", and one filter row per
 * key whose value joins key, raw text and values with the LINE character; loadFilter parses these
 * formats back. When times are requested, addTimes runs a second query for the state history of
 * the listed issues.
 */
package com.normenix.persistence;

import com.normenix.bean.Filter;
import com.normenix.bean.Holiday;
import com.normenix.bean.Issue;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Query;
import com.normenix.bean.QueryUtil;
import com.normenix.bean.Reminder;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.ArrayUtil;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the queries of issue lists and keeps the stored queries.
 * <p>
 * A listed issue is a row of {prefix}_issue (alias i) joined with its latest
 * trail (alias t); the keys of a {@link Filter} are SQL conditions on these
 * aliases. Statements: query_issues, query_states, query_load,
 * query_insert, query_update, query_default, query_delete, filter_load,
 * filter_insert, filter_delete.
 */
public class QueryEntity extends DatabaseEntity implements Schema {

  /**
   * Placeholder in statement texts, replaced by the project id in raw(), in REMINDED and in
   * query_states.
   */
  private static final String PREFIX = "{prefix}";
  /**
   * Ends every appended condition so the next fragment starts on a fresh line.
   */
  private static final String SEP = System.getProperty("line.separator");
  /**
   * Keeps issues whose latest trail has no state as well as those not in the closed state.
   */
  private static final String OPEN = "and (t.state is null or t.state <> ?)";
  private static final String EMAIL = "and i.synopsis like ? and (t.cc like ? or i.originator like ?)";
  /**
   * Excludes issues that have a record for this reminder name sent after the bound time; with the
   * time at zero, any earlier sending excludes the issue.
   */
  private static final String REMINDED = "and not exists (select r.issue_id from {prefix}_remind r"
      + " where r.issue_id = i.id and r.name = ? and r.sent > ?)";
  /**
   * Appended only by select(), so callers must not add an order of their own.
   */
  private static final String ORDER = "order by i.id desc";
  /**
   * Reserved field name of the filter row that holds the entry ids rather than a key.
   */
  private static final String ENTRY_IDS = "entry_ids";
  /**
   * That is why a separator that cannot occur in normal text joins the parts of a stored filter
   * value.
   */
  private static final char LINE = '\u001f'; // keys hold line breaks

  /** The issues of the query, one array per project shown, each newest first. */
  public static Issue[][] doQuery(Query query) throws DBException {
    Person person = query.getPerson();
    Project project = person.getProject();
    // Checked against the person's own project first, then again for each project shown in the
    // loop.
    checkFields(query, project);
    // When other projects are shown, the list comes only from getShowProjects and need not include
    // the person's own project.
    String[] ids = query.showOtherProjects() ? query.getShowProjects().getValue()
        : new String[] { project.getId() };
    Issue[][] result = new Issue[ids.length][];
    Filter filter = query.getFilter();
    try {
      for (int k = 0; k < ids.length; k++) {
        // The person's own Project object is reused; other projects are fetched by id.
        Project p = ids[k].equals(project.getId()) ? project : Project.getInstance(ids[k]);
        checkFields(query, p);
        // The filter builds its SQL against the bound project, so it is switched to each project
        // in turn and restored in finally, even after an exception.
        filter.setProject(p);
        result[k] = list(query, p);
      }
    } finally {
      filter.setProject(project);
    }
    return result;
  }

  /** The issues a reminder is due for now. */
  public static Issue[] doQuery(Reminder reminder) throws DBException {
    Project project = Project.getInstance(reminder.getProject());
    StringBuffer where = new StringBuffer();
    // Each in() adds nothing for a null or empty array, so an unset criterion does not narrow the
    // result.
    in(where, "t.state", reminder.getState());
    in(where, "t.category", reminder.getCategory());
    in(where, "t.severity", reminder.getSeverity());
    in(where, "t.priority", reminder.getPriority());
    in(where, "i.originator", reminder.getAuthor());
    in(where, "t.responsible", reminder.getResponsible());
    long now = System.currentTimeMillis();
    // Keeps issues whose named date is at or before now minus the offset; with an offset of
    // 86400000 ms, the date must be at least one day old.
    if (reminder.getSdtName() != null)
      dateBefore(where, project, reminder.getSdtName(), now - reminder.getSdtMillis());
    if (reminder.getCdt() != null) {
      if (reminder.getCdtTimeFlag()) {
        // negative: the date lies within the coming time
        String column = dateColumn(where, project, reminder.getCdtName());
        SQLProc proc = SQLStringParser.make(new StringBuffer("and ").append(column)
            .append(" >= ? and ").append(column).append(" <= ?").toString());
        proc.setTimestamp(1, new Timestamp(now));
        // With a cdtMillis of -3600000, the bounds are now and now plus one hour.
        proc.setTimestamp(2, new Timestamp(now - reminder.getCdtMillis()));
        where.append(proc.getSqlString()).append(SEP);
      } else {
        dateBefore(where, project, reminder.getCdtName(), now - reminder.getCdtMillis());
      }
    }
    // A match on one field value; isIssueField decides whether the column belongs to the issue or
    // to the trail.
    if (reminder.getCdm() != null && reminder.getCdmName() != null) {
      String name = reminder.getCdmName();
      in(where, (project.isIssueField(name) ? "i." : "t.") + name, reminder.getCdmValue());
    }
    SQLProc proc = SQLStringParser.make(REMINDED);
    proc.setString(1, reminder.getName());
    // With a positive repeat interval, only sendings within the last interval exclude an issue, so
    // it can be reminded again after that time.
    proc.setTimestamp(2, new Timestamp(reminder.getRepeatInterval() > 0
        ? now - reminder.getRepeatIntervalMillis() : 0L));
    where.append(proc.getSqlString(PREFIX, project.getId())).append(SEP);
    // A null query leaves the responsible as the stored username and adds no times; a null
    // connection makes select use its own.
    return select(null, project, base(project) + where, null);
  }

  /**
   * The issues whose synopsis is like the subject and whose CC or original author
   * is like the address (the caller gives the wildcards).
   */
  public static Issue[] doQuery(Project project, String subject, String address) throws DBException {
    // The address is bound twice, once for the CC column and once for the originator.
    SQLProc proc = SQLStringParser.make(EMAIL);
    proc.setString(1, subject);
    proc.setString(2, address);
    proc.setString(3, address);
    return select(null, project, base(project) + proc.getSqlString() + SEP, null);
  }

  /** Loads the stored query of the query's id (own or public) with its filter. */
  public static void loadFilter(Query query) throws DBException {
    Filter filter = query.getFilter();
    // An id of zero or less means nothing is stored, and the filter is left unchanged.
    if (query.getId() <= 0)
      return;
    Person person = query.getPerson();
    String projectId = person.getProjectId();
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = null;
    try {
      con = checkout();
      sql = raw("query_load", projectId);
      stmt = con.prepareStatement(sql);
      // query_load is bound with the query id and then the person id.
      stmt.setInt(1, query.getId());
      stmt.setInt(2, person.getId());
      rs = stmt.executeQuery();
      // This DBException is not an SQLException, so it bypasses the catch; finally still returns
      // the connection.
      if (!rs.next())
        throw new DBException(StringUtil.replace(MessageCode.get("query.unknown"),
            String.valueOf(query.getId())), DBException.OBJECT_NOT_EXIST);
      query.setQueryName(rs.getString("name"));
      query.setQueryType(rs.getString("type"));
      query.setDefault(BooleanUtil.getFlagAsBoolean(rs.getString("is_default"), false));
      query.setPublic(rs.getString("is_public"));
      String[] sort = StringUtil.makeArray(rs.getString("sort"), ';');
      Map options = parseOptions(rs.getString("options"));
      String columns = rs.getString("show_columns");
      // Closed here because the same variables are reused for filter_load, and finally closes only
      // the last ones.
      close(rs);
      close(stmt);
      if (sort != null) {
        // At most two sort entries are used. "synopsis:asc;id:" gives synopsis ascending, then id
        // with a null order; an entry without a colon is taken whole as the column.
        for (int i = 0; i < sort.length && i < 2; i++) {
          int k = sort[i].indexOf(':');
          String column = k < 0 ? sort[i] : sort[i].substring(0, k);
          String order = k < 0 || k == sort[i].length() - 1 ? null : sort[i].substring(k + 1);
          if (i == 0) {
            query.setSortColumn(column);
            query.setSortOrder(order);
          } else {
            query.setSortColumn2(column);
            query.setSortOrder2(order);
          }
        }
      }
      query.setShowNumbers(StringUtil.toInt((String) options.get("rows")));
      query.setShowFullText((String) options.get("fulltext"));
      query.setQuickQuery(BooleanUtil.getFlagAsBoolean((String) options.get("quick"), false));
      query.setShowTimeStateOne((String) options.get("state1"));
      query.setShowTimeStateTwo((String) options.get("state2"));
      query.setShowProjects(StringUtil.makeArray((String) options.get("projects"), ','));
      query.setShowColumns(StringUtil.makeArray(columns, ';'));

      // The filter is cleared only once the query row has been found, just before its stored rows
      // are read.
      filter.clear();
      sql = raw("filter_load", projectId);
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, query.getId());
      rs = stmt.executeQuery();
      while (rs.next()) {
        String field = rs.getString("field");
        String value = rs.getString("value");
        if (value == null)
          continue;
        // The entry-id row holds a comma list written by saveStoredQuery.
        if (ENTRY_IDS.equals(field)) {
          filter.setEntryIds(numbers(value));
          continue;
        }
        List lines = split(value);
        if (lines.size() < 2)
          continue;
        String key = (String) lines.get(0);
        String raw = (String) lines.get(1);
        String[] values = (String[]) lines.subList(2, lines.size()).toArray(new String[0]);
        filter.put(key, values, raw.length() == 0 ? null : raw);
      }
      commitQuery(con);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(con, e);
      error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "query"));
    } finally {
      close(rs);
      close(stmt);
      checkin(con);
    }
  }

  /**
   * Saves the query under its name: a query of id 0 gets a new id. A default
   * query makes the person's other queries not default.
   */
  public static void saveStoredQuery(Query query) throws DBException, InfoException {
    Person person = query.getPerson();
    String projectId = person.getProjectId();
    String name = query.getQueryName();
    // A blank name is refused before any database work.
    if (name == null || name.trim().length() == 0)
      throw new InfoException(MessageCode.get("query.name.missing"));
    boolean insert = query.getId() <= 0;
    Connection con = null;
    PreparedStatement stmt = null;
    String sql = null;
    try {
      // A new id is taken from the sequence before the connection is checked out.
      int id = insert ? Sequence.getLast(projectId + "_", Query.class) : query.getId();
      con = checkout();
      // Clears the default mark on the person's queries in the same transaction, before this one
      // is written with its own flag.
      if (query.isDefault()) {
        sql = raw("query_default", projectId);
        stmt = con.prepareStatement(sql);
        stmt.setInt(1, person.getId());
        stmt.executeUpdate();
        close(stmt);
      }
      sql = raw(insert ? "query_insert" : "query_update", projectId);
      stmt = con.prepareStatement(sql);
      stmt.setString(1, name.trim());
      // A query type is stored only for report queries; other queries store null.
      stmt.setString(2, query.isReport() ? query.getQueryType() : null);
      stmt.setString(3, BooleanUtil.getFlagAsString(query.isDefault()));
      stmt.setString(4, BooleanUtil.getFlagAsString(query.isPublic()));
      stmt.setString(5, StringUtil.makeString(query.getShowColumns(), ";"));
      stmt.setString(6, getSort(query));
      stmt.setString(7, getOptions(query));
      stmt.setInt(8, person.getId());
      stmt.setInt(9, id);
      // An update that matches no row ends with an InfoException naming the query, which the
      // SQLException catch does not handle.
      if (stmt.executeUpdate() != 1)
        throw new InfoException(StringUtil.replace(MessageCode.get("query.unknown"), name));
      close(stmt);

      // All filter rows of the id are deleted and rewritten, so the stored filter matches the
      // current Filter key for key.
      sql = raw("filter_delete", projectId);
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, id);
      stmt.executeUpdate();
      close(stmt);

      Filter filter = query.getFilter();
      sql = raw("filter_insert", projectId);
      stmt = con.prepareStatement(sql);
      // One prepared statement is reused for every key.
      for (Iterator it = filter.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        String field = filter.getFieldName(key);
        if (!key.equals(filter.getKey(field)))
          continue; // replaced by a later key of the same field
        // For key k, raw r and values a and null, the value is k, r, a and an empty string joined
        // by LINE; loading gives the values a and "", so a null value comes back empty.
        StringBuffer value = new StringBuffer(key).append(LINE);
        String raw = filter.getFieldRaw(field);
        if (raw != null)
          value.append(raw);
        String[] values = filter.get(key);
        for (int i = 0; i < values.length; i++)
          value.append(LINE).append(values[i] == null ? "" : values[i]);
        stmt.setInt(1, id);
        // The field column is cut to 60 characters; loadFilter reads it only to spot the entry-id
        // row.
        stmt.setString(2, field.length() > 60 ? field.substring(0, 60) : field);
        stmt.setString(3, value.toString());
        stmt.executeUpdate();
      }
      if (filter.getEntryIds() != null && !filter.getEntryIds().isEmpty()) {
        stmt.setInt(1, id);
        stmt.setString(2, ENTRY_IDS);
        StringBuffer ids = new StringBuffer();
        for (Iterator i = filter.getEntryIds().iterator(); i.hasNext();)
          ids.append(ids.length() == 0 ? "" : ",").append(i.next());
        stmt.setString(3, ids.toString());
        stmt.executeUpdate();
      }
      commit(con);
      // The id is set only after the commit, so a failed save leaves a new query at id 0.
      query.setId(id);
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(con, e);
      rollback(e, con, sql, StringUtil.replace(MessageCode.get("db.save.error"), "query " + name));
    } finally {
      close(stmt);
      checkin(con);
    }
  }

  /** Removes a stored query of the person. */
  public static void removeStoredQuery(String projectId, int personId, int queryId, String queryName)
      throws DBException, InfoException {
    Connection con = null;
    PreparedStatement stmt = null;
    String sql = null;
    int rows = 0;
    try {
      con = checkout();
      // Filter rows go first, then the query row, which is limited to this person.
      sql = raw("filter_delete", projectId);
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, queryId);
      stmt.executeUpdate();
      close(stmt);
      sql = raw("query_delete", projectId);
      stmt = con.prepareStatement(sql);
      stmt.setInt(1, queryId);
      stmt.setInt(2, personId);
      rows = stmt.executeUpdate();
      // Unless exactly one query row was deleted (missing, or owned by someone else), the rollback
      // also restores the filter rows; the InfoException follows once the connection is returned.
      if (rows == 1)
        commit(con);
      else
        con.rollback();
      Log.debug(sql);
    } catch (SQLException e) {
      checkDB(con, e);
      rollback(e, con, sql, StringUtil.replace(MessageCode.get("db.delete.error"), "query " + queryName));
    } finally {
      close(stmt);
      checkin(con);
    }
    if (rows != 1)
      throw new InfoException(StringUtil.replace(MessageCode.get("query.remove.denied"),
          queryName != null ? queryName : String.valueOf(queryId)));
  }

  /**
   * The issues of the ids in the project, each with its last trail (enough for
   * the first fields shown of a crosslink); the key is the Integer id.
   */
  public static Map getIssueFirstFiveFields(Connection connection, String projectId, Set ids) throws DBException {
    // Null or no ids gives null, not an empty map.
    if (ids == null || ids.isEmpty())
      return null;
    Project project = Project.getInstance(projectId);
    String where = new StringBuffer("and ").append(new SQLExpr("i.id").IN(ids)).append(SEP).toString();
    // The caller's connection is passed, so select neither commits nor checks it in; the null
    // query keeps stored responsibles and adds no times.
    Issue[] issues = select(connection, project, base(project) + where, null);
    Map map = new HashMap(issues.length);
    for (int i = 0; i < issues.length; i++)
      map.put(new Integer(issues[i].getId()), issues[i]);
    return map;
  }

  // the issues of one project for the query
  private static Issue[] list(Query query, Project project) throws DBException {
    Filter filter = query.getFilter();
    Person person = query.getPerson();
    StringBuffer sql = new StringBuffer();
    // The filter writes the base statement with its own additions, then its where part.
    filter.addFnameFrom(sql, base(project));
    filter.addFnameWhere(sql);
    // Part 0 holds the key conditions, part 1 is appended as it is, and part 2, when present,
    // needs a leading "and".
    String[] where = filter.getConstraint();
    String clauses = where[0];
    // For example, "or a = 1 or b = 2" becomes "and (a = 1 or b = 2)": the text before the first
    // space is dropped.
    if (query.isQuickQuery() && clauses.length() > 0) {
      // the quick search keys are joined with "or": drop the first and group them
      clauses = "and (" + clauses.substring(clauses.indexOf(' ') + 1) + ")" + SEP;
    }
    sql.append(clauses).append(where[1]);
    if (where[2] != null)
      sql.append("and ").append(where[2]);
    if (query.ignoreClosed()) {
      SQLProc proc = SQLStringParser.make(OPEN);
      proc.setString(1, project.getClosedState());
      sql.append(proc.getSqlString()).append(SEP);
    }
    appendObjectFilters(sql, filter, project);
    // Restricts the list by the person's grouped users.
    filter.addGroupWhere(sql, person.getGroupedUsers());
    return select(null, project, sql.toString(), query);
  }

  // links: the issues that link to one of the objects given in an object field filter
  private static void appendObjectFilters(StringBuffer sql, Filter filter, Project project) {
    for (Iterator it = filter.keySet().iterator(); it.hasNext();) {
      String key = (String) it.next();
      String name = filter.getFieldName(key);
      Field field = project.getField(name);
      // Non-object fields are skipped, as are keys superseded by a later key of the same field.
      if (!field.isObjectField() || !key.equals(filter.getKey(name)))
        continue;
      // Only the first value of the key is parsed; if it yields no numbers, no condition is added.
      Set numbers = numbers(filter.get(key)[0]);
      if (numbers == null)
        continue;
      // makeStr writes the project id and object id as SQL literals, and the subquery keeps issues
      // whose crosslinks point to one of the numbers.
      sql.append("and i.id in (select c.src_id from crosslink c where c.src_type = ")
          .append(DatabaseMap.getMap().makeStr(project.getId()))
          .append(" and c.dest_type = ").append(DatabaseMap.getMap().makeStr(field.getObjectId()))
          .append(" and ").append(new SQLExpr("c.dest_id").IN(numbers)).append(')').append(SEP);
    }
  }

  // the statement of the issues with their last trails, to which conditions starting with "and" are added
  private static String base(Project project) throws DBException {
    // The trailing separator lets the first "and" condition start on its own line.
    return raw("query_issues", project.getId()) + SEP;
  }

  // runs a list statement (without its order) and reads the issues
  private static Issue[] select(Connection connection, Project project, String text, Query query)
      throws DBException {
    String sql = text + ORDER;
    // Only a connection checked out here is committed and checked in; a caller's connection is
    // left open for the caller.
    Connection con = connection;
    Statement stmt = null;
    ResultSet rs = null;
    List issues = new ArrayList();
    try {
      if (con == null)
        con = checkout();
      stmt = con.createStatement();
      try {
        rs = stmt.executeQuery(sql);
      } catch (SQLException e) {
        // A failing query is handed, with its statement, to DeadLock for a retry, and whatever
        // result set it returns is read.
        rs = new DeadLock(sql, e, stmt).retryQuery(sql);
      }
      Log.debug(sql);
      while (rs.next()) {
        Issue issue = toIssue(rs, project);
        if (query != null) // a listed issue holds the responsible's full name, as IssueServlet.setIssue puts it
          issue.set(RESPONSIBLE, Persons.getInstance().getFullname(issue.get(RESPONSIBLE)));
        issues.add(issue);
      }
      // Closed before addTimes, which runs another query on the same Statement.
      close(rs);
      rs = null;
      // Times are fetched only for a query with rows that asked for at least one of them.
      if (query != null && !issues.isEmpty() && (query.isShowTimesRequested()
          || query.isResponseTimeRequested() || query.isResolutionTimeRequested()))
        addTimes(con, stmt, project, issues, query);
      if (connection == null)
        commitQuery(con);
    } catch (SQLException e) {
      checkDB(con, e);
      error(e, sql, StringUtil.replace(MessageCode.get("db.load.error"), "issues of " + project.getId()));
    } finally {
      close(rs);
      close(stmt);
      if (connection == null)
        checkin(con);
    }
    // The result is an empty array, never null, when no row matched.
    return (Issue[]) issues.toArray(new Issue[0]);
  }

  private static Issue toIssue(ResultSet rs, Project project) throws SQLException {
    Issue issue = new Issue(project);
    issue.setId(rs.getInt("id"));
    // Columns are read by name, so the select list of query_issues may change order but must keep
    // these names.
    issue.set(ORIGINAL_AUTHOR, rs.getString("originator"));
    Timestamp arrived = rs.getTimestamp("arrived");
    if (arrived != null)
      issue.setArrivedDate(arrived.getTime());
    issue.set(SYNOPSIS, rs.getString("synopsis"));
    // Custom issue fields run from FIELD_PREFIX+0 up to CUSTOM_FIELDS-1, while audit fields below
    // run from 1 to CUSTOM_AUDIT_FIELDS.
    for (int i = 0; i < CUSTOM_FIELDS; i++) {
      String name = FIELD_PREFIX + i;
      issue.set(name, rs.getString(name));
    }
    // JDBC getInt returns 0 for SQL NULL, so an issue without a parent gets parent 0.
    issue.setParentId(rs.getInt("parent"));

    Trail trail = new Trail(issue);
    trail.setId(rs.getInt("trail_id"));
    for (int i = 0; i < TRAIL_FIELDS.length; i++)
      trail.set(TRAIL_FIELDS[i], rs.getString(TRAIL_FIELDS[i]));
    trail.set(AUTHOR, rs.getString("author"));
    trail.set(RESPONSIBLE, rs.getString("responsible"));
    trail.set(CC_MAIL, rs.getString("cc"));
    trail.set(DETAIL, rs.getString("detail"));
    for (int i = 1; i <= CUSTOM_AUDIT_FIELDS; i++) {
      String name = AUDIT_PREFIX + i;
      trail.set(name, rs.getString(name));
    }
    issue.addTrail(trail);
    // The trail date also sets the issue's last modification; a null date leaves both unset.
    Timestamp date = rs.getTimestamp("date");
    if (date != null) {
      trail.setDate(date.getTime());
      issue.setLastModified(date.getTime());
    }
    return issue;
  }

  // the times the query shows: response, resolution, and when the issue entered two states
  private static void addTimes(Connection con, Statement stmt, Project project, List issues, Query query)
      throws SQLException, DBException {
    // Each listed id gets an empty list in advance, so every issue has a list below and rows for
    // any other id are ignored.
    Map byId = new HashMap();
    int[] ids = new int[issues.size()];
    for (int i = 0; i < ids.length; i++) {
      Issue issue = (Issue) issues.get(i);
      ids[i] = issue.getId();
      byId.put(new Integer(ids[i]), new ArrayList());
    }
    // The project prefix and the {ids} placeholder are both replaced, the latter by an IN list of
    // the listed ids.
    String sql = StringUtil.replace(SQLFileParser.make("query_states").getRawString(), PREFIX, project.getId());
    sql = StringUtil.replace(sql, "{ids}", new SQLExpr("issue_id").IN(ids));
    ResultSet rs = stmt.executeQuery(sql);
    try {
      while (rs.next()) {
        // Rows are kept in the order query_states returns them; the first-match rule below depends
        // on that order.
        List trails = (List) byId.get(new Integer(rs.getInt("issue_id")));
        if (trails != null)
          trails.add(new Object[] { new Integer(rs.getInt("id")), rs.getString("state"), rs.getTimestamp("date") });
      }
    } finally {
      close(rs);
    }
    Log.debug(sql);
    for (Iterator it = issues.iterator(); it.hasNext();) {
      Issue issue = (Issue) it.next();
      Trail last = issue.getLastTrail();
      List rows = (List) byId.get(new Integer(issue.getId()));
      List trails = new ArrayList(rows.size());
      long one = 0, two = 0;
      for (Iterator r = rows.iterator(); r.hasNext();) {
        Object[] row = (Object[]) r.next();
        int id = ((Integer) row[0]).intValue();
        long time = row[2] == null ? 0L : ((Timestamp) row[2]).getTime();
        String state = (String) row[1];
        // The first row in that order with the requested state sets the time; a match with a null
        // date gives 0, which lets a later match set it instead.
        if (one == 0 && state != null && state.equals(query.getShowTimeStateOne()))
          one = time;
        if (two == 0 && state != null && state.equals(query.getShowTimeStateTwo()))
          two = time;
        // The loaded last trail is reused so it keeps its full fields; the other trails carry only
        // id, state and date.
        if (last != null && id == last.getId()) {
          trails.add(last);
        } else {
          Trail trail = new Trail(issue);
          trail.setId(id);
          trail.set(STATE, state);
          trail.setDate(time);
          trails.add(trail);
        }
      }
      // The list is replaced first, because the response and resolution times are read from the
      // issue afterwards.
      issue.setTrailList(trails);
      if (query.isResponseTimeRequested())
        issue.set(RESPONSE_TIME, String.valueOf(issue.getResponseTime()));
      if (query.isResolutionTimeRequested())
        issue.set(RESOLUTION_TIME, String.valueOf(issue.getResolutionTime()));
      if (query.isShowTimesRequested()) {
        // Zero means no matching state was found, and the time column is left unset.
        if (one != 0)
          issue.set(query.getTimeColumnOne(), String.valueOf(one));
        if (two != 0)
          issue.set(query.getTimeColumnTwo(), String.valueOf(two));
      }
    }
  }

  // refuses a filter on a field the person may not see
  private static void checkFields(Query query, Project project) throws DBException {
    // The denied fields are those of this project for the person's roles in it.
    String[] denied = project.deniedFields(query.getPerson().getRoles(project));
    if (denied == null || denied.length == 0)
      return;
    Filter filter = query.getFilter();
    for (Iterator it = filter.keySet().iterator(); it.hasNext();) {
      String field = filter.getFieldName((String) it.next());
      // One filter key on a denied field aborts the whole query.
      if (ArrayUtil.contains(denied, field))
        throw new DBException(StringUtil.replace(MessageCode.get("query.field.denied"), field));
    }
  }

  private static void in(StringBuffer where, String column, String[] values) {
    if (values != null && values.length > 0)
      where.append("and ").append(new SQLExpr(column).IN(values)).append(SEP);
  }

  /**
   * Maps a reminder date name to a column. CLOSED_DATE also appends a closed-state condition to
   * where and returns the trail date; any other name picks the i. or t. column.
   */
  private static String dateColumn(StringBuffer where, Project project, String name) {
    if (ARRIVED_DATE.equals(name))
      return "i.arrived";
    if (CLOSED_DATE.equals(name)) {
      where.append("and t.state = ").append(DatabaseMap.getMap().makeStr(project.getClosedState())).append(SEP);
      return "t.date";
    }
    if (LAST_MODIFIED.equals(name) || DATE.equals(name))
      return "t.date";
    return (project.isIssueField(name) ? "i." : "t.") + name;
  }

  private static void dateBefore(StringBuffer where, Project project, String name, long time) throws DBException {
    // The column must lie at or before the given time.
    SQLProc proc = SQLStringParser.make("and " + dateColumn(where, project, name) + " <= ?");
    proc.setTimestamp(1, new Timestamp(time));
    where.append(proc.getSqlString()).append(SEP);
  }

  // the text of a statement file for a project
  private static String raw(String name, String projectId) throws DBException {
    return StringUtil.replace(SQLFileParser.make(name).getRawString(), PREFIX, projectId);
  }

  /**
   * With column id, no order, then synopsis ascending, the result is "id:;synopsis:asc". No first
   * column gives null, and a second column is written only after a first.
   */
  private static String getSort(Query query) {
    if (query.getSortColumn() == null)
      return null;
    StringBuffer sort = new StringBuffer(query.getSortColumn()).append(':');
    if (query.getSortOrder() != null)
      sort.append(query.getSortOrder());
    if (query.getSortColumn2() != null) {
      sort.append(';').append(query.getSortColumn2()).append(':');
      if (query.getSortOrder2() != null)
        sort.append(query.getSortOrder2());
    }
    return sort.toString();
  }

  /**
   * Only set options are written; 50 rows with quick search gives "rows=50;quick=" followed by the
   * flag string. Nothing set gives null.
   */
  private static String getOptions(Query query) {
    StringBuffer options = new StringBuffer();
    option(options, "rows", query.getShowNumbers() > 0 ? String.valueOf(query.getShowNumbers()) : null);
    option(options, "fulltext", query.showFullText() ? BooleanUtil.getFlagAsString(true) : null);
    option(options, "quick", query.isQuickQuery() ? BooleanUtil.getFlagAsString(true) : null);
    option(options, "state1", query.getShowTimeStateOne());
    option(options, "state2", query.getShowTimeStateTwo());
    option(options, "projects", query.showOtherProjects()
        ? StringUtil.makeString(query.getShowProjects().getValue(), ",") : null);
    return options.length() == 0 ? null : options.toString();
  }

  /**
   * A null value writes nothing, and items are joined with ';'.
   */
  private static void option(StringBuffer options, String name, String value) {
    if (value == null)
      return;
    if (options.length() > 0)
      options.append(';');
    options.append(name).append('=').append(value);
  }

  /**
   * Each item is split at its first '=', so a value may itself contain '='. Items with no '=' or
   * starting with '=' are skipped.
   */
  private static Map parseOptions(String options) {
    Map map = new HashMap();
    String[] items = StringUtil.makeArray(options, ';');
    for (int i = 0; items != null && i < items.length; i++) {
      int k = items[i].indexOf('=');
      if (k > 0)
        map.put(items[i].substring(0, k), items[i].substring(k + 1));
    }
    return map;
  }

  // the lines of a stored filter value, empty ones kept
  private static List split(String value) {
    List lines = new ArrayList();
    int start = 0;
    for (int k = value.indexOf(LINE); k != -1; k = value.indexOf(LINE, start)) {
      lines.add(value.substring(start, k));
      start = k + 1;
    }
    lines.add(value.substring(start));
    return lines;
  }

  /**
   * The list is trimmed before parsing, and null is passed on as null.
   */
  private static Set numbers(String list) {
    return QueryUtil.parseNumbers(list == null ? null : list.trim());
  }
}
