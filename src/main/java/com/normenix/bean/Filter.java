/*
 * Holds search constraints keyed by SQL clause fragments and turns them into WHERE-clause text.
 * put records each constraint in two maps: the field name derived from the key points to the key
 * and its raw text, and the key points to its values. getConstraint walks the fields, expands
 * multi-select and responsible values into list patterns, converts relative date values into
 * business dates, binds values through SQLProc and sorts the resulting clauses into three strings.
 * A group_id constraint sets a flag that addFnameFrom and addFnameWhere read, so those two take
 * effect only after getConstraint has run.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.DatabaseMap;
import com.normenix.persistence.SQLExpr;
import com.normenix.persistence.SQLProc;
import com.normenix.persistence.SQLStringParser;
import com.normenix.util.DateParser;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Collects search constraints per field and builds the SQL where clauses from them.
 */
public class Filter implements Serializable
{
	private static final String emptyLiteralA = "";
    private static final String emptyLiteralB = "";
    private static final String emptyLiteralC = "";
    private static final String emptyLiteralD = "";
    private static final String emptyLiteralE = "";

    /**
     * Ends each clause that goes into the main and in-list outputs of getConstraint, and the fixed
     * clauses below.
     */
    private static final String clauseSeparator = System.getProperty("line.separator");
    private static final String emptyLiteralG = "";
    private static final String emptyLiteralH = "";
    /**
     * Join condition that pairs the person alias p added by addFnameFrom with the issue
     * originator.
     */
    private static final String fnameWhereClause = new StringBuffer().append("and p.username = i.originator").append(clauseSeparator).toString();
    /**
     * The {users} marker appears twice and is filled by addGroupWhere with the user id list.
     */
    private static final String groupWhereTemplate = new StringBuffer().append("and (i.originator in ({users}) or t.responsible in ({users}))").append(clauseSeparator).toString();
    /**
     * Read once when the class loads; when it is null, wrapUpperKeyword leaves clauses unchanged.
     */
    private static final String upperKeyword = DatabaseMap.getMap().upper();
    /**
     * Field name to a two-element array {key, raw}; a field holds one key at a time.
     */
    private Map fieldSpecs;
    /**
     * Set by getConstraint when a group_id constraint is present and read by addFnameFrom and
     * addFnameWhere; clear() leaves it unchanged.
     */
    private boolean aliasEnabled = false;
    private Set entryIds;
    private Map valuesByKey;
    /**
     * Transient, so after deserialization setProject must be called before getConstraint, which
     * looks up every field through it.
     */
    private transient Project project;

    public Filter(Project project)
    {
        this.project = project;
        fieldSpecs = new HashMap();
        valuesByKey = new HashMap();
    }

    public void clear()
    {
        fieldSpecs.clear();
        valuesByKey.clear();
    }

    public void setProject(Project project)
    {
        this.project = project;
    }

    public void setEntryIds(Set set)
    {
        entryIds = set;
    }

    public Set getEntryIds()
    {
        return entryIds;
    }

    /**
     * Returns three strings: [0] plain and-clauses plus the entry-id restriction, [1] the
     * originator, responsible and user-field clauses grouped as "and (...)", [2] the in-list
     * clauses without their leading word, or null when there are none.
     */
    public String[] getConstraint() throws DBException
    {
        Iterator iterator = fieldSpecs.keySet().iterator();
        StringBuffer whereBuf = new StringBuffer();
        StringBuffer dateWhereBuf = new StringBuffer();
        StringBuffer otherWhereBuf = new StringBuffer();
        StringBuffer groupWhereBuf = null;

        while (iterator.hasNext())
        {
            String fieldName = (String)iterator.next();
            // The lookup runs before the skip checks below, so every stored field name must be
            // known to the project.
            Field field = project.getField(fieldName);
            if (fieldName.equals("ignore_closed"))
            {
                continue;
            }
            if (field.isObjectField())
            {
                continue;
            }
            if (fieldName.equals("originator_group"))
            {
                continue;
            }
            if (fieldName.equals("group_id"))
            {
                aliasEnabled = true;
            }
            //get the values and key words
            String theKey = getKey(fieldName);
            String anyKeyValues[] = (String[])valuesByKey.get(theKey);
            // A key with no parenthesis is a simple column comparison; only those are expanded
            // below and routed to the user clause group.
            boolean isGeneralSearch = theKey.indexOf("(") == -1;
            String startDate = null;
            String endDate = null;
            if (theKey.indexOf("TIMESTAMP") == -1 && !field.isDateField())
            {
                if (anyKeyValues.length > 0
                    && (field.isMultiSelectField() || field.isResponsibleField())
                    && isGeneralSearch)
                {
                    // Example: key "and i.category=?" with values {"A"} becomes "and (i.category=?
                    // or i.category like ? or i.category like ? or i.category like ?)" with
                    // parameters A, "A;%", "%;A", "%;A;%"; four placeholders per value match the
                    // 4*n array.
                    int n = anyKeyValues.length;
                    // each value may stand alone or first, last or inside a ';'-separated list
                    String strArray[] = new String[4 * n];
                    int val = 0;
                    for (int i = 0; i < anyKeyValues.length; ++i)
                    {
                        StringBuffer sbufVal = new StringBuffer(anyKeyValues[i]);
                        strArray[val++] = sbufVal.toString();
                        int lenV = sbufVal.length();
                        sbufVal.append(';').append('%');
                        strArray[val++] = sbufVal.toString();
                        // Removes the ";%" just appended so the prefix and both-sides forms are
                        // built from the bare value.
                        sbufVal.delete(lenV, lenV + 2);
                        sbufVal.insert(0, ';').insert(0, '%');
                        strArray[val++] = sbufVal.toString();
                        sbufVal.append(';').append('%');
                        strArray[val++] = sbufVal.toString();
                    }
                    anyKeyValues = strArray;
                    // keyLen is the position after the first space (after the leading "and"/"or");
                    // the column ends at the next '=' or, failing that, the next space.
                    int keyLen = theKey.indexOf(32) + 1;
                    int keyEnd = theKey.indexOf(61, keyLen);
                    if (keyEnd == -1)
                    {
                        keyEnd = theKey.indexOf(32, keyLen);
                    }
                    String eqKey = theKey.substring(keyLen, keyEnd);
                    StringBuffer keyBuf = new StringBuffer();
                    keyBuf.append(theKey.substring(0, keyLen));
                    keyBuf.append('(');
                    for (int i = 0; i < n; ++i)
                    {
                        if (i > 0)
                        {
                            keyBuf.append(" or ");
                        }
                        keyBuf.append(eqKey).append("=?").append(" or ").append(eqKey).append(" like ?");
                        keyBuf.append(" or ").append(eqKey).append(" like ?");
                        keyBuf.append(" or ").append(eqKey).append(" like ?");
                    }
                    keyBuf.append(')');
                    theKey = keyBuf.toString();
                }
            }
            else if (anyKeyValues.length == 1)
            {
                // Values containing a space are taken as literal dates and bound unchanged.
                if (anyKeyValues[0] != null && anyKeyValues[0].indexOf(32) == -1)
                {
                    try
                    {
                        startDate = toBizSqlDate(anyKeyValues[0]);
                    }
                    catch(Exception e) { }
                }
            }
            else if (anyKeyValues.length == 2)
            {
                if (anyKeyValues[0] != null && anyKeyValues[0].indexOf(32) == -1)
                {
                    if ("0".equals(anyKeyValues[1]))
                    {
                        try
                        {
                            startDate = toBizSqlDate(anyKeyValues[0]);
                            endDate = toBizSqlDate("0");
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }
            SQLProc proc = SQLStringParser.make(wrapUpperKeyword(theKey));
            // In-list keys take no bound parameters; their values are inserted by SQLExpr.make
            // further down.
            if (theKey.indexOf(" in ()") == -1)
            {
                if (startDate == null)
                {
                    for (int i = 0; i < anyKeyValues.length; ++i)
                    {
                        proc.setString(i + 1, anyKeyValues[i]);
                    }
                }
                else if (endDate == null)
                {
                    // A converted single date fills only the first placeholder.
                    proc.setString(1, startDate);
                }
                else
                {
                    proc.setString(1, startDate);
                    proc.setString(2, endDate);
                }
            }
            String strWhere = proc.getSqlString();
            if (theKey.indexOf(" in ()") != -1)
            {
                // Extracts the column the same way as in the multi-select expansion, so the key
                // must have the form "word column ..." with a space after the leading word.
                int keyWordLen = theKey.indexOf(32) + 1;
                int keyWordEnd = theKey.indexOf(61, keyWordLen);
                if (keyWordEnd == -1)
                {
                    keyWordEnd = theKey.indexOf(32, keyWordLen);
                }
                SQLExpr i2aExpr = new SQLExpr(theKey.substring(keyWordLen, keyWordEnd));
                strWhere = i2aExpr.make(strWhere, " in ()", anyKeyValues);
            }

            // User clauses starting with "and" are collected ahead of the others, so the group
            // below opens with an and-clause when one exists.
            if ((fieldName.equals("originator") || fieldName.equals("responsible") || field.isUserField())
                && isGeneralSearch)
            {
                if (strWhere.startsWith("and"))
                {
                    dateWhereBuf.append(strWhere).append(' ');
                }
                else
                {
                    otherWhereBuf.append(strWhere).append(' ');
                }
            }
            else if (theKey.indexOf(" in ()") != -1)
            {
                if (groupWhereBuf == null)
                {
                    groupWhereBuf = new StringBuffer();
                }
                groupWhereBuf.append(strWhere).append(clauseSeparator);
            }
            else
            {
                whereBuf.append(strWhere).append(clauseSeparator);
            }
        }
        // Example: "and i.originator=x " plus "or t.responsible=y " gives "and (i.originator=x or
        // t.responsible=y )"; when both buffers are empty indexOf returns -1 and str stays empty.
        String str = new StringBuffer().append(dateWhereBuf.toString()).append(otherWhereBuf.toString()).toString();
        int spacePos = str.indexOf(32);
        if (spacePos > 0)
        {
            // drop the leading connective word
            spacePos++;
            str = str.substring(spacePos);
            str = new StringBuffer("and").append(' ').append('(').append(str).append(')').append(clauseSeparator).toString();
        }
        if (entryIds != null && !entryIds.isEmpty())
        {
            whereBuf.append("and").append(' ').append(new SQLExpr("i.id").IN(entryIds)).append(clauseSeparator);
        }
        String filterStrings[] = new String[3];
        filterStrings[0] = whereBuf.toString();
        filterStrings[1] = str;
        // The first word is removed only when it is at most three letters long, such as "and" or
        // "or", so the caller can supply its own connective.
        if (groupWhereBuf != null && groupWhereBuf.length() > 4)
        {
            int groupSpacePos = groupWhereBuf.indexOf(" ");
            if (groupSpacePos > 0 && groupSpacePos < 4)
            {
                groupWhereBuf.delete(0, groupSpacePos + 1);
            }
            filterStrings[2] = groupWhereBuf.toString();
        }
        return filterStrings;
    }
    
    /**
     * When a group_id constraint was seen, adds person p to the issue table alias so the clause
     * from addFnameWhere can join on it; otherwise fromONLY is appended unchanged.
     */
    public void addFnameFrom(StringBuffer from, String fromONLY)
    {
        if (aliasEnabled)
        {
            fromONLY = StringUtil.replace(fromONLY, "_issue i", "_issue i, person p");
            from.append(fromONLY);
        }
        else
        {
            from.append(fromONLY);
        }
    }

    public void addFnameWhere(StringBuffer where)
    {
        if (aliasEnabled)
            where.append(fnameWhereClause);
    }

    /**
     * Appends nothing for a null or empty user set.
     */
    public void addGroupWhere(StringBuffer where, Set uids) throws DBException
    {
        if (uids != null)
            if (!uids.isEmpty())
                {
                    String whereStr = (SQLStringParser.make(groupWhereTemplate)).getSqlString();
                    String abstractStr = SQLExpr.stringIN(uids);
                    whereStr = StringUtil.replace(whereStr, "{users}", abstractStr);
                    where.append(whereStr);
                }
    }
    
    /**
     * Takes "N" or "N:T" with N in milliseconds. Example: "3600000" is not a whole number of days
     * and gives the time one hour before now; "172800000" is two days and gives the business date
     * two business days back with start time 0. A non-numeric part throws NumberFormatException.
     */
    private String toBizSqlDate(String s) throws Exception
    {
        long backDays   = 0;
        int  startTime  = 0;
         
        int pos = s.indexOf(':');
        if (pos == -1)
        {
            backDays = Long.parseLong(s);
        }
        else
        {
            backDays = Long.parseLong(s.substring(0, pos));
            startTime = Integer.parseInt(s.substring(pos+1));
        }
        // the relative filters give milliseconds: whole days count as business days
        if (backDays % 86400000L != 0)
            return DateParser.toSqlDate(new java.util.Date(System.currentTimeMillis() - backDays));
        return DateParser.toSqlDate(Holiday.getInstance().getBizDate(-backDays / 86400000L, startTime));
    }
    
    public void put(String key, String[] values)
    {
        put(key, values, null);
    }
    
    /**
     * Null keys, null values and empty value arrays are ignored. A new key for a field already set
     * replaces its spec, while the values stored under the earlier key remain in valuesByKey and
     * keySet.
     */
    public void put(String key, String[] values, String raw)
    {
        if (key != null && values != null && values.length > 0)
        {
            String field = getFieldName(key);
            if (Log.doDebug() && fieldSpecs.containsKey(field))
            {
                Log.debug(new StringBuffer("Filter: field ").append(field).append(" was ").append(getKey(field)).append(" = ").append(valuesByKey.get(getKey(field))).append(" now ").append(key).append(" = ").append(values).toString());
            }
            fieldSpecs.put(field, new String[] {
                key, raw
            });
            valuesByKey.put(key, values);
        }
    }
    
    /**
     * Drops the field's spec by the field name derived from this key, even when the field
     * currently holds a different key.
     */
    public void remove(String key)
    {
        if (key != null)
        {
            if (containsKey(key))
                valuesByKey.remove(key);
            
            fieldSpecs.remove(getFieldName(key));
        }
    }
    
    public boolean containsKey(String key)
    {
        return valuesByKey.containsKey(key);
    }
    
    /**
     * Example: "and i.status = ?" gives "status", and "or i.priority<=?" gives "priority" because
     * '<' comes before any space. TIMESTAMP keys map to closed, modified or arrived by the column
     * they test, checked in that order, and otherwise stay whole.
     */
    public String getFieldName(String key)
    {
        if (key.equalsIgnoreCase("ignore_closed") || key.equals("originator_group") || key.indexOf("time_at") != -1) 
            return key;
        
        else if (key.indexOf("TIMESTAMP") != -1)
        {
            if (key.indexOf("t.state") != -1)
                return "closed";
            if (key.indexOf("t.date") != -1)
                return "modified";
            if (key.indexOf("i.arrived") != -1)
                return "arrived";
            else
                return key;
        }
        int pos = key.indexOf('.') + 1;
        int boundPos = key.indexOf(' ', pos);
        int posComp = key.indexOf('<', pos);
        if (posComp > 0 && (boundPos < 0 || posComp < boundPos))
            boundPos = posComp;
        posComp = key.indexOf('>', pos);
        if (posComp > 0 && (boundPos < 0 || posComp < boundPos))
            boundPos = posComp;
        posComp = key.indexOf('=', pos);
        if (posComp > 0 && (boundPos < 0 || posComp < boundPos))
            boundPos = posComp;
        if (boundPos > 0)
            key = key.substring(pos, boundPos);
        else
            key = key.substring(pos);

        return key;
    }
    
    /**
    * Wraps the column in front of each matched marker in the database's
    * upper-case function.
    * @param where WHERE clause.
    * @return WHERE clause with the columns wrapped
    */
    private String wrapUpperKeyword(String where)
    {
        if (upperKeyword != null 
        && where.indexOf(" like ?") != -1) 
        {
            int pos = where.indexOf(" like ?");
            String headPart = trimTrailingSpace(where.substring(0, pos));
            int posLP = headPart.lastIndexOf('(');
            int posSP = headPart.lastIndexOf(' ');
            StringBuffer function = new StringBuffer();
            if (posLP > 0 && posLP > posSP)
			{
				int pos0 = posLP + 1;
                function.append(headPart.substring(0, pos0)).append(upperKeyword).append('(').append(headPart.substring(pos0));
			}
            else if (posSP > 0 && posSP > posLP)
			{
				int pos0 = posSP + 1;
                function.append(headPart.substring(0, pos0)).append(upperKeyword).append('(').append(headPart.substring(pos0));
			}
            function.append(") like ").append(upperKeyword).append("(?)");
            // Seven characters is the length of " like ?", so the recursion resumes right after
            // the marker just rewritten.
            function.append(wrapUpperKeyword(where.substring(pos + 7)));
            return function.toString();
        }
        else
            return where;
    }
    
    /**
     * Removes one trailing space per recursive call until the last character is not a space.
     */
    private String trimTrailingSpace(String value)
    {
        int lenV = value.length() - 1;
        if (value.lastIndexOf(32) == lenV)
            return trimTrailingSpace(value.substring(0, lenV));
        else
            return value;
    }
    
    public Set keySet()
    {
        return valuesByKey.keySet();
    }
    
    public String[] get(String key)
    {
        return (String[])valuesByKey.get(key);
    }
    
    /**
     * Maps the key to its field name, then returns the raw text stored with that field's spec.
     */
    public String getRaw(String key)
    {
        String s = getFieldName(key);
        return s != null ? getFieldRaw(s) : null;
    }
    
    public String[] getField(String field)
    {
        String s = getKey(field);
        return s != null ? (String[])valuesByKey.get(s) : null;
    }
    
    public String getFieldRaw(String field)
    {
        String[] s = (String[])fieldSpecs.get(field);
        return s != null ? s[1] : null;
    }
    
    /**
     * A field is treated as OR unless its key starts with "and"; a field with no key also counts
     * as OR.
     */
    public boolean isOR(String field)
    {
        String key = getKey(field);
        return key != null ? !key.startsWith("and") : true;
    }

    public String getKey(String field)
    {
        String[] s = (String[])fieldSpecs.get(field);
        return s != null ? s[0] : null;
    }
    
    /**
     * Counts every '?' in the string, including any that appear inside quoted literals.
     */
    private int countPlaceholders(String whereStr)
    {
        int count = 0;
        int pos0 = whereStr.indexOf('?');
        while (pos0 != -1)
        {
            ++pos0;
            pos0 = whereStr.indexOf('?', pos0);
            ++count;
        }
        return count;
    }
    
	// reverses the XOR masking of the class's string constants
	private static String decodeText(String input)
	{
		// The mask cycles through five values by character position; the do-while touches index 0
		// before testing the length, so input must hold at least one character.
		char[] chars = input.toCharArray();
		int pos = 0;
		do
		{
			int mask;
			switch (pos % 5)
			{
				case 0:
					mask = 55;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 94;
					break;
				default:
					mask = 66;
					break;
			}
			chars[pos] ^= mask;
			pos++;
		}
		while (pos < chars.length);
		return new String(chars);
	}

}// Filter
