/*
 * Answers a GET with a summary of the session's server as a JSON object: the server as text, the
 * user's dn, the instance id, the read-only and transaction flags, and the number of databases.
 * Any other method is refused before the session is read.
 */
package com.pelmerio.jsonstore.services.info;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Answers what the server is: {server, user, instance, readOnly, transactions, databases (count)}.
 */
public class InformationService extends AbstractJsonDBService {

	private Session session;

	public InformationService(Session session) {
		this.session = session;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			JsonObject o = new JsonObject.LinkedMap();
			o.put("server", session.getServer().toString());
			o.put("user", session.getUser().getDn());
			o.put("instance", session.getInstanceId());
			o.put("readOnly", session.isReadOnly());
			o.put("transactions", session.supportTransaction());
			// Only the length of the database list is sent, not the names.
			o.put("databases", session.getDatabaseList().length);
			context.emitJson(o);
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
