// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.concurrent;

/**
 * A readers/writer lock: many readers, or one writer. Each getReadLock()/getWriteLock()
 * gives a new hold, acquired and released on its own.
 */
public class ThreadLockManager {

	private int readers;
	private boolean writer;

	public ThreadLock getReadLock() {
		return new Hold(false);
	}

	public ThreadLock getWriteLock() {
		return new Hold(true);
	}

	private synchronized boolean acquire(boolean write, long timeout) throws InterruptedException {
		long end = timeout>0 ? System.currentTimeMillis()+timeout : 0;
		while(writer || (write && readers>0)) {
			if(timeout<=0) {
				wait();
			} else {
				long left = end-System.currentTimeMillis();
				if(left<=0) {
					return false;
				}
				wait(left);
			}
		}
		if(write) {
			writer = true;
		} else {
			readers++;
		}
		return true;
	}

	private synchronized void release(boolean write) {
		if(write) {
			writer = false;
		} else {
			readers--;
		}
		notifyAll();
	}

	private class Hold implements ThreadLock {
		private final boolean write;
		private boolean held;
		Hold(boolean write) {
			this.write = write;
		}
		@Override
		public synchronized boolean acquire(long timeout) throws InterruptedException {
			if(held) {
				return true;
			}
			held = ThreadLockManager.this.acquire(write, timeout);
			return held;
		}
		@Override
		public synchronized void release() {
			if(held) {
				held = false;
				ThreadLockManager.this.release(write);
			}
		}
	}
}
