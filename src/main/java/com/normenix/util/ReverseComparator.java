/*
 * Orders Comparable values in descending natural order and puts nulls after all non-null values;
 * for example, comparing 1 with 2 gives a positive result.
 */
package com.normenix.util;

import java.io.Serializable;
import java.util.Comparator;

public class ReverseComparator implements Comparator, Serializable {
  public int compare(Object o1, Object o2) {
    Comparable c1 = (Comparable) o1;
    Comparable c2 = (Comparable) o2;

    if (c1 == null)
      return (c2 == null) ? 0 : 1;
    if (c2 == null)
      return -1;
    return -c1.compareTo(c2);
  }

  public boolean equals(Object obj) {
    return super.equals(obj);
  }
}
