/*
 * Represents a client session with a remote JSON database server. Most operations go to one
 * HttpStoreClient bound to this session's instance name. The session always reports security
 * enabled and transactions unsupported: start, commit and end do nothing, and abort throws. A
 * database handle is built on each request, with its own store client for the requested instance
 * that shares the same underlying HTTP client. Deploy and undeploy call the server first, then
 * have the server object drop its stored definitions for the lowercased database name.
 */
package com.pelmerio.jsonstore.http;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonFactory;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.HttpJsonDBServer;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.UrlBuilder;
import com.pelmerio.jsonstore.local.InstanceImpl;
import com.pelmerio.jsonstore.meta._Database;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP implementation of the JsonDB session interface. 
 */
public class SessionImpl implements HttpSession {

    /**
     * The copy shares the store client, server and instance name. It starts with no cached user
     * and with readOnly false.
     */
    @Override
    public SessionImpl clone() throws CloneNotSupportedException {
        return new SessionImpl(_httpClient,_server,_instanceName);
    }
    @Override
    public void notifyChanges() {
    }
	@Override
	public void close() throws IOException {
	}

	@Override
	public void releaseConnections() throws JsonException {
	}

	@Override
    public boolean isRemote() throws JsonException {
    	return true;
    }
	/**
	 * Reports the underlying HTTP client's mode, so sessions that share that client give the same
	 * answer.
	 */
	@Override
	public boolean isAsync() throws JsonException {
		return getHttpStoreClient().getHttpClient().isAsync();
	}
	@Override
    public String toJson(Object value) throws JsonException {
        return getJsonFactory().toJson(value);
    }
	@Override
    public String toJson(Object value, boolean compact) throws JsonException {
        return getJsonFactory().toJson(value, compact);
    }
	@Override
    public Object fromJson(String json) throws JsonException {
        return getJsonFactory().fromJson(json);
    }

    @Override
    public JsonFactory getJsonFactory() throws JsonException {
        return JsonJavaFactory.instance;
    }
	/**
	 * Fetches the user from the server on the first call and keeps it; later calls on this session
	 * make no request.
	 */
	@Override
	public UserImpl getUser() throws JsonException {
		if(_user==null) {
			_user = getHttpStoreClient().getUserImpl();
		}
		return _user;
	}
	@Override
	public boolean isSecurityEnabled() throws JsonException {
		return true;
	}
	@Override
	public boolean isReadOnly() throws JsonException {
		return _readOnly;
	}
	@Override
	public void setReadOnly(boolean readOnly) throws JsonException {
		_readOnly = readOnly;
	}
	@Override
    public boolean supportTransaction() throws JsonException {
        return false;
    }
	@Override
    public void startTransaction() throws JsonException {
    }
	@Override
	public void commitTransaction() throws JsonException {
    }
    @Override
    public void commitIntermediate() throws JsonException {
    }
    /**
     * Unlike the other transaction methods, which do nothing, this one throws. A caller that
     * relies on rollback therefore learns that none took place.
     */
    @Override
    public void abortTransaction() throws JsonException {
        throw new JsonDBException(null,"An HTTP transaction cannot be aborted!");
    }
    @Override
    public void endTransaction() throws JsonException {
    }
	@Override
    public String getInstanceId() throws JsonException {
        return _instanceName;
    }

	@Override
	public DatabaseImpl getDatabase(String name) throws JsonException {
	    return getDatabase(name, _instanceName);
	}

    /**
     * Each call builds a new DatabaseImpl and a new HttpStoreClient for instanceName over the same
     * HTTP client, so handles are not reused between calls. The name is lowercased, so "Sales" and
     * "sales" produce equivalent handles. The instance object comes from the server's
     * createInstance.
     */
    @Override
	public DatabaseImpl getDatabase(String name,String instanceName) throws JsonException {
	    InstanceImpl instance = _server.createInstance(instanceName);
	    HttpStoreClient httpStoreClient = new HttpStoreClient(getHttpStoreClient().getHttpClient(), instanceName);
	    return new DatabaseImpl(this, httpStoreClient, name.toLowerCase(), instance);
	}
	@Override
	public String[] getDatabaseList() throws JsonException {
		return getHttpStoreClient().getDatabaseList();
	}
	/**
	 * Fetches the whole list from the server on every call and compares names case-insensitively.
	 * An empty list gives false.
	 */
	@Override
	public boolean databaseExists(String name) throws JsonException {
		String[] databases = getHttpStoreClient().getDatabaseList();
		for(int i=0; i<databases.length; i++) {
			if(StringUtil.equalsIgnoreCase(databases[i], name)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * A string is parsed as JSON first, so meta may be text or an already built object. Stored
	 * definitions are dropped only after deployDatabase returns, so a deploy that throws leaves
	 * them in place.
	 */
	@Override
	public void deployDatabase(String name, Object meta, int deployMode) throws JsonException {
		if(meta instanceof String) {
			meta = this.fromJson((String)meta);
		}
		getHttpStoreClient().deployDatabase(name,meta,deployMode);
		_server.removeDatabaseDefs(name.toLowerCase());
	}
	@Override
	public void undeployDatabase(String name) throws JsonException {
		getHttpStoreClient().undeployDatabase(name);
		_server.removeDatabaseDefs(name.toLowerCase());
	}
    @Override
    public _Database getDatabaseMetadata(String name) throws JsonException {
        return getDatabase(name).getMetadata();
    }
    /**
     * Resets the database in this session's own instance; resetDatabaseInstance lets the caller
     * choose the instance.
     */
    @Override
    public void resetDatabase(String name) throws JsonException {
        getHttpStoreClient().resetDatabase(name,getInstanceId());
    }
    @Override
    public void resetDatabaseInstance(String name, String instanceName) throws JsonException {
        getHttpStoreClient().resetDatabase(name,instanceName);
    }
    @Override
    public String[] getDatabaseInstances(String name) throws JsonException {
        return getHttpStoreClient().getDatabaseInstances(name);
    }

    @Override
	public JsqlCursor openJsqlCursor() throws JsonException {
		return new JsqlCursorImpl(this);
	}
    
    public UrlBuilder getUrlBuilder() throws JsonException {
        return _server.urlBuilder;
    }
    
    @Override
    public InputStream readAttachment(String database, String store, String unid, String attachmentName) throws JsonException {
    	return getHttpStoreClient().readAttachmentStream(database, store, unid, attachmentName);
    }

    Map<String,DatabaseImpl> databases = new HashMap<String,DatabaseImpl>();
    HttpStoreClient	_httpClient;
    HttpJsonDBServerImpl _server;
    UserImpl _user;
    String _instanceName;
    boolean _readOnly;

    /**
     * Package-private, so sessions are created inside this package; clone uses this same
     * constructor.
     */
    SessionImpl(HttpStoreClient client, HttpJsonDBServerImpl server, String instanceName) {
        this._httpClient = client;
        this._server = server;
        this._instanceName = instanceName;
    }

    @Override
    public HttpJsonDBServer getServer() throws JsonException {
        return _server;
    }
    @Override
    public HttpStoreClient getHttpStoreClient() {
    	return _httpClient;
    }
}
