// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Processes tasks in worker threads, each with its own handler made by createHandler and
 * its own queue; tasks go to the queues in turn. The workers start with the first call.
 */
public abstract class MultithreadDataProcessor implements DataProcessor {

	private static final Object STOP = new Object();

	private static class Notification {
		final Object value;
		final CountDownLatch done;
		Notification(Object value, int count) {
			this.value = value;
			this.done = new CountDownLatch(count);
		}
	}

	private final int threadCount;
	private Worker[] workers;
	private int next;
	private volatile RuntimeException failure;

	public MultithreadDataProcessor(int threadCount) {
		this.threadCount = Math.max(1, threadCount);
	}

	/** The handler of the worker thread of that index. */
	protected abstract Handler createHandler(int index) throws DataProcessorException;

	private class Worker extends Thread {
		final Handler handler;
		final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(64);
		Worker(int index) throws DataProcessorException {
			super("DataProcessor-"+index);
			setDaemon(true);
			this.handler = createHandler(index);
		}
		@Override
		public void run() {
			try {
				for(Object task; (task=queue.take())!=STOP; ) {
					if(task instanceof Notification) {
						Notification n = (Notification)task;
						try {
							if(failure==null) {
								handler.process(n.value);
							}
						} finally {
							n.done.countDown();
						}
					} else if(failure==null) {
						handler.process(task);
					}
				}
			} catch(RuntimeException ex) {
				failure = ex;
			} catch(InterruptedException ex) {
				// Ends the worker
			}
		}
	}

	private synchronized Worker[] getWorkers() throws DataProcessorException {
		if(workers==null) {
			Worker[] w = new Worker[threadCount];
			for(int i=0; i<threadCount; i++) {
				w[i] = new Worker(i);
			}
			for(Worker t: w) {
				t.start();
			}
			workers = w;
		}
		return workers;
	}

	private void checkFailure() {
		if(failure!=null) {
			throw failure;
		}
	}

	/** Queues the object for the worker, giving up when the worker is dead. */
	private void offer(Worker t, Object o) throws InterruptedException {
		while(!t.queue.offer(o, 100, TimeUnit.MILLISECONDS)) {
			checkFailure();
			if(!t.isAlive()) {
				return;
			}
		}
	}

	@Override
	public void put(Object task) throws DataProcessorException, InterruptedException {
		checkFailure();
		Worker[] w = getWorkers();
		Worker t = w[next];
		next = (next+1)%w.length;
		offer(t, task);
	}

	@Override
	public void sendNotification(Object notification) throws DataProcessorException, InterruptedException {
		checkFailure();
		Worker[] w = getWorkers();
		Notification n = new Notification(notification, w.length);
		for(Worker t: w) {
			offer(t, n);
		}
		while(!n.done.await(100, TimeUnit.MILLISECONDS)) {
			checkFailure();
		}
	}

	/** Stops the workers once their queues are done, then closes the handlers. */
	@Override
	public synchronized void close() throws DataProcessorException {
		if(workers!=null) {
			try {
				for(Worker t: workers) {
					offer(t, STOP);
				}
				for(Worker t: workers) {
					t.join();
				}
			} catch(RuntimeException ex) {
				// A failure already given to the caller: the workers are stopped below
				for(Worker t: workers) {
					t.interrupt();
				}
			} catch(InterruptedException ex) {
				for(Worker t: workers) {
					t.interrupt();
				}
				Thread.currentThread().interrupt();
			} finally {
				for(Worker t: workers) {
					t.handler.close();
				}
			}
		}
	}
}
