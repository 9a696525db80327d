// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content held in a byte array.
 */
public class ByteArrayContent extends AbstractContent {

	private final byte[] data;

	public ByteArrayContent(byte[] data, String mimeType) {
		super(mimeType);
		this.data = data;
	}

	@Override
	public long getLength() {
		return data.length;
	}

	@Override
	public InputStream createInputStream() {
		return new ByteArrayInputStream(data);
	}

	@Override
	public void copyTo(OutputStream os) throws IOException {
		os.write(data);
	}
}
