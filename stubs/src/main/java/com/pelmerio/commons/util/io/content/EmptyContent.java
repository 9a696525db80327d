// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content without any byte.
 */
public class EmptyContent extends AbstractContent {

	public EmptyContent(String mimeType) {
		super(mimeType);
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public InputStream createInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public void copyTo(OutputStream os) {
	}
}
