/*
 * Keeps one SessionCacheEntry per HTTP session. Entries normally live in a static map keyed by
 * session id; when the session has no id, or SystemListener reports the listener disabled, the
 * entry is kept as the session's "cache" attribute instead. get and getOrCreate choose the store
 * by the same test, so an entry is found where it was put. Map entries are bound to the current
 * HttpSession object on each lookup. remove, containsValue and iterator see only the map store.
 */
package com.normenix.servlet;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class SessionCache
{
  private static final String sessionAttributeName = "cache";

  /**
   * Shared across all requests, from session id to entry. Since the map is private, entries leave
   * it only through remove.
   */
  private static final ConcurrentHashMap entryCache = new ConcurrentHashMap();

  protected static SessionCacheEntry get(HttpSession session) {
    String sessionId = null;
    SessionCacheEntry scEntry = null;

    if (((sessionId = session.getId()) == null) || (SystemListener.isListenerDisabled())) {
      scEntry = (SessionCacheEntry)session.getAttribute("cache");
    }
    else {
      scEntry = (SessionCacheEntry)entryCache.get(sessionId);
      if (scEntry != null) {
        // Re-binding is needed because the entry keeps its session in a transient field that may
        // point to an older object.
        scEntry.setSession(session);
      }
    }
    return scEntry;
  }

  protected static SessionCacheEntry getOrCreate(HttpSession session) {
    boolean chk = BaseServlet.skipChecks;
    SessionCacheEntry scEntry = get(session);
    String sessionId = session.getId();

    // With skipChecks set, a missing entry is not created and null is returned.
    if (!chk && scEntry == null)
    {
      scEntry = new SessionCacheEntry();

      if ((sessionId != null) && !SystemListener.isListenerDisabled()) {
        scEntry.setSession(session);
        entryCache.put(sessionId, scEntry);
      }
      else {
        session.setAttribute("cache", scEntry);
      }
    }

    return scEntry;
  }

  protected static SessionCacheEntry get(String sessionId) {
    return (sessionId == null) ? null : (SessionCacheEntry)entryCache.get(sessionId);
  }

  protected static SessionCacheEntry remove(HttpSession session) {
    // Removes only from the map; an entry kept as a session attribute is untouched. A null session
    // returns null.
    return (session == null) ? (SessionCacheEntry)null : (SessionCacheEntry)entryCache.remove(session.getId());
  }

  protected static boolean containsValue(SessionCacheEntry scEntry) {
    // The match uses SessionCacheEntry.equals, which compares persons, so an entry of another
    // session for the same person also counts.
    return (scEntry == null) ? false : entryCache.containsValue(scEntry);
  }

  protected static Iterator iterator() {
    // Iterates session ids, not entries; the ConcurrentHashMap iterator tolerates concurrent
    // changes without throwing.
    return ((AbstractMap)entryCache).keySet().iterator();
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
          key = 49;
          break;
        case 1:
          key = 60;
          break;
        case 2:
          key = 87;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 5;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
  }
}
