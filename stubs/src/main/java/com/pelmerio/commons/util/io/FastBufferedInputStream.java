// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffered input stream.
 */
public class FastBufferedInputStream extends BufferedInputStream {

	public FastBufferedInputStream(InputStream is) {
		super(is, 8192);
	}

	/** The stream itself when already buffered by this class, else a buffered wrapper. */
	public static FastBufferedInputStream get(InputStream is) {
		return is instanceof FastBufferedInputStream ? (FastBufferedInputStream)is : new FastBufferedInputStream(is);
	}
}
