/*
 * Builds parameterized SQL where-clause fragments and their bind values, either from explicit
 * value lists or from a free-text search query. parse turns a query into a token stack whose
 * earlier entries are bind values in order and whose last entry is the expression text with ?
 * placeholders. addFilter pops that expression, wraps it in a label and parentheses, and hands it
 * with the remaining values to a Filter. doQuickFilter parses once against a "{field}"
 * placeholder, then reuses the same value entries for every eligible field, substituting the
 * column name each time.
 */
package com.normenix.bean;

import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides helper functions to create where clause filters.
 * <p>
 *
 * @see     Filter
 */
public class QueryUtil {
    /**
     * Separator for and-groups after extractQuotedStrings rewrites " and " to "&"; parseOp also
     * returns it when no operator matches.
     */
    private static final String empty = "&";

    /**
     * Scanned in order by parseOp with indexOf, so two-character operators must come before their
     * one-character prefixes; otherwise "a>=b" would match ">" first.
     */
    private static final String[] operators = {
        ">=", "<=", "<>",
        "!=", ">", "<",
        "=", "after", "before", "on",
    };

    /**
     * Parallel to operators: the code at index i replaces the operator at index i, e.g. "!=" and
     * "<>" both map to "<>", and "after" maps to ">".
     */
    private static final String[] operatorCodes = {
        ">=", "<=", "<>",
        "<>", ">", "<",
        "=", ">", "<", "=",
    };

    /**
     * Inserted before each "or " and "and " join, so it only shapes the layout of the SQL text.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Appends fieldName directly after tableName, so tableName must carry any alias and dot. With
     * values {"a","b","c"} and "t." plus "x" this puts "and t.x in (?,?,?)" mapped to the values
     * array; one value gives "and t.x=?", and null or empty values add nothing.
     */
    public static void doFilter(String tableName, String fieldName, Map where, String[] values) {
        int len = size(values);

        if (len <= 0)
            return;

        StringBuffer w = (new StringBuffer("and ")).append(tableName).append(fieldName);
        if (len == 1) {
            w.append('=').append('?');
            where.put(w.toString(), values);
            return;
        }

        w.append(" in (");
        // Writes len-1 "?," pairs, and the closing "?" follows, giving exactly len placeholders to
        // match the values array.
        for(int i = 0; i < len - 1; i++) {
            w.append('?').append(',');
        }
        w.append('?').append(')');

        where.put(w.toString(), values);
    }

    /**
     * Same shape as the map variant, but any non-null prefix negates the test ("!=?" or "not in"),
     * and a null join defaults to "and".
     */
    public static void doFilter(String join, String prefix, String table, String field, Filter f, String[] values) { 
        int len = size(values);

        if (len <= 0)
            return;

        if (join == null)
            join = "and";
        StringBuffer w = (new StringBuffer(join)).append(' ').append(table).append(field);
        if (len == 1) {
            if (prefix != null)
                w.append('!');
            w.append('=').append('?');
            f.put(w.toString(), values);
            return;
        }

        if (prefix != null)
            w.append(" not");
        w.append(" in (");
        for(int i=0; i < len-1; i++) {
            w.append('?').append(',');
        }
        w.append('?').append(')');

        f.put(w.toString(), values);
    }

    /**
     * The query is parsed with allFields set, so every value becomes a " like ?" pattern wrapped
     * in %.
     */
    public static void doQuickFilter(Project p, Set enabledFields, Filter f, String queryString) {

        String fieldName;
        String quote = "{field}";
        ArrayList tokenStack = QueryUtil.parse(true, quote, stripWildcardPrefix(queryString));
        if (tokenStack == null || tokenStack.size() < 1)
            return;
        
        // The expression template is popped; the entries left are the bind values shared by every
        // field's filter.
        String token = (String) tokenStack.remove(tokenStack.size()-1);
        String[] fieldNames = p.getFields();

        for (int i = 0; i < fieldNames.length; i++) {
            fieldName = fieldNames[i];
            Field field = p.getField(fieldName);
            // Disabled fields, the "response" field and object fields get no filter.
            if (p.isFieldEnabled(fieldName, enabledFields) == false
                || fieldName.equals("response") || field.isObjectField())
                continue;
            
            // Issue fields are qualified with the "i." alias; all other fields use "t.".
            if (p.isIssueField(fieldName)) {
                tokenStack.add(StringUtil.replace(token, quote, 
                        (new StringBuffer("i.")).append(fieldName).toString()));
            } else if (!fieldName.equals("detail") && !field.isTextAreaField()) {
                tokenStack.add(StringUtil.replace(token, quote, 
                        (new StringBuffer("t.")).append(fieldName).toString()));
            } else {
                tokenStack.add(StringUtil.replace(token, quote, 
                        (new StringBuffer("t.")).append(fieldName).toString()));
            }

            // addFilter pops the expression just added and passes a copy of the values, leaving
            // the stack holding only values for the next field; the "or " label joins the
            // per-field tests.
            QueryUtil.addFilter(tokenStack, null, f, "or ");
        }
        
        return;
    }

    public static int size(String[] values) {
        return values == null ? 0 : values.length;
    }

    /**
     * Expects the expression on top of the stack; an empty stack throws. With ["%x%", "t.name like
     * ?"] and label "or " it puts "or (t.name like ?)" with values {"%x%"} and returns that key.
     */
    public static String addFilter(ArrayList tokenStack, String opr, Filter f, String label) {

        if (tokenStack == null)
            return null;

        StringBuffer buf = new StringBuffer(label).append('(').append(tokenStack.remove(tokenStack.size()-1)).append(')');
        String[] tokens = (String[]) tokenStack.toArray(new String[0]);
        String token = buf.toString();
        f.put(token, tokens, opr);

        return token;
    }

    /**
     * Returns a set of Integers, or null when the text is empty, starts with a non-digit or '0',
     * or any part fails to parse as an int; overflowing input such as "99999999999" fails this
     * way.
     */
    public static Set parseNumbers(String s) {

        if (s == null || s.length() == 0)
            return null;

        char c = s.charAt(0);
        if (!Character.isDigit(c) || c == '0')
            return null;

        // Without comma, semicolon or space the whole text is one number, which must be positive:
        // "12" gives {12}.
        if (s.indexOf(',') == -1
            && s.indexOf(';') == -1
            && s.indexOf(' ') == -1) {
            Integer i;

            try {
                i = new Integer(s);
            } catch (NumberFormatException _ex) {
                return null;
            }

            if (i.intValue() <= 0)
                return null;

            Set n = new HashSet(1);
            n.add(i);
            return n;
        }

        // Otherwise the text is split on commas, spaces and semicolons: "3, 5;7" gives {3, 5, 7}.
        Set s2 = StringUtil.makeSet(s, ", ;");
        Set n = null;
        for (Iterator i = s2.iterator(); i.hasNext();) {

            try {
                Integer integer = new Integer((String) i.next());
                if (n == null)
                    n = new HashSet(s2.size());
                n.add(integer);
            } catch (NumberFormatException _ex) {
                return null;
            }
        }

        return n;
    }

    /**
     * Removes one leading %, * or #, but only from text longer than one character, so a lone "*"
     * survives for parseKeywordQuery to read as NOT NULL.
     */
    private static String stripWildcardPrefix(String s) {
        if (s != null && s.length() > 1) {
            char c = s.charAt(0);
            if (c == '%' || c == '*' || c == '#')
                s = s.substring(1);
        }

        return s;
    }

    /**
     * Returns null for null or blank input. With allFields false, a value may begin with >, <, >=
     * or <= and becomes a comparison; otherwise values compare with "=?". Example: parse(false,
     * "t.x", "a b&c") yields ["a", "b", "c", "t.x=?" + sep + "or (t.x=?" + sep + "and t.x=?)"].
     */
    public static ArrayList parse(boolean allFields, String tableName, String queryString) {
        if (queryString == null)
            return null;

        queryString = queryString.trim();

        if (queryString.length() == 0)
            return null;

        ArrayList tokenStack;
        // only short queries can be keyword queries
        if (queryString.length() < 15) {
            // A short query such as "not null" or "is null" takes a keyword result of the same
            // stack shape and skips tokenizing.
            tokenStack = parseKeywordQuery(tableName, queryString);
            if (tokenStack != null) 
                return tokenStack;
        }

        String op = "=?";
        String wildc = "";
        if (allFields) {
            op = " like ?";
            wildc = "%";
        }

        tokenStack = new ArrayList();
        StringBuffer expr = new StringBuffer();
        HashMap hash = new HashMap(); 
        // Quoted segments become #q placeholders first, so spaces and commas inside quotes do not
        // split a value.
        String expr2 = extractQuotedStrings(queryString, hash);

        // Spaces, commas and bars all separate or-alternatives; each token emits one test, or an
        // and-group.
        StringTokenizer tk = new StringTokenizer(expr2, " ,|");
        for (int k = 0; tk.hasMoreTokens(); k++) {
            if (k > 0)
                expr.append(lineSeparator).append("or ");

            String s1 = tk.nextToken();

            // A token containing & is an and-group produced by the rewriting in
            // extractQuotedStrings.
            int opPos = s1.indexOf('&');
            if (opPos == -1) { // no & operators
                // Restores quoted text before the comparison check, so '>5' in quotes is also read
                // as a comparison.
                s1 = QueryUtil.resolvePlaceholder(s1, hash);

                // ">=5" gives "t.x>=? " with value "5"; "<5" gives "t.x<? " with value "5".
                if (allFields == false && s1 != null && s1.length() != 0 && (s1.charAt(0) == '>' || s1.charAt(0) == '<')) {
                    if (s1.length() > 1 && s1.charAt(1) == '=') {
                        expr.append(tableName).append(s1.charAt(0)).append('=').append('?').append(' ');
                        tokenStack.add(QueryUtil.stripWildCards(s1.substring(2)));
                    }
                    else {
                        expr.append(tableName).append(s1.charAt(0)).append('?').append(' ');
                        tokenStack.add(QueryUtil.stripWildCards(s1.substring(1)));
                    }
                    continue;
                }

                expr.append(tableName).append(op);
                tokenStack.add((new StringBuffer()).append(wildc).append(QueryUtil.stripWildCards(s1)).append(wildc).toString());
                continue;
            }

            // Each &-separated part becomes one test, joined by "and " inside one pair of
            // parentheses.
            StringTokenizer tk2 = new StringTokenizer(s1, empty);
            expr.append('(');
            for (int k1 = 0; tk2.hasMoreTokens(); k1++) {

                if (k1 > 0)
                    expr.append(lineSeparator).append("and ");

                String token = QueryUtil.resolvePlaceholder(tk2.nextToken(), hash);

                if (allFields == false && token != null && token.length() != 0 && (token.charAt(0) == '>' || token.charAt(0) == '<')) {
                    if (token.length() > 1 && token.charAt(1) == '=') {
                        expr.append(tableName).append(token.charAt(0)).append('=').append('?').append(' ');
                        tokenStack.add(QueryUtil.stripWildCards(token.substring(2)));
                    }
                    else {
                        expr.append(tableName).append(token.charAt(0)).append('?').append(' ');
                        tokenStack.add(QueryUtil.stripWildCards(token.substring(1)));
                    }
                    continue;
                }

                expr.append(tableName).append(op);
                tokenStack.add((new StringBuffer()).append(wildc).append(QueryUtil.stripWildCards(token)).append(wildc).toString());
            }

            expr.append(')');
        }

        // The expression goes last so that addFilter and doQuickFilter can pop it and keep the
        // values in placeholder order.
        tokenStack.add(expr.toString());

        return tokenStack;
    }

    /**
     * Recognizes, case-insensitively, "*" or "%" and "not null" or "is not null" (with any run of
     * spaces) as NOT NULL, and "null", "is null" or a quoted blank string as NULL. A quoted single
     * wildcard also means NOT NULL. Returns ["NULL", expression], the same layout as parse, or
     * null when nothing matches.
     */
    private static ArrayList parseKeywordQuery(String tableName, String queryString) {

        int isNotNull=0;
        int isNull=0;

        char[] data = queryString.toCharArray();
        int length = data.length;

        if (length==1 && (data[0]=='*' || data[0]=='%')) {
            isNotNull = 1;
        }
        else if (length > 1
            && ((data[0]=='\'' && data[length-1]=='\'')||(data[0]=='"' && data[length-1]=='"'))) {
            // quoted text made only of blanks
            isNull = 1;

            // A bare pair of quotes, length 2, keeps isNull set; any non-blank character inside
            // clears it.
            if (length > 2) {
                for (int j = 1; j<length-1; j++) {
                    if (data[j]!=' ') {
                        isNull = 0;
                        break;
                    }
                }
            }

            // quoted single wildcard
            if (length == 3 && (data[1]=='*' || data[1]=='%')) {
                isNotNull = 1;
            }
        }
        else if (length >= 4
            && (data[length-4]=='N' || data[length-4]=='n')
            && (data[length-3]=='U' || data[length-3]=='u')
            && (data[length-2]=='L' || data[length-2]=='l')
            && (data[length-1]=='L' || data[length-1]=='l')) {

            if (length == 4) {
                isNull = 1;
            }
            else if (length > 7 && data[length-5] == ' '
                && (data[0]=='N' || data[0]=='n')
                && (data[1]=='O' || data[1]=='o')
                && (data[2]=='T' || data[2]=='t')
                && (data[3]==' ')) {
                isNotNull = 1;

                if (length > 8) {
                    for (int t2 = 4; t2<length-5; t2++) {
                        if (data[t2]!=' ') {
                            isNotNull = 0;
                            break;
                        }
                    }
                }
            }
            else if (length > 6 && data[length-5] == ' '
                && (data[0]=='I' || data[0]=='i')
                && (data[1]=='S' || data[1]=='s')
                && (data[2]==' ')) {
                isNull = 1;

                int t = 0;

                if (length > 7) {
                    for (int t2 = 3; t2<length-5; t2++) {
                        if (data[t2]==' ')
                            continue;

                        isNull = 0;
                        if (data[t2]=='N' || data[t2]=='n')
                            t = t2;
                        break;
                    }
                }

                // For "is not null" the kept N must be followed by O, T and a space, then only
                // spaces up to "null".
                if (length > 10 && t > 0) {
                    if ((data[++t]=='O' || data[t]=='o')
                        && (data[++t]=='T' || data[t]=='t')
                        && (data[++t]==' ')) {
                        isNotNull = 1;

                        for (int t2 = t + 1; t2<length-5; t2++) {
                            if (data[t2]!=' ') {
                                isNotNull = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }

        ArrayList tokens = null;

        // At most one flag is set by the branches above; isNull is tested first and selects " is
        // ?", else " is not ?".
        if ((isNotNull | isNull) != 0) {
            tokens = new ArrayList(2);
            tokens.add("NULL");

            if (isNull != 0) 
                tokens.add((new StringBuffer()).append(tableName).append(" is ?").toString());
            else
                tokens.add((new StringBuffer()).append(tableName).append(" is not ?").toString());
        }

        return tokens;
    } 

    /**
     * Returns the code of the first operator found anywhere in x, so "x after y" gives ">"; a null
     * x throws.
     */
    public static String parseOp(String x) {
        for (int i = 0; i < operators.length; i++)
            if (x.indexOf(operators[i]) != -1)
                return operatorCodes[i];

        return empty;
    }

    /**
     * Clears the map, then replaces each quoted run with "#q" plus the index of its closing quote,
     * storing the inner text under that key. Example: x "a b" becomes x #q6 with #q6 mapped to a
     * b. The other quote kind inside a quoted run is taken literally, and an unclosed quote is
     * left in the text as is.
     */
    private static String extractQuotedStrings(String input, Map tokens) {

        int quoteStart = -1;
        int copyFrom = 0;
        boolean inDoubleQuote = false;
        boolean inSingleQuote = false;

        tokens.clear();

        StringBuffer buf = new StringBuffer();
        for (int l = 0; l < input.length(); l++) {
            boolean atQuote = false;

            if (input.charAt(l) == '"' && !inSingleQuote) {
                inDoubleQuote = true;
                atQuote = true;
            }
            else if (input.charAt(l) == '\'' && !inDoubleQuote) {
                inSingleQuote = true;
                atQuote = true;
            }

            if (atQuote) {
                if (quoteStart == -1) {
                    quoteStart = l;
                    continue;
                }

                if (quoteStart > copyFrom) 
                    buf.append(input.substring(copyFrom, quoteStart));

                copyFrom = l;
                String s = (new StringBuffer("#q")).append(copyFrom).toString();
                // The post-increment moves copyFrom past the closing quote so it is not copied
                // into the output.
                tokens.put(s, input.substring(quoteStart + 1, copyFrom++));

                // A space is added before and after the placeholder unless the neighbour is
                // already a separator, so it tokenizes as its own token.
                if (quoteStart - 1 > 0)
                    appendSpacer(buf, input.charAt(quoteStart - 1));

                buf.append(s);

                if (copyFrom < input.length())
                    appendSpacer(buf, input.charAt(copyFrom));

                quoteStart = -1;
                inDoubleQuote = false;
                inSingleQuote = false;
            }
        }

        if (!tokens.isEmpty())
            input = (new StringBuffer(buf.toString())).append(input.substring(copyFrom)).toString();

        // Rewrites and-words into "&" and or-words into plain spaces, then removes spaces around
        // "&" so each and-group stays one token for the tokenizer in parse.
        input = StringUtil.replace(input, " AND ", "&");
        input = StringUtil.replace(input, " and ", "&");
        input = StringUtil.replace(input, " & ", "&");
        input = StringUtil.replace(input, " OR ", " ");
        input = StringUtil.replace(input, " or ", " ");
        input = StringUtil.replace(input, "& ", "&");
        input = StringUtil.replace(input, " &", "&");
        input = StringUtil.replace(input, "||", "|");

        return input;
    }

    /**
     * Only space, bar, comma and "&" count as separators; any other neighbour gets a space.
     */
    private static void appendSpacer(StringBuffer buf, char c) {
        if (c == ' ' || c == '|' || c == ',' || c == '&')
            return;

        buf.append(' ');
    }

    /**
     * Unknown tokens come back unchanged, so only #q keys are replaced.
     */
    private static String resolvePlaceholder(String s, Map tokens) {
        String s2 = (String) tokens.get(s);

        if (s2 != null)
            return s2;
        else
            return s;
    }

    /**
     * Removes at most one leading and one trailing % or *, never shortening to empty: "*abc%"
     * gives "abc", while "%" and "%%" both give "%".
     */
    private static String stripWildCards(String s) {
        int len = s == null ? 0 : s.length();
        if (len == 0) 
            return s;

        char c = s.charAt(0);
        char c2 = s.charAt(len-1);
        if ((c == '%'||c == '*' ) && len > 1) {
            s = s.substring(1);
            len--;
        }

        if ((c2 == '%'|| c2 == '*') && len > 1) {
            s = s.substring(0, len-1);
        }

        return s;
    }

    private static String decodeString(String s) {
        char[] ar = s.toCharArray();

        int length = ar.length;

        for (int i = 0; i < length; i++) {
            int j = ar[i];

            switch (i % 5) {
                case 0:
                    j ^= 0x2c;
                    break;

                case 1:
                    j ^= 0x38;
                    break;

                case 2:
                    j ^= 0x33;
                    break;

                case 3:
                    j ^= 0x2a;
                    break;

                default:
                    j ^= 0x6d;
                    break;
            }

            ar[i] = (char)j;
        }

        return new String(ar);
    }
}
