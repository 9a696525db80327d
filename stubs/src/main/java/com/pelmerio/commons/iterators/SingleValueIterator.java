// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over one value.
 */
public class SingleValueIterator<T> implements Iterator<T> {

	private final T value;
	private boolean done;

	public SingleValueIterator(T value) {
		this.value = value;
	}

	@Override
	public boolean hasNext() {
		return !done;
	}

	@Override
	public T next() {
		if(done) {
			throw new NoSuchElementException();
		}
		done = true;
		return value;
	}
}
