// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util;

/**
 * Marks an exception that cancels a processing: it is passed on instead of being handled
 * like an ordinary error. Its callers test exceptions that are also JsonExceptions against
 * it, so it is an interface.
 */
public interface CancelProcessingException {
}
