/*
 * Keeps a list of cluster reload endpoints and sends "invalidate" requests to them as form-encoded
 * HTTP posts. A static initializer reads the "nodes" properties, orders them by key, appends
 * "/reload" to each URL and keeps the array only when at least two URLs parse. The local node's
 * index is found lazily by posting this JVM's id to each node and taking the first one that
 * answers with empty text. invalidate also records that index when it sees an empty reply and
 * skips it on later broadcasts, and main sends a one-off invalidate to a URL given on the command
 * line.
 */
package com.normenix.bean;

import com.normenix.util.PropertyLoader;
import com.normenix.util.http.HttpPing;
import com.normenix.util.http.HttpPost;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.net.URL;
import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.TreeMap;

public class ReloadableManager {

  /**
   * Differs for each JVM; it is posted as the node parameter, so a receiving node can compare it
   * with its own id.
   */
  public static final String nodeID = new VMID().toString();

  public static final String param_node = "node";

  public static final String param_class = "class";

  public static final String param_method = "method";

  public static final String param_args = "args";

  /**
   * Stays null unless the properties give two or more valid URLs, so every caller treats null as
   * "no cluster".
   */
  private static URL[] nodes = null;

  /**
   * -1 means not yet known; it is set by getLocalNode or as a side effect of invalidate.
   */
  private static int localNode = -1;

  static {
    try {
      final Properties nodeProperties
        = PropertyLoader.getProperties("nodes");

      if ( nodeProperties != null ) {
        // Copying into a TreeMap orders the values by property key, so node indices match on every
        // JVM that reads the same properties.
        Map map = new TreeMap(nodeProperties);
        Iterator iter = map.values().iterator();
        List nodesList = new ArrayList(nodeProperties.size());
        while ( iter.hasNext() ) {
          try {
            String url = (String) iter.next();
            if ( url == null || url.length()==0 ) continue;
            url = ensureSuffix(url);
            nodesList.add(new URL(url));
          } catch (Exception e) {
            // A malformed entry is logged and skipped; the remaining entries still load.
            Log.error(e);
          }
        }

        // A single usable URL is treated the same as none, and nodes stays null.
        if ( nodesList.size() > 1 ) {
          nodes = new URL[0];
          nodes = (URL[]) nodesList.toArray(nodes);
        }

        if ( nodes != null && Log.doDebug() ) {
          StringBuffer buff = null;
          for ( int i=0; i<nodes.length; i++ ) {
            if (buff==null) {
              buff = new StringBuffer();
            }
            buff.append(System.getProperty("line.separator"))
                .append(' ').append(' ')
                .append(nodes[i].toString());
          }
          if (buff!=null) {
            Log.info("Cluster nodes:" + buff.toString());
          }
        }
      }
    } catch (MissingResourceException e) {
    }
  }

  private static String ensureSuffix(String url) {
    if ( url != null && ! url.endsWith("/reload" ) ) {
      if ( url.charAt(url.length()-1) == '/' )
        url = url + "reload";
      else
        url = url + "/reload";
    }
    return url;
  }

  public static URL[] getNodes() { return nodes; }

  public static int getLocalNode() {
    // While the search keeps failing, localNode stays -1 and every call posts to all nodes again.
    if ( localNode < 0 ) localNode = findLocalNode();
    return localNode;
  }

  /**
   * Pings nodes in index order and returns the first live node whose index is below the local one;
   * reaching the local index ends the search with null. With the local index still -1, every node
   * is a candidate.
   */
  public static URL getOtherPrimaryNode() {
    if ( nodes != null && nodes.length > 1 ) {
      int localNode = getLocalNode();
      for ( int i=0; i<nodes.length; i++ ) {
        if ( localNode == i ) return null;
        if (HttpPing.isAlive(nodes[i])) return nodes[i];
      }
    }
    return null;
  }

  /**
   * An IOException from one node moves on to the next; the result is -1 when no node gives an
   * empty reply or when fewer than two nodes are configured.
   */
  private static int findLocalNode() {
    if ( nodes != null && nodes.length > 1 ) {
      HttpPost client = new HttpPost();
      String id = new StringBuffer("node").append('=').append(nodeID).toString();
      for ( int i=0; i<nodes.length; i++ ) {
        try {
          String retText = client.post(nodes[i], id);
          if ( retText != null && retText.length()==0 ) return i;
        } catch (IOException e) {
        }
      }
    }
    return -1;
  }

  public static void invalidate(String className) {
    invalidate(className, (String[])null);
  }

  public static void invalidate(String className, String arg) {
    String[] args = null;
    if (arg != null) args = new String[]{arg};
    invalidate(className, args);
  }

  public static void invalidate(String className, String[] args) {
    invalidate(null, className, args);
  }

  /**
   * forced becomes the only target just when no cluster is configured; otherwise the configured
   * nodes are used and forced only sends replies and errors to standard output instead of the log.
   */
  public static void invalidate(String forced,
                                String className,
                                String[] args) {
    URL targets[] = null;
    if ( forced != null && ( nodes==null || nodes.length<=0)) {
      try {
        targets = new URL[]{new URL(ensureSuffix(forced))};
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      targets = nodes;
    }

    // A malformed forced URL leaves targets null, so nothing is sent.
    if ( targets == null || targets.length == 0 ) return;

    // With className "a.B" and args {"x"}, the body is
    // "node=<id>&class=a.B&method=invalidate&args=x"; each further argument adds another "&args="
    // pair.
    StringBuffer postBuffer = new StringBuffer("node").append('=').append(nodeID)
      .append('&').append("class").append('=').append(className).append('&')
      .append("method").append("=invalidate");
    if ( args != null ) {
      for (int i=0; i<args.length; i++) {
        postBuffer.append("&args=").append(args[i]);
      }
    }
    String thePost = postBuffer.toString();

    HttpPost client = new HttpPost();
    for ( int i=0; i<targets.length; i++ ) {
      // While localNode is -1, no index matches and every target is posted to.
      if (i==localNode) continue;
      try {
        String retText = client.post(targets[i], thePost);
        // An empty reply marks that index as local, so later calls skip it.
        if ( retText != null && retText.length()==0 ) localNode = i;
        if ( forced != null ) System.out.println(retText);
      } catch (IOException e) {
        if ( forced != null ) e.printStackTrace();
        else Log.error(e);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if ( args == null || args.length < 2 ) {
      System.out.println("Usage: ReloadableManager <node URL> <class name> [argument]");
      return;
    }
    String invalidateArgs[] = null;
    // Any arguments after the third are ignored.
    if ( args.length == 3 ) {
      invalidateArgs = new String[]{args[2]};
    }
    invalidate(args[0], args[1], invalidateArgs);
  }
    /** Decode an obfuscated string. */
    private static String decodeString(String s)
    {
        char[] data = s.toCharArray();
        int l = data.length;
        int i = 0;

        while (i < l)
        {
            switch (i % 5)
            {
                case 0:
                    data[i] ^= 90;
                    break;

                case 1:
                    data[i] ^= 34;
                    break;

                case 2:
                    data[i] ^= 27;
                    break;

                case 3:
                    data[i] ^= 4;
                    break;

                default:
                    data[i] ^= 26;
                    break;

            }
            i++;
        }
        return new String(data);
    }
}
