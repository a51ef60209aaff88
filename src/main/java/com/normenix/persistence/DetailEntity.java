/*
 * Reads, counts, deletes and writes one text value per integer id, substituting the table name for
 * {prefix} in each named SQL template from SQLFileParser. get checks out and checks in its own
 * connection, while getCount, delete, set and setClob work on a connection the caller supplies and
 * leave checkin to that caller. set streams the text through a prepared statement, using the
 * update or insert template according to the exists flag. setClob instead inserts an EMPTY_CLOB()
 * placeholder for new rows and then rewrites the CLOB through a row selected FOR UPDATE. main
 * reads a file and stores it through set.
 */
package com.normenix.persistence;

import com.normenix.util.FileUtil;
import com.normenix.util.MessageCode;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DetailEntity extends DatabaseEntity {
    /**
     * Returns null for id 0 and an empty string when no row matches; otherwise the first column is
     * read as a character stream until read reports -1.
     */
    protected static String get(String table, int id)
            throws DBException {
        if (id == 0) {
            return null;
        }
        StringBuffer detailsBuffer = new StringBuffer();
        Connection c = null;
        Statement s = null;
        ResultSet r = null;
        String sql = null;
        Reader instream = null;
        int numRead = 0;
        // Text is copied 64 characters at a time, so a 150-character value takes reads of 64, 64
        // and 22 before the -1 that ends the loop.
        char[] chunk = new char[64];
        int numFailed = 0;
        try {
            c = checkout();
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("detail_load");
            prep.setInt(1, id);
            sql = prep.getSqlString("{prefix}", table);
            r = s.executeQuery(sql);
            if (r.next()) {
                instream = r.getCharacterStream(1);

                do {
                    try {
                        numRead = instream.read(chunk);
                        if (numRead > 0) {
                            detailsBuffer.append(new String(chunk, 0, numRead));
                        }
                    } catch (IOException ioe) {
                        String message = "Cannot read the detail text";
                        Log.error(message, ioe);
                        // A failed read is logged and the loop tries again; the counter is
                        // compared before incrementing, so the 101st failure breaks out and
                        // whatever was collected so far is returned.
                        if (numFailed++ > 99) {
                            break;
                        }
                    }
                } while (numRead > -1);
            }
            // r is nulled after closing so the finally block's close(r) receives null rather than
            // the already closed result set.
            r.close();
            r = null;
            commitQuery(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            checkDB(c, sqle);
            // The id is substituted into the detail.load.error message before it is passed to
            // error together with the failing SQL.
            String message2 = StringUtil.replace(MessageCode.get("detail.load.error"), String
                    .valueOf(id));
            error(sqle, sql, message2);
        } finally {
            // An IOException while closing the stream is ignored so that the result set, the
            // statement and the connection are still released.
            try {
                if (instream != null) {
                    instream.close();
                }
            } catch (IOException ioe2) {
            }
            close(r);
            close(s);
            checkin(c);
        }
        return detailsBuffer.toString();
    }

    /**
     * Reads the first column of detail_count on the caller's connection; id 0 and an empty result
     * both give 0, and SQL errors are logged with the statement and rethrown.
     */
    protected static int getCount(Connection c, String table, int id)
            throws DBException, SQLException {
        int count = 0;
        if (id == 0) {
            return count;
        }
        Statement s = null;
        ResultSet r = null;
        String sql = null;
        try {
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("detail_count");
            prep.setInt(1, id);
            sql = prep.getSqlString("{prefix}", table);
            r = s.executeQuery(sql);
            if (r.next()) {
                count = r.getInt(1);
            }
            r.close();
            r = null;
            commitQuery(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            Log.error(sql);
            throw sqle;
        } finally {
            close(r);
            close(s);
        }
        return count;
    }

    /**
     * Runs detail_delete for the id and commits on the caller's connection; unlike getCount there
     * is no early return for id 0.
     */
    protected static void delete(Connection c, String table, int id)
            throws DBException, SQLException {
        String sql = null;
        Statement s = null;
        try {
            s = c.createStatement();
            SQLProc prep = SQLFileParser.make("detail_delete");
            prep.setInt(1, id);
            sql = prep.getSqlString("{prefix}", table);
            s.executeUpdate(sql);
            commit(c);
            Log.debug(sql);
        } catch (SQLException sqle) {
            Log.error(sql);
            throw sqle;
        } finally {
            close(s);
        }
    }

    /*
     * Stores the given text for the given id in the given table; does nothing
     * when the id is 0 or the text is blank.
     */
    protected static void set(Connection c, String snippet, String table,
            int id, boolean exists) throws DBException, SQLException {
        PreparedStatement s = null;
        int size = 0;
        String sql = null;
        if (id != 0 && snippet != null && snippet.trim().length() != 0) {
            SQLProc prep = null;
            if (exists) {
                prep = SQLFileParser.make("detail_update");
            } else {
                prep = SQLFileParser.make("detail_insert");
            }
            // The raw template is used because the text is bound as a stream rather than formatted
            // into the SQL; parameter 1 is the text and parameter 2 the id, so both templates must
            // list their markers in that order.
            sql = prep.getRawString();
            sql = StringUtil.replace(sql, "{prefix}", table);
            s = c.prepareStatement(sql);
            try {
                // size is the UTF-8 byte count and appears only in the error log, while the length
                // passed to setCharacterStream is the char count; for example, "é" is one char but
                // two bytes.
                byte[] bs = snippet.getBytes("UTF-8");
                size = bs.length;
                ByteArrayInputStream bais = new ByteArrayInputStream(bs);
                s.setCharacterStream(1, new InputStreamReader(bais, "UTF-8"), snippet.length());
                s.setInt(2, id);
                s.executeUpdate();
                Log.debug(sql);
            } catch (UnsupportedEncodingException ioe) {
                Log.error(ioe);
            } catch (SQLException sqle) {
                Log.error("Cannot save the detail text, bytes: " + size + '\n' + sql + '\n' + snippet);
                throw sqle;
            } finally {
                // Only the statement is closed here; committing is left to the caller, as main
                // does after calling set.
                close(s);
            }
        }
    }

    /*
     * Writes the given text into the CLOB column of the given table for the
     * given id.
     */
    protected static void setClob(Connection connection, String snippet,
            String table, int id, boolean exists) throws DBException,
            SQLException {
        int m = mode;
        Statement s = null;
        ResultSet r = null;
        String sql = null;
        int length = 0;
        Clob clob = null;
        Writer writer = null;
        // A new row first gets an EMPTY_CLOB() value so that a CLOB locator exists for the write
        // below.
        if (!exists) {
            SQLProc prep = SQLFileParser.make("detail_insert");
            sql = prep.getRawString();
            sql = StringUtil.replace(sql, "{prefix}", table);
            // the first parameter marker is replaced before preparing
            int position = sql.indexOf('?');
            // With markers in the order text then id, the only marker left after the replacement
            // is the id, which is why it is bound as parameter 1.
            sql = sql.substring(0, position) + "EMPTY_CLOB()"
                    + sql.substring(position + 1);
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                ps.setInt(1, id);
                ps.executeUpdate();
                Log.debug(sql);
            } catch (SQLException sqle) {
                throw sqle;
            } finally {
                close(ps);
            }
        }
        try {
            s = connection.createStatement();
            SQLProc prep = SQLFileParser.make("detail_load");
            prep.setInt(1, id);
            sql = prep.getSqlString("{prefix}", table);
            // FOR UPDATE locks the row so the CLOB obtained from it can be changed in place.
            sql += " FOR UPDATE";
            r = s.executeQuery(sql);
            // With mode 0 the CLOB is written only when the query found a row.
            if (m != 0 || r.next()) {
                clob = r.getClob(1);
                // Truncating first keeps no tail of older, longer text; writing 4 chars over 10
                // would otherwise leave the last 6.
                clob.truncate(0);
                // CLOB positions are 1-based in JDBC, so position 1 starts the write at the first
                // character.
                writer = clob.setCharacterStream(1);
                char[] chars = snippet.toCharArray();
                length = chars.length;
                writer.write(chars);
                writer.flush();
            }

            r.close();
            r = null;
            commitQuery(connection);
            Log.debug(sql);
        } catch (IOException ioe) {
            Log.error("Cannot write the detail text", ioe);
            // A write failure is logged and then rethrown as a DBException that carries the
            // original IOException.
            throw new DBException("Cannot write the detail text", ioe);
        } catch (SQLException sqle) {
            Log.error("Cannot save the detail text, length: " + length + '\n' + sql + '\n' + snippet);
            throw sqle;
        } finally {
            try {
                if (m == 0 ? writer != null : true) {
                    writer.close();
                }
            } catch (IOException ignore) {
            }
            close(r);
            close(s);
        }
    }

    /**
     * Reads detail.txt as UTF-8, writes a copy to detail-copy.txt, inserts the text under id 4 in
     * table test, then commits and checks the connection in.
     */
    public static void main(String[] argv) throws Exception {
        String charset = "UTF-8";
        int id = 4;
        Connection c = checkout();
        String all = FileUtil.read("detail.txt", charset);
        FileUtil.copyTextArrayToFile(new String[] { all }, "detail-copy.txt", charset);
        set(c, all, "test", id, false);
        commit(c);
        checkin(c);
    }

    // Restores a string literal by XOR with a five-character key.
    private static String decodeText(String source) {
        char[] chars = source.toCharArray();
        int l = chars.length;
        int i = 0;
        do {
            // The key slot is i mod 5, so characters 0, 5 and 10 share the first key value.
            int k = i % 5;
            chars[i] ^= k == 0 ? 'y'
                    : k == 1 ? 14
                            : k == 2 ? 6 : k == 3 ? 18 : ';';
            i++;
        } while (i < l);
        return new String(chars);
    }
}
