/*
 * Opens sessions against a named database alias, authenticating either through an HTTP client
 * authenticator or with a plain user name and password.
 */
package com.pelmerio.jsonstore;

import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.json.JsonException;

import java.io.IOException;

/**
 * Client server interface.
 */
public interface HttpJsonDBServer extends JsonDBServer {
	
	@Override
	void close() throws IOException;
	
	Session createSession(HttpClient.Authenticator authContext, String dbAlias) throws JsonException;
	
	Session createBasicSession(String name,String password, String dbAlias) throws JsonException;

}
