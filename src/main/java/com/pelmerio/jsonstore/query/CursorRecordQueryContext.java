/*
 * Query context whose root is a CursorEntry. The outer class reaches database and store through
 * the cursor passed to its constructor, and takes its time zone from that database. SubContext is
 * built over a parent context and a record, and it resolves database and store through its own
 * root entry's cursor. It uses the parent's JSON factory.
 */
package com.pelmerio.jsonstore.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryParameters;
import com.pelmerio.commons.json.query.SubQueryContext;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.CursorEntry;

import java.util.TimeZone;

/**
 * A {@link QueryContext} for {@link CursorEntry}.
 * 
 */
public class CursorRecordQueryContext extends QueryContext implements SqlQueryContext {
	
	/**
	 * Unlike the outer class, it holds no cursor, so getRoot() must return a CursorEntry whose
	 * getCursor() is usable before getDatabase or getStore is called.
	 */
	public static class SubContext extends SubQueryContext implements SqlQueryContext {
		public SubContext(QueryContext parent, CursorEntry record) {
			super(parent, record);
		}
		@Override
		public JsonFactory getJsonFactory() {
			return this.getParent().getJsonFactory();
		}
		@Override
		public CursorEntry getRoot(){
			return (CursorEntry)super.getRoot();
		}
		@Override
		public Database getDatabase() throws JsonException {
			return getRoot().getCursor().getDatabase();
		}
		@Override
		public Store getStore() throws JsonException {
			return getRoot().getCursor().getStore();
		}
	}
	
	private Cursor cursor;
	
	public CursorRecordQueryContext(Cursor cursor, QueryParameters params) {
		// Passes a null record as the root; setRoot supplies an entry later.
		this(cursor, params, null);
	}
	
	public CursorRecordQueryContext(Cursor cursor, QueryParameters params, CursorEntry record) {
		super(record, params);
		this.cursor = cursor;
	}

	@Override
	public JsonFactory getJsonFactory() {
		return JsonJavaFactory.instance;
	}

	/**
	 * Needs the database first, so a JsonException from cursor.getDatabase() reaches the caller
	 * unchanged.
	 */
	public TimeZone getTimeZone() throws JsonException {
		return getDatabase().getJavaTimeZone();
	}
	
	public Database getDatabase() throws JsonException {
		return cursor.getDatabase();
	}
	public Store getStore() throws JsonException {
		return cursor.getStore();
	}
	@Override
	public CursorEntry getRoot(){
		return (CursorEntry)super.getRoot();
	}

	public void setRoot(CursorEntry root){
		super.setRoot(root);
	}
}
