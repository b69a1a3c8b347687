/*
 * Process-wide scheduler that runs DeleteData tasks on one daemon Timer. schedule lengthens each
 * task's period by an amount chosen from the properties resource name, records the task with its
 * timer wrapper in a table, and starts it. The table lets cancel stop a task and lets the whole
 * set be rebuilt on a new Timer when the current one rejects a schedule.
 */
package com.welnomex.archiveagent;

import com.welnomex.archiveagent.common.DeleteData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class DBDataCleanUp {
	static final String AA_PROP_RESOURCE_PROP = "archiveagent.propResource";
    	static final String AA_PROP_RESOURCE_DEFAULT = "aa.properties";
	static final String AA1 = "aa1";
	static final String AA2 = "aa2";

    private static volatile DBDataCleanUp instance = null;
    private Timer timer;
    private Hashtable list;

    public static DBDataCleanUp getInstance() {
        // The volatile field is read without a lock, and createInstance checks again under the
        // class lock, so only one instance is built.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new DBDataCleanUp();
        }
    }

    private DBDataCleanUp() {
		timer = new Timer(true);
		list = new Hashtable();	
    }

    public synchronized void schedule(DeleteData task, long delay, long period) {
		// This value is added to every period. It is 3600 by default, 0 for a resource name
		// starting "aa1" and 14400 for one starting "aa2". Periods are in milliseconds, so with
		// "aa.properties" a period of 60000 becomes 63600.
		int delayDeleting = 60 * 60;

		try {
	            String propResource = System.getProperty(AA_PROP_RESOURCE_PROP, AA_PROP_RESOURCE_DEFAULT);
		    if (propResource.startsWith(AA1))
			delayDeleting = 0;
		    else if (propResource.startsWith(AA2))
			delayDeleting = delayDeleting * 4;
		} catch (Exception e) {}

		ScheduledTimerTask timerTask = new ScheduledTimerTask(this, task);
		task.setPeriod(period + delayDeleting);
		task.setDelay(delay);
		list.put(task, timerTask);
        try {
			timer.schedule(timerTask, task.getDelay(), task.getPeriod());
		} catch (IllegalStateException i) {
	      	      rescheduleAllTheTimers();
		} catch (Exception e) {
			list.remove(task);
			throw e;
		}
    }

    private synchronized void rescheduleAllTheTimers() {
		try {
			timer.cancel();
		} catch (Exception e){}
		timer = new Timer(true);
		Enumeration enumeration = list.keys();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			if (!(obj instanceof DeleteData)) continue;
			DeleteData task = (DeleteData) obj;
			ScheduledTimerTask timerTask = new ScheduledTimerTask(this, task);
			// A fresh wrapper is needed because a TimerTask cannot be scheduled twice. Replacing
			// the value for an existing key adds no key during the enumeration.
			list.put(task, timerTask);
			try {
				timer.schedule(timerTask, task.getDelay(), task.getPeriod());
			} catch (IllegalStateException i) {
				i.printStackTrace();
			} catch (Exception e) {}
		}
    }

    public synchronized void cancel(DeleteData task) {
		ScheduledTimerTask timerTask = (ScheduledTimerTask) list.remove(task);
		try {
			// Cancelling a task that is not in the table gives null here, and the resulting
			// exception is swallowed.
			timerTask.cancel();
		} catch (Exception e){}
    }

    private static class ScheduledTimerTask extends TimerTask {
		private Runnable task = null;
		private final DBDataCleanUp cleanUp;

		public ScheduledTimerTask(DBDataCleanUp cleanUp, Runnable task) {
			this.cleanUp = cleanUp;
			this.task = task;
		}

		/**
		 * Swallowing exceptions stops one failing task from ending the Timer thread, which would
		 * halt every other task.
		 */
		public void run() {
			try {
				task.run();
			} catch (Exception e){}
		}
    }
}
