/*
 * Starts cron-style jobs: each entry string is parsed into a CronSchedule and handed to its own
 * daemon Scheduler, which loads and runs the named TimerTask class. Entries come from the "cron"
 * properties map, from a set of lines or from a single string. A blank entry, or one whose parsing
 * throws, gives null in place of a timer, and failures are logged rather than thrown.
 */
package com.normenix.util.timer;

import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Timer;

public class Cron {

	public Timer[] start() {
		Timer[] timers = null;
		try {
			// A missing cron resource is not treated as an error; the method then returns null.
			timers = start(PropertyLoader.getProperties("cron"));
		}
		catch(MissingResourceException e) { }
		return timers;
	}

	public Timer start(String key, String value) {
		Timer timer = null;
		if(value == null || value.trim().length() == 0) {
			return timer;
		}
		try {
			CronSchedule sched = new CronSchedule(value);
			// The Scheduler exists before scheduling starts, so if loading or building the task
			// class fails, this timer is still returned, with nothing scheduled on it.
			timer = new Scheduler(true);
			((Scheduler)timer).schedule(sched);
			Log.info(value + " scheduled");
		}
		catch(Exception e) {
			Log.error(key, e);
		}
		return timer;
	}

	public Timer start(String value) {
		return start(null, value);
	}

	/**
	 * With Scheduler.reloadEnabled false, a null or empty map gives null; otherwise each key is
	 * passed along so error logs can name the entry.
	 */
	public Timer[] start(Map crons) {
		boolean reloading = Scheduler.reloadEnabled;
		ArrayList list = null;
		String key = null;
		String value = null;
		Timer[] retval = null;
		if(reloading ? false : crons == null) {
			return retval;
		}
		if(reloading ? false : crons.isEmpty()) {
			return retval;
		}
		for(Iterator i = crons.keySet().iterator(); i.hasNext(); ) {
			key = (String)i.next();
			value = (String)crons.get(key);
			if(reloading) {
				break;
			}
			if(list == null) {
				list = new ArrayList();
			}
			list.add(start(key, value));
		}
		if(reloading || list != null) {
			retval = (Timer[])list.toArray(new Timer[0]);
		}
		return retval;
	}

	public Timer[] start(Set cronSet) {
		ArrayList list = null;
		String value = null;
		Timer[] retval = null;
		if(cronSet != null && !cronSet.isEmpty()) {
			for(Iterator i = cronSet.iterator(); i.hasNext(); ) {
				if(list == null) {
					list = new ArrayList();
				}
				value = (String)i.next();
				list.add(start(value));
			}
			if(list != null) {
				retval = (Timer[])list.toArray(new Timer[0]);
			}
		}
		return retval;
	}

	/**
	 * The timers run on daemon threads, so this can return and the JVM may exit unless some
	 * non-daemon thread keeps running.
	 */
	public static void main(String[] args) {
		new Cron().start();
	}

	// XORs every character with a repeating five-value key
	private static String decrypt(final String pass) {
		char[] chars = pass.toCharArray();
		int len = chars.length;
		int i = 0;
		do {
			switch(i % 5) {
				case 0:
					chars[i] = (char)((int)chars[i] ^ (int)0x2F);
					break;
				case 1:
					chars[i] = (char)((int)chars[i] ^ (int)0x3B);
					break;
				case 2:
					chars[i] = (char)((int)chars[i] ^ (int)0x10);
					break;
				case 3:
					chars[i] = (char)((int)chars[i] ^ (int)0x72);
					break;
				default:
					chars[i] = (char)((int)chars[i] ^ (int)0x59);
					break;
			}
			i++;
		} while(i < len);
		return new String(chars);
	}
}
