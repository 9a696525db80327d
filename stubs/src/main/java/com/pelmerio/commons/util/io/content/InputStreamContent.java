// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content streamed from an input stream of a known length; it can be read once.
 * Closing the content closes the stream.
 */
public class InputStreamContent extends AbstractContent {

	private final InputStream is;
	private final long length;

	public InputStreamContent(InputStream is, long length, String mimeType) {
		super(mimeType);
		this.is = is;
		this.length = length;
	}

	@Override
	public long getLength() {
		return length;
	}

	/** The stream itself; closing it is left to close(). */
	@Override
	public InputStream createInputStream() {
		return new java.io.FilterInputStream(is) {
			@Override
			public void close() {
			}
		};
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
