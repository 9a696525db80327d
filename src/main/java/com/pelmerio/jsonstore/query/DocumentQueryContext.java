/*
 * Query context whose root is a Document. Database, store and time zone are all read from the root
 * document, so the root must be set before any of them is called.
 */
package com.pelmerio.jsonstore.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;

import java.util.TimeZone;

/**
 * A {@link QueryContext} for {@link Document}.
 * 
 */
public class DocumentQueryContext extends QueryContext implements SqlQueryContext {

	public DocumentQueryContext(Document document) {
		super(document);
	}

	public JsonFactory getJsonFactory() {
		return JsonJavaFactory.instance;
	}

	public TimeZone getTimeZone() throws JsonException {
		return getDatabase().getJavaTimeZone();
	}
	
	/**
	 * The time zone depends on this database, so it also needs a non-null root.
	 */
	public Database getDatabase() throws JsonException {
		return getRoot().getDatabase();
	}
	public Store getStore() throws JsonException {
		return getRoot().getStore();
	}
	@Override
	public Document getRoot(){
		return (Document)super.getRoot();
	}

	public void setRoot(Document document){
		super.setRoot(document);
	}
}
