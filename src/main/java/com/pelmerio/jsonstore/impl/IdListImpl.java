/*
 * Keeps document ids in an int array that grows on demand, with size counting the used slots. The
 * constructors, add, get, subList and the iterator all read only the first size slots.
 */
package com.pelmerio.jsonstore.impl;

import com.pelmerio.jsonstore.IdList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Growable list of document ids.
 */
public class IdListImpl implements IdList {

	private int[] ids;
	private int size;

	public IdListImpl() {
		this(16);
	}

	public IdListImpl(int capacity) {
		// The minimum of 4 matters because add doubles the array: a capacity of 0 would stay 0 and
		// overflow on the first add.
		this.ids = new int[Math.max(capacity,4)];
	}

	/**
	 * @param values numbers, as read from a JSON array
	 */
	public IdListImpl(List<?> values) {
		// Each value must be a Number; any other value fails on the cast.
		this(values.size());
		for(Object v: values) {
			add(((Number)v).intValue());
		}
	}

	public IdListImpl add(int id) {
		if(size==ids.length) {
			// Doubles the capacity when full: 4 slots become 8 on the fifth add.
			ids = Arrays.copyOf(ids, size*2);
		}
		ids[size++] = id;
		return this;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int get(int index) {
		if(index<0 || index>=size) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
		return ids[index];
	}

	@Override
	public boolean contains(int documentId) {
		for(int i=0; i<size; i++) {
			if(ids[i]==documentId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IdList subList(int i, int count) {
		// The end is clamped to size: with 5 ids, subList(3,10) gives the ids at 3 and 4.
		int end = Math.min(size, i+count);
		IdListImpl l = new IdListImpl(Math.max(end-i,0));
		for(int j=i; j<end; j++) {
			l.add(ids[j]);
		}
		return l;
	}

	public int[] toArray() {
		// Returns a copy trimmed to size, so changing it leaves the list unchanged.
		return Arrays.copyOf(ids, size);
	}

	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			int pos;
			@Override
			public boolean hasNext() {
				return pos<size;
			}
			@Override
			public Integer next() {
				if(pos>=size) {
					throw new NoSuchElementException();
				}
				return ids[pos++];
			}
		};
	}

	@Override
	public String toString() {
		return Arrays.toString(toArray());
	}
}
