// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;

/**
 * Content held in a ByteBuffer; it can be read any number of times. Closing the content
 * leaves the buffer to its owner.
 */
public class ByteBufferContent extends AbstractContent {

	private final ByteBuffer buffer;

	public ByteBufferContent(ByteBuffer buffer, String mimeType) {
		super(mimeType);
		this.buffer = buffer;
	}

	/** Reads the whole stream into a new buffer; the stream is left open. */
	public ByteBufferContent(InputStream is, String mimeType) throws IOException {
		super(mimeType);
		ByteBlockBuffer b = new ByteBlockBuffer();
		b.copyFrom(is);
		this.buffer = b;
	}

	@Override
	public long getLength() {
		return buffer.getLength();
	}

	@Override
	public InputStream createInputStream() {
		return buffer.getInputStream();
	}

	@Override
	public void copyTo(OutputStream os) throws IOException {
		buffer.copyTo(os);
	}
}
