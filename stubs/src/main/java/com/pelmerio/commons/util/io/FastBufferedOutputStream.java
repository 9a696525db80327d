// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffered output stream.
 */
public class FastBufferedOutputStream extends BufferedOutputStream {

	public FastBufferedOutputStream(OutputStream os) {
		super(os, 8192);
	}
}
