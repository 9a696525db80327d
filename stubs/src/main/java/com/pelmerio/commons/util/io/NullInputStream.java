// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.InputStream;

/**
 * An input stream without any byte.
 */
public class NullInputStream extends InputStream {

	@Override
	public int read() {
		return -1;
	}
}
