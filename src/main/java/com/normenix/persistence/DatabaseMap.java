/*
 * Rewrites SQL text and string literals for the database named by DBProperties, using settings
 * read from properties whose names start with that database name. A single instance is built when
 * the class loads, and its constructor runs init. init clears and refills the replacement,
 * type-override and escape maps, and derives the cascade, fetch size, upper, N-string and
 * sub-query settings. convert applies the plain replacements, then the type overrides, then the
 * optional N prefixing of literals. makeStr and escape build quoted literals using the same escape
 * map.
 */
package com.normenix.persistence;

import com.normenix.util.BooleanUtil;
import com.normenix.util.Env;
import com.normenix.util.Reloadable;
import com.normenix.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DatabaseMap
extends Reloadable {

 private static final String emptyString = "";
 /**
  * Type names whose configured values go to valueOverrides rather than replacements; convert
  * applies them in this fixed order after the plain replacements.
  */
 private static final String[] specialKeys = {"VARCHAR"
                                            ,"TIMESTAMP"
                                            ,"CLOB"
                                            ,"BLOB"
                                            };

 /**
  * Maps a property-name suffix (the part after "<database>.") to its value for convert to
  * substitute; init also takes the cascade and nstrings entries out of it.
  */
 private HashMap replacements;
 private HashMap valueOverrides;
 /**
  * Maps a substring to its escaped form inside literals; init always starts it with a quote mapped
  * to two quotes.
  */
 private HashMap escapeMap;
 private String databaseName;
 private boolean cascade;
 /**
  * Read from db.<database>.fetchsize; a missing or non-numeric value leaves the previous number, 0
  * at start.
  */
 private int fetchSize;
 private boolean unicodeStrings;
 /**
  * When true, escapeQuotes adds N to every " = '" marker without first checking for a short empty
  * literal.
  */
 private boolean skipLookup;
 private boolean charEscaping;
 private boolean subQueryEnabled;
 private String upperCase;

 /**
  * Eager singleton, so init has run before getMap can return it.
  */
 private static final  DatabaseMap  instance = new DatabaseMap();

 private DatabaseMap() {
  init();
  }

 public static DatabaseMap getMap() {
  return instance;
  }

 public String database() {
  return databaseName;
  }

 public boolean cascade() {
  return cascade;
  }

 public int fetchSize() {
  return fetchSize;
  }

 public boolean isSubQueryEnabled() {
  return subQueryEnabled;
  }
   
 public String upper() {
  return upperCase;
  }
   
 /**
  * Runs three passes in order: each replacements entry in HashMap iteration order, which is
  * unspecified, then each specialKeys name that has an override, then escapeQuotes.
  */
 public String convert(String name) {

  //perform simple substitution
  for (Iterator i = replacements.keySet().iterator(); i.hasNext(); ) {
   String key = (String)i.next();
   name = StringUtil.replace(name, key, (String)replacements.get(key));
  }
   
  //check for special overrides
  for (int i = 0; i < specialKeys.length; ++i) {
   // A null means no override is configured for this type, so the name is left as written.
   String value = (String)valueOverrides.get(specialKeys[i]);
   if (value != null)
    name = StringUtil.replace(name, specialKeys[i], value);
  }
   
  return escapeQuotes(name);
  }

 /**
  * value must not be null, because isDateValue reads its length. A timestamp of the form
  * dddd-dd-dd dd:dd:dd is quoted without escaping or an N prefix. O'Brien becomes 'O''Brien', or
  * N'O''Brien' when unicodeStrings is set.
  */
 public String makeStr(String value) {
  StringBuffer buffer = new StringBuffer();
  if (isDateValue(value)) {
   buffer.append('\'')
         .append(value)
         .append('\'')
         ;
  }
  else {
   if (unicodeStrings) buffer.append('N');
   buffer.append('\'')
         .append(escape(value))
         .append('\'')
         ;
  }
  return buffer.toString();
  }

 public String escape(String name) {
  for (Iterator i = escapeMap.keySet().iterator(); i.hasNext(); ) {
   String key = (String)i.next();
   name = StringUtil.replace(name, key, (String)escapeMap.get(key));
  }
  return name;
  }

 /**
  * Any other length, fractional seconds or a T separator fail this check, so such values are
  * escaped like plain text.
  */
 private boolean isDateValue(String value) {
  return value.length() == 19 && Character.isDigit(value.charAt(0))
                              && Character.isDigit(value.charAt(1))
                              && Character.isDigit(value.charAt(2))
                              && Character.isDigit(value.charAt(3))
                              && value.charAt(4) == '-'
                              && Character.isDigit(value.charAt(5))
                              && Character.isDigit(value.charAt(6))
                              && value.charAt(7) == '-'
                              && Character.isDigit(value.charAt(8))
                              && Character.isDigit(value.charAt(9))
                              && value.charAt(10) == ' '
                              && Character.isDigit(value.charAt(11))
                              && Character.isDigit(value.charAt(12))
                              && value.charAt(13) == ':'
                              && Character.isDigit(value.charAt(14))
                              && Character.isDigit(value.charAt(15))
                              && value.charAt(16) == ':'
                              && Character.isDigit(value.charAt(17))
                              && Character.isDigit(value.charAt(18))
                              ;
  }

 /**
  * Never returns null; a name with no replacement gives the empty string.
  */
 public String get(String name) {
  String value = (String)replacements.get(name);
  if (value == null) value = emptyString;
  return value;
  }

 /**
  * Order matters here: maps are reset first, and the properties are adjusted before the key loop
  * reads them. The cascade and nstrings entries must be removed before any flag is derived.
  */
 protected void init() {

  // When mode is 0, the first call creates each map and later calls clear it, so a rerun starts
  // from empty maps held in the same objects.
  if (DatabaseEntity.mode == 0) {
   if (replacements == null) {
    replacements = new HashMap();
    if (DatabaseEntity.mode != 0)
    replacements.clear();
    }
   else
   replacements.clear();
   }
  else
  replacements.clear();

  if (DatabaseEntity.mode == 0) {
   if (valueOverrides == null) {
    valueOverrides = new HashMap();
    if (DatabaseEntity.mode != 0)
    valueOverrides.clear();
    }
   else
   valueOverrides.clear();
   }
  else
  valueOverrides.clear();

  if (DatabaseEntity.mode == 0) {
   if (escapeMap == null) {
    escapeMap = new HashMap();
    if (DatabaseEntity.mode != 0)
    escapeMap.clear();
    }
   else
   escapeMap.clear();
   }
  else
  escapeMap.clear();

  // Every key built below includes this name, so a null here would fail at the first equals call.
  databaseName = DBProperties.getDatabaseName("db");

  escapeMap.put("'"
               ,"''"
               );

  // With mode 0, mysql and postgresql also double backslashes in literals.
  if (DatabaseEntity.mode == 0) {
   if (databaseName.equals("mysql")) {
    escapeMap.put("\\"
                 ,"\\\\"
                 );
    }
   else if (databaseName.equals("postgresql")) {
    escapeMap.put("\\"
                 ,"\\\\"
                 );
    }
   }
  else if (databaseName.equals("mysql")) {
   escapeMap.put("\\"
                ,"\\\\"
                );
   }

  Properties properties = DBProperties.getProperties();       

  int dialectOffset = "mssql"
                      .equals(databaseName) ? 1 : 0;      

  // without flow mode the key offset is only the dialect flag
  int keyOffset = dialectOffset;

  if (DatabaseEntity.mode == 0) {

   if (dialectOffset != 0) {

    String charset = Env.getCharset();
    if (charset != null && charset.equals("UTF-8")) {

     for (Enumeration keys = properties.propertyNames(); keys.hasMoreElements(); ) {
      String key = (String) keys.nextElement();
      String property = properties.getProperty(key);
      // Under UTF-8 on mssql, a value such as VARCHAR(255) becomes nvarchar(255); a bare VARCHAR
      // of exactly 7 characters is left for the override set just below.
      if (property.length() > 7
          && property.toUpperCase().indexOf("VARCHAR") == 0)
       properties.setProperty(key, new StringBuffer().append("nvarchar")
                                                     .append(property.substring(7).toLowerCase()).toString());
     }
     properties.setProperty("mssql.VARCHAR"
                           ,"NVARCHAR"
                           );
     properties.setProperty("mssql.CLOB"
                           ,"NTEXT"
                           );
     // An explicit collation setting is kept; only a missing one defaults to unicode.
     if (properties.getProperty("mssql.collation") == null)
      properties.setProperty("mssql.collation"
                            ,"unicode"
                            );
     }
    }

   // Skips the name and its dot: for mssql the offset is 6, so mssql.CLOB yields CLOB.
   keyOffset = databaseName.length() 
               + 1;
   }

  String forcedKey;

  Enumeration keys = properties.propertyNames();
  while (true) {

   if (keys.hasMoreElements()) {

    String key = (String)keys.nextElement();
    if (DatabaseEntity.mode != 0) {
     forcedKey = key;
     break;
     }

    // Only keys that start with the database name feed the maps; other matches are used only by
    // escape.* keys.
    int position = key.indexOf(databaseName);
    if (position == 0) {

     String replacement = key.substring(keyOffset);

     // isKnownKey ignores case, but convert looks up the upper-case names, so only upper-case type
     // suffixes take effect.
     if (isKnownKey(replacement)) valueOverrides.put(replacement, properties.getProperty(key));
     else replacements.put(replacement, properties.getProperty(key));
     }
    else if (position > 0 && key.startsWith("escape.")) {
     // For escape.mysql.X, position is 7 and keyOffset is 6, so the escaped substring is X.
     String escape = key.substring(keyOffset + position);
     escapeMap.put(escape, properties.getProperty(key));
     }
    continue;
    }

   // Runs once the keys are used up; removing the entry keeps convert from substituting the word
   // cascade.
   forcedKey = (String)replacements.remove("cascade");
   break;
  }

  // An empty cascade value maps " ON DELETE CASCADE" to nothing, so convert strips that clause
  // from the SQL.
  if (DatabaseEntity.mode == 0)
  if (forcedKey != null && forcedKey.length() == 0) replacements.put(" ON DELETE CASCADE"
                                                                    ,forcedKey);

  boolean containsKey = replacements.containsKey(" ON DELETE CASCADE");

  // With mode 0 the flag is inverted, so cascade is true unless that clause is being stripped.
  if (DatabaseEntity.mode == 0)
  containsKey = !containsKey;

  cascade = containsKey;

  String fetchSizeKey = new StringBuffer("db"
                                        ).append('.').append(databaseName).append(".fetchsize"
                                                                                 ).toString();

  String fetchValue = properties.getProperty(fetchSizeKey);

  if (DatabaseEntity.mode == 0) {

   if (fetchValue != null) {
    try {
     fetchSize = Integer.parseInt(fetchValue);
    }
    catch (NumberFormatException e)  {
     // keep the current fetch size
    }
    }

   upperCase =  properties.getProperty(new StringBuffer("db"
                                                       ).append('.').append(databaseName).append(".upper"
                                                                                                ).toString());

   if (upperCase != null) {
    upperCase = upperCase.trim();
    if (upperCase.length() == 0) upperCase = null;
    }
   }
  else if (fetchValue != null) upperCase = upperCase.trim();

  // mssql becomes true here only if nstrings.all is also true, which sends every literal to the
  // N-prefix path.
  skipLookup = "mssql"
               .equals(databaseName);

  if (DatabaseEntity.mode == 0)
  if (skipLookup) {
   skipLookup =  "true"
                 .equalsIgnoreCase((String)replacements.get("nstrings.all"
                                                           ));
   }

  // "true".equalsIgnoreCase(null) is false, so a missing nstrings entry turns N prefixing off.
  charEscaping = "true"
                 .equalsIgnoreCase((String)replacements.remove("nstrings"
                                                              ));

  String collation = 
  properties.getProperty(new StringBuffer().append(databaseName).append(".collation"
                                                                       ).toString());

  // With mode 0, a missing collation leaves unicodeStrings false.
  if (DatabaseEntity.mode == 0)
  unicodeStrings = collation != null && collation.equalsIgnoreCase("unicode");
  else
  unicodeStrings = collation.equalsIgnoreCase("unicode");

  subQueryEnabled = BooleanUtil.getBoolean(properties.getProperty("db.subquery"
                                                                 ),false);

  }
              
 private boolean isKnownKey(String value) {
  for (int i = 0; i < specialKeys.length; ++i) {
   if (value.equalsIgnoreCase(specialKeys[i]))
    return true;
  }
  return false;
 }

 /**
  * Does nothing unless charEscaping is set. Otherwise each " = '" marker becomes " = N'", and text
  * between markers is copied as it is.
  */
 private String escapeQuotes(String input) {

  if (input != null && charEscaping) {

   int start = input.indexOf(" = '"
                            );
   if (start == -1) return input;

   int startPos = 0;
   int end;
   StringBuffer buffer = new StringBuffer();

   while (start != -1) {

    // An empty quote pair near the marker means the literal is empty, such as a = ''.
    end = skipLookup ? -1 : input.indexOf("''"
                                         ,start);
    // In a = '', the marker starts at 1 and the pair at 4, a gap of 3, so that marker stays
    // unprefixed.
    if (end > 0 && end - start < 6) start = input.indexOf(" = '"
                                                         ,end);
    else
    {
     buffer.append(input.substring(startPos, start));
     buffer.append(" = N'"
                   );
     // Moves past the four marker characters so the next search cannot find the same marker again.
     start += 4;
     startPos = start;
     start = input.indexOf(" = '"
                          ,startPos);
    }
   }

   // Copies whatever follows the last prefixed marker, or the whole input if no marker was
   // prefixed.
   buffer.append(input.substring(startPos));
   return buffer.toString();
   }
  return input;
  }

 /**
  * Diagnostic entry point: prints the escape map and cascade flag, then the raw text of the
  * sequence_next SQL built by SQLFileParser.
  */
 public static void main(String[] arg) throws Exception {
  DatabaseMap map = DatabaseMap.getMap();
  for (Iterator i = map.escapeMap.keySet().iterator(); i.hasNext(); ) {
   String key = (String)i.next();
   System.out.println(new StringBuffer().append(key).append(" = "
                                                           ).append(map.escapeMap.get(key)).toString());
   }
  System.out.println(new StringBuffer("Cascade: "
                                     ).append(map.cascade()).toString());

  SQLProc sqlproc = SQLFileParser.make("sequence_next"
                                      );
  System.out.println(sqlproc.getRawString());
 }

 
 private static String decode(String encoded) {
    char buf[] = encoded.toCharArray();
    
    for(int i = 0, length = buf.length; i < length; ++i) { 
  buf[i] = (char)(((int)buf[i]) ^ (
((i % 5) == 0) ? 106 : ((i % 5) == 1) ? 86 : ((i % 5) == 2) ? 100 : ((i % 5) == 3) ? 48 : 50));

     }
    return new String(buf);
 }
}
