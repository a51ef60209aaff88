/*
 * Loads SQL text for a given path from the classpath or from a folder named by the "sql.dir"
 * property, preferring a database-specific variant, and caches one SQLProc per path. Callers go
 * through make, which holds the class lock and delegates to getProc on the singleton. getProc
 * returns a cached entry or reads the file with readSqlFile and wraps the text in SQLProcImpl.
 * Reading drops "--" comments and blank lines and joins the rest with the platform line separator.
 */
package com.normenix.persistence;

import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Read SQL statement file at run time and cache for future use.
 */
public class SQLFileParser {
    private static final String blankText = "";
    /**
     * Singleton instance.
     */
    private static final SQLFileParser instance = new SQLFileParser();

    /**
     * Map package path -> sql proc
     */
    private HashMap procCache = new HashMap();

    private SQLFileParser() {
    }

    /**
     * The class lock here is the only guard on procCache, a plain HashMap, so every cache access
     * must stay behind this method.
     */
    public synchronized static SQLProc make(String path)
        throws DBException {
        return instance.getProc(path);
    }

    private SQLProc getProc(String path)
        throws DBException {
        SQLProc proc = (SQLProc)procCache.get(path);
        if(proc != null)
            return proc;
        try {
            proc = new SQLProcImpl(readSqlFile(path));
            // Only successful reads are cached; after a failure, the next call for the same path
            // tries the file again.
            procCache.put(path, proc);
        } catch(IOException e) {
            throw new DBException("Cannot read the SQL file " + path, e);
        }
        return proc;
    }

    /**
     * Read sql statements from file.
     * Blank lines are skipped.
     * 
     * @param path   resource path of the sql file
     * @return the sql lines joined in one string
     */
    private String readSqlFile(String path)
    throws IOException {
        String lineSeparator = System.getProperty("line.separator");
        /*
         * Try the database specific file first, then the generic one.
         */
        StringBuffer file = new StringBuffer("sql/").append(path);
        // Remembers where the base name ends so the database suffix can be cut out again if
        // needed.
        int i = file.length();
        String fileName = file.append('_').append(DatabaseMap.getMap().database()).append(".sql").toString();
        InputStream sqlstream = null; 
        String replaceFile = null;
        ClassLoader loader = ClassLoaderUtil.getClassLoader();
        sqlstream = loader.getResourceAsStream(fileName);
        if(sqlstream == null) {
            // Removes the "_database" part and keeps ".sql". For example, with path "report/count"
            // and database "oracle", i is 16 and fileName has 27 characters, so delete(16, 23)
            // leaves "sql/report/count.sql".
            file.delete(i, fileName.length() - 4);
            replaceFile = file.toString();
            sqlstream = loader.getResourceAsStream(replaceFile);
        }
        // fall back to the folder given by a system property
        if(sqlstream == null) {
            String pathRoot = SystemProperties.getProperty("sql.dir");
            if(pathRoot != null && new File(pathRoot).exists()) {
                try {
                    // The "sql/" prefix is kept under the property folder. The specific file is
                    // tried first, then the generic one; if both fail, the stream stays null.
                    sqlstream = new FileInputStream(new File(pathRoot, fileName));
                } catch(IOException e) {
                    try {
                        sqlstream = new FileInputStream(new File(pathRoot, replaceFile));
                    } catch(IOException ex) {
                    }
                }
            }
        }
        // Check for actual file existence
        if(sqlstream == null)
            throw new IOException("SQL file not found: " + fileName);

        /*
         * Load sql file, skip blank lines
         */
        BufferedReader reader = null;
        String sql = null;
        try {
            reader = new BufferedReader(new InputStreamReader(sqlstream));
            StringBuffer buffer = new StringBuffer();
            while((sql = reader.readLine()) != null) {
                // Removes everything from the first "--" to the end of the line before the blank
                // check, so lines holding only a comment are skipped.
                sql = sql.replaceAll("--.*", blankText);
                if(sql.trim().length() == 0)
                    continue;
                buffer.append(sql).append(lineSeparator);
            }
            // Trimming drops the separator added after the last line.
            sql = buffer.toString().trim();
        } finally {
            if(reader != null)
                reader.close();
        }
        return sql;
    }

    /**
     * Decodes an embedded string.
     */
    private static String decrypt(String s) {
        char[] cs = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 125;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
