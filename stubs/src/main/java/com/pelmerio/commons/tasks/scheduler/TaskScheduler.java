// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks.scheduler;

import com.pelmerio.commons.Platform;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks now, in the background, or at the dates their schedulers give, on daemon threads.
 */
public class TaskScheduler {

	private final ScheduledThreadPoolExecutor executor;
	private final Map<ScheduledTask,Future<?>> scheduled = new HashMap<ScheduledTask,Future<?>>();

	public TaskScheduler() {
		this.executor = new ScheduledThreadPoolExecutor(2, r -> {
			Thread t = new Thread(r, "TaskScheduler");
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Schedules the task at its next execution date, then again after each run.
	 */
	public synchronized void scheduleTask(ScheduledTask task) {
		scheduled.put(task, null);
		scheduleNext(task, new Date());
	}

	public synchronized void removeScheduledTask(ScheduledTask task) {
		Future<?> f = scheduled.remove(task);
		if(f!=null) {
			f.cancel(false);
		}
	}

	/**
	 * Runs the task once in the background.
	 */
	public void executeTask(ScheduledTask task) {
		executor.execute(() -> run(task));
	}

	/**
	 * Runs the task once in the calling thread.
	 */
	public void executeTaskSync(ScheduledTask task) {
		run(task);
	}

	private synchronized void scheduleNext(ScheduledTask task, Date minDate) {
		if(!scheduled.containsKey(task)) {
			return; // removed meanwhile
		}
		task.computeNextExecutionDate(minDate);
		Date next = task.getNextExecutionDate();
		if(next==null) {
			scheduled.remove(task);
			return;
		}
		long delay = Math.max(0, next.getTime()-System.currentTimeMillis());
		scheduled.put(task, executor.schedule(() -> {
			// A run still pending skips this turn
			if(task.lockExecutionPending()) {
				run(task);
			}
			scheduleNext(task, new Date());
		}, delay, TimeUnit.MILLISECONDS));
	}

	private void run(ScheduledTask task) {
		try {
			task.execute();
		} catch(Throwable ex) {
			Platform.log(ex);
		}
	}
}
