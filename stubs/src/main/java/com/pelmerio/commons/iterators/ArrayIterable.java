// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.iterators;

import java.util.Iterator;

/**
 * The items of an array as an Iterable.
 */
public class ArrayIterable<T> implements Iterable<T> {

	private final T[] array;

	public ArrayIterable(T[] array) {
		this.array = array;
	}

	@Override
	public Iterator<T> iterator() {
		return new ArrayIterator<T>(array);
	}
}
