// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.serialization;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;

/**
 * Writes values and JSON documents to a stream in a compact binary form, read back by
 * JsonBinaryDeserializer. The format, all numbers big-endian:
 * <ul>
 * <li>int: 4 bytes, long: 8 bytes, boolean: 1 byte (0 or 1)</li>
 * <li>string: int byte length (-1 for null), then the UTF-8 bytes</li>
 * <li>name: int -1 for null; -2 then a string for a name not sent yet (both ends then number it
 * 0, 1, 2... in order); or the number of a name already sent</li>
 * <li>JSON value: one tag byte (see TAG_*), then for int/long/double/date the number, for a
 * string a string, for an object an int count then count (name, value) pairs, for an array an int
 * count then the values</li>
 * <li>binary stream: chunks of an int length then the bytes, ended by a 0 length</li>
 * </ul>
 * The stream starts with the int version of the format; only version 1 exists.
 */
public class JsonBinarySerializer {

	static final int TAG_NULL = 0;
	static final int TAG_FALSE = 1;
	static final int TAG_TRUE = 2;
	static final int TAG_INT = 3;
	static final int TAG_LONG = 4;
	static final int TAG_DOUBLE = 5;
	static final int TAG_STRING = 6;
	static final int TAG_OBJECT = 7;
	static final int TAG_ARRAY = 8;
	static final int TAG_DATE = 9;

	static final int NAME_NULL = -1;
	static final int NAME_NEW = -2;

	private final DataOutputStream os;
	private final JsonFactory factory;
	private final Map<String,Integer> names = new HashMap<String,Integer>();

	public JsonBinarySerializer(OutputStream os, int version) throws IOException {
		this(JsonJavaFactory.instance,os,version);
	}

	public JsonBinarySerializer(JsonFactory factory, OutputStream os, int version) throws IOException {
		this.os = new DataOutputStream(os);
		this.factory = factory;
		this.os.writeInt(version);
	}

	public void writeInt(int v) throws IOException {
		os.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		os.writeLong(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		os.writeBoolean(v);
	}

	public void writeString(String s) throws IOException {
		if(s==null) {
			os.writeInt(-1);
		} else {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			os.writeInt(b.length);
			os.write(b);
		}
	}

	/**
	 * Writes a string that is likely repeated (a property name, an id): after its first time,
	 * only its number is sent.
	 */
	public void writeName(String s) throws IOException {
		if(s==null) {
			os.writeInt(NAME_NULL);
			return;
		}
		Integer idx = names.get(s);
		if(idx!=null) {
			os.writeInt(idx);
		} else {
			names.put(s,names.size());
			os.writeInt(NAME_NEW);
			writeString(s);
		}
	}

	/**
	 * Writes a JSON value read through the factory.
	 */
	public void writeJson(Object value) throws IOException, JsonException {
		if(factory.isNull(value)) {
			os.writeByte(TAG_NULL);
		} else if(factory.isString(value)) {
			os.writeByte(TAG_STRING);
			writeString(factory.getString(value));
		} else if(factory.isBoolean(value)) {
			os.writeByte(factory.getBoolean(value) ? TAG_TRUE : TAG_FALSE);
		} else if(factory.isNumber(value)) {
			if(value instanceof Integer || value instanceof Short || value instanceof Byte) {
				os.writeByte(TAG_INT);
				os.writeInt(((Number)value).intValue());
			} else if(value instanceof Long) {
				os.writeByte(TAG_LONG);
				os.writeLong((Long)value);
			} else {
				os.writeByte(TAG_DOUBLE);
				os.writeDouble(factory.getNumber(value));
			}
		} else if(factory.isObject(value)) {
			os.writeByte(TAG_OBJECT);
			int count = 0;
			for(Iterator<String> it=factory.iterateObjectProperties(value); it.hasNext(); it.next()) {
				count++;
			}
			os.writeInt(count);
			for(Iterator<String> it=factory.iterateObjectProperties(value); it.hasNext(); ) {
				String name = it.next();
				writeName(name);
				writeJson(factory.getProperty(value,name));
			}
		} else if(factory.isArray(value)) {
			os.writeByte(TAG_ARRAY);
			int count = factory.getArrayCount(value);
			os.writeInt(count);
			for(int i=0; i<count; i++) {
				writeJson(factory.getArrayItem(value,i));
			}
		} else if(value instanceof Date) {
			os.writeByte(TAG_DATE);
			os.writeLong(((Date)value).getTime());
		} else if(value instanceof Object[]) {
			Object[] a = (Object[])value;
			os.writeByte(TAG_ARRAY);
			os.writeInt(a.length);
			for(Object o: a) {
				writeJson(o);
			}
		} else if(value instanceof Collection) {
			Collection<?> a = (Collection<?>)value;
			os.writeByte(TAG_ARRAY);
			os.writeInt(a.size());
			for(Object o: a) {
				writeJson(o);
			}
		} else if(value instanceof Boolean) {
			os.writeByte((Boolean)value ? TAG_TRUE : TAG_FALSE);
		} else if(value instanceof Number) {
			os.writeByte(TAG_DOUBLE);
			os.writeDouble(((Number)value).doubleValue());
		} else {
			os.writeByte(TAG_STRING);
			writeString(value.toString());
		}
	}

	/**
	 * Returns a stream to write binary content as chunks; closing it ends the content, not the
	 * underlying stream.
	 */
	public OutputStream getBinaryOutputStream() {
		return new OutputStream() {
			private final byte[] buffer = new byte[8192];
			private int count;
			private boolean closed;
			@Override
			public void write(int b) throws IOException {
				if(count==buffer.length) {
					flushChunk();
				}
				buffer[count++] = (byte)b;
			}
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				while(len>0) {
					if(count==buffer.length) {
						flushChunk();
					}
					int n = Math.min(len,buffer.length-count);
					System.arraycopy(b,off,buffer,count,n);
					count += n;
					off += n;
					len -= n;
				}
			}
			private void flushChunk() throws IOException {
				if(count>0) {
					os.writeInt(count);
					os.write(buffer,0,count);
					count = 0;
				}
			}
			@Override
			public void close() throws IOException {
				if(!closed) {
					closed = true;
					flushChunk();
					os.writeInt(0);
				}
			}
		};
	}

	public void flush() throws IOException {
		os.flush();
	}
}
