// Stand-in for the maker's library, written from its callers.
package com.pelmerio.command;

import com.pelmerio.commons.tasks.TaskProgress;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of a console shared by the commands it runs.
 */
public class Context {

	private Map<String,Object> attributes = new HashMap<String,Object>();

	public Map<String,Object> getAttributes() {
		return attributes;
	}

	/**
	 * A progress that reports long tasks on the console.
	 */
	public TaskProgress createTaskProgress() {
		return TaskProgress.CONSOLE_PROGRESS;
	}
}
