// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.concurrent;

/**
 * Hands tasks to handlers that process them. Closing the processor closes its handlers.
 */
public interface DataProcessor extends AutoCloseable {

	/** Processes tasks one at a time. */
	public interface Handler {
		void process(Object task);
		void close();
	}

	/**
	 * Processes a task, now or later. A RuntimeException thrown by a handler is thrown
	 * again, here or by a later call.
	 */
	void put(Object task) throws DataProcessorException, InterruptedException;

	/**
	 * Gives the notification to every handler, after the tasks put before it, and returns
	 * once all handlers have processed it.
	 */
	void sendNotification(Object notification) throws DataProcessorException, InterruptedException;

	@Override
	void close() throws DataProcessorException;
}
