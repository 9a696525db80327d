package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.HttpJsonDBServer;
import com.pelmerio.jsonstore.Session;

/**
 * HTTP-enabled session.
 * <p>
 * This is similar to a regular session, with the methods to manage HTTP servers available.
 * </p>
 */
public interface HttpSession extends Session {
    
    /**
     * Return the HTTP JSON DB server attached to this session
     * @return the parent HTTP server
     */
    HttpJsonDBServer getServer() throws JsonException;

    /**
     * Return the client that sends this session's requests to the REST API
     */
    HttpStoreClient getHttpStoreClient();

}
