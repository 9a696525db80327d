/*
 * Callbacks for replication, registered per database and store in the extension registry. Each
 * document change (create, update, delete, erase) has a query hook returning a boolean and a post
 * hook, and each receives an isConflict flag. Conflicts are settled through conflictAction and,
 * for CUSTOM, through handleConflict. The string constants name the system conflict strategies.
 */
package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;

public abstract class ReplicationEvents {

	/**
	 * Conflict Actions
	 */
	public enum ConflictAction {
		/**
		 * The default replication conflict management implementation.
		 */
		DEFAULT,
		
		/**
		 * Always select the source.
		 */
		SOURCE,
		
		/**
		 * This forces the target version to be the winner.
		 */
		TARGET,
		
		/**
		 * Specifies that the implementation manages the conflict through
		 * the {@link ReplicationEvents#handleConflict} method.
		 */
		CUSTOM
	}	
	
	// ============================================================
	// System conflict strategies
	// ============================================================
	
	// Throw an error
	public static final String CONFLICT_ERROR = "_conflict_error";
	
	// Local always wins
	public static final String CONFLICT_LOCALWINS= "_conflict_localwins";
	
	// Remote always wins
	public static final String CONFLICT_REMOTEWINS = "_conflict_remotewins";
	
	// Last update wins
	public static final String CONFLICT_LASTWINS = "_conflict_lastwins";
	

	/**
	 * Invoked when replication creates a document.
	 */
	public boolean queryCreateDocument(DocumentDataChangeEntry entry, ReplicationSourceDocument sourceDocument, ReplicationTargetDocument targetDocument, boolean isConflict) throws JsonException {
		// Every query hook in this class returns true unless a subclass overrides it.
		return true; 
	}
	
	public void postCreateDocument(DocumentDataChangeEntry entry, ReplicationSourceDocument sourceDocument, ReplicationTargetDocument targetDocument, boolean isConflict) throws JsonException {
	}

	/**
	 * Update hooks receive change entries for both sides, while create hooks get a single entry.
	 */
	public boolean queryUpdateDocument(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, ReplicationSourceDocument sourceDocument, ReplicationTargetDocument targetDocument, boolean isConflict) throws JsonException {
		return true; 
	}
	
	public void postUpdateDocument(DocumentDataChangeEntry sourceEntry, DocumentDataChangeEntry targetEntry, ReplicationSourceDocument sourceDocument, ReplicationTargetDocument targetDocument, boolean isConflict) throws JsonException {
	}

	/**
	 * Delete and erase hooks get only the change entry, with no source or target document.
	 */
	public boolean queryDeleteDocument(DocumentDataChangeEntry entry, boolean isConflict) throws JsonException {
		return true; 
	}
	
	public void postDeleteDocument(DocumentDataChangeEntry entry, boolean isConflict) throws JsonException {
	}

	public boolean queryEraseDocument(DocumentDataChangeEntry entry, boolean isConflict) throws JsonException {
		return true; 
	}
	
	public void postEraseDocument(DocumentDataChangeEntry entry, boolean isConflict) throws JsonException {
	}

	
	/**
	 * Chosen for each conflict from both sides' entries and documents; the base returns DEFAULT,
	 * the default conflict management.
	 */
	public ConflictAction conflictAction(DocumentDataChangeEntry sourceEntry, ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry targetEntry, ReplicationTargetDocument targetDocument) throws JsonException {
		return ConflictAction.DEFAULT;
	}
	
	/**
	 * The CUSTOM value names this method as the place where the implementation manages the
	 * conflict, with a results object passed in; the base body does nothing.
	 */
	public void handleConflict(ReplicationResult results, DocumentDataChangeEntry sourceEntry, ReplicationSourceDocument sourceDocument, DocumentDataChangeEntry targetEntry, ReplicationTargetDocument targetDocument) throws JsonException {
	}
	
}
