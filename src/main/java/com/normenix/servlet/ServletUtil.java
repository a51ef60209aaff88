/*
 * Static helpers shared by the servlets: wrap messages in styled HTML divs, find localized
 * resources in the web application with caching, rewrite one query parameter in a URL, set the
 * HTML content type, and wait for the database. formatMessage picks the "error" or "info" CSS
 * class through chooseMessageStyle when no class is given, by matching the message's leading word
 * against each language's error and warning labels from MessageCode. getResource tries language
 * plus country, then language, then the plain name, and caches the result, misses included.
 * databaseReady likewise stays true once the database has been seen ready.
 */
package com.normenix.servlet;

import com.normenix.persistence.DBManager;
import com.normenix.util.HtmlParser;
import com.normenix.util.MessageCode;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil
{
  /**
   * Maps the resource name plus the locale text to the resolved path, or to null for a miss. It is
   * created on first store and shared by all callers, and getResource being synchronized is what
   * guards it.
   */
  private static HashMap resourceCache = null;

  /**
   * Once true, waitForDatabase no longer asks DBManager.
   */
  private static boolean databaseReady = false;

  private static final String blankPrefix = "";
  private static final String blankSuffix = "";

  public static String formatMessage(String message)
  {
    return formatMessage(message, null);
  }

  public static String formatMessage(String message, String type)
  {
    // A null message gives an empty string, not an empty div.
    if (message == null) return "";
    if (type == null) type = chooseMessageStyle(message);
    return new StringBuffer("<div class=\"")
      .append(type)
      .append("\">")
      .append(HtmlParser.sanitizeOut(message))
      .append("</div>").toString();
  }

  /**
   * Each key from MessageCode.iterator is used as a language. The message counts as an error if it
   * starts with that language's "error" or "warning" text followed by a space or by nothing: with
   * a label "Error", "Error disk full" matches but "Errors found" does not.
   */
  private static String chooseMessageStyle(String message) {
    boolean isError = false;
    Iterator iterator = MessageCode.iterator();
    while (iterator.hasNext()) {
      String key = (String)iterator.next();
      String test = MessageCode.get("error", key);
      isError = message.startsWith(test);
      if ((isError) && (message.length() > test.length()))
      {
        isError = message.charAt(test.length()) == ' ';
      }
      if (isError)
        break;
      test = MessageCode.get("warning", key);
      isError = message.startsWith(test);
      if ((isError) && (message.length() > test.length()))
      {
        isError = message.charAt(test.length()) == ' ';
      }
      if (isError) break;
    }
    // Warnings get the "error" class too; everything else gets "info".
    return isError ? "error" : "info";
  }

  public static String getResource(ServletContext servletContext, String resourceName) {
    return getResource(servletContext, resourceName, null);
  }

  // Returns the path of the most specific localized variant of the resource, or null; results are cached.
  public static synchronized String getResource(ServletContext servletContext, String resourceName, Locale locale)
  {
    boolean chk = BaseServlet.skipChecks;
    String resource = null;
    String key = resourceName;

    // The locale is appended without a separator, e.g. "help.html" with de_DE keys as
    // "help.htmlde_DE". A null locale keys on the bare name even though the lookup then uses the
    // default locale.
    if (locale != null) key = new StringBuffer().append(key).append(locale.toString()).toString();

    // A cache hit returns the stored value, which is null for a resource found missing before.
    if (chk || ((resourceCache != null) && resourceCache.containsKey(key))) return (String)resourceCache.get(key);

    Locale l = locale;
    if (l == null) {
      l = Locale.getDefault();
    }

    try {
      // For "help.html" and de_DE the candidates are "help_de_DE.html", then "help_de.html", then
      // "help.html". A name without '.' makes substring throw, and the catch records null.
      int location = resourceName.lastIndexOf('.');
      String baseName = resourceName.substring(0, location);
      String extension = resourceName.substring(location);
      resource = new StringBuffer(baseName).append('_').append(l.getLanguage()).append('_').append(l.getCountry()).append(extension).toString();
      URL url = servletContext.getResource(resource);
      if (url == null) {
        resource = new StringBuffer(baseName).append('_').append(l.getLanguage()).append(extension).toString();
        url = servletContext.getResource(resource);
      }
      if (url == null) {
        resource = resourceName;
        url = servletContext.getResource(resource);
      }
      if (url == null) {
        resource = null;
      }
      else {
        InputStream ins = url.openStream();
        // A resource whose stream reports fewer than 6 available bytes is treated as missing.
        if (ins.available() < 6) resource = null;
        if (ins != null) ins.close();
      }
    } catch (Throwable t) {
      resource = null;
    }

    if (resourceCache == null) {
      resourceCache = new HashMap();
    }
    resourceCache.put(key, resource);
    return resource;
  }

  /**
   * Replaces the value of every token that starts with "parm=", or drops that token and the
   * preceding '?' or '&' when value is null. URLs that lack the parameter are returned unchanged.
   * Trace for "a?x=1&y=2", parm "x", value null: tokens a, ?, x=1, &, y=2 give "a", then the '?'
   * is deleted and "&y=2" is appended, giving "a&y=2".
   */
  public static String resetRequestParameter(String referUrl, String parm, String value)
  {
    if (parm != null) parm = new StringBuffer().append(parm).append("=").toString();
    if ((referUrl != null) && (parm != null) && (referUrl.indexOf(parm) != -1))
    {
      StringBuffer reset = new StringBuffer();
      StringTokenizer st = new StringTokenizer(referUrl, "?&", true);
      while (st.hasMoreTokens()) {
        String pr = st.nextToken();

        if (pr.startsWith(parm)) {
          if (value != null) reset.append(parm).append(value);
          else if (reset.length() > 0) reset.deleteCharAt(reset.length() - 1);
        }
        else {
          reset.append(pr);
        }
      }
      referUrl = reset.toString();
      // Removing the first parameter leaves the next one behind an '&', so the first '&' is turned
      // into '?' when no '?' is left; "a&y=2" becomes "a?y=2".
      if (value == null) {
        int location = -1;
        if ((referUrl.indexOf('?') == -1) && 
          (location = referUrl.indexOf('&')) > -1)
          referUrl = reset.delete(location, location + 1).insert(location, '?').toString();
      }
    }
    return referUrl;
  }

  protected static void setHtmlContentType(HttpServletRequest request, HttpServletResponse response, String contentType)
  {
    // Without a charset the plain "text/html" type is set.
    if (contentType == null) response.setContentType("text/html");
    else response.setContentType(new StringBuffer().append("text/html; charset=").append(contentType).toString()); 
  }

  protected static boolean waitForDatabase() {
    if (!databaseReady) {
      // DBManager is asked only until it reports ready; a false answer is asked again on the next
      // call.
      databaseReady = DBManager.isDatabaseReady(90000L); }
    return databaseReady;
  }

  // Decodes an XOR-obfuscated string literal; the key cycles through five values.
  private static String decryptString(String str) {
    char[] chars = str.toCharArray();
    int length = chars.length;

    for (int i = (length > 1) ? 0 : ((length = 1) - length); ; ++i) {
      if (i >= length)
        return new String(chars);
      int key;
      switch (i % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 30;
          break;
        case 3:
          key = 13;
          break;
        default:
          key = 118;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
  }
}
