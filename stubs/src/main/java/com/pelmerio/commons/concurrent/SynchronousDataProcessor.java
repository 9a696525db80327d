// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.concurrent;

/**
 * Processes each task at once, in the calling thread, with one handler.
 */
public class SynchronousDataProcessor implements DataProcessor {

	private final Handler handler;

	public SynchronousDataProcessor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void put(Object task) {
		handler.process(task);
	}

	@Override
	public void sendNotification(Object notification) {
		handler.process(notification);
	}

	@Override
	public void close() {
		handler.close();
	}
}
