/*
 * Compares strings with one default-locale Collator shared by all instances, so order follows
 * locale rules rather than char codes; nulls sort after every non-null string.
 */
package com.normenix.util;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class StringComparator implements Comparator, Serializable {
  private final static Collator collator = Collator.getInstance();

  public int compare(Object o1, Object o2) {
    String s1 = (String) o1;
    String s2 = (String) o2;

    if (s1 == null)
      return (s2 == null) ? 0 : 1;
    if (s2 == null)
      return -1;
    return collator.compare(s1, s2);
  }

  public boolean equals(Object obj) {
    return super.equals(obj);
  }
}
