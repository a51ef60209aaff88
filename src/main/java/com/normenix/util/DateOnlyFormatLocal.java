/*
 * Supplies each thread with its own date-only formatter, built on that thread's first get(): the
 * display pattern from DateFormater when it is set and parses, otherwise the default locale's
 * medium date format.
 */
package com.normenix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class DateOnlyFormatLocal extends ThreadLocal {
  protected Object initialValue() {
    
    DateFormat retVal = null;
    if (DateFormater.getDateDisplayPattern() != null) { 
      try {
        retVal = new SimpleDateFormat(DateFormater.getDateDisplayPattern());
      }
      catch (RuntimeException e) {
        // not a valid pattern; the default format is used below
      }  
    }
    
    return (retVal != null) 
              ? 
                retVal 
              : 
                DateFormat.getDateInstance(DateFormat.MEDIUM);
    
  }
}
