// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.iterators;

import java.util.Iterator;

/**
 * Iterator giving each item of another iterator through wrap().
 */
public abstract class IteratorWrapper<T> implements Iterator<T> {

	private final Iterator<?> wrapped;

	public IteratorWrapper(Iterator<?> wrapped) {
		this.wrapped = wrapped;
	}

	/** The item given for an item of the wrapped iterator. */
	protected abstract T wrap(Object o);

	@Override
	public boolean hasNext() {
		return wrapped.hasNext();
	}

	@Override
	public T next() {
		return wrap(wrapped.next());
	}

	@Override
	public void remove() {
		wrapped.remove();
	}
}
