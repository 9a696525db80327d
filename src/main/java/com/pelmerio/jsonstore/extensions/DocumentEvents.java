package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;

/**
 * All callbacks are no-ops, so subclasses override only the events they need.
 */
public abstract class DocumentEvents {

	/**
	 * Invoked by a JSON extension when a document is about to be created.
	 * <p>This method can be overridden to generate side effects. This is being
	 *    executed before the document is actually created.</p>
	 */
	public void queryNewDocument(Store store, String unid) throws JsonException {
	}
	
	/**
	 * Invoked by a JSON extension when a document has been created.
	 */
	public void postNewDocument(Document doc) throws JsonException {
	}
	
	/**
	 * Invoked by a JSON extension when a document is about to be loaded.
	 * <p>This method can be overridden to generate side effects. This is being
	 *    executed before the document is actually loaded.</p>
	 */
	public void queryLoadDocument(Store store, String unid) throws JsonException {
	}
	
	/**
	 * Invoked by a JSON extension when a document has been loaded.
	 */
	public void postLoadDocument(Document doc) throws JsonException {
	}

	/**
	 * Invoked by a JSON extension when a document is about to be saved.
	 * <p>This method can be overridden to modify the documents, add indexing, or 
	 *    generate side effects. This is being executed before the document is actually
	 *    saved.</p>
	 */
	public void querySaveDocument(Document doc) throws JsonException {
	}
	
	/**
	 * Invoked by a JSON extension when a document has been saved.
	 */
	public void postSaveDocument(Document doc) throws JsonException {
	}
	
	/**
	 * Invoked by a JSON extension when a document is about to be deleted.
	 * <p>This method can be overridden to generate side effects. This is being
	 *    executed before the document is actually deleted.</p>
	 */
	public void queryDeleteDocument(Database database, Store store, String unid, int oid) throws JsonException {
	}
	
	/**
	 * Invoked by a JSON extension when a document has been deleted.
	 */
	public void postDeleteDocument(Database database, Store store, String unid, int oid) throws JsonException {
	}
	
	/**
	 * Unpacks the document so overriding the (database, store, unid, oid) form covers both entry
	 * points; getDocId supplies the oid.
	 */
	public void queryDeleteDocument(Document doc) throws JsonException {
		queryDeleteDocument(doc.getDatabase(),doc.getStore(),doc.getUnid(),doc.getDocId());
	}
	
	/**
	 * Same delegation as queryDeleteDocument(Document).
	 */
	public void postDeleteDocument(Document doc) throws JsonException {
		postDeleteDocument(doc.getDatabase(),doc.getStore(),doc.getUnid(),doc.getDocId());
	}

}
