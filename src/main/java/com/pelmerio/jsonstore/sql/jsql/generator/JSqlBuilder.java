/*
 * Collects query text in a StringBuilder that getBuilder exposes; each append returns this for
 * chaining, and the varargs form writes through Format.format into the same buffer.
 */
package com.pelmerio.jsonstore.sql.jsql.generator;

import com.pelmerio.commons.util.Format;

/**
 * General purpose query builder.
 *
 */
public class JSqlBuilder {

	private StringBuilder b;
	
	public JSqlBuilder() {
		b = new StringBuilder(256);
	}
	
	public StringBuilder getBuilder() {
		return b;
	}
	
	public JSqlBuilder append(char c) {
		b.append(c);
		return this;
	}
	
	public JSqlBuilder append(CharSequence s) {
		b.append(s);
		return this;
	}

	public JSqlBuilder append(String s, Object ... p) {
		Format.format(b, s, p);
		return this;
	}

}
