package com.normenix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A set of useful functions used frequently when working with strings.
 * All methods are static.
 */
public class StringUtil {

  private static final char SEPARATOR = ';';

  private static final String EMPTY = "";

  public static boolean enabled = false;

  /**
   * Checks if the given string is 'null' or empty
   * 
   * @param str
   *          string to be checked
   * @return <code>true</code> if string is empty, <code>false</code>
   *         otherwise
   */
  public static boolean isBlank(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Trim given string
   * 
   * @param str
   *          string to be trimmed
   * @return trimmed string
   */
  public static String trim(String str) {
    return (str) == null ? str : str.trim();
  }

  /**
   * Checks if this string can convert to the number
   * 
   * @param str
   *          string to be checked
   * @return <code>true</code> if convertible to number, <code>false</code>
   *         otherwise
   */
  public static boolean isNumber(String str) {
    str = trim(str);
    if (isBlank(str))
      return false;

    if (Character.isDigit(str.charAt(0))) {
      try {
        Integer.parseInt(str);
        return true;
      } catch (NumberFormatException nfe) {
      }
    }
    return false;
  }

  /**
   * Convindiago nuo String i long
   * 
   * @param s
   *          String
   * @return long
   * @throws java.lang.NumberFormatException
   */
  public final static long toLong(String s) throws java.lang.NumberFormatException {
    s = trim(s);
    return isBlank(s) ? 0L : Long.parseLong(s);
  }

  /**
   * Convindiago nuo String i int
   * 
   * @param s
   *          String
   * @return int
   */
  public final static int toInt(String s) throws java.lang.NumberFormatException {
    s = trim(s);
    return isBlank(s) ? 0 : Integer.parseInt(s);
  }

  /**
   * Replace all strings in the buffer that matches the search string with replace
   * string.
   * 
   * @param buf
   *          the base string
   * @param search
   *          the search pattern
   * @param replace
   *          the replace string
   * @return the input string with occurances of searchStr replaced
   */
  public static String replace(String buf, String search, String replace) {
    if (buf == null || search == null || replace == null || search.length() == 0
        || buf.indexOf(search) == -1)
      return buf;

    /*
     * special case - if the replace string contains the search string, then an
     * occurrence that is part of a replace string already in the buffer is kept.
     */
    int idx = replace.indexOf(search);
    boolean checkfornesting = idx != -1 ? true : false;

    int pos = 0, prev = 0;
    int len = search.length();
    StringBuffer str = new StringBuffer();
    while ((pos = buf.indexOf(search, prev)) != -1) {
      boolean startedwithsearchstr = false;
      if (checkfornesting) {
        // search from prev to next occurance of replace string
        // if the search string found lies inside it, the buffer
        // already holds the replaced text
        startedwithsearchstr = (buf.indexOf(replace, prev) + idx == pos) ? true : false;
      }

      str.append(buf.substring(prev, pos))
          .append(startedwithsearchstr ? search : replace);
      prev = pos + len;
    }
    str.append(buf.substring(prev));
    return str.toString();
  }

  /**
   * Replace strings.
   * 
   * @param buf
   *          the base string
   * @param replace
   *          the replace string
   * @return the input string with occurances of searchStr replaced
   */
  public static String replace(String buf, String replace) {
    return replace(buf, "{0}", replace);
  }

  /**
   * Creates List from sequence using default separator. Separator might be omitted on
   * start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into list. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @return <code>List</code> consisting array elements
   */
  public static List makeList(String sequence) {
    return makeList(sequence, SEPARATOR);
  }

  /**
   * Creates array of glued words using default separator. Separator might be omitted
   * on start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into array. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @return array consisting array elements
   */
  public static String[] makeArray(String sequence) {
    return makeArray(sequence, SEPARATOR);
  }

  /**
   * Creates a string from a list of strings using default separator.
   * 
   * @param list
   *          strings to be glued
   * @return glued sequence
   */
  public static String makeString(List list) {
    return makeString(list, SEPARATOR);
  }

  /**
   * Creates a string from an array of strings using default separator.
   * 
   * @param array
   *          strings to be glued
   * @return glued sequence
   */
  public static String makeString(String[] array) {
    return makeString(array, SEPARATOR);
  }

  /**
   * Creates array of elements separated by given separator. Separator might be omitted
   * on start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into array. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @param separator
   *          helper separator
   * @return array of glued words
   */
  public static String[] makeArray(String sequence, String separator) {
    return sequence == null ? null
        : (String[]) (makeList(sequence, separator).toArray(new String[0]));
  }

  /**
   * Creates array of elements separated by given separator. Separator might be omitted
   * on start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into array. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @param separator
   *          helper separator
   * @return array of glued words
   */
  public static String[] makeArray(String sequence, char separator) {
    return sequence != null ? makeArray(sequence, String.valueOf(separator)) : null;
  }

  /**
   * Creates a string from an array of strings using given separator.
   * 
   * @param array
   *          strings to be glued
   * @param separator
   *          helper separator
   * @return glued sequence
   */
  public static String makeString(String[] array, String separator) {
    if (array != null && array.length == 1)
      return array[0];

    if (array == null || array.length <= 1)
      return null;
    int max = array.length - 1;

    StringBuffer list = new StringBuffer();
    for (int i = 0; i < max; i++) {
      list.append((array[i] != null) ? array[i].trim() : array[i]).append(separator);
    }
    list.append(array[max]);

    return list.toString();
  }

  /**
   * Creates a string from an array of strings using given separator.
   * 
   * @param array
   *          strings to be glued
   * @param separator
   *          helper separator
   * @return glued sequence
   */
  public static String makeString(String[] array, char separator) {
    if (array == null || array.length <= 0)
      return null;
    int max = array.length - 1;

    StringBuffer list = new StringBuffer();
    for (int i = 0; i < max; i++) {
      list.append((array[i] != null) ? array[i].trim() : array[i]).append(separator);
    }
    list.append(array[max]);

    return list.toString();
  }

  /**
   * Creates List from sequence using given separator. Separator might be omitted on
   * start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into list. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @param separator
   *          helper separator
   * @return <code>List</code> consisting array elements
   */
  public static List makeList(String sequence, String separator) {
    List list = null;
    if (sequence != null) {
      StringTokenizer st = new StringTokenizer(sequence, separator);
      list = new ArrayList(st.countTokens());
      while (st.hasMoreTokens()) {
        list.add(st.nextToken().trim());
      }
    }
    return list;
  }

  /**
   * Creates List from sequence using given separator. Separator might be omitted on
   * start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into list. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @param separator
   *          helper separator
   * @return <code>List</code> consisting array elements
   */
  public static List makeList(String sequence, char separator) {
    return sequence != null ? makeList(sequence, String.valueOf(separator)) : null;
  }

  /**
   * Creates an array of lines (separated by EOL simbols) using buffer as input.
   * 
   * @param buf
   *          input buffer
   * @return array of lines
   */
  public static String[] makeLines(String buf) {
    List list = new ArrayList();
    int previousNewLine = 0;
    int m = 0;
    int end = buf.length();

    while (m < end) {
      int n = buf.indexOf('\n', previousNewLine);
      int r = buf.indexOf('\r', previousNewLine);
      // position of a "\r\n" pair, if the next '\n' directly follows the next '\r'
      int crlf = (n != -1 && r != -1 && n - r == 1) ? r : -1;

      if (crlf != -1 && n >= crlf) {
        m = (r != -1 && r < crlf) ? r : crlf;
      } else {
        m = (r != -1 && (n == -1 || r < n)) ? r : n;
      }

      if (m != -1) {
        list.add(buf.substring(previousNewLine, m));
        previousNewLine = m + 1;
        if (m == crlf)
          previousNewLine++;
        continue;
      }
      m = end;
      list.add(buf.substring(previousNewLine, m));
    }
    return (String[]) list.toArray(new String[0]);
  }

  /**
   * Creates a set of elements using given separator. Separator might be omitted on
   * start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into list. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @param separator
   *          helper separator
   * @return <code>Set</code> consisting elements of sequence
   */
  public static Set makeSet(String sequence, String separator) {
    Set set = null;
    if (sequence != null) {
      StringTokenizer st = new StringTokenizer(sequence, separator);
      set = new HashSet(st.countTokens());
      while (st.hasMoreTokens()) {
        set.add(st.nextToken().trim());
      }
    }
    return set;
  }

  /**
   * Creates a set of elements using given separator. Separator might be omitted on
   * start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into list. Also trimming elements and removing empty or null
   * elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @param separator
   *          helper separator
   * @return <code>Set</code> consisting elements of sequence
   */
  public static Set makeSet(String sequence, char separator) {
    return sequence != null ? makeSet(sequence, String.valueOf(separator)) : null;
  }

  /**
   * Creates a set of elements using default separator. Separator might be omitted on
   * start or end of sequence. For example: Sequence = ";a;b;c" Sequence =
   * "a;b;c;" Sequence = ";" In that cases null or empty (length == 0) strings
   * will not be included into list. Also are triming elements and removing empty or
   * null elements. <br/>
   * <br/>
   * 
   * @param sequence
   *          sequence of strings separated by separator
   * @return <code>Set</code> consisting elements of sequence
   */
  public static Set makeSet(String sequence) {
    return makeSet(sequence, SEPARATOR);
  }

  /**
   * Creates a String from collection of Strings using specified separator.
   * 
   * @param coll
   *          collection of Strings to be glued
   * @param separator
   *          separator
   * @return glued string, null if can not make String
   */
  public static String makeString(Collection coll, String separator) {
    if (coll == null || coll.size() <= 0)
      return null;
    return makeString((String[]) coll.toArray(new String[0]), separator);
  }

  /**
   * Creates a String from collection of Strings using specified separator.
   * 
   * @param coll
   *          collection of Strings to be glued
   * @param separator
   *          separator
   * @return glued string, null if can not make String
   */
  public static String makeString(Collection coll, char separator) {
    if (coll == null || coll.size() <= 0)
      return null;
    return makeString((String[]) coll.toArray(new String[0]), separator);
  }

  /**
   * Creates a escaped string - a backslash is added in front of each apostrophe.
   * 
   * @param str
   *          to be escaped
   * @return escaped string
   */
  public static String escape(String str) {
    // if str is null return it
    if (str == null)
      return str;

    // check for simple case - str does not contains char
    int i = str.indexOf('\'');
    if (i == -1)
      return str; // return it unchanged

    // perform escape on str [create escaped string]
    int k = 0; // k - start of next part, i - position of apostrophe
    StringBuffer sb = new StringBuffer();
    while (i != -1) {
      sb.append(str.substring(k, i++)); // part of str till '
      sb.append('\\').append('\''); // add \'
      k = i; // set new start position
      i = str.indexOf('\'', k); // search for next '
    }
    sb.append(str.substring(k)); // copy rest

    return sb.toString();
  }

  /**
   * Cuts the string at its last space before maxlength, or at maxlength if there is
   * no such space. Strings shorter than maxlength are returned unchanged. <br/>
   * <br/>
   * 
   * @param str
   *          - base string
   * @param maxlength
   *          - maximum length
   * @return truncated string <br/>
   */
  public static String truncate(String str, int maxlength) {
    if (str == null || str.length() < maxlength)
      return str;

    int newIdx = maxlength;

    for (int idx = 0; idx < maxlength && idx != -1; idx = str.indexOf(' ', idx + 1)) {
      if (idx != 0)
        newIdx = idx;
    }

    return str.substring(0, newIdx);
  }

  /**
   * Splits specified string into two parts: the first one holds the first
   * "bytelength" bytes, the second one the rest. If the rest starts with one of the
   * separators, that separator is dropped from it unless keepata is set. Otherwise
   * the text after the last found separator of the first part is moved to the start
   * of the rest.
   * 
   * @param str
   *          string to be splited
   * @param bytelength
   *          maximum number of bytes to be stored in the first part
   * @param separators
   *          list of separator used in destination string
   * @param keepata
   *          <code>true</code> if the separator is kept, <code>false</code> if it
   *          is dropped
   * @return first and second part of splited original string (array length is 2)
   */
  public static String[] splitUTF8(String str, int bytelength, String separators,
      boolean keepata) {
    if (str == null)
      return new String[2];
    String keep = null;

    // get bytes representation of data
    try {
      byte[] data = str.getBytes("UTF-8");
      if (data.length > bytelength) {
        // split between characters: a UTF-8 continuation byte goes with the rest
        while (bytelength > 0 && (data[bytelength] & 0xC0) == 0x80) bytelength--;
        // split data
        str = new String(data, 0, bytelength, "UTF-8");
        keep = new String(data, bytelength, data.length - bytelength, "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
    }

    if (keep == null || separators == null || separators.length() <= 0)
      return new String[] {
          str, keep
      };

    // check whether keep starts with a separator
    boolean separatorFound = false;
    char[] splitset = separators.toCharArray();
    for (int i = 0; i < splitset.length; i++) {
      if (keep.indexOf(splitset[i]) == 0) {
        separatorFound = true;
        break;
      }
    }

    // if keep starts with a separator, keep str unchanged
    // and drop the separator unless it is to be kept
    if (separatorFound) {
      if (!keepata) {
        keep = keep.length() > 1 ? keep.substring(1) : null;
      }
      return new String[] {
          str, keep
      };
    }

    // move the text after the last separator of str to the start of keep
    for (int i = 0; i < splitset.length; i++) {
      int idx = str.lastIndexOf(splitset[i]);
      if (idx != -1) {
        if (idx < str.length()) {
          keep = str.substring(idx + 1) + keep;
        }
        // keepata checks whether separator has to be kept at
        // end of first part
        str = str.substring(0, keepata ? idx + 1 : idx);
        break;
      }
    }

    return new String[] {
        str, keep
    };
  }

  public static InputStream makeInputStream(String str) {
    return new ByteArrayInputStream(str.getBytes());
  }

  /**
   * Compares two strings, null string equals only null
   * 
   * @param s1
   *          string
   * @param s2
   *          string
   * @return <code>true</code> if eqauls, <code>false</code> if not equals
   */
  public static boolean equals(String s1, String s2) {
    return (s1 == null) ? s2 == null : s1.equals(s2);
  }

  /**
   * Compares two strings ignoring case, null string equals only null
   * 
   * @param s1
   *          string
   * @param s2
   *          string
   * @return <code>true</code> if eqauls, <code>false</code> if not equals
   */
  public static boolean equalsIgnoreCase(String s1, String s2) {
    return (s1 == null) ? s2 == null : s1.equalsIgnoreCase(s2);
  }

  private static String xorDecode(String xorstr) {
    char[] chars = xorstr.toCharArray();
    int len = chars.length;
    int i = 0;
    // strings longer than one char are checked for their end before each step
    boolean check = len > 1;
    while (true) {
      if (check) {
        if (i >= len)
          return new String(chars);
        check = false;
        continue;
      }
      chars[i] ^= (i % 5) == 0 ? 0x1f : (i % 5) == 1 ? 0x51 : (i % 5) == 2 ? 0x79
          : (i % 5) == 3 ? 0x2d : 0x2f;
      i++;
      check = true;
    }
  }
}
