// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.mime.MIME;

/**
 * Base of the contents: holds the MIME type and copies through createInputStream.
 */
public abstract class AbstractContent implements Content {

	private final String mimeType;

	protected AbstractContent(String mimeType) {
		this.mimeType = mimeType;
	}

	/** The MIME type guessed from a file path, or null. */
	public static String findMime(String path) {
		return MIME.getMIMETypeFromFilePath(path);
	}

	@Override
	public String getMimeType() throws IOException {
		return mimeType;
	}

	@Override
	public void copyTo(OutputStream os) throws IOException {
		InputStream is = createInputStream();
		try {
			StreamUtil.copyStream(is, os);
		} finally {
			is.close();
		}
	}

	@Override
	public void close() throws IOException {
	}
}
