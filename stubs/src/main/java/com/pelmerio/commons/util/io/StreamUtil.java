// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/** Closes the object when not null, ignoring any error. */
	public static void close(AutoCloseable c) {
		if(c!=null) {
			try {
				c.close();
			} catch(Exception ex) {
				// Ignored: closing is best effort
			}
		}
	}

	/** Closes each element that can be closed, ignoring any error; null arrays are allowed. */
	public static void close(Object[] objects) {
		if(objects!=null) {
			for(Object o: objects) {
				if(o instanceof AutoCloseable) {
					close((AutoCloseable)o);
				}
			}
		}
	}

	/** Copies the whole input stream to the output stream, returning the count of bytes. */
	public static long copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		for(int n; (n=is.read(buf))!=-1; ) {
			os.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	/** Reads the whole reader into a string. */
	public static String readString(Reader r) throws IOException {
		StringBuilder b = new StringBuilder();
		char[] buf = new char[4096];
		for(int n; (n=r.read(buf))!=-1; ) {
			b.append(buf, 0, n);
		}
		return b.toString();
	}
}
