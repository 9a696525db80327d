// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks;

import java.util.Collections;
import java.util.Map;

/**
 * What a task gets when it runs: its parameters, and the progress passed under "__task_progress".
 */
public class TaskExecutorContext {

	public static final String PARAM_TASK_PROGRESS = "__task_progress";

	private Map<String,Object> parameters;

	public TaskExecutorContext(Map<String,Object> parameters) {
		this.parameters = parameters!=null ? parameters : Collections.<String,Object>emptyMap();
	}

	public Map<String,Object> getParameters() {
		return parameters;
	}

	public TaskProgress getTaskProgress() {
		return (TaskProgress)parameters.get(PARAM_TASK_PROGRESS);
	}
}
