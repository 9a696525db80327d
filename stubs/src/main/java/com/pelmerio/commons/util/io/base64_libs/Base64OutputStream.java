// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.base64_libs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the Base64 text of the bytes written. Bytes are encoded by groups of three;
 * flush() and close() end the text, encoding the last bytes with padding, so flush
 * only once all the bytes are written. close() also closes the wrapped stream.
 */
public class Base64OutputStream extends FilterOutputStream {

	private final byte[] pending = new byte[3];
	private int count;

	public Base64OutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		pending[count++] = (byte)b;
		if(count==3) {
			out.write(Base64.getEncoder().encode(pending));
			count = 0;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while(len>0 && count>0) {
			write(b[off++]);
			len--;
		}
		int whole = len-len%3;
		if(whole>0) {
			byte[] chunk = new byte[whole];
			System.arraycopy(b, off, chunk, 0, whole);
			out.write(Base64.getEncoder().encode(chunk));
		}
		for(int i=whole; i<len; i++) {
			write(b[off+i]);
		}
	}

	@Override
	public void flush() throws IOException {
		if(count>0) {
			byte[] last = new byte[count];
			System.arraycopy(pending, 0, last, 0, count);
			out.write(Base64.getEncoder().encode(last));
			count = 0;
		}
		out.flush();
	}
}
