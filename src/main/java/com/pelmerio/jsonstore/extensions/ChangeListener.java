package com.pelmerio.jsonstore.extensions;

/**
 * This interface can be used to listen to data changed in a JsonDB store.
 * <p>
 * This is typically useful to implement a cache.
 * </p>
 */
public interface ChangeListener {
	
	/**
	 * Called after data in the store has changed; it carries no details, so listeners must
	 * invalidate broadly.
	 */
	void onDataChanged();
}
