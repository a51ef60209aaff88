/*
 * Checks DateTime converting times between a client's time-zone offset, given in minutes, and the
 * server's.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateTimeTest {

    @Test
    public void shiftsBetweenClientAndServerTime() {
        Calendar cal = Calendar.getInstance();
        // Server offset in minutes, daylight saving included; the client is put one hour ahead of
        // it.
        int serverMinutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        DateTime client = new DateTime(serverMinutes + 60);
        Date date = new Date(1700000000000L);
        // Server time is the client time moved back by the 60-minute difference, 3600000 ms.
        assertEquals(date.getTime() - 3600000L, client.serverTimeMillis(date));
        assertEquals(DateFormater.getDefault().format(new Date(date.getTime() + 3600000L)),
                client.localTime(date.getTime()));
        // an offset out of range is ignored
        assertEquals(date.getTime(), new DateTime(900).serverTimeMillis(date));
        // A string that is not a timestamp gives the empty string.
        assertEquals("", client.localTime("x"));
    }
}
