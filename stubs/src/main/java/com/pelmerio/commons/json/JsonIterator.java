// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import com.fasterxml.jackson.core.JsonParser;

/**
 * Reads a stream of JSON values one after the other ({...} {...} ...), as a streamed feed sends
 * them. Comments between values are skipped.
 */
public class JsonIterator implements Closeable {

	private final JsonJavaFactory factory;
	private final Reader reader;
	private final JsonParser parser;
	private boolean fetched;
	private boolean more;

	public JsonIterator(JsonJavaFactory factory, Reader reader) throws JsonException {
		this.factory = factory;
		this.reader = reader;
		try {
			this.parser = JsonJavaFactory.jackson.createParser(reader);
		} catch(IOException ex) {
			throw new JsonException(ex);
		}
	}

	public boolean hasNext() throws JsonException {
		if(!fetched) {
			try {
				more = parser.nextToken()!=null;
			} catch(IOException ex) {
				throw new JsonException(ex,"Error while reading the JSON stream: {0}",ex.getMessage());
			}
			fetched = true;
		}
		return more;
	}

	public Object next() throws JsonException {
		if(!hasNext()) {
			throw new JsonException(null,"No more JSON value in the stream");
		}
		fetched = false;
		try {
			return factory.readValue(parser);
		} catch(IOException ex) {
			throw new JsonException(ex,"Error while reading the JSON stream: {0}",ex.getMessage());
		}
	}

	@Override
	public void close() throws IOException {
		parser.close();
		reader.close();
	}
}
