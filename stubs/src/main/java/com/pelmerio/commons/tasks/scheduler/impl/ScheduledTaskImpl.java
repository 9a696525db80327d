// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks.scheduler.impl;

import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.scheduler.ScheduledTask;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;

import java.util.Date;
import java.util.Map;

public class ScheduledTaskImpl implements ScheduledTask {

	private TaskScheduler taskScheduler;
	private Task<?> task;
	private Map<String,Object> parameters;
	private Scheduler scheduler;
	private Date nextExecutionDate;
	private boolean executionPending;

	/**
	 * A null scheduler makes a task that runs once, when asked.
	 */
	public ScheduledTaskImpl(TaskScheduler taskScheduler, Task<?> task, Map<String,Object> parameters, Scheduler scheduler) {
		this.taskScheduler = taskScheduler;
		this.task = task;
		this.parameters = parameters;
		this.scheduler = scheduler;
	}

	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	@Override
	public Task<?> getTask() {
		return task;
	}

	@Override
	public void computeNextExecutionDate(Date minDate) {
		this.nextExecutionDate = scheduler!=null ? scheduler.getNextExecutionDate(minDate) : null;
	}

	@Override
	public Date getNextExecutionDate() {
		return nextExecutionDate;
	}

	public boolean isExecutionPending() {
		return executionPending;
	}
	@Override
	public void setExecutionPending(boolean executionPending) {
		this.executionPending = executionPending;
	}
	@Override
	public synchronized boolean lockExecutionPending() {
		if(!executionPending) {
			executionPending = true;
			return true;
		}
		return false;
	}

	@Override
	public Object execute() throws TaskException {
		try {
			return task.execute(new TaskExecutorContext(parameters));
		} finally {
			setExecutionPending(false);
		}
	}
}
