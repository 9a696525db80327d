package com.pelmerio.jsonstore.services.cursor;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.callback.CursorEntry;

/**
 * Filter for the entries and documents a cursor service sends.
 */
public interface CursorContentFilter {
	/**
	 * Filter a cursor entry before it is written.
	 * @param entry the entry to filter
	 */
	void filter(CursorEntry entry) throws JsonException;

	/**
	 * Filter a document before it is written.
	 * @param doc the document to filter
	 */
	void filter(Document doc) throws JsonException;
}
