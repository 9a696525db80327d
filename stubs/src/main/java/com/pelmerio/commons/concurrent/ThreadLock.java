// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.concurrent;

/**
 * One read or write hold on a ThreadLockManager. It is not bound to a thread: it may be
 * released by another thread than the one that acquired it.
 */
public interface ThreadLock {

	/**
	 * Waits up to timeout milliseconds (for ever when timeout<=0) for the lock.
	 * @return false when the time ran out
	 */
	boolean acquire(long timeout) throws InterruptedException;

	/** Releases the lock if it is held. */
	void release();
}
