/*
 * Supplies each thread with its own date-and-time formatter, built on that thread's first get():
 * the display pattern from DateFormater when it is set and parses, otherwise the default locale's
 * medium date and medium time format.
 */
package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class DateTimeFormatLocal extends ThreadLocal {
    protected Object initialValue() {
        DateFormat retVal = null;
        if (DateFormater.getDateTimeDisplayPattern() != null) {
          try {
            retVal = new SimpleDateFormat(DateFormater.getDateTimeDisplayPattern());
          }
          catch (RuntimeException e) {
            // not a valid pattern; the default format is used below
          }
        }
        
        return (retVal != null)
                  ? retVal
                  : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }
}
