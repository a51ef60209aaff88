/*
 * Pairs a display value with a key used for ordering. compareTo orders entries by their keys using
 * the default locale's Collator, so the order follows that locale's collation rules rather than
 * raw character codes.
 */
package com.normenix.util;

import java.text.Collator;

class SortEntry implements Comparable {
  
  private String value;
  private String sortKey;
  
  private final SortedField owner;
  
  public SortEntry(SortedField owner, String value, String sortKey) {
    
    this.owner = owner;
    
    this.value = value;
    this.sortKey = sortKey;
    
  }

  // entries without a sort key are ordered after those with one
  @Override
  public int compareTo(Object obj) {
    
    SortEntry entry = (SortEntry)obj;
    
    if (sortKey == null) {
      // Two entries without keys compare as equal, so a stable sort leaves them in their original
      // order.
      return entry.sortKey != null ? 1 : 0;
    }
    if (entry.sortKey == null) {
      return -1;
    }
    return Collator.getInstance().compare(sortKey, entry.sortKey);
    
  }
  
  static String getValue(SortEntry entry) {
    return entry.value;
  }
  
  static String getSortKey(SortEntry entry) {
    return entry.sortKey;
  }
  
}
