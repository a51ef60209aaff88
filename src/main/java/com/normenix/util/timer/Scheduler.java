/*
 * Extends Timer to run TimerTasks on a Schedule: each firing is a one-shot RecurringTask that
 * books the next one. Cron entries become task instances by reflection on the named class, with
 * any arguments passed as String constructor parameters.
 */
package com.normenix.util.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler extends Timer {
	public static boolean reloadEnabled;

	public Scheduler() {
		super();
	}
	public Scheduler(boolean daemon) {
		super(daemon);
	}
	public void schedule(TimerTask task, Schedule sched) {
		Date date = sched.next();
		// A null date ends the series by cancelling the user task.
		if(date == null) {
			task.cancel();
		}
		else {
			schedule(new RecurringTask(this, task, sched), date);
		}
	}

	public void schedule(CronSchedule sched) throws Exception {
		boolean reloading = Scheduler.reloadEnabled;
		// Loading or constructing the class can throw; the exception goes to the caller, and Cron
		// logs it.
		Class clazz = Class.forName(sched.className());
		TimerTask task = null;
		String[] argsVal = sched.args();
		if(reloading) {
			task = (TimerTask)(Object)argsVal;
		}
		else if(argsVal == null) {
			task = (TimerTask)clazz.newInstance();
		}
		else if(argsVal.length == 0) {
			task = (TimerTask)clazz.newInstance();
			schedule(task, sched);
			return;
		}
		else {
			// every constructor parameter gets the same lazily loaded type
			Class[] argsType = new Class[argsVal.length];
			for(int i=0; i < argsVal.length ; ++i)
			{
				if(paramClass == null)
					paramClass = loadClass("java.lang.String");
				argsType[i] = paramClass;
			}
			task = (TimerTask)clazz.getConstructor(argsType).newInstance((Object[])argsVal);
		}
		schedule(task, sched);
	}

	/**
	 * Shared by all instances; set on first use and never reset.
	 */
	static Class paramClass;
	/**
	 * A missing class is wrapped in NoClassDefFoundError and rethrown unchecked.
	 */
	static Class loadClass(String className) {
		try {
			try {
			return Class.forName(className);
			} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError().initCause(e);
			}
		} catch(Throwable throwable) {
		throw rethrow(throwable);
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
					mychars[i] = (char) ((int)mychars[i] ^ (int)'l');
					break;
				case 1:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'V');
					break;
				case 2:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'o');
					break;
				case 3:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'o');
					break;
				default:
					mychars[i] = (char) ((int)mychars[i] ^ (int)'\177');
					break;
			}
			++i;
		} while(i < len);
		return new String(mychars);
	}

	/**
	 * Throws ex unchanged, whether checked or not, because the cast to T is unchecked and erased;
	 * the RuntimeException return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T)ex;
	}
}
