/*
 * Orders Issue objects for sorting by a mode fixed at construction. Mode -1 ranks a field's values
 * by the order numbers that the FieldSet maps them to, falling back to string order. Mode 0 sorts
 * by ascending id, and mode 1 by the field's sorting form. Modes 2, 3 and 4 put the newest
 * arrived, last-modified or closed date first, with ties going to the higher id. Nulls sort after
 * non-null values in both helpers, and the descending flag inverts whatever result a mode gives.
 */
package com.normenix.bean;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

class IssueComparator implements Comparator, Serializable
{

   private String field;
   private int sortType;
   private FieldSet fieldSet;
   private boolean descending;


   public IssueComparator(String field, int sortType, FieldSet fieldSet, boolean descending)
   {
      this.field = field;
      this.sortType = sortType;
      this.fieldSet = fieldSet;
      this.descending = descending;
   }

   public int compare(Object object1, Object object2)
   {
      Issue i1 = (Issue)object1;
      Issue i2 = (Issue)object2;
      int res = 0;
      switch (sortType)
      {
         case -1:
         {
            String val1 = i1.get(field);
            String val2 = i2.get(field);
            Map map;
            if (val1 != null && val2 != null && fieldSet != null)
            {
               map = fieldSet.getItems(field);
               Integer order1 = null;
               Integer order2 = null;
               if (map != null)
               {
                  // The map is read as value to order number; a value absent from it yields null.
                  order1 = (Integer)map.get(val1);
                  order2 = (Integer)map.get(val2);
               }
               // If only one value has an order number, compareIntegers puts the unranked one
               // last: order1 = 2, order2 = null gives -1, so issue 1 comes first.
               if (order1 != null || order2 != null)
               {
                  res = compareIntegers(order1, order2);
               }
               else
                  res = compareStrings(val1, val2);
            }
            else
               res = compareStrings(val1, val2);
            break;
         }
         case 0:
         {
            // Id difference gives ascending ids: ids 5 and 9 give -4.
            res = i1.getId() - i2.getId();
            break;
         }
         case 1:
            res = compareStrings(i1.get4Sorting(field), i2.get4Sorting(field));
            break;
         case 2:
         {
            long arrivedDate1 = i1.getArrivedDate();
            long arrivedDate2 = i2.getArrivedDate();
            // Reversed test so later dates come first: arrived 200 vs 100 takes the second branch,
            // giving -1, so the first issue leads.
            if (arrivedDate2 > arrivedDate1)
               res = 1;
            else
            if (arrivedDate2 < arrivedDate1)
               res = -1;
            else
               res = i2.getId() - i1.getId();
            break;
         }
         case 3:
         {
            long lastModified1 = i1.getLastModified();
            long lastModified2 = i2.getLastModified();
            if (lastModified2 > lastModified1)
               res = 1;
            else
            if (lastModified2 < lastModified1)
               res = -1;
            else
               res = i2.getId() - i1.getId();
            break;
         }
         case 4:
         {
            long closedDate1 = i1.getClosedDate();
            long closedDate2 = i2.getClosedDate();
            if (closedDate2 > closedDate1)
               res = 1;
            else
            if (closedDate2 < closedDate1)
               res = -1;
            else
               res = i2.getId() - i1.getId();
            break;
         }
         // Unknown modes make every pair equal, leaving the order to the sorting algorithm.
         default: res = 0;
      }
      // Inverts every mode, including the tie-breaks, so descending id order becomes ascending.
      if (descending) res *= -1;
      return res;
   }

   /**
    * Null is treated as larger than any string, so null values sink to the end; two non-null
    * strings use the shared Sorter comparator.
    */
   private int compareStrings(String s1, String s2)
   {
      int res = 0;
      if (s1 == null && s2 != null)
         res = 1;
      else
      if (s1 == null && s2 == null)
         res = 0;
      else
      if (s1 != null && s2 == null)
         res = -1;
      else
         res = Sorter.getComparator().compare(s1, s2);
      return res;
   }

   /**
    * Same null-last rule as compareStrings, with natural Integer order otherwise.
    */
   private int compareIntegers(Integer i1, Integer i2)
   {
      int res = 0;
      if (i1 == null && i2 != null)
         res = 1;
      else
      if (i1 == null && i2 == null)
         res = 0;
      else
      if (i1 != null && i2 == null)
         res = -1;
      else
         res = i1.compareTo(i2);
      return res;
   }

   /**
    * Defers to Object identity, so two comparators with the same settings are not equal.
    */
   public boolean equals(Object obj)
   {
      return super.equals(obj);
   }

}
