// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.tasks;

/**
 * Receives the progress of a long task. The base class ignores everything;
 * CONSOLE_PROGRESS prints the messages on the console.
 */
public class TaskProgress {

	public static final TaskProgress CONSOLE_PROGRESS = new TaskProgress() {
		@Override
		public void init(String title, String message) {
			print(message!=null ? title+": "+message : title);
		}
		@Override
		public void notify(Object notified) {
			print(notified);
		}
		@Override
		public void error(String message) {
			System.err.println(message);
		}
		@Override
		public void beginTask(int estimated, Object status) {
			print(status);
		}
		@Override
		public boolean updateTask(int processed, Object status) {
			print(status);
			return false;
		}
		@Override
		public void endTask(int processed, Object status) {
			print(status!=null && processed>0 ? status+", "+processed : status);
		}
		private void print(Object o) {
			if(o!=null) {
				System.out.println(o);
			}
		}
	};

	public void init(String title, String message) {
	}
	public void notify(Object notified) {
	}
	public void error(String message) {
	}
	public void beginTask(int estimated, Object status) {
	}
	/**
	 * @return true to ask the task to cancel
	 */
	public boolean updateTask(int processed, Object status) {
		return false;
	}
	public void endTask(int processed, Object status) {
	}
}
