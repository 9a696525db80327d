/*
 * Paired query/post hooks around deploying and undeploying a database on a local server. Every
 * body is empty, so subclasses override only the hooks they need.
 */
package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.LocalJsonDBServer;

public abstract class MetadataEvents {
	
	public void queryDeployDatabase(LocalJsonDBServer server, String dbName) throws JsonException {
	}
	
	public void postDeployDatabase(LocalJsonDBServer server, String dbName) throws JsonException {
	}
	
	public void queryUndeployDatabase(LocalJsonDBServer server, String dbName) throws JsonException {
	}
	
	public void postUnDeployDatabase(LocalJsonDBServer server, String dbName) throws JsonException {
	}
		
}
