/*
 * Reads and writes issue rows with their trails (history entries), attached file names and
 * cross-links over pooled JDBC connections, and keeps a per-issue lock in the locked column as
 * "user:millis". load runs issue_load and then issue_trails on one statement, rebuilds the issue's
 * cc, bcc and cc list from the header of the last trail, attaches file names and finally calls
 * loadLinks. saveIssue writes the issue row and the chosen trails in one transaction, then saves
 * new cross-links on a second connection and finally calls lock. Every SQL template has its
 * "{prefix}" replaced by the project id, and the hand-built queries append the project to the
 * table name, so each project uses its own tables. On a duplicate-key failure, saveIssue compares
 * the sequences with the table maxima, resets them and calls itself again.
 */
package com.normenix.persistence;

import com.normenix.bean.Crosslink;
import com.normenix.bean.FieldID;
import com.normenix.bean.File;
import com.normenix.bean.Issue;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Trail;
import com.normenix.util.DateTime;
import com.normenix.util.InfoException;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IssueEntity extends DatabaseEntity {
    ///////////////////// constants

    protected static final int MAX_TEXT_LENGTH = 4000;
    /**
     * Appended between project and id in error messages, so it adds no characters: project "web"
     * and id 12 give "web12".
     */
    protected static final String EMPTY = "";
    /**
     * Class objects passed to Sequence.getLast; each is filled through loadClass the first time an
     * insert needs it and is then reused.
     */
    static Class issueClass;
    static Class trailClass;

    ///////////////////// methods

    /**
    * load reads the issue row and its trails from the database,
    * including the lock owner and lock time of the issue.
    * @param issue object that holds the issue id and receives the loaded data.
    * @exception InfoException
    * @exception DBException
    */
    public static void load( Issue issue ) throws DBException, InfoException {
        /////// Initialize internal variable
        int id = issue.getId();
        if (id == 0) { //if id = 0, it indicates that this issue hasn't be submmited to DB
            Assert.alert(MessageCode.get("issue.id.missing"));
        }
        // The project id replaces "{prefix}" in both templates and is quoted in the error and
        // not-found messages.
        String project = issue.getProjectId();
        // Becomes true only when issue_load returns a row; it is tested after the connection has
        // been checked in, so a missing issue raises issue.not.found without holding a connection.
        boolean loaded = false;

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        /////// Database initiation parameters
        String sqlString = null;
        try {
        	connection = checkout();

            ////// Assemble SQL command parameters
        	SQLProc sqlProc = SQLFileParser.make("issue_load");
        	sqlProc.setInt(1, id);
        	sqlString = sqlProc.getSqlString("{prefix}", project);

            ////// Query the data source
            statement = connection.createStatement();
            // A failing query gets one more attempt through DeadLock.retryQuery on the same
            // statement, and that result set is used from here on.
            try { resultSet = statement.executeQuery(sqlString); }
            catch (SQLException se) {
            	resultSet = new DeadLock("issue load", se, statement).retryQuery(sqlString);
            }
        	Log.debug(sqlString);

        	// Only the first row is read, because the query is bound to one issue id.
        	if (resultSet.next()) {
        	    issue.set("originator", resultSet.getString("originator"));
        	    issue.setArrivedDate(resultSet.getTimestamp("arrived").getTime());
        	    issue.set("synopsis", resultSet.getString("synopsis"));
        	    // Custom columns are read by their FieldID names. A column missing from this
        	    // project's table throws SQLException, which is only logged at debug level, so the
        	    // remaining fields still load.
        	    for (int x = 0; x < Schema.CUSTOM_FIELDS; x++) {
        		String name = FieldID.getName(x);
        		try { issue.set(name, resultSet.getString(name)); }
        		catch (SQLException se) {
        		    if (Log.doDebug()) {
        			Log.debug(new StringBuffer(se.getMessage())
        			.append(": column ").append(name)
        			.append(" skipped").toString());
        		    }
        		}
        	    }
        	    issue.setParentId(resultSet.getInt("parent"));
        	    // A blank or null value means unlocked. For "u1:5000" the owner becomes "u1" and
        	    // the date 5000; an unparsable time part sets the owner but leaves the lock date
        	    // as it was.
        	    String string = resultSet.getString("locked");
        	    if (string != null && string.trim().length() > 0) {
        		String[] info = splitLockInfo( string );
        		issue.setLockedBy(info[0]);
        		try {
        		    long millis = Long.parseLong(info[1]);
        		    issue.setLockedDate(millis);
        		} catch (Exception e) {}
        	    }
        	    loaded = true;
        	}

        	// Trails are queried only for an existing issue. The same statement is reused, so the
        	// first result set is closed before the second query.
        	if (loaded) {	// trails
        	    /////// Assemble SQL command parameter for trails
        		SQLProc proc = SQLFileParser.make("issue_trails");
        		proc.setInt(1, id);
        		sqlString = proc.getSqlString("{prefix}", project);

        		resultSet.close();
        		try { resultSet = statement.executeQuery(sqlString); }
        		catch (SQLException se) {
        		    resultSet = new DeadLock("trail load", se, statement).retryQuery(sqlString);
        		}

            	Log.debug(sqlString);
        		while (resultSet.next()) {
        		    Trail trail = new Trail(issue);
        		    trail.setId(resultSet.getInt("id"));

        		    // Unlike the custom and audit columns, a missing TRAIL_FIELDS column is not
        		    // caught here and aborts the whole load through the outer catch.
        		    for (int t = 0; t < Schema.TRAIL_FIELDS.length; t++) {
        			String trailString = Schema.TRAIL_FIELDS[t];
        			trail.set(trailString, resultSet.getString(trailString));
        		    }

        		    trail.set("author", resultSet.getString("author"));
        		    trail.set("responsible", resultSet.getString("responsible"));

        		    String description = resultSet.getString("detail");	   		// description
        		    trail.set("detail", description);

        		    // cc holds the header written by buildCcAndBase ("cc;list|base"); it is kept
        		    // on the trail and, for the last trail, parsed back into the issue below.
        		    String notes = resultSet.getString("cc");
        		    if (notes != null) {
        			trail.set("cc", notes);
        		    }

        		    // Audit columns are numbered from 1 (audit_1 to audit_N), unlike the 0-based
        		    // custom-field loop above.
        		    for (int f = 1; f <= Schema.CUSTOM_AUDIT_FIELDS; f++) {
        			String name = new StringBuffer().append("audit_").append(f).toString();
        			try { trail.set(name, resultSet.getString(name)); }
        			catch (SQLException se) {
        			    if (Log.doDebug()) {
        				Log.debug(new StringBuffer(se.getMessage())
        				.append(": column ").append(name)
        				.append(" skipped").toString());
        			    }
        			}
        		    }

        		    notes = resultSet.getString("notes");
        		    if (notes != null) {
        			// applyNotes puts each entry on its own line, using the first eight characters
        			// as the entry separator.
        			applyNotes(trail, notes);
        		    }

        		    trail.setDate(resultSet.getTimestamp("date").getTime());
        		    issue.addTrail(trail);

        		    // With the "oracle" database name, saveIssue keeps only the first
        		    // MAX_TEXT_LENGTH bytes in the detail column and stores the rest through
        		    // DetailEntity under the trail id. A description at or above the 3745-byte
        		    // threshold is treated as possibly cut, and any stored remainder is appended
        		    // to it.
        		    if (getPool().getDatabaseName().equals("oracle") && description != null) {
        			try {
        			    if (description.getBytes("UTF-8").length >= 3745) {
        				String detail = DetailEntity.get(project, trail.getId());
        				if (detail != null && detail.length() != 0) {
        				    String clob = new StringBuffer().append(description).append(detail).toString();
        				    trail.set("detail", clob);
        				}
        			    }
        			}
        			catch (UnsupportedEncodingException e) {}
        		    }
        		}

        		// The most recent trail's header defines the issue's cc, bcc and cc list. An issue
        		// row with no trail rows is reported as an InfoException, not loaded half-filled.
        		Trail trail = issue.getLastTrail();
        		if (trail == null) {
		    		throw new InfoException( new StringBuffer("The issue has no history: ").append(id).toString() );
        		}
        		String origHeader = trail.get("cc");
        		if (origHeader != null) {
        		    parseHeaderInto(origHeader, issue);
        		}

        		// The map is keyed by Integer trail id and holds Lists of File; trails without an
        		// entry keep whatever file names they already had.
        		Map files = FileEntity.loadFilenames(project, id);
        		if (files != null) {
        		    Trail[] trails = issue.getTrailArray();
        		    for (int s = 0; s < trails.length; s++) {
        			trail = trails[s];
        			File[] filenames = null;
        			List list = (List) files.get(new Integer(trail.getId()));
        			if (list != null) {
        			    filenames = (File[]) list.toArray(new File[0]);
        			    trail.setFilenames(filenames);
        			}
        		    }
        		}

        		resultSet.close();
        		resultSet = null;

        		// Links are read on the still-open connection before commitQuery; loadLinks also
        		// clears the plain values of the object fields.
        		loadLinks( connection, issue );
        	}
        	commitQuery(connection);
        } catch (SQLException se) { // checked exceptions
            // sqlString is reassigned before each query, so error receives the statement that was
            // running when the failure happened.
            checkDB(connection, se);
            error(se, sqlString, StringUtil.replace(
            		MessageCode.get("issue.load.error"),
            		new StringBuffer().append(project).append(EMPTY).append(id).toString()));
        } finally {  // release connection and we should close Statement as we are done with it.
            close( resultSet );
            close(statement);
            checkin(connection);
        }

        // Raised only after the finally block has released the statement and connection.
        if (!loaded) { // Fail to load the data from DataSource
            Assert.alert(StringUtil.replace(
        		MessageCode.get("issue.not.found"),
        		new StringBuffer().append(project).append(EMPTY).append(id).toString()));
        }

        return;
    }

    /**
     * For each object field (a map from field name to linked key), takes that key's links from
     * CrosslinkEntity, fills in display data for up to Crosslink.ROWS of them, stores the map on
     * the issue and clears the field's plain value. For example, with ROWS at 5 and 8 links, only
     * the first 5 ids in the map's iteration order get data from QueryEntity.
     */
    private static void loadLinks( Connection connection, Issue issue ) throws DBException, SQLException {
        Map objects = issue.getObjectFields();
        if( objects != null ) {
            Map allLinks = CrosslinkEntity.getLinks(connection, issue.getProjectId(), issue.getId());
            Iterator fields = objects.keySet().iterator();
            while( fields.hasNext() ) {
                String field = (String) fields.next();
                String key = (String) objects.get(field);
                Map links = (Map) allLinks.get(key);
                if( links != null && !links.isEmpty() ) {
                    // The loop stops as soon as the set holds Crosslink.ROWS ids; with fewer links
                    // it takes them all.
                    Set firstFiveIds = new HashSet( Crosslink.ROWS );
                    Iterator ids = links.keySet().iterator();
                    while( ids.hasNext() ) {
                        Integer idInt = (Integer) ids.next();
                        firstFiveIds.add(idInt);
                        if( firstFiveIds.size() == Crosslink.ROWS ) break;
                    }
                    Map newLinks = QueryEntity.getIssueFirstFiveFields(
                        connection, key, firstFiveIds);
                    // putAll replaces the entries for the fetched ids; the other links keep their
                    // original values.
                    if( newLinks != null ) links.putAll(newLinks);
                }
                // This runs even when no links exist, so the issue then receives a null or empty
                // map, and the field value is always cleared.
                issue.addLinks(field, links);
                issue.set(field, null);
            }
        }
    }

    /**
     * Only adds links: for each object field with a non-empty link map, it saves all ids when the
     * target has no stored links, otherwise only the ids not yet stored. For example, stored {3,
     * 4} and issue {3, 5} save just {5}; id 4 stays stored, since nothing here deletes links.
     */
    private static void saveLinks( Connection connection, Issue issue ) throws DBException {
        Map objects = issue.getObjectFields();
        if( objects != null ) {
            Map allLinks = CrosslinkEntity.getLinks(connection, issue.getProjectId(), issue.getId());
            Iterator fields = objects.keySet().iterator();
            while( fields.hasNext() ) {
                String field = (String) fields.next();
                Map links = issue.getLinks(field);
                if( links == null || links.isEmpty() ) continue;
                String target = (String) objects.get(field);
                Map origLinks = (Map) allLinks.get(target);
                if( origLinks == null ) {
                    CrosslinkEntity.save( issue.getId(), issue.getProjectId(),
                        links.keySet(), target );
                } else if( !links.keySet().equals( origLinks.keySet() ) ) {
                    Set newLinks = new HashSet();
                    newLinks.addAll( links.keySet() );
                    newLinks.removeAll( origLinks.keySet() );
                    if( !newLinks.isEmpty() ) {
                        CrosslinkEntity.save( issue.getId(), issue.getProjectId(),
                            newLinks, target );
                    }
                }
            }
        }
    }

    /**
    * save issue related data into issue & trail tables of DB
    * @param issue the object store the issue data. The data need update to DB.
    * @exception InfoException from save(Issue, boolean)
    */
    public static void save( Issue issue ) throws DBException, InfoException {
        // With saveAll false, an existing issue row is rewritten only when issue.isChanged()
        // reports a change.
        save(issue, false);
    }

    /**
    * save the issue together with all of its trails, copying the files
    * of the trails' original ids.
    * @param issue the object store the issue data. The data need update to DB.
    * @param sourceProject the project the issue is copied or moved from.
    * @exception InfoException from saveIssue(Issue, boolean, String)
    */
    public static void deepSave( Issue issue, String sourceProject ) throws DBException, InfoException {
        // A non-null sourceProject makes saveIssue write every trail and copy each trail's files
        // from the source project by its original id; with null it acts like save(issue).
        saveIssue(issue, false, sourceProject);
    }

    /**
    * save issue related data into issue & trail tables of DB
    * @param issue the object store the issue data. The data need update to DB.
    * @param saveAll whether the issue row is written as a first creation.
    * @exception InfoException from saveIssue(Issue, boolean, String)
    */
    public static void save( Issue issue, boolean saveAll ) throws DBException, InfoException {
        // A null sourceProject marks this as a normal save: only the last trail is written and its
        // new files are saved.
        saveIssue(issue, saveAll, null);
    }

    /**
     * Picks how the issue row is written. With deep 0, id 0 takes a new id from the sequence and
     * inserts, saveAll inserts under the current id, a changed issue is updated, and otherwise no
     * issue row is written. With deep nonzero, only an issue with an id is updated. The trails,
     * the cross-links and the lock follow in that order.
     */
    private static void saveIssue( Issue issue, boolean saveAll, String sourceProject ) throws DBException, InfoException {
        // Read once, so the whole save follows one mode. A nonzero value skips the custom fields,
        // the parent and id parameters, and all trail writes.
        int deep = DatabaseEntity.deep;
        String project = issue.getProjectId();
        // The edition limit is checked before any connection is taken, and it applies to updates
        // as well as inserts.
        checkEditionLimit(project);

        boolean isCopy = sourceProject != null;
        Connection connection = null;
        Statement statement = null;

        /////// Initialize internal arguments
        String sqlString = null;
        Trail trail = null;
        // false when the trail loop is left without committing or releasing the connection
        boolean release = true;
        // Set only when the issue row is inserted. It chooses the originator, the first trail's
        // date, and whether the duplicate-key path may reset the issue sequence.
        boolean firstCreation = false;
        try {
            connection = checkout();
            statement = connection.createStatement();

            /////// Assemble sql commands. Retrieve primary keys
            SQLProc proc = null;
            int id = issue.getId();

            if (deep == 0) {
                if (id == 0) {
                    firstCreation = true;
                    // The sequence name is the project plus '_' (for example "web_"); issue and
                    // trail ids use the same name and are told apart by the class passed.
                    String seq = new StringBuffer().append(project).append('_').toString();
                    if (issueClass == null) {
                        issueClass = loadClass("com.normenix.bean.Issue");
                    }
                    // The id is stored on the issue before the insert runs, so the duplicate-key
                    // handling below can compare it with the table maximum.
                    id = Sequence.getLast(seq, issueClass, 1);
                    issue.setId(id);
                    proc = SQLFileParser.make("issue_insert");
                } else if (saveAll) {
                    proc = SQLFileParser.make("issue_insert");
                    firstCreation = true;
                } else if (issue.isChanged()) {
                    // The lock owner is cleared on the object, so the end of saveIssue returns
                    // without calling lock after an update.
                    issue.setLockedBy(null);
                    proc = SQLFileParser.make("issue_update");
                }
            } else if (id != 0) {
                issue.setLockedBy(null);
                proc = SQLFileParser.make("issue_update");
            }

            // The arrival date is set to now when it is still unset, and always when deep is
            // nonzero.
            if (deep != 0 || issue.getArrivedDate() == 0L) {
                issue.setArrivedDate(System.currentTimeMillis());
            }

            if (proc != null) {
                /////// Update SQLCommand argument
                int count = 1;
                // A new issue takes its originator from the first trail's author; an existing one
                // keeps its originator and falls back to that author only when it is null and deep
                // is 0.
                String signature = issue.get("originator");
                if (firstCreation) {
                    signature = issue.getTrailArray()[0].get("author");
                } else if (deep == 0 && signature == null) {
                    signature = issue.getTrailArray()[0].get("author");
                }
                // count follows the template's parameter order: originator, arrived, synopsis, the
                // custom fields, parent, id. With N custom fields, parent is parameter N+4 and id
                // is N+5.
                proc.setString(count++, signature);
                proc.setTimestamp(count++, new Timestamp(issue.getArrivedDate()));
                proc.setString(count++, issue.get("synopsis"));

                for (int n = 0; n < Schema.CUSTOM_FIELDS; n++) {
                    String fieldValue = issue.get(FieldID.getName(n));
                    if (deep != 0) {
                        break;
                    }
                    // For the "oracle" database name, a text-area custom field keeps only the
                    // first MAX_TEXT_LENGTH bytes (element 0 of splitUTF8).
                    if (FieldID.isTextAreaCustomField( n ) && fieldValue != null
                            && getPool().getDatabaseName().equals("oracle")) {
                        fieldValue = StringUtil.splitUTF8(fieldValue,
                            MAX_TEXT_LENGTH, "UTF-8", true)[0];
                    }
                    proc.setString(count++, fieldValue);
                }

                if (deep == 0) {
                    proc.setInt(count++, issue.getParentId());
                    proc.setInt(count, id);
                }
                sqlString = proc.getSqlString("{prefix}", project);
                statement.executeUpdate(sqlString);
                Log.debug(sqlString);
            }

            // Trails written: with deep 0, all of them for a copy and the last one otherwise; with
            // deep nonzero, the last one for a copy and none otherwise.
            Trail[] trails;
            if (deep == 0 && isCopy) {
                trails = issue.getTrailArray();
            } else {
                trails = new Trail[deep == 0 || isCopy ? 1 : 0];
                if (trails.length > 0)
                    trails[0] = issue.getLastTrail();
            }

            saving: {
                for (int c = 0; c < trails.length; c++) {
                    trail = trails[c];
                    int trailId = trail.getId();

                    /////// Re-assign the value for CC/Base column
                    String ccBase = buildCcAndBase(trail, issue);
                    String trailDescription = trail.get("detail");
                    if (deep != 0) {
                        release = false;
                        break saving;
                    }

                    // A new trail takes the next trail sequence value and is inserted. An existing
                    // trail is updated without its detail, which also means no files are saved for
                    // it below.
                    if (trailId == 0) {	// insert
                        String seq = new StringBuffer().append(project).append('_').toString();
                        if (trailClass == null) {
                            trailClass = loadClass("com.normenix.bean.Trail");
                        }
                        trailId = Sequence.getLast(seq, trailClass);
                        proc = SQLFileParser.make("trail_insert");
                    } else {	// update
                        trailDescription = null;
                        proc = SQLFileParser.make("trail_update");
                    }

                    /////// refresh the argument in the SQLprocess
                    int count = 1;
                    // Parameter order: issue id, trail fields, author, responsible, detail
                    // (inserts only), cc header, audit fields, date, trail id.
                    proc.setInt(count++, id);

                    for (int t = 0; t < Schema.TRAIL_FIELDS.length; t++) {
                        String trailName = Schema.TRAIL_FIELDS[t];
                        proc.setString(count++, trail.get(trailName));
                    }
                    proc.setString(count++, trail.get("author"));
                    proc.setString(count++, trail.get("responsible"));

                    String detailOverflow = null;
                    // For the "oracle" database name, the detail is cut at MAX_TEXT_LENGTH bytes;
                    // the remainder is written to DetailEntity once the trail row exists.
                    if (trailDescription != null) {
                        String dbName = getPool().getDatabaseName();
                        if (dbName.equals("oracle")) {
                            String[] strings = StringUtil.splitUTF8(trailDescription,
                                MAX_TEXT_LENGTH, "UTF-8", true);
                            trailDescription = strings[0];
                            detailOverflow = strings[1];
                        }
                        proc.setString(count++, trailDescription);
                    }

                    proc.setString(count++, ccBase);
                    for (int f = 1; f <= Schema.CUSTOM_AUDIT_FIELDS; f++) {
                        proc.setString(count++, trail.get(new StringBuffer().append("audit_").append(f).toString()));
                    }

                    // The first trail of a newly inserted, non-copied issue takes the issue's
                    // arrival date so the two match; other trails keep their date, or get now when
                    // it is 0.
                    if (!isCopy && firstCreation) {
                        trail.setDate(issue.getArrivedDate());
                    } else if (trail.getDate() == 0L) {
                        trail.setDate(System.currentTimeMillis());
                    }
                    proc.setTimestamp(count++, new Timestamp(trail.getDate()));
                    // The new id is stored on the trail before the statement runs, so the
                    // duplicate-key path can compare it with the trail table maximum.
                    if (trail.getId() == 0) {
                        trail.setId(trailId);
                    }
                    proc.setInt(count++, trailId);

                    /////// set the statement to be able to execute SQL command
                    close(statement);
                    statement = connection.createStatement();
                    String previousSql = sqlString;
                    sqlString = proc.getSqlString("{prefix}", project);
                    try {
                        statement.executeUpdate(sqlString);
                    } catch (SQLException se) {
                        // On failure, DeadLock.retryUpdate receives both the SQL run just before
                        // and this trail's SQL.
                        new DeadLock("trail save", se, statement).retryUpdate(previousSql, sqlString);
                    }
                    Log.debug(sqlString);

                    // Cleared so that a failure while saving files or detail is rolled back
                    // without reporting this already executed statement.
                    sqlString = null;

                    // A copy reuses the source project's files by the trail's original id, and
                    // only when the trail lists files. A newly inserted trail saves its uploaded
                    // files; an updated trail saves none.
                    if (isCopy) {
                        File[] f = trail.getFilenames();
                        int originalId = trail.getOriginalId();
                        if (f != null && f.length != 0 && originalId > 0) {
                            FileEntity.saveFile(
                                connection, project, trailId, sourceProject, originalId);
                        }
                    } else if (trailDescription != null) {
                        trail.setFilenames(
                            FileEntity.saveFile(
                                connection, trail.getFiles(), project, trailId));
                    }
                    if (detailOverflow != null) {
                        DetailEntity.set(connection, detailOverflow, project,
                            trailId, false);
                    }
                }
                // One commit covers the issue row, every trail, its files and its detail overflow.
                commit(connection);
            }
        } catch (DBException me) {
            rollback(me, connection, MessageCode.get("issue.save.error"));
        } catch (SQLException e) {
            // For a duplicate key with deep 0, the transaction is rolled back directly unless the
            // pool manages connections or autocommit is on. A newest trail under 2000 ms old is
            // then treated as a repeated submission and ignored.
            if (deep == 0 && ErrorChecker.isDuplicateKeyError( e )) {
                try {
                    if (connection != null && !getPool().isContainerPooling()
                            && !connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException e1) {}

                int millis = getMillisSinceLastModified( project, issue.getId() );

                if (millis < 2000) {
                    Log.info( "The issue was just saved; a repeated submission is ignored.");
                } else {
                    int idMax = getMaxIssueId( project );
                    int trailIdMax = getMaxTrailId( project );

                    boolean success = false;
                    // A new issue id at or below the table maximum shows the sequence lags: for id
                    // 40 and maximum 42 the sequence is reset to 42 and the id zeroed, so the
                    // retry takes a fresh one.
                    if (firstCreation && issue.getId() <= idMax) {
                        Log.warn( new StringBuffer("Issue sequence of ").append(project)
                            .append(" behind: ").append(issue.getId())
                            .append(" < ").append(idMax).toString());
                        success = Sequence.reset( project, "issue", idMax );
                        if (success) { issue.setId(0); }
                    }
                    // trail is null when the failure came before the trail loop. A new issue's row
                    // was rolled back with the trail, so its id is zeroed too and it is inserted
                    // again.
                    if (trail != null && trail.getId() <= trailIdMax) {
                        Log.warn( new StringBuffer("Trail sequence of ").append(project)
                            .append(" behind: ").append(trail.getId())
                            .append(" < ").append(trailIdMax).toString());
                        success = Sequence.reset( project, "trail", trailIdMax );
                        if (success) { trail.setId(0); }
                        // a new issue went with the rollback: it is added again
                        if (success && firstCreation) { issue.setId(0); }
                    }
                    if (success) {
                        // Retries with the same arguments after a successful reset; this call's
                        // finally block releases the current connection only after the retry
                        // returns.
                        saveIssue(issue, saveAll, sourceProject);
                    } else {
                        Log.error(MessageCode.get( "issue.save.error"), e);
                    }
                }
            } else {
                if (deep == 0) {
                    checkDB(connection, e);
                }
                rollback(e, connection, sqlString, MessageCode.get( "issue.save.error"));
            }
        } finally {
            // Skipped when the trail loop was left through the deep branch.
            if (release) {
                close(statement);
                checkin(connection);
            }
        }

        // Links are saved on a second connection after the main transaction has finished, so a
        // link failure does not undo the issue save.
        try {
            connection = checkout();
            saveLinks( connection, issue );
        } finally {
            checkin(connection);
        }

        // With deep 0, a null owner ends here. Otherwise the owner is cleared, and lock writes
        // NULL to the locked column, releasing the lock. With deep nonzero, lock always runs with
        // the current owner.
        if (deep == 0) {
            if (issue.getLockedBy() == null) {
                return;
            }
            issue.setLockedBy(null);
        }
        lock(issue);
    }

    /**
    * lock stores the lock owner and lock time of the issue. If another
    * user already holds the lock, an InfoException names that user.
    * @param issue the object to be locked by some one.
    * @exception InfoException
    * @exception DBException
    */
    public static void lock(Issue issue) throws DBException, InfoException {
        String project = issue.getProjectId();

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        /////// Initialize DB environment variable
        String sqlString = null;
        try {
            connection = checkout();
            int id = issue.getId();

            /////// Update lock field from DB
            String byUser = issue.getLockedBy();
            SQLProc proc = SQLFileParser.make("issue_lock");
    		// A null owner writes NULL and so releases the lock; otherwise the value is
    		// "user:millis", for example "u1:5000".
    		if (byUser == null) {
    		    proc.setNull(1);
    		} else {
    		    proc.setString(1, new StringBuffer(byUser).append(':')
    			.append(issue.getLockedDate()).toString());
    		}
    		proc.setInt(2, issue.getId());

    		sqlString = proc.getSqlString("{prefix}", project);
    		// The added condition lets the update change the row only while no lock is stored, so
    		// another user's lock is never overwritten here.
    		if (byUser != null) {
    		    sqlString = new StringBuffer().append(sqlString)
    			.append(" AND locked IS NULL").toString();
    		}
            statement = connection.createStatement();

            statement.executeUpdate(sqlString);
        	Log.debug(sqlString);

            /////// Get the content of lock tag from DB.
    		if (byUser != null) {
    		    // The column is read back to learn who holds the lock. If it is another user, the
    		    // issue takes that owner and an InfoException carries their display name and lock
    		    // time; the commit before the throw ends the transaction.
    		    proc = SQLFileParser.make("issue_locked");
    		    proc.setInt(1, id);
    		    sqlString = proc.getSqlString("{prefix}", project);

                statement = connection.createStatement();
                resultSet = statement.executeQuery(sqlString);

    		    String byString = null;
    		    if (resultSet.next()) {
    			byString = resultSet.getString(1);
    		    }
    		    resultSet.close();
    		    resultSet = null;

        Log.debug(sqlString);
    		    if (byString != null && byString.trim().length() > 0) {
    			String[] byStrings = splitLockInfo( byString );
    			if (byStrings[0] != null && !byStrings[0].equals(byUser)) {
    			    issue.setLockedBy(byStrings[0]);
    			    long millis = 0;
    			    try { millis = Long.parseLong( byStrings[1] ); }
    			    catch (Exception ee) {}
    			    String translation = MessageCode.get("issue.locked");
    			    translation = StringUtil.replace( translation,
    				Persons.getInstance().getDisplay(byStrings[0]));
    			    translation = StringUtil.replace( translation, "{1}", new DateTime().localTime(millis) );
    			    commit(connection);
                throw new InfoException( translation );
    			}
    		    }
    		}
        commit(connection);
	    } catch (DBException me) {
            rollback(me, connection, MessageCode.get("issue.lock.error"));
		} catch (SQLException e) {
        checkDB(connection, e);
 		    // After checkDB, a failed lock whose lock date is more than one second old is ignored:
 		    // the method returns without a rollback.
 		    if (issue.getLockedDate() > 0 && System.currentTimeMillis() - issue.getLockedDate() > 1000) {
       	       	if (Log.doDebug()) {
                Log.debug("The lock of an old issue failed; ignored.");
            }
                return;
 		    }
            rollback(e, connection, sqlString, MessageCode.get("issue.lock.error"));
	    } finally {
            close(resultSet);
            close(statement);
            push(connection);
	    }
    }

    /**
    * unlock clears the locks held by a user in a project.
    * @param project Which project has issues current user change.
    * @param user current modifier
    * @exception InfoException
    * @exception DBException
    */
    public static void unlock(String project, String user) throws DBException, InfoException {
        // Binds the user followed by ":%", which covers every value lock writes for that user
        // whatever its time part; "u1" covers "u1:5000" but not "u12:5000", because of the colon.
        Connection connection = null;
        Statement statement = null;
        String sqlString = null;
        try {
            connection = checkout();
            statement = connection.createStatement();

            SQLProc proc = SQLFileParser.make("issue_unlock");
            proc.setString(1, new StringBuffer().append(user).append(":%").toString());

            sqlString = proc.getSqlString("{prefix}", project);
            statement.executeUpdate(sqlString);
            commit(connection);
        Log.debug(sqlString);
	    } catch (DBException me) {
            rollback(me, connection, MessageCode.get("issue.lock.error"));
	    } catch (SQLException e) {
            checkDB(connection, e);
            rollback(e, connection, sqlString, MessageCode.get("issue.lock.error"));
        } finally {
            close(statement);
            push(connection);
        }
    }

    ////////////////////////////////////////////////  Miscellaneous

    //////// Private method
    private static void applyNotes(Trail trail, String notes) {
	// The first eight characters serve as the entry separator: each later occurrence gets a
	// newline before it, and a final newline is added. "ABCDEFGHxABCDEFGHy" becomes
	// "ABCDEFGHx\nABCDEFGHy\n". Notes of eight characters or fewer are not set.
	notes = notes.trim();
	if (notes.length() > 8) {
	    String prefix = notes.substring(0, 8);
	    notes = new StringBuffer(prefix)
		.append(StringUtil.replace(
		    notes.substring(8), prefix, new StringBuffer().append("\n").append(prefix).toString()))
		.append('\n').toString();
	    trail.setNotes(notes);
	}
    }

    /**
     * Builds the stored header "cc;list|base" from the trail's cc, the issue's cc list and its
     * bcc, leaving out any missing part together with its separator. For example "a@x", "b@y" and
     * "c@z" give "a@x;b@y|c@z", and base alone gives "|c@z". When all three are null the result is
     * null.
     */
    private static String buildCcAndBase(Trail trail, Issue issue) {
        String cc = trail.get("cc");
        String targetCc = StringUtil.makeString(issue.getCC());
        String base = issue.getBase("bcc");

        String ccBase = null;
        if (cc == null && targetCc == null && base != null) {
            ccBase = new StringBuffer().append('|').append(base).toString();
        } else if (cc == null && targetCc != null && base == null) {
            ccBase = targetCc;
        } else if (cc == null && targetCc != null && base != null) {
            ccBase = new StringBuffer(targetCc).append('|').append(base).toString();
        } else if (cc != null && targetCc == null && base == null) {
            ccBase = cc;
        } else if (cc != null && targetCc == null && base != null) {
            ccBase = new StringBuffer(cc).append('|').append(base).toString();
        } else if (cc != null && targetCc != null && base == null) {
            ccBase = new StringBuffer(cc).append(';').append(targetCc).toString();
        } else if (cc != null && targetCc != null && base != null) {
            ccBase = new StringBuffer(cc).append(';').append(targetCc).append('|').append(base).toString();
        }

        if (ccBase != null) {
    	    // The header column takes at most 255 UTF-8 bytes; the overflow is put in front of the
    	    // detail as a "CC: ..." line, so it is kept.
    	    String[] results = StringUtil.splitUTF8(ccBase, 255, "UTF-8", false);
    	    ccBase = results[0];
    	    if (results[1] != null) {
                String description = trail.get("detail");
    	        description = new StringBuffer().append("CC: ").append(results[1])
		    .append("\n").append(description).toString();
	        trail.set("detail", description);
	        }
    	}

        return ccBase;
    }

    /**
     * Reverses buildCcAndBase. Text after the first '|' becomes bcc, provided something follows
     * it. A leading "no_email" or "no_cc" plus one separator character is removed, and cc becomes
     * null when nothing remains. Tokens with '@' or ending in ':' rebuild the cc text, while plain
     * tokens and the values of "label:value" tokens go into the cc list.
     */
    private static void parseHeaderInto(String header, Issue issue) {
        if (header == null) {
            return;
        }

        int index = header.indexOf('|');
        if (index != -1 && index < header.length() - 1) {
            issue.set("bcc", header.substring(index + 1));
            header = header.substring(0, index);
        }
        if (header.startsWith("no_email")) {
            index = "no_email".length() + 1;
            if (header.length() <= index) {
                issue.set("cc", null);
                return;
            }
            header = header.substring(index);
        } else if (header.startsWith("no_cc")) {
            index = "no_cc".length() + 1;
            if (header.length() <= index) {
                issue.set("cc", null);
                return;
            }
            header = header.substring(index);
        }

        boolean doCc;
        Set ccSet = null;
        int position = 0;
        StringBuffer buffer = null;
        int end;

        List list = StringUtil.makeList(header, " ;,");
        Iterator iter = list.iterator();
        for (int p = 0; iter.hasNext(); ) {
            String token = (String) iter.next();
            p++;
            doCc = token.indexOf('@') != -1;
            int colon = token.indexOf(':');
            // position is the 1-based index of the token in the header; searching from the last
            // position moves repeated tokens forward instead of finding the first copy again.
            position = header.indexOf( token, position ) + 1;
            if (colon == -1 && !doCc) {
                if (ccSet == null) { ccSet = new HashSet(); }
                // Plain tokens separated only by spaces are joined: in "Alpha Beta;Gamma" the list
                // entry becomes "Alpha Beta", and Gamma becomes an entry of its own.
                int[] scanned = scanTokenEnd(p, position, 0, token, header, list, iter);
                if (scanned[2] != 0) {
                    p = scanned[0];
                    token = header.substring(position - 1, scanned[2]);
                    position = scanned[1];
                }
                ccSet.add(token);
            } else if (doCc && buffer != null &&
                buffer.indexOf( token ) != -1) {
                // An address already in the cc text is not added a second time.
                continue;
            } else {
                if (buffer == null) {
                    buffer = new StringBuffer();
                } else if (position > 1) {
                    // preChar is the header character just before the token. A trailing "to:"
                    // label is dropped when the new token has a colon. The character is appended
                    // as a separator when it is a space, or when the buffer does not already end
                    // with ':', ';' or ','.
                    char preChar = header.charAt(position - 2);
                    end = buffer.length() - 1;
                    if (colon != -1 && end > 0 && buffer.charAt(end) == ':' && end >= 2
                        && buffer.substring( end - 2, end + 1 ).equalsIgnoreCase("to:")) {
                        buffer.delete(end - 2, end + 1);
                        end -= 3;
                    }
                    if (end > 0 && (preChar == ' ' ||
                        buffer.charAt( end ) != ':' &&
                        ";,".indexOf(buffer.charAt(end)) == -1)) {
                        buffer.append(preChar);
                    }
                }

                if (doCc || colon == token.length() - 1) {
                    buffer.append( token );
                } else if (colon != -1) {
                    if (ccSet == null) { ccSet = new HashSet(); }
                    int[] scanned = scanTokenEnd(p, position, 0, token, header, list, iter);
                    if (scanned[2] != 0) {
                        p = scanned[0];
                        token = header.substring(position - 1, scanned[2]);
                        position = scanned[1];
                    }
                    // Only the value after the colon is listed: "group:team" adds "team".
                    ccSet.add( token.substring(colon + 1) );
                }
            }
        }
        if (buffer != null) {
            issue.set("cc", buffer.toString());
        } else {
            issue.set("cc", null);
        }
        // setCC is called only when a list token was found; otherwise the issue's earlier cc list
        // stays.
        if (ccSet != null) {
            issue.setCC((String[]) ccSet.toArray(new String[0]));
        }
    }

    // joins following plain tokens that are not separated by ';' or ','
    private static int[] scanTokenEnd(int nextIndex, int position, int end,
	String token, String header, List list, Iterator iter) {

	// Returns {next list index, 1-based position of the last joined token, end index in the
	// header}, where end 0 means nothing was joined. For "Alpha Beta;Gamma" starting at Alpha it
	// consumes Beta, stops at the ';' before Gamma, and returns {2, 7, 10}; the caller then takes
	// header.substring(0, 10), which is "Alpha Beta".
	String next;
	if (nextIndex < list.size()) {
	    next = (String) list.get(nextIndex);
	} else {
	    next = null;
	}

	if (next != null && next.indexOf('@') == -1
	    && next.indexOf(':') == -1) {
	    int start = header.indexOf( next, position + token.length() );
	    String prep = header.substring(position, start);
	    int p = prep.indexOf(';');
	    if (p == -1) { p = prep.indexOf(','); }
	    if (p == -1) {
		int nextEnd = start + next.length();
		// The joined token is also consumed from the caller's iterator, so the main loop does not
		// handle it again.
		iter.next();
		nextIndex++;
		return scanTokenEnd(nextIndex, start + 1, nextEnd,
		    next, header, list, iter);
	    }
	}

	return new int[] {nextIndex, position, end};
    }

    /**
     * Splits at the first colon: "u1:5000" gives {"u1", "5000"}. A value without a colon, or a
     * null or blank one, gives two nulls.
     */
    private static String[] splitLockInfo(String lockInfo) {
        String[] result = new String[2];

        if (lockInfo != null && lockInfo.trim().length() > 0) {
            int index = lockInfo.indexOf(':');
            if (index != -1) {
                result[0] = lockInfo.substring(0, index);
                index++;
                result[1] = lockInfo.substring(index);
            }
        }

        return result;
    }

    /**
    * get MillisSinceLastModified from DB of the issue which has the input issue id.
    * If the issue isn't found in the table, a zero is returned.
    * @param project Which project the issue belong to.
    * @param idIssue Which issue do you want to get the modified time
    * @return zero if the issue isn't found. Otherwise, the time.
    */
    public static int getMillisSinceLastModified(String project, int idIssue) {
        // Returns the milliseconds since the newest trail date of the issue, capped at
        // Integer.MAX_VALUE. An issue with no trails makes max(date) null, which queryInt turns
        // into Integer.MAX_VALUE; 0 comes back only when the query returns no row or fails.
        StringBuffer buffer = new StringBuffer();
        String sql = buffer.append("select max(date) from ")
    					.append(project)
					.append("_trail where issue_id = ")
					.append(idIssue)
					.toString();
        int millis;
        millis = queryInt(sql, true);
        return millis;
    }

    private static int getMaxIssueId(String project) {
        StringBuffer buffer = new StringBuffer();
        String sql = buffer.append("select max(id) from ")
    					.append(project)
					.append("_issue")
					.toString();
        // 0 when the table is empty or the query fails, because queryInt catches every exception.
        return queryInt(sql, false);
    }

    private static int getMaxTrailId(String project) {
        StringBuffer buffer = new StringBuffer();
        String sql = buffer.append("select max(id) from ")
    					.append(project)
					.append("_trail")
					.toString();
        return queryInt(sql, false);
    }

    // modified: return the milliseconds since the queried timestamp instead of the queried int
    private static int queryInt(String sql, boolean modified) {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        int intValue = 0;
        try {
	        connection = checkout();
            statement = connection.createStatement();
        Log.debug(sql);
            try { resultSet = statement.executeQuery(sql); }
            catch (SQLException se) {
        	resultSet = new DeadLock("issue query", se, statement).retryQuery(sql);
        }

        if (resultSet.next()) {
    		if (modified) {
    		    // no trail yet, or one older than an int holds: long ago
    		    intValue = resultSet.getTimestamp(1) == null ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE,
    			System.currentTimeMillis() - resultSet.getTimestamp(1).getTime());
    		} else {
    		    intValue = resultSet.getInt(1);
    		}
    	    }
	        resultSet.close();
	        resultSet = null;

        	commitQuery(connection);
	    } catch (Exception e) {
	        Log.error( sql, e );
    	} finally {
            close(resultSet);
            close(statement);
            checkin(connection);
	    }

        return intValue;
    }

    private static void checkEditionLimit(String project) throws DBException, InfoException {
        // A non-negative limit counts every row of the project's issue table, so an update is
        // refused as well once the count has reached the limit.
        int limit = Project.Edition.num99();
        if (limit < 0) { return; }	// no-limit

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        boolean ok = false;
        try {
            connection = checkout();
            statement = connection.createStatement();
    	    StringBuffer sql = new StringBuffer("select count(*) from _issue");
            // Offset 21 is just after "select count(*) from ", so project "web" gives "select
            // count(*) from web_issue".
            sql.insert(21, project);
            resultSet = statement.executeQuery( sql.toString() );
            if (resultSet.next()) {
                int count = resultSet.getInt( 1 );
                // The count must stay below the limit: with a limit of 100, the 100th stored issue
                // already blocks further saves.
                if (count < limit) {
                    ok = true;
                }
            }

            resultSet.close();
            resultSet = null;

            commitQuery(connection);
        } catch (SQLException se) {
        checkDB(connection, se);
    		// Wrapped as DBException, so the caller does not also receive the edition.limit
    		// InfoException.
    		throw new DBException(se);
        } finally {
            close(resultSet);
            close(statement);
            checkin(connection);
        }

        if (!ok) {
        	String string = MessageCode.get("edition.limit");
	    throw new InfoException( string );
	    }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, keeping the cause, so callers need
     * no checked catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException se) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(se);
        }
    }

    /**
     * XORs each character with a key that repeats every five positions; applying the same keys to
     * the result restores the input.
     */
    private static String decryptString(String string) {
        char[] chars = string.toCharArray();
        int loop = chars.length;
        int c = 0;
        // the first character is always decoded, so an empty string fails here
        do {
            int key;
            switch (c % 5) {
                case 0:  key = 106; break;
                case 1:  key = 95; break;
                case 2:  key = 123; break;
                case 3:  key = 3; break;
                default: key = 61; break;
            }
            chars[c] = (char) (chars[c] ^ key);
            c++;
        } while (c < loop);
        return new String( chars );
    }
}
