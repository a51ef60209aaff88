package com.normenix.persistence;

import com.normenix.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;

/**
 * Instantiate some SQL expression manually.
 * Mainly for SQL IN expression.
 *
 */
public class SQLExpr {
    /**
     * Empty string for internal use.
     */
    protected static final String blankText = "";

    /**
     * Item limit for the <code>IN</code> sql expression.
     */
    protected static final int maxInItems = 3000;

    /**
     * Maximum number of items per <code>IN</code> clause.
     * Larger lists are split into several clauses.
     *
     * @see  #maxInItems
     */
    private static final int inBatchSize = 254;
    
    /**
     * sql statement column name for generating expression.
     */
    private String columnName;
    private static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Build SQL expression backed by a column name.
     *
     * @param colName  column name in database table
     */
    public SQLExpr(String colName) {
        columnName = colName;
    }
    
    /**
     * Create an <code>IN</code> expression for int values.
     * Large number of integers are split into multiple clauses.
     *
     * @param values   integer array
     * @return the expression, or null for no values
     */
    public String IN(int[] values) {
        if(values == null || values.length == 0)
            return null;
        int batch = 1 + (values.length/inBatchSize);
        /*
         * Build SQL clause
         *   generate multiple IN clauses, each having only inBatchSize items
         */
        StringBuffer sb = null;
        StringBuffer inList = null;
        for(int j=0;j<batch;j++) {
            /*
             * Build a list of items
             */
            inList = null;
            int start = j*inBatchSize;
            int end =  start + inBatchSize;
            if(end > values.length)
                end = values.length;
            for(int i=start;i<end;i++) {
                if(inList==null)
                    inList = new StringBuffer();
                else
                    inList.append(',');
                inList.append(values[i]);
            }
            /*
             * Append batch to in clause
             */
            if(inList!=null) {
                if(sb==null)
                    sb = new StringBuffer(blankText).append('(').append(columnName).append(" IN (").append(inList).append(')');
                else
                    sb.append(lineSeparator).append(" OR ").append(columnName).append(" IN (").append(inList).append(')');
            } 
        }
        if(sb!=null)
            sb.append(')');
        return sb==null?null:sb.toString();
    }

    /**
     * Create an <code>IN</code> expression for string values.
     * Large number of values are split into multiple clauses.
     *
     * @param values   string array    
     * @return the expression, or null for no values
     */
    public String IN(String[] values) {
        if(values == null || values.length == 0)
            return null;
        DatabaseMap map = DatabaseMap.getMap();
        int batch = 1 + (values.length/inBatchSize);
        /*
         * Build SQL clause
         *   generate multiple IN clauses, each having only inBatchSize items
         */
        StringBuffer sb = null;
        StringBuffer inList = null;
        for(int j=0;j<batch;j++) {
            /*
             * Build a list of items
             */
            inList = null;
            int start = j*inBatchSize;
            int end =  start + inBatchSize;
            if(end > values.length)
                end = values.length;
            for(int i=start;i<end;i++) {
                if(inList==null)
                    inList = new StringBuffer();
                else
                    inList.append(',');
                inList.append(map.makeStr(values[i]));
            }
            
            /*
             * Append batch to in clause
             */
            if(inList!=null) {
                if(sb==null)
                    sb = new StringBuffer(blankText).append('(').append(columnName).append(" IN (").append(inList).append(')');
                else
                    sb.append(lineSeparator).append(" OR ").append(columnName).append(" IN (").append(inList).append(')');
            } 
        }
        if(sb!=null)
            sb.append(')');
        return sb==null?null:sb.toString();
    }

    /**
     * Create an <code>IN</code> expression for the collection items as they are.
     * Large number of items are split into multiple clauses.
     *
     * @param collection   item collection
     * @return the expression, or null for no items
     */
    public String IN(Collection collection) {
        if(collection == null || collection.isEmpty())
            return null;
        int batch = 1 + (collection.size()/inBatchSize);
        /*
         * Build SQL clause
         *   generate multiple IN clauses, each having only inBatchSize items
         */
        StringBuffer sb = null;
        StringBuffer inList = null;
        int i = 0;
        Iterator it = collection.iterator();
        for(int j=0;j<batch;j++) {
            /*
             * Build a list of items
             */
            inList = null;
            int start = j*inBatchSize;
            int end =  start + inBatchSize;
            for(;i<end && it.hasNext();i++) {
                if(inList==null)
                    inList = new StringBuffer();
                else
                    inList.append(',');
                inList.append(it.next());
            }
            
            /*
             * Append batch to in clause
             */
            if(inList!=null) {
                if(sb==null)
                    sb = new StringBuffer(blankText).append('(').append(columnName).append(" IN (").append(inList).append(')');
                else
                    sb.append(lineSeparator).append(" OR ").append(columnName).append(" IN (").append(inList).append(')');
            } 
        }
        if(sb!=null)
            sb.append(')');
        return sb==null?null:sb.toString();
    }

    /**
     * Create an <code>IN</code> expression for string values.
     * Large number of values are split into multiple clauses.
     *
     * @param collection   string collection
     * @return the expression, or null for no values
     */
    public String INString(Collection collection) {
        if(collection == null || collection.isEmpty())
            return null;
        DatabaseMap map = DatabaseMap.getMap();
        int batch = 1 + (collection.size()/inBatchSize);
        /*
         * Build SQL clause
         *   generate multiple IN clauses, each having only inBatchSize items
         */
        StringBuffer sb = null;
        StringBuffer inList = null;
        Iterator it = collection.iterator();
        for(int j=0;j<batch;j++) {
            /*
             * Build a list of items
             */
            inList = null;
            int count=0;
            while(count++<inBatchSize && it.hasNext()) {
                if(inList==null)
                    inList = new StringBuffer();
                else
                    inList.append(',');
                inList.append(map.makeStr((String)it.next()));
            }
            
            /*
             * Append batch to in clause
             */
            if(inList!=null) {
                if(sb==null)
                    sb = new StringBuffer(blankText).append('(').append(columnName).append(" IN (").append(inList).append(')');
                else
                    sb.append(lineSeparator).append(" OR ").append(columnName).append(" IN (").append(inList).append(')');
            } 
        }
        if(sb!=null)
            sb.append(')');
        return sb==null?null:sb.toString();
    }

    /**
     * Replaces the column expression around the token with a generated <code>IN</code> expression.
     *
     * @param text   sql text
     * @param inStmt   token inside the expression to replace
     * @param values   integer array
     * @return the sql text with the expression replaced
     */   
    public String make(String text, String inStmt, int[] values) {
        int i = text.indexOf(inStmt);
        int start = text.lastIndexOf(columnName,i);
        i = text.indexOf(')',i);
        
        return 
        	StringUtil.replace(text, text.substring(start,i+1), IN(values));
    }

    /**
     * Replaces the column expression around the token with a generated <code>IN</code> expression.
     *
     * @param text   sql text
     * @param inStmt   token inside the expression to replace
     * @param values   string array
     * @return the sql text with the expression replaced
     */   
    public String make(String text, String inStmt, String[] values) {
        int i = text.indexOf(inStmt);
        int start = text.lastIndexOf(columnName,i);
        i = text.indexOf(')',i);
        
        return 
        	StringUtil.replace(text, text.substring(start,i+1), IN(values));
    }

    /**
     * Replaces the column expression around the token with a generated <code>IN</code> expression.
     *
     * @param text   sql text
     * @param inStmt   token inside the expression to replace
     * @param collection   item collection
     * @return the sql text with the expression replaced
     */   
    public String make(String text, String inStmt, Collection collection) {
        int i = text.indexOf(inStmt);
        int start = text.lastIndexOf(columnName,i);
        i = text.indexOf(')',i);
        
        return 
        	StringUtil.replace(text, text.substring(start,i+1), IN(collection));
    }

    /**
     * Replaces the column expression around the token with a generated <code>IN</code> expression.
     *
     * @param text   sql text
     * @param inStmt   token inside the expression to replace
     * @param collection   String collection
     * @return the sql text with the expression replaced
     */   
    public String makeString(String text, String inStmt, Collection collection) {
        int i = text.indexOf(inStmt);
        int start = text.lastIndexOf(columnName,i);
        i = text.indexOf(')',i);
        
        return 
        	StringUtil.replace(text, text.substring(start,i+1), INString(collection));
    }

    /**
     * Create a list of strings to be embedded in an <code>IN</code> expression.
     *
     * @param collection   string collection
     * @return string list separated by comma.
     */
    public static String stringIN(Collection collection) {
        if(collection == null || collection.isEmpty())
            return null;
        DatabaseMap map = DatabaseMap.getMap();
        StringBuffer sb = null;
        Iterator it = collection.iterator();
        while(it.hasNext()) {
            if(sb==null)
                sb = new StringBuffer();
            else
                sb.append(',');
            sb.append(map.makeStr((String)it.next()));
        }
        return sb==null?null:sb.toString();
    }
    
    /**
     * Create a list of numbers to be embedded in an <code>IN</code> expression.
     *
     * @param collection   number collection
     * @return number list separated by comma.
     */
    public static String numberIN(Collection collection) {
        if(collection == null || collection.isEmpty())
            return null;
        StringBuffer sb = null;
        Iterator it = collection.iterator();
        while(it.hasNext()) {
            if(sb==null)
                sb = new StringBuffer();
            else
                sb.append(',');
            sb.append(it.next());
        }
        return sb==null?null:sb.toString();
    }
    
    /**
     * TEST 
     */    
    public static void main(String[] args) {
        int[] array = new int[] { 1,2,3,4,5,6,7,8,9,10};
        SQLExpr expr = new SQLExpr("id");
        String list = expr.IN(array);
        System.out.println(list);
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
                    key = 37;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 30;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs);
    }
}
