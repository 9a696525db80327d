// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import com.pelmerio.commons.buffers.ByteBuffer;

/**
 * Base64 encoding (standard alphabet, with padding) of byte buffers.
 */
public class Base64Util {

	/** The whole buffer as Base64 text. */
	public static String encodeBase64(ByteBuffer b) {
		StringBuilder sb = new StringBuilder((int)(b.getLength()*4/3+4));
		OutputStream os = Base64.getEncoder().wrap(new OutputStream() {
			@Override
			public void write(int c) {
				sb.append((char)c);
			}
		});
		try(InputStream is = b.getInputStream()) {
			StreamUtil.copyStream(is, os);
			os.close();
		} catch(IOException ex) {
			throw new IllegalStateException(ex); // Memory streams do not fail
		}
		return sb.toString();
	}

	/** The bytes of Base64 text; line breaks are accepted. */
	public static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
