// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.serialization;

import java.io.IOException;
import java.io.Writer;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Streams JSON text into a Writer. Objects and arrays are opened and closed explicitly; the writer
 * puts the commas between properties (startProperty/endProperty) and array items
 * (startArrayItem/endArrayItem), and indents unless compact.
 */
public class JsonWriterText {

	protected final Writer writer;
	private final boolean compact;
	// One flag per open object or array: true until its first property or item
	private boolean[] first = new boolean[16];
	private int level;

	public JsonWriterText(Writer writer, boolean compact) {
		this.writer = writer;
		this.compact = compact;
	}

	// Raw output

	public void out(String s) throws IOException {
		writer.write(s);
	}

	public void out(char c) throws IOException {
		writer.write(c);
	}

	public void nl() throws IOException {
		writer.write('\n');
	}

	public void flush() throws IOException {
		writer.flush();
	}

	// Structure

	public void startObject() throws IOException {
		writer.write('{');
		push();
	}

	public void endObject() throws IOException {
		pop('}');
	}

	public void startArray() throws IOException {
		writer.write('[');
		push();
	}

	public void endArray() throws IOException {
		pop(']');
	}

	public void startProperty(String name) throws IOException {
		next();
		outStringLiteral(name);
		writer.write(compact ? ":" : ": ");
	}

	public void endProperty() throws IOException {
	}

	public void startArrayItem() throws IOException {
		next();
	}

	public void endArrayItem() throws IOException {
	}

	private void push() {
		if(++level>=first.length) {
			boolean[] f = new boolean[first.length*2];
			System.arraycopy(first,0,f,0,first.length);
			first = f;
		}
		first[level] = true;
	}

	private void pop(char c) throws IOException {
		boolean empty = level>0 && first[level];
		if(level>0) {
			level--;
		}
		if(!compact && !empty) {
			indent();
		}
		writer.write(c);
	}

	private void next() throws IOException {
		if(level>0) {
			if(!first[level]) {
				writer.write(',');
			}
			first[level] = false;
		}
		if(!compact) {
			indent();
		}
	}

	private void indent() throws IOException {
		writer.write('\n');
		for(int i=0; i<level; i++) {
			writer.write("  ");
		}
	}

	// Literals

	public void outNull() throws IOException {
		writer.write("null");
	}

	public void outStringLiteral(String s) throws IOException {
		if(s==null) {
			outNull();
			return;
		}
		writer.write('"');
		writer.write(JsonStringEncoder.getInstance().quoteAsString(s));
		writer.write('"');
	}

	public void outIntLiteral(int v) throws IOException {
		writer.write(Integer.toString(v));
	}

	public void outLongLiteral(long v) throws IOException {
		writer.write(Long.toString(v));
	}

	public void outBooleanLiteral(boolean v) throws IOException {
		writer.write(v ? "true" : "false");
	}

	/** Whole numbers are printed without a fraction; NaN and infinities as null. */
	public void outNumberLiteral(double v) throws IOException {
		if(Double.isNaN(v) || Double.isInfinite(v)) {
			outNull();
		} else if(v==Math.rint(v) && Math.abs(v)<1e15) {
			writer.write(Long.toString((long)v));
		} else {
			writer.write(Double.toString(v));
		}
	}

	// Properties and array items

	public void outStringProperty(String name, String value) throws IOException {
		startProperty(name);
		outStringLiteral(value);
		endProperty();
	}

	public void outIntProperty(String name, int value) throws IOException {
		startProperty(name);
		outIntLiteral(value);
		endProperty();
	}

	public void outLongProperty(String name, long value) throws IOException {
		startProperty(name);
		outLongLiteral(value);
		endProperty();
	}

	public void outBooleanProperty(String name, boolean value) throws IOException {
		startProperty(name);
		outBooleanLiteral(value);
		endProperty();
	}

	public void outNumberProperty(String name, double value) throws IOException {
		startProperty(name);
		outNumberLiteral(value);
		endProperty();
	}

	public void outArrayString(String value) throws IOException {
		startArrayItem();
		outStringLiteral(value);
		endArrayItem();
	}

	public void outArrayInt(int value) throws IOException {
		startArrayItem();
		outIntLiteral(value);
		endArrayItem();
	}
}
