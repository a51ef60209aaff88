/*
 * Moves a project's field definitions between the database and a FieldBase object through static
 * JDBC methods built on the DatabaseEntity connection helpers. load runs the field_load query and
 * copies each row into the base by field name, splitting the group lists and decoding the
 * multi-purpose ninth column. save loads the stored state into a fresh FieldBase and compares
 * against it: new fields are inserted, changed ones updated and unchanged ones skipped. It then
 * commits and deletes stored fields missing from the given base. load, save and deleteFields each
 * check out their own connection and return it in a finally block.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.Project;
import com.normenix.util.BooleanUtil;
import com.normenix.util.CollectionUtil;
import com.normenix.util.Field;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Database and object persistence layer class between business logic
 * and field base that makes it persist in the database.
 * Contains static methods which perform operations on the fields base.
 */
public class FieldBaseEntity extends DatabaseEntity {

    /** Used to bundle a list of items into a compact text string */
    private static final char separator = ';';


    // *************************************************************
    // ************************** LOAD *****************************
    // *************************************************************

    /** Get the fields base from the database and populate the <b>FieldBase</b> object
     *  @param base The field base to be filled with data
     */
    public static void load(FieldBase base) throws DBException {

        // Prepare
        Project project = base.getProject();

        // Without a project there is no id to query by, so the base is left untouched.
        if (project == null) return;
        String projectId = project.getId();

        Connection con   = null;
        Statement  stat  = null;
        ResultSet  set   = null;
        String     sql   = null;

        // Execute
        try {
            con = checkout();
            stat = con.createStatement();

            SQLProc sp = SQLFileParser.make("field_load");
            sp.setString(1, projectId);
            sql = sp.getSqlString();

            set = stat.executeQuery(sql);

            while (set.next()) {
                // Columns are read by position, so their order has to match the select list of the
                // field_load statement.
                int    fid = set.getInt(1);
                String lab = set.getString(2);
                int    typ = set.getInt(3);
                String def = set.getString(4);
                int    max = set.getInt(5);
                String man = set.getString(6);
                String dgr = set.getString(7);
                String rgr = set.getString(8);
                String obj = set.getString(9);
                // The numeric id is turned into the name the FieldBase is keyed by; save maps the
                // name back with FieldID.getId.
                String fid_ = FieldID.getName(fid);

                base.setLabel(fid_, lab);
                base.setMaxLength(fid_, max);
                base.setType(fid_, typ);
                base.setDefault(fid_, def);
                base.setMandatory(fid_, man);

                // A null or blank list makes no setDeniedGroups call, so the base keeps whatever
                // groups it already had for that field.
                if (dgr != null && dgr.trim().length() > 0) {
                    Set set_ =
                        StringUtil.makeSet(dgr, FieldBaseEntity.separator);

                    base.setDeniedGroups(fid_, set_);
                }

                if (rgr != null && rgr.trim().length() > 0) {
                    Set set_ =
                        StringUtil.makeSet(rgr, FieldBaseEntity.separator);

                    base.setReadOnlyGroups(fid_, set_);
                }

                // Set params and object id
                Field field = base.getField(fid_);

                // The ninth column is shared: user fields and the responsible field keep their
                // params there, every other field keeps an object id or the confirm marker. save
                // writes it with the same split, so both sides must change together.
                if (field.isUserField() || "responsible".equals(fid_)) {
                    boolean npr = false;

                    // A trailing '1' marks the NoEmailToResponsible flag
                    if (obj != null) {
                        // For example "a;b;1" (length 5) ends in ';' then '1', so the flag is set
                        // and obj becomes "a;b"; a lone "1" or ";1" sets the flag and leaves no
                        // params; "" becomes null. A value like "a1" has no ';' before the '1' and
                        // is kept whole.
                        int len = obj.length();
                        if (len == 1 && obj.charAt(0) == '1') {
                            npr = true;
                            obj = null;
                        } else if (len >= 2 && obj.charAt(len - 1) == '1'
                                    && obj.charAt(len - 2) == ';') {
                            npr = true;
                            obj = len > 2 ? obj.substring(0, len - 2) : null;
                        } else if (len == 0) {
                            obj = null;
                        }
                    }

                    // Set params
                    field.setParams(StringUtil.makeArray(obj));

                    // Set NoEmailToResponsible flag
                    field.setEnableNoEmailToResponsible(npr);

                } else {
                    // Other fields use the column as object id or as change confirmation marker
                    if ("confirm".equals(obj)) {
                        // A confirm value only turns on change confirmation and is never also
                        // stored as the object id.
                        field.setEnableChangeConfirmation(true);
                    } else {
                        field.setObjectId(obj);
                    }
                }
            }

            // Nulled after closing so the finally block's close receives null instead of the
            // already closed result set.
            set.close();
            set = null;
            // The read is closed with commitQuery before the connection goes back in the finally
            // block.
            commitQuery(con);
            Log.debug(sql);

        } catch(SQLException e) {
            checkDB(con, e);
            error(e, sql, StringUtil.replace(MessageCode.get(
                                    "db.load.error"),
                                    "fields"));
        } finally {
            close(set);
            close(stat);
            checkin(con);
        }
    }

    // *************************************************************
    // ************************** SAVE *****************************
    // *************************************************************

    /** Save the field base changes to the database
     *  @param base The field base to persist
     */
    public static void save(FieldBase base) throws DBException {

        // Prepare
        Project project = base.getProject();

        if (project == null) return;
        String projectId = project.getId();

        // The stored state is read through load on its own connection before this method checks
        // one out; it is the baseline both for skipping unchanged fields and for finding removed
        // ones.
        FieldBase old = new FieldBase(project);
        load(old);

        Connection con   = null;
        Statement  stat  = null;
        String     sql   = null;

        // Execute
        try {
            con = checkout();
            stat = con.createStatement();

            // Defined and controlled field names are merged into one set, so a name in both lists
            // gets a single statement.
            Set names = new HashSet();
            names.addAll(base.getNames());
            names.addAll(base.getControlledFieldNames());

            Iterator iter = names.iterator();

            while (iter.hasNext()) {
                String name = (String)iter.next();

                Field  field = base.getField(name);
                Set denied = base.getDeniedGroups(name);
                Set restricted = base.getReadOnlyGroups(name);

                SQLProc sp;

                // Pick the statement depending on whether the field is already stored
                if (!old.contains(name)) {
                    // A name the stored base does not contain gets an insert; stored ones get an
                    // update or are skipped.
                    sp = SQLFileParser.make("field_insert");
                } else {
                    // Skip the field if the current base equals the one in the db
                    if ((field == null || field.sameBase(old.getField(name)))
                        && CollectionUtil.equals(denied, old.getDeniedGroups(name))
                        && CollectionUtil.equals(restricted, old.getReadOnlyGroups(name))) {
                        // Nothing changed: the field matches the stored one (a missing Field
                        // counts as matching) and both group lists equal the stored ones, so no
                        // statement runs.
                        continue;
                    }

                    sp = SQLFileParser.make("field_update");
                }

                if (field == null) {
                    // A name known only as a controlled field has no Field, so a fresh one named
                    // after it supplies the column values.
                    field = new Field(name);
                }

                sp.setString(1, field.getLabel());
                sp.setInt(2, field.getType());
                sp.setString(3, field.getRawDefault());
                sp.setInt(4, field.getMaxLength());

                // Mandatory
                if (field.isMandatory()) {
                    // Only a mandatory field gets the flag string; otherwise the column is null,
                    // and load hands the raw string back to setMandatory.
                    sp.setString(5, BooleanUtil.getFlagAsString(true));
                } else {
                    sp.setString(5, null);
                }

                // Denied groups
                sp.setString(6, StringUtil.makeString(denied, separator));

                // Read only groups
                sp.setString(7, StringUtil.makeString(restricted, separator));

                // Set params and object id
                if (field.isUserField() || "responsible".equals(name)) {
                    // Mirror of the decoding in load: the flag is appended as a trailing "1" or
                    // ";1", so params "x" become "x;1" and no params become "1", which load turns
                    // back into the flag plus the original params.
                    String params = StringUtil.makeString(field.getParams());

                    if (field.getEnableNoEmailToResponsible()) {
                        if (params == null) {
                            params = "1";
                        } else {
                            params += ";1";
                        }
                    }
                    sp.setString(8, params);

                } else {
                    // Other fields keep the object id, or a marker for change confirmation
                    if (field.getEnableChangeConfirmation()) {
                        // The confirm marker takes the place of the object id, matching the check
                        // in load.
                        sp.setString(8, "confirm");
                    } else {
                        sp.setString(8, field.getObjectId());
                    }
                }

                // The fid
                sp.setInt(9, FieldID.getId(name));

                // The field id and project id are bound last, as parameters 9 and 10, after all
                // the column values.
                sp.setString(10, projectId);

                sql = sp.getSqlString();
                stat.executeUpdate(sql);

                Log.debug(sql);
            }

            // Inserts and updates are committed before any removal; deleteFields checks out its
            // own connection, so a failure there does not undo what was committed here.
            commit(con);

            // Check for removed fields
            // Get the ids of the field that was removed
            Set removed = new HashSet();
            // Removed names are the stored defined and controlled names missing from the set just
            // written; stored {a,b,c} and written {a,c,d} leave {b}.
            removed.addAll(old.getNames());
            removed.addAll(old.getControlledFieldNames());
            removed.removeAll(names);

            if (!removed.isEmpty()) {
                // Only reached with at least one removed name, which deleteFields needs to build
                // its IN list.
                int[] fids = new int[removed.size()];

                Iterator riter = removed.iterator();
                for (int i = 0; riter.hasNext(); ++i) {
                    String name = (String)riter.next();
                    fids[i] = FieldID.getId(name);
                }

                deleteFields(projectId, fids);
            }

        } catch(SQLException e) {
            checkDB(con, e);
            rollback(e, con, sql, StringUtil.replace(MessageCode.get(
                                    "db.save.error"),
                                    "fields"));
        } finally {
            close(stat);
            checkin(con);
        }
    }

    /** Delete some fields from the database */
    private static void deleteFields(String projectId, int[] fids)
        throws DBException {

        // Without a project id no rows are deleted.
        if (projectId == null) return;

        Connection con   = null;
        Statement  stat  = null;
        String     sql   = null;

        try {
            con = checkout();
            stat = con.createStatement();

            StringBuffer buf = new StringBuffer("DELETE FROM field")
                    .append(" WHERE project = ?").append(" AND field_id IN (");

            // One placeholder per field id
            for (int i = 0; i < fids.length - 1; ++i) {
                buf.append('?');
                buf.append(',');
            }
            // With three ids the loop adds "?," twice and these lines add the last "?" and ")",
            // giving "IN (?,?,?)"; an empty array would still produce one placeholder, so callers
            // pass at least one id.
            buf.append('?');
            buf.append(')');

            SQLProc sp = SQLStringParser.make(buf.toString());

            // pos counts placeholders: the project binds to 1 and the ids to 2 through fids.length
            // + 1.
            int pos = 0;
            sp.setString(++pos, projectId);

            for (int i = 0; i < fids.length; ++i) {
                sp.setInt(++pos, fids[i]);
            }

            sql = sp.getSqlString();
            stat.executeUpdate(sql);

            commit(con);

            Log.debug(sql);

        } catch(SQLException e) {
            checkDB(con, e);
            rollback(e, con, sql, StringUtil.replace(MessageCode.get(
                                    "db.delete.error"),
                                    "fields"));
        } finally {
            close(stat);
            checkin(con);
        }
    }

    // *************************************************************
    // ************************** DELETE ***************************
    // *************************************************************

    /** Delete a project configuration */
    protected static void deleteProject(Connection con, String projectId)
                throws DBException, SQLException {

            // Runs on the caller's connection and makes no commit or rollback here, so the
            // transaction stays with the caller; the SQL comes from field_delete_project.
            CommonEntity.deleteProject(con,
                                "field_delete_project",
                                projectId);
    }

    /** Common decoder method */
    private static String decodeString(String value) {

        // Each character is XORed with a key chosen by its position modulo 5, so the five keys
        // repeat every five characters and a second pass restores the input.
        char[] data = value.toCharArray();

        int length = data.length;

        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 69;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
            ++i;
        } while (i < length);

        return new String(data);
    }
}
