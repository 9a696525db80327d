// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A piece of binary content with its MIME type.
 */
public interface Content extends Closeable {

	String getMimeType() throws IOException;

	/** The length in bytes, or -1 when not known. */
	long getLength() throws IOException;

	InputStream createInputStream() throws IOException;

	void copyTo(OutputStream os) throws IOException;
}
