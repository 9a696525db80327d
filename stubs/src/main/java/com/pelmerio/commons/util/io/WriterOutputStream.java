// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Output stream decoding the bytes written with a charset into a Writer. A character split
 * between two writes is kept until its last byte arrives; flush() passes the decoded text on.
 */
public class WriterOutputStream extends OutputStream {

	private final Writer writer;
	private final CharsetDecoder decoder;
	private final ByteBuffer in = ByteBuffer.allocate(4096);
	private final CharBuffer out = CharBuffer.allocate(4096);

	public WriterOutputStream(Writer writer, Charset charset) {
		this.writer = writer;
		this.decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte)b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while(len>0) {
			int n = Math.min(len, in.remaining());
			in.put(b, off, n);
			off += n;
			len -= n;
			decode(false);
		}
	}

	private void decode(boolean end) throws IOException {
		in.flip();
		while(true) {
			boolean overflow = decoder.decode(in, out, end).isOverflow();
			writer.write(out.array(), 0, out.position());
			out.clear();
			if(!overflow) {
				break;
			}
		}
		in.compact();
	}

	@Override
	public void flush() throws IOException {
		decode(false);
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		decode(true);
		decoder.flush(out);
		writer.write(out.array(), 0, out.position());
		out.clear();
		writer.close();
	}
}
