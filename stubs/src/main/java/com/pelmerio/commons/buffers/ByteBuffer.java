// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.buffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A growable in-memory byte buffer, filled through an output stream and read back
 * through input streams.
 */
public interface ByteBuffer extends Closeable {

	/** The count of bytes held. */
	long getLength();

	/** A stream appending to the buffer. */
	OutputStream getOutputStream();

	/** A new stream reading the buffer from its start. */
	InputStream getInputStream();

	/** Appends the whole input stream. */
	void copyFrom(InputStream is) throws IOException;

	/** Writes the whole buffer. */
	void copyTo(OutputStream os) throws IOException;
}
