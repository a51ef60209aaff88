/*
 * Parses a crontab-style line (five time fields, a task class name, then optional string
 * arguments) and computes successive run times from it. The constructor expands each field into a
 * sorted array of Calendar values and sets the calendar c one minute before now. Each next() call
 * then pushes c forward field by field until all five fields match, and returns that instant.
 * Parse errors are stored and thrown from next(), not from the constructor.
 */
package com.normenix.util.timer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CronSchedule implements Schedule {
    
    /**
     * Holds the candidate time; next() changes it in place, so each call continues from the
     * previous result.
     */
    private Calendar c = Calendar.getInstance();
    
    private String taskClassName;
    private String[] args;
    
    // Time fields, maintained sorted for binary search    
    private int[] minutes;
    private int[] hours;
    private int[] daysOfMonth;
    private int[] months;
    private int[] daysOfWeek;
    
    private Date startDate = new Date();
    
    private RuntimeException error = null;
    
    public CronSchedule(String crontab) {
        StringTokenizer tok = new StringTokenizer(crontab);
        int countTokens = tok.countTokens();
        // Five time fields plus the class name are required; args stays null when nothing follows
        // the class name.
        if( countTokens < 6){
            error = new RuntimeException( "Bad cron entry: " + crontab);
            return;
        }
        // tokenize string
        String strMin = tok.nextToken();
        String strHrs = tok.nextToken();
        String strDoM = tok.nextToken();
        String strMos = tok.nextToken();
        String strDoW = tok.nextToken();
        taskClassName = tok.nextToken();
        countTokens = tok.countTokens();
        if (countTokens > 0)
            args = new String[countTokens];
        int ix = 0;
        while (tok.hasMoreTokens()) {
            args[ix++] = tok.nextToken();
        }
        // parse fields
        minutes = parseField( Calendar.MINUTE, strMin);
        hours = parseField( Calendar.HOUR_OF_DAY, strHrs);
        daysOfMonth = parseField( Calendar.DAY_OF_MONTH, strDoM);
        months = parseField( Calendar.MONTH, strMos);
        daysOfWeek = parseField( Calendar.DAY_OF_WEEK, strDoW);
        
        // Starting one minute back with seconds cleared lets the first next(), which always steps
        // a minute, return the current minute if it matches.
        this.c.add( Calendar.MINUTE, -1);
        c.set( Calendar.SECOND, 0);
        c.set( Calendar.MILLISECOND, 0);
    }
    
    // This is the core of Schedule interface
    public Date next() {
        if( error != null)
            throw error;
        // Minute is the only field forced to move, so each call returns a later time than the one
        // before.
        advanceField(Calendar.MINUTE, minutes, false);
        // If the hour had to move, minutes restart at the smallest allowed value. For example,
        // with minutes {0,30} and hours {9}, from 9:31 the minute search reaches 10:00, the hour
        // search rolls on to 9:00 the next day, and minute is set to 0.
        if (advanceField(Calendar.HOUR_OF_DAY, hours, true))
            c.set( Calendar.MINUTE, minutes[0]);
        adjustToSchedule();
        if (advanceField( Calendar.MONTH, months, true)) {
            c.set( Calendar.DAY_OF_MONTH, daysOfMonth[0]);
            adjustToSchedule();
        }
        return c.getTime();
    }
    
    /**
     * Repeats until day of month and day of week both match at once, since moving the day for one
     * field can break the other; any day change restarts hour and minute at their first allowed
     * values.
     */
    private void adjustToSchedule() {
        boolean horked1 = false, horked2 = false;
        do {
            horked1 = advanceField(Calendar.DAY_OF_MONTH, daysOfMonth, true);
            horked2 = advanceField(Calendar.DAY_OF_WEEK, daysOfWeek, true);
            if( horked1 || horked2){
                c.set(Calendar.MINUTE, minutes[0]);
                c.set(Calendar.HOUR_OF_DAY, hours[0]);
            }
        } while( horked1 || horked2);
    }
    
    /**
     * Steps field by one until its value is in values, letting Calendar carry into larger fields
     * (adding a minute at 59 moves the hour). With adjust false it first steps once even if the
     * current value matches. Returns whether the field moved, and values must be sorted for the
     * binary search.
     */
    private boolean advanceField( int field, int[] values, boolean adjust) {
        if (values == null) {
            return adjust;
        }
        boolean horked = false;
        if (!adjust) {
            c.add( field, 1);
            horked = true;
        }
        while( Arrays.binarySearch( values, c.get( field)) < 0) {
            c.add( field, 1);
            horked = true;
        }
        return horked;
    }
    
    public String className() {
        return this.taskClassName;
    }
    public String[] args() {
        return this.args;
    }
    
    // '*' - all acceptable values
    // digit
    // '-' digit range
    // '/' divisor
    private int[] parseField( int field, String str) {
        HashSet set = new HashSet();
        StringTokenizer listtok = new StringTokenizer( str, ",");
        while (listtok.hasMoreTokens()) {
            int divisor = 1;
            String item = listtok.nextToken();
            int dix;
            // A step after '/' applies to '*' and to ranges; on a single value it is parsed but
            // has no effect, and a step that is not a number throws out of the constructor.
            if( (dix = item.indexOf('/')) != -1){
                divisor = Integer.parseInt( item.substring(dix+1));
                item = item.substring(0,dix);
            }
            if( item.length() == 1 && item.charAt(0) == '*') {
                switch (field) {
                    case Calendar.MINUTE:
                        addSteppedRange( set, 0, 59, divisor);
                        break;
                    case Calendar.HOUR_OF_DAY:
                        addSteppedRange( set, 0, 23, divisor);
                        break;
                    case Calendar.DAY_OF_MONTH:
                        addSteppedRange( set, 1, 31, divisor);
                        break;
                    case Calendar.MONTH:
                        addSteppedRange( set, 1, 12, divisor);
                        break;
                    case Calendar.DAY_OF_WEEK:
                        addSteppedRange( set, 0, 6, divisor);
                        break;
                }
            } else if( (dix = item.indexOf('-')) != -1) {
                String min = item.substring(0, dix);
                String max = item.substring(dix+1);
                addRange( set, min, max, divisor);
            } else
                set.add(item);
        }
        int[] values = null;
        try {
            values = new int[set.size()];
            int ix = 0;
            for (Iterator i=set.iterator(); i.hasNext();) {
                int value = Integer.parseInt( (String)i.next());
                // Cron counts months 1-12 and weekdays 0-6 from Sunday, while Calendar uses 0-11
                // and 1-7 with SUNDAY as 1, hence the shifts.
                if (field == Calendar.MONTH) value--;
                if (field == Calendar.DAY_OF_WEEK) value++;
                values[ix++] = value;
            }
            Arrays.sort( values);
        }
        catch (NumberFormatException e) {
            values = null;
            error = new RuntimeException( "Bad cron field: " + str, e);
            e.printStackTrace();
        }
        return values;
    }
    
    private void addRange( HashSet set, String min, String max, int divisor) {
        try {
            addSteppedRange( set,
            Integer.parseInt(min),
            Integer.parseInt(max),
            divisor);
        }
        catch (NumberFormatException e) {
            error = new RuntimeException( "Bad cron range: " + min + "-" + max, e);
            e.printStackTrace();
        }
    }
    
    private void addSteppedRange( HashSet set, int min, int max, int divisor) {
        // Values are min, min+divisor and so on up to max inclusive; for example 1-10/4 gives 1, 5
        // and 9.
        for( int i = min; i <= max; i += divisor) {
            set.add( Integer.toString( i));
        }
    }
    
    
    // XORs every character with a repeating five-value key
    private static String decrypt(final String pass)
	{    
		char mychars[] = pass.toCharArray();
		int len = mychars.length;
		int i = 0;
		do
		{
			switch(i % 5)
			{
				case 0:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'6');
					break;
				case 1:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'$');
					break;
				case 2:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'\177');
					break;
				case 3:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'k');
					break;
				default:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'V');
					break;
			}
			++i;
		} while(i < len);
		return new String(mychars);
	}
}
