/*
 * Answers a GET with the session user's own JSON form. Any other method is refused, and a JSON
 * failure becomes a 500 error.
 */
package com.pelmerio.jsonstore.services.info;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceError;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.services.AbstractJsonDBService;

/**
 * Answers the user of the session: {dn, cn, _groups, _roles}.
 */
public class UserService extends AbstractJsonDBService {

	private Session session;

	public UserService(Session session) {
		this.session = session;
	}

	@Override
	public void service(HttpServiceContext context) {
		if(!context.isGet()) {
			throw HttpServiceError.errorUnsupportedMethod(context.getMethod());
		}
		try {
			// The body is whatever the user's toJson gives, so its fields follow that class and
			// not this service.
			context.emitJson(session.getUser().toJson());
		} catch(JsonException ex) {
			throw HttpServiceError.error500(ex);
		}
	}
}
