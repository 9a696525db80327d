// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

import java.util.List;

/**
 * In-place quick sort of what a subclass gives through compare.
 */
public abstract class QuickSort {

	/** Sorts a java.util.List. */
	public abstract static class JavaList extends QuickSort {
		private final List<Object> list;
		@SuppressWarnings("unchecked")
		public JavaList(List<?> list) {
			this.list = (List<Object>)list;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public int compare(int i, int j) {
			return compare(list.get(i), list.get(j));
		}
		@Override
		public void swap(int i, int j) {
			list.set(i, list.set(j, list.get(i)));
		}
		public abstract int compare(Object o1, Object o2);
	}

	public abstract int getCount();
	public abstract int compare(int i, int j);
	public abstract void swap(int i, int j);

	public void sort() {
		sort(0, getCount()-1);
	}

	private void sort(int lo, int hi) {
		while(lo<hi) {
			int mid = (lo+hi)>>>1;
			swap(mid, hi); // pivot at hi
			int p = lo;
			for(int i=lo; i<hi; i++) {
				if(compare(i, hi)<0) {
					if(i!=p) {
						swap(i, p);
					}
					p++;
				}
			}
			swap(p, hi);
			// Recurse into the smaller side, loop on the larger one
			if(p-lo<hi-p) {
				sort(lo, p-1);
				lo = p+1;
			} else {
				sort(p+1, hi);
				hi = p-1;
			}
		}
	}
}
