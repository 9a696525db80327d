/*
 * Supplies a DocumentEvents handler; the registry calls it once and keeps the result.
 */
package com.pelmerio.jsonstore.extensions;

public interface DocumentEventsFactory {
	DocumentEvents getDocumentEventsHandler();
}
