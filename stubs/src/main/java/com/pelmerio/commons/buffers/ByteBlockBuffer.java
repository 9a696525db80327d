// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.buffers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ByteBuffer kept as a list of fixed size blocks, so growing never copies.
 */
public class ByteBlockBuffer implements ByteBuffer {

	private static final int BLOCK_SIZE = 8192;

	private final List<byte[]> blocks = new ArrayList<byte[]>();
	private long length;

	@Override
	public long getLength() {
		return length;
	}

	/** Appends bytes. */
	public void write(byte[] b, int off, int len) {
		while(len>0) {
			int pos = (int)(length%BLOCK_SIZE);
			if(pos==0 && length/BLOCK_SIZE==blocks.size()) {
				blocks.add(new byte[BLOCK_SIZE]);
			}
			int n = Math.min(len, BLOCK_SIZE-pos);
			System.arraycopy(b, off, blocks.get((int)(length/BLOCK_SIZE)), pos, n);
			off += n;
			len -= n;
			length += n;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				ByteBlockBuffer.this.write(new byte[] {(byte)b}, 0, 1);
			}
			@Override
			public void write(byte[] b, int off, int len) {
				ByteBlockBuffer.this.write(b, off, len);
			}
		};
	}

	@Override
	public InputStream getInputStream() {
		return new InputStream() {
			long pos;
			@Override
			public int read() {
				if(pos>=length) {
					return -1;
				}
				int b = blocks.get((int)(pos/BLOCK_SIZE))[(int)(pos%BLOCK_SIZE)] & 0xFF;
				pos++;
				return b;
			}
			@Override
			public int read(byte[] b, int off, int len) {
				if(len==0) {
					return 0;
				}
				if(pos>=length) {
					return -1;
				}
				int bpos = (int)(pos%BLOCK_SIZE);
				int n = (int)Math.min(Math.min(len, BLOCK_SIZE-bpos), length-pos);
				System.arraycopy(blocks.get((int)(pos/BLOCK_SIZE)), bpos, b, off, n);
				pos += n;
				return n;
			}
			@Override
			public int available() {
				return (int)Math.min(Integer.MAX_VALUE, length-pos);
			}
		};
	}

	@Override
	public void copyFrom(InputStream is) throws IOException {
		byte[] buf = new byte[BLOCK_SIZE];
		for(int n; (n=is.read(buf))!=-1; ) {
			write(buf, 0, n);
		}
	}

	@Override
	public void copyTo(OutputStream os) throws IOException {
		long left = length;
		for(int i=0; left>0; i++) {
			int n = (int)Math.min(left, BLOCK_SIZE);
			os.write(blocks.get(i), 0, n);
			left -= n;
		}
	}

	/** Frees the blocks. */
	@Override
	public void close() {
		blocks.clear();
		length = 0;
	}
}
