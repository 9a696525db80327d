/*
 * Replication event handler whose conflict hooks add no logic of their own. conflictAction answers
 * every conflict with ConflictAction.DEFAULT, so the result rests entirely on how the caller
 * treats DEFAULT.
 */
package com.pelmerio.jsonstore.replication.conflicts;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.extensions.ReplicationEvents;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.impl.DocumentDataChangeEntry;
import com.pelmerio.jsonstore.replication.impl.ReplicationSourceDocument;
import com.pelmerio.jsonstore.replication.impl.ReplicationTargetDocument;

public class LastWinsHandler extends ReplicationEvents {

	@Override
	public ConflictAction conflictAction(
			DocumentDataChangeEntry sourceDoc,
			ReplicationSourceDocument source, 
			DocumentDataChangeEntry targetDoc,
			ReplicationTargetDocument target) throws JsonException {
		return ConflictAction.DEFAULT;
	}

	/**
	 * The body is empty, so nothing is added to results and neither the source nor the target
	 * document is changed.
	 */
	@Override
	public void handleConflict(
			ReplicationResult results, 
			DocumentDataChangeEntry sourceDoc,
			ReplicationSourceDocument source, 
			DocumentDataChangeEntry targetDoc,
			ReplicationTargetDocument target)
			throws JsonException {
	}
}
