// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the items of an array.
 */
public class ArrayIterator<T> implements Iterator<T> {

	private final T[] array;
	private int index;

	public ArrayIterator(T[] array) {
		this.array = array;
	}

	@Override
	public boolean hasNext() {
		return array!=null && index<array.length;
	}

	@Override
	public T next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		return array[index++];
	}
}
