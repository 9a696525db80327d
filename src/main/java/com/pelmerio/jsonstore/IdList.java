/*
 * Iterable list of document ids with index access, membership test and sub-ranges.
 */
package com.pelmerio.jsonstore;

/**
 * Document Id list.
 */
public interface IdList extends Iterable<Integer> {
	int size();
	int get(int index);
	boolean contains(int documentId);
	IdList subList(int i, int count);
}
