// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.serialization;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.buffers.ByteBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;

/**
 * Reads what JsonBinarySerializer writes (see there for the format); JSON documents are built
 * through a JsonFactory.
 */
public class JsonBinaryDeserializer {

	private final DataInputStream is;
	private final JsonFactory factory;
	private final List<String> names = new ArrayList<String>();

	public JsonBinaryDeserializer(InputStream is) throws IOException {
		this(JsonJavaFactory.instance,is,null,1);
	}

	/**
	 * Reads the version the stream starts with, which must not be above the version given.
	 * @param names names known by both ends before the stream starts, or null
	 */
	public JsonBinaryDeserializer(JsonFactory factory, InputStream is, List<String> names, int version) throws IOException {
		this.is = new DataInputStream(is);
		this.factory = factory;
		if(names!=null) {
			this.names.addAll(names);
		}
		int v = this.is.readInt();
		if(v<1 || v>version) {
			throw new IOException("Unsupported version "+v+" of the binary JSON stream");
		}
	}

	/**
	 * Reads an int; returns -1 when the stream ends before it.
	 */
	public int readInt() throws IOException {
		int b = is.read();
		if(b<0) {
			return -1;
		}
		return (b<<24) | (is.readUnsignedByte()<<16) | (is.readUnsignedByte()<<8) | is.readUnsignedByte();
	}

	public long readLong() throws IOException {
		return is.readLong();
	}

	public boolean readBoolean() throws IOException {
		return is.readBoolean();
	}

	public String readString() throws IOException {
		int len = is.readInt();
		if(len<0) {
			return null;
		}
		byte[] b = new byte[len];
		is.readFully(b);
		return new String(b,StandardCharsets.UTF_8);
	}

	public String readName() throws IOException {
		int code = is.readInt();
		if(code==JsonBinarySerializer.NAME_NULL) {
			return null;
		}
		if(code==JsonBinarySerializer.NAME_NEW) {
			String s = readString();
			names.add(s);
			return s;
		}
		if(code<0 || code>=names.size()) {
			throw new IOException("Invalid name reference "+code+" in the binary JSON stream");
		}
		return names.get(code);
	}

	public Object readJson() throws IOException, JsonException {
		int tag = is.read();
		switch(tag) {
		case JsonBinarySerializer.TAG_NULL:
			return null;
		case JsonBinarySerializer.TAG_FALSE:
			return Boolean.FALSE;
		case JsonBinarySerializer.TAG_TRUE:
			return Boolean.TRUE;
		case JsonBinarySerializer.TAG_INT:
			return is.readInt();
		case JsonBinarySerializer.TAG_LONG:
			return is.readLong();
		case JsonBinarySerializer.TAG_DOUBLE:
			return is.readDouble();
		case JsonBinarySerializer.TAG_STRING:
			return readString();
		case JsonBinarySerializer.TAG_DATE:
			return new Date(is.readLong());
		case JsonBinarySerializer.TAG_OBJECT: {
			Object o = factory.createObject();
			int count = is.readInt();
			for(int i=0; i<count; i++) {
				String name = readName();
				factory.setProperty(o,name,readJson());
			}
			return o;
		}
		case JsonBinarySerializer.TAG_ARRAY: {
			Object a = factory.createArray();
			int count = is.readInt();
			for(int i=0; i<count; i++) {
				factory.addArrayItem(a,readJson());
			}
			return a;
		}
		case -1:
			throw new EOFException("Unexpected end of the binary JSON stream");
		default:
			throw new IOException("Invalid tag "+tag+" in the binary JSON stream");
		}
	}

	/**
	 * Reads binary content written through JsonBinarySerializer.getBinaryOutputStream().
	 */
	public ByteBuffer readInputStream() throws IOException {
		ByteBlockBuffer buffer = new ByteBlockBuffer();
		OutputStream os = buffer.getOutputStream();
		byte[] b = new byte[8192];
		for(int len=is.readInt(); len>0; len=is.readInt()) {
			while(len>0) {
				int n = is.read(b,0,Math.min(len,b.length));
				if(n<0) {
					throw new EOFException("Unexpected end of the binary JSON stream");
				}
				os.write(b,0,n);
				len -= n;
			}
		}
		return buffer;
	}

	public void close() throws IOException {
		is.close();
	}
}
