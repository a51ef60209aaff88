/*
 * Stores a project's user-field order as one text value: save maps each field name in the order to
 * its numeric id and joins the ids with ';'. It then writes the result with the field_order
 * statement on its own connection, committing or rolling back there. A null project or a null
 * order array returns before any database work.
 */
package com.normenix.persistence;

import com.normenix.bean.FieldID;
import com.normenix.bean.FieldOrder;
import com.normenix.bean.Project;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Object persistence layer class between business logic
 * and a field order object that makes it persist in the database.
 */
public class FieldOrderEntity extends DatabaseEntity {

    // *************************************************************
    // ************************** SAVE *****************************
    // *************************************************************

    /** Save the order of user fields in the database */
    public static void save(FieldOrder order) throws DBException {

        // Prepare
        Project project = order.getProject();

        if (project == null) return;
        String projectId = project.getId();

        String[] field = order.getOrder();

        if (field == null) return;
        StringBuffer buf = null;

        for (int i = 0; i < field.length; ++i) {
            // The first pass creates the buffer and later passes add ';' before each id; names
            // with ids 3, 7 and 12 give "3;7;12". An empty array leaves buf null, so null is
            // written as the order.
            buf = (buf == null ? new StringBuffer() : buf.append(';'));
            buf.append(FieldID.getId(field[i]));
        }
        String ord = buf != null ? buf.toString() : null;

        // Execute
        Connection con   = null;
        Statement  stat  = null;
        String     sql   = null;

        try {
            con = checkout();
            stat = con.createStatement();

            SQLProc sp = SQLFileParser.make("field_order");
            sp.setString(1, ord);
            sp.setString(2, projectId);
            sql = sp.getSqlString();
            stat.executeUpdate(sql);

            // The single update is committed before the statement and connection are released in
            // the finally block.
            commit(con);

            Log.debug(sql);

        } catch(SQLException e) {
            checkDB(con, e);
            rollback(e, con, sql, StringUtil.replace(MessageCode.get(
                                    "db.save.error"),
                                    "field order"));
        } finally {
            close(stat);
            checkin(con);
        }
    }

    /** Decoder used by the sql calls */
    private static String decodeString(String value) {

        // Same position-keyed XOR scheme as the field decoder, cycling through its own five keys.
        char[] data = value.toCharArray();

        int length = data.length;

        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 4;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
            ++i;
        } while (i < length);

        return new String(data);
    }
}
