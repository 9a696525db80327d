package com.pelmerio.jsonstore.services;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.impl.PelmerioHttpServiceDescription;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Index;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.services.cursor.CursorContentFilter;
import com.pelmerio.jsonstore.services.cursor.CursorService;
import com.pelmerio.jsonstore.services.document.DocumentContentFilter;
import com.pelmerio.jsonstore.services.document.DocumentService;
import com.pelmerio.jsonstore.services.jsql.JsqlService;

import java.util.List;

/**
 * Http json store service factory.
 * <p>
 * Base class for servlet-based implementation of the JSON Store REST service.
 * </p>
 */
public abstract class JsonStoreServiceFactory extends RestServiceFactory {
	
	/**
	 * Query parameter read by getInstance. A non-empty value wins over getDefaultInstance, so a
	 * request can pick its instance even when a default exists.
	 */
	public static final String QUERY_INSTANCE	= "instance";
	/**
	 * Hooks that decide what this service exposes. Each method answers for one object, and true
	 * grants access.
	 */
	public static interface AccessControl {
		/**
		 * Authorize a session - checks if a session Id is authorized by this service.
		 * @param session
		 * @return true for authorization, false otherwise
		 */
		boolean authorizeSession(Session session);
		
		/**
		 * Authorize a database - checks if a database is accessible by this service.
		 * @param database
		 * @return true for authorization, false otherwise
		 */
		boolean authorizeDatabase(Database database);

		/**
		 * Authorize a store - checks if a store is accessible by this service.
		 * @param store
		 * @return true for authorization, false otherwise
		 */
		boolean authorizeStore(Store store);
	}

	/**
	 * Allow-list access control. A null array for a level means no restriction at that level. An
	 * empty array means nothing at that level is allowed, because the loop finds no match and
	 * returns false.
	 */
	public static class DefaultAccessControl implements AccessControl {
		/**
		 * Database ids, compared ignoring case. Null disables the database check.
		 */
		private String[] databases;
		/**
		 * Store ids, compared with case. Null disables the store check.
		 */
		private String[] stores;

		/**
		 * The arrays are kept by reference, not copied. Later changes to the caller's arrays
		 * change what is allowed.
		 */
		public DefaultAccessControl(String[] databases, String[] stores) {
			this.databases = databases;
			this.stores = stores;
		}

		/**
		 * Returns the live array, so edits to it take effect on the next check.
		 */
		public String[] getDatabases() {
			return databases;
		}

		/**
		 * Passing null lifts the database restriction entirely. Passing an empty array denies
		 * every database.
		 */
		public void setDatabases(String[] databases) {
			this.databases = databases;
		}

		public String[] getStores() {
			return stores;
		}

		/**
		 * Passing null lifts the store restriction entirely. Passing an empty array denies every
		 * store.
		 */
		public void setStores(String[] stores) {
			this.stores = stores;
		}

		/**
		 * Authorize a session - checks if a session Id is authorized by this service.
		 * @param session
		 * @return true for authorization, false otherwise
		 */
		@Override
		public boolean authorizeSession(Session session) {
			// Sessions are never refused here. Only the database and store lists restrict access.
			return true;
		}

		/**
		 * Authorize a database - checks if a database is accessible by this service.
		 * @param database
		 * @return true for authorization, false otherwise
		 */
		@Override
		public boolean authorizeDatabase(Database database) {
			// With a null list, control falls through to the final true, so every database is
			// allowed.
			if(databases!=null) {
				try {
					for(int i=0;i<databases.length;i++) {
						// Matching ignores case: with databases {"Sales"}, a database whose id is
						// "sales" is allowed. A null entry in the array never matches.
						if(database.getId().equalsIgnoreCase(databases[i])) {
							return true;
						}
					}
					// A non-null list without a match denies access, and this includes an empty
					// list.
					return false;
				} catch (JsonException e) {
					// If the id cannot be read, the trace is printed and access is denied rather
					// than granted.
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}

		/**
		 * Authorize a store - checks if a store is accessible by this service.
		 * @param store
		 * @return true for authorization, false otherwise
		 */
		@Override
		public boolean authorizeStore(Store store) {
			// With a null list, control falls through to the final true, so every store is
			// allowed.
			if(stores!=null) {
				try {
					for(int i=0;i<stores.length;i++) {
						// Matching is exact and case-sensitive, unlike databases: with stores
						// {"Orders"}, a store with id "orders" is refused.
						if(store.getId().equals(stores[i])) {
							return true;
						}
					}
					return false;
				} catch (JsonException e) {
					// As for databases, a failure to read the id denies access.
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}
		
	}

	
	/**
	 * Read by the document binders each time a service is created, so a new filter applies to
	 * later requests. Null is passed through as is.
	 */
	private DocumentContentFilter documentContentFilter;	
	/**
	 * Read by the cursor binders each time a service is created. Null is passed through as is.
	 */
	private CursorContentFilter cursorContentFilter;
	/**
	 * Null until it is set, or until init installs the default. It stays null when
	 * createDefaultAccessControl returns null.
	 */
	private AccessControl accessControl;

	/**
	 * Create a new json store service factory.
	 * @param pathInfo the relative path where the service is defined
	 */
    public JsonStoreServiceFactory(String pathInfo) {
    	// pathInfo is the relative path this factory serves. It is handled by the superclass.
    	super(pathInfo);
    }
    
    @Override
	public void getServicesDescriptions(List<HttpServiceDescription> descs) {
		// Superclass descriptions come first. The twelve JSON store sections are then appended in
		// this order.
		super.getServicesDescriptions(descs);
		// Each entry holds the service id, title, description, tag path and OpenAPI document
		// location. The file names contain spaces and are used exactly as written.
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-databases","JSON Store - Databases","Database related APIs","Json Store/Databases","/openapi/JSON Store_Databases.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-store","JSON Store - Stores","Store related APIs","Json Store/Store","/openapi/JSON Store_Store.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-attachments","JSON Store - Attachments","Document attachments related APIs","Json Store/Attachments","/openapi/JSON Store_Document Attachments.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-documentscrud","JSON Store - Document CRUD operations","Document CRUD operations","Json Store/Document CRUD","/openapi/JSON Store_Document CRUD.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-documents","JSON Store - Documents","Document related APIs","Json Store/Documents","/openapi/JSON Store_Document.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-indexes","JSON Store - Indexes","Indexes related APIs","Json Store/Indexes","/openapi/JSON Store_Indexes.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-misc","JSON Store - Miscellaneous","Miscellaneous json store APIs","Json Store/Miscellaneous","/openapi/JSON Store_Miscellaneous.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-querydatabase","JSON Store - Database query","Database query APIs","Json Store/Query/Database","/openapi/JSON Store_Query_Database.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-queryindex","JSON Store - Index query","Index query APIs","Json Store/Query/Index","/openapi/JSON Store_Query_Index.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-querystore","JSON Store - Store query","Store query APIs","Json Store/Query/Store","/openapi/JSON Store_Query_Store.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-replication","JSON Store - Replication","Replication related APIs","Json Store/Replication","/openapi/JSON Store_Synchronization.json"));
		descs.add(new PelmerioHttpServiceDescription(this, "jstore-jsql","JSON Store - JSQL queries","JSQL query APIs","Json Store/JSQL","/openapi/JSON Store_Jsql.json"));
	}

	/**
	 * Called to initialize the service factory.
	 */
    @Override
	protected void init() {
		// Superclass initialisation runs before the default access control is considered.
		super.init();
		
		// Register the default access control
		if(getAccessControl()==null) {
			// Create a default access control
			AccessControl ac = createDefaultAccessControl();
			// An access control set before init is kept. The default is installed only when none
			// exists, and a null default leaves the field unset.
			if(ac!=null) {
				setAccessControl(ac);
			}
		}
	}

	/**
	 * Method to create a default access control.
	 * <p>
	 * By default, the method returns null, meaning that all the content is accessible.
	 * Subclasses can override this method to create their own access control.
	 * </p>
	 * @return the default access control, or null
	 */
	public AccessControl createDefaultAccessControl() {
		// Null means no access control. init then leaves the field null, and the
		// DefaultAccessControl lists are not applied.
		return null;
	}

	/**
     * Get the JsonDBServer instance used by this factory.
     * @return JsonDBServer instance associated to this factory
     * @throws JsonException if there is a problem creating the JsonDBServer instance
     */
    public abstract LocalJsonDBServer getJsonDBServer() throws JsonException;

    /**
     * Get the session for the current request.
     * @param context HTTP context
     * @return Current session
     * @throws JsonException in case of error
     */
    public abstract Session getSession(HttpServiceContext context) throws JsonException;

	/**
     * Get the document content filter.
     * @return Document content filter
     */
	public DocumentContentFilter getDocumentContentFilter() {
		return documentContentFilter;
	}

	/**
     * Set the document content filter to filter document stream.
     * @param documentContentFilter Document content filter
     */
	public void setDocumentContentFilter(DocumentContentFilter documentContentFilter) {
		// Takes effect for services created after the call. Binders already registered read it
		// again on every request.
		this.documentContentFilter = documentContentFilter;
	}

	/**
     * Get the cursor content filter.
     * @return Cursor content filter
     */
	public CursorContentFilter getCursorContentFilter() {
		return cursorContentFilter;
	}

	/**
     * Set the cursor content filter to filter document stream.
     * @param cursorContentFilter Cursor content filter
     */
	public void setCursorContentFilter(CursorContentFilter cursorContentFilter) {
		// Takes effect for services created after the call, because the cursor binders read it on
		// every request.
		this.cursorContentFilter = cursorContentFilter;
	}

	
	/**
	 * Get the access control to be used with this factory.
	 * @return Access control
	 * @see AccessControl
	 */
	public AccessControl getAccessControl() {
		return accessControl;
	}

	/**
	 * Set the access control to be used with this factory.
	 * @param accessControl Access control
	 * @see AccessControl
	 */
	public void setAccessControl(AccessControl accessControl) {
		// Replaces any control installed by init. Null removes it.
		this.accessControl = accessControl;
	}

	//
	// ============================================================
	// Parameters helpers
	// ============================================================
	//

	/**
	 * Get the instance for this request.
	 * <p>
	 * By default, this method returns the query parameter "instance".
	 * </p>
	 * <p>
	 * If the query parameter is not set, this method calls {@link #getDefaultInstance(HttpServiceContext, String)}
	 * to get the instance name.
	 * </p>
	 * @param context Http service context
	 * @param databaseName Db name
	 * @return the optional instance
	 */
	protected String getInstance(HttpServiceContext context, String databaseName) {
		// A non-empty query value takes precedence. A null or empty value falls through to the
		// default, so "?instance=" behaves like no parameter.
		String instance = context.getQueryParameterString(QUERY_INSTANCE);
		if(StringUtil.isNotEmpty(instance)) {
			return instance;
		}
		// Every caller in this file passes null for databaseName, so an override cannot rely on it
		// here.
		return getDefaultInstance(context, databaseName);
	}
	
	/**
	 * Called to get the default instance to be used when a request does not have the query parameter "instance".
	 * <p>
	 * By default this method returns null.
	 * </p>
	 * @param context Http service context
	 * @param databaseName Db name
	 * @return the default instance name
	 */
	protected String getDefaultInstance(HttpServiceContext context, String databaseName) {
		// Null means no instance is selected for the request.
		return null;
	}

	
	//
	// ============================================================
	// Services contributor
	// ============================================================
	//

	/**
	 * Return the default service contributor.
	 * <p>
	 * This contributor produces a full REST service for the JSONDB.
	 * </p>
	 * @return Default service contributor
	 */
	@Override
	protected RestServiceContributor getDefaultServiceContributor() {
		// A new contributor bound to this factory is returned. createServicesBinders casts its
		// factory argument back to JsonStoreServiceFactory, so the two must stay paired.
		return new DefaultServiceContributor(this);
	}

	/**
	 * Default service contributor for the json store factory.
	 * <p>
	 * This contributor produces a full REST service for the JSONDB.
	 * </p>
	 */
	public static class DefaultServiceContributor extends JsonStoreServiceContributor {

		/**
		 * Create a new default service contributor.
		 * @param factory Parent factory
		 */
		public DefaultServiceContributor(JsonStoreServiceFactory factory) {
			super(factory);
		}

		/**
		 * Create all the service binders associated with this factory.
		 * @param factory service factory 
		 * @param binders List of binders to add
		 */
		@Override
		public void createServicesBinders(final RestServiceFactory factory, List<RestServiceBinder> binders) {
			// This cast holds because the contributor is created with a JsonStoreServiceFactory.
			// Any other factory type would throw ClassCastException here.
			final JsonStoreServiceFactory f = (JsonStoreServiceFactory)factory;

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            // Info Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
			binders.add(new InformationServiceBinder(this));
			binders.add(new RestServiceBinder(this,	"user") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					// The user, query, database-list, design and jsql routes work from the session
					// rather than from a database resolved from the path.
					return new UserService(getSession(context));
				}
			});
			
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            // Query Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
			binders.add(new RestServiceBinder(this,	"query", "list") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					return new QueryService(getSession(context));
				}
			});

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            // Databases Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @

            // List of databases
            binders.add(new RestServiceBinder(this,	"databases") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					return new DatabasesService(getSession(context));
				}
			});

            // database
            binders.add(new RestServiceBinder(this,	"databases",null) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					// In binder patterns a null element marks a variable segment, and
					// createService reads it back by the same index. For example, /databases/mydb
					// gives path[1] = "mydb".
					Database database = getDatabase(context, path[1]);
					return new DatabaseService(database);
				}
			});

            // The count of documents in one database. The database is always path[1] in the routes
            // that follow.
            binders.add(new RestServiceBinder(this,	"databases",null,"documentscount") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					return new DatabaseDocumentsCountService(database);
				}
			});
            
            // DocumentsService
            binders.add(new RestServiceBinder(this,	"databases",null,"documents") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					return new DatabaseDocumentsService(database);
				}
			});

            // path[3] is a free operation name and is passed through here without checks.
            binders.add(new RestServiceBinder(this,	"databases",null,"operation", null) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String operation = path[3];
					return new DatabaseOperationService(database,operation);
				}
			});

            // There is no store in this path, so store is null. The instance comes from the query
            // or from getDefaultInstance, and contentOnly is false, unlike the json variants.
            binders.add(new RestServiceBinder(this,	new String[]{"databases",null,"documents",null}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database 				= getDatabase(context, path[1]);
					String unid = path[3];
					DocumentContentFilter contentFilter = f.getDocumentContentFilter();
					String instance = f.getInstance(context,null);
					DocumentService docService = newDocumentService(database, null, instance, unid, contentFilter, false);
					return docService;
				}
			});
            // The same shape with a trailing json segment, but the document is looked up by id
            // through an "id:" key and only its content is returned.
            binders.add(new DocumentByIdBinder(this,	new String[]{"databases",null,"documents",null,"json"},f));
            // path[3] must be a decimal int, otherwise Integer.parseInt throws
            // NumberFormatException while the service is created.
            binders.add(new DocumentExistsBinder(this,	"databases",null,"documentexists",null));
            binders.add(new DocumentLockBinder(this,	"databases",null,"documents",null,"lock"));
            binders.add(new RestServiceBinder(this,	"databases",null,"documents",null,"unlock") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// path[3] must parse as an int, otherwise NumberFormatException is thrown
					// before the unlock service exists.
					return new DatabaseDocumentUnlockService(database,Integer.parseInt(path[3]));
				}
			});

            // UpdateFTIndex
            binders.add(new RestServiceBinder(this,"databases",null,"updateftindex") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					return new UpdateFTIndexService(database);
				}
			});

            // Instances
            binders.add(new RestServiceBinder(this,"databases",null,"instances") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					return new DatabaseInstancesService(database);
				}
			});

            // Reset
            binders.add(new RestServiceBinder(this,"databases",null,"reset") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					return new DatabaseResetService(database);
				}
			});

            // Deploy
            binders.add(new RestServiceBinder(this,"databases",null,"deploy") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// Deploy and undeploy share one service class, and the boolean selects
					// undeploy. Here false means deploy.
					return new DatabaseDeployService(database, false);
				}
			});

            // Undeploy
            binders.add(new RestServiceBinder(this,"databases",null,"undeploy") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// true selects undeploy on the same service class as the deploy route.
					return new DatabaseDeployService(database, true);
				}
			});

			// Database query services
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"count"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// Database-level queries run on the primary index with a null store.
					Index index = database.getPrimaryIndex();
					// The method constant chooses the query kind. The database-level routes below
					// differ only in this constant.
					return newCursorService(database, null, index, JsonDb.QUERYCOUNT, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"entry"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					return newCursorService(database, null, index, JsonDb.QUERYFIRST, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"entries"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					return newCursorService(database, null, index, JsonDb.QUERYSET, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"entries","export"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					// The export form of entries, on the same primary index.
					return newCursorService(database, null, index, JsonDb.QUERYEXPORT, f.getCursorContentFilter());
	        	}
			});

            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"docentry"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					return newCursorService(database, null, index, JsonDb.QUERYFIRSTDOC, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"docentries"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					return newCursorService(database, null, index, JsonDb.QUERYDOCSET, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"docentries","json"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					// This returns docentries through the method constant QUERYDOCSETASSEQARRAY
					// rather than QUERYDOCSET.
					return newCursorService(database, null, index, JsonDb.QUERYDOCSETASSEQARRAY, f.getCursorContentFilter());
	        	}
			});


            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"ids"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index primaryIndex = database.getPrimaryIndex();
					return newCursorService(database, null, primaryIndex, JsonDb.QUERYIDSET, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"deleteall"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					// A destructive bulk operation goes through the same cursor service. Only the
					// method constant separates it from a read query.
					return newCursorService(database, null, index, JsonDb.QUERYDELETEALL, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"markallread"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Index index = database.getPrimaryIndex();
					// This marks every entry read through the cursor service, on the primary
					// index.
					return newCursorService(database, null, index, JsonDb.QUERYMARKALLREAD, f.getCursorContentFilter());
	        	}
			});            

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            // Stores Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            binders.add(new RestServiceBinder(this,"databases",null,"stores") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// Lists the stores of the database in path[1].
					return new DatabaseStoresService(database);
	        	}
			});

            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documentscount") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// These store routes pass the store name as a string. The cursor and document
					// routes instead resolve it with database.getStore.
					String store = path[3];
					return new StoreDocumentsCountService(database,store);
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"tags") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					return new StoreTagsService(database,store);
	        	}
			});

            // Design
            binders.add(new RestServiceBinder(this,"design",null,null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					// path[1] and path[2] are both variable and are passed through as is. No
					// database is resolved for this route.
					String odp = path[1];
					String design = path[2];
					return new DesignService(getSession(context),odp,design);
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documentids") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					return new StoreDocumentsIdsService(database,store);
	        	}
			});
			
            // Store query services
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"count"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// Store-level queries pass the resolved store and a null index.
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYCOUNT, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"entry"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYFIRST, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"entries"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYSET, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"entries","export"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYEXPORT, f.getCursorContentFilter());
	        	}
			});

            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"docentry"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYFIRSTDOC, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"docentries"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYDOCSET, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"docentries","json"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYDOCSETASSEQARRAY, f.getCursorContentFilter());
	        	}
			});

            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"ids"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYIDSET, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"markallread"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYMARKALLREAD, f.getCursorContentFilter());
	        	}
			});            
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"deleteall"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					return newCursorService(database, store, null, JsonDb.QUERYDELETEALL, f.getCursorContentFilter());
	        	}
			});

            // Store Document operations
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documentexists",null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store =  path[3];
					// path[5] must be a decimal int, otherwise NumberFormatException is thrown.
					return new StoreDocumentExistsService(database,store, Integer.parseInt(path[5]));
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documentdeleted",null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					// path[5] must parse as an int, just as in documentexists.
					return new StoreDocumentDeletedService(database,store, Integer.parseInt(path[5]));
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"newdocument") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					return new StoreDocumentNewService(database,store);
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"newdocument","json") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					// The json form of newdocument uses its own service class for the same store.
					return new StoreDocumentNewJsonService(database,store);
	        	}
			});

            // Documents Service
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"documents"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					return new StoreDocumentsService(database,store);
				}
			});
            
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"documents",null}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					// Unlike the database-level document route, the store is resolved from
					// path[3].
					Store store			= database.getStore(path[3]);
					String unid = path[5];
					DocumentContentFilter contentFilter = f.getDocumentContentFilter();
					String instance = f.getInstance(context,null);
					// The instance comes from the query or from getDefaultInstance. contentOnly is
					// false, so the full document service is created.
					DocumentService docService = newDocumentService(database, store, instance, unid, contentFilter, false);
					return docService;
				}
			});

            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"documents",null,"json"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store = database.getStore(path[3]);
					String unid = path[5];
					String instance = f.getInstance(context,null);
					// The trailing json segment sets contentOnly to true. Everything else is the
					// same as in the route above.
					DocumentService docService = newDocumentService(database, store, instance, unid, f.getDocumentContentFilter(), true);
					return docService;
				}
			});


            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"operation",null) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					String operation = path[5];
					// path[5] is a free operation name for the store in path[3], passed through
					// without checks.
					return new StoreOperationService(database, store,operation);
				}
			});

            // Attachments
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documents",null,"attachments") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					String unid = path[5];
					return new AttachmentsListService(database, store, unid);
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documents",null,"attachments",null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store = path[3];
					String unid = path[5];
					String attName = path[7];
					// path[7] names the attachment of the document path[5] in the store path[3].
					return new AttachmentService(database, store, unid, attName);
	        	}
			});

            // Children
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"childrencount",null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store =  path[3];
					String unid = path[5];
					// path[5] is the parent document whose children are counted.
					return new ChildrenCountService(database, store, unid);
	        	}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"children",null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store =  path[3];
					String unid = path[5];
					return new ChildrenService(database, store, unid);
	        	}
			});

            // Store synchro
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"syncslaves",null) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store =  path[3];
					// path[5] is passed as the slave name for the store in path[3].
					String slaveName = path[5];
					return new ListSyncSlavesService(database, store, slaveName);
	        	}
			});

            // Social
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"documents",null,"social") {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store =  path[3];
					String unid =  path[5];
					return new SocialService(database, store, unid);
	        	}
			});

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            // Indexes Services
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"indexes") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store 	= path[3];
					return new StoreIndexListService(database, store);
				}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"stores",null,"indexes",null,"documentexists",null) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store 	= path[3];
					String index 	= path[5];
					// path[7] must be a decimal int, otherwise NumberFormatException is thrown.
					return new IndexDocumentExistsService(database, store, index, Integer.parseInt(path[7]));
				}
			});
            
            // Indexes Service
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"documents"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					String store 	= path[3];
					String index 	= path[5];
					return new IndexDocumentsService(database, store, index);
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"documents",null}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 			= database.getStore(path[3]);
					String index 			= path[5];
					String unid = path[7];
					DocumentContentFilter contentFilter = f.getDocumentContentFilter();
					// The index name goes in the third argument, where the store-level routes pass
					// the instance. getInstance is not consulted on this route.
					DocumentService docService = newDocumentService(database, store, index, unid, contentFilter, false);
					return docService;
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"documents",null,"json"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database 			= getDatabase(context, path[1]);
					Store store 					= database.getStore(path[3]);
					String index 					= path[5];
					String unid = path[7];
					// This is the json variant of the index document route, with contentOnly set
					// to true.
					DocumentService docService = newDocumentService(database, store, index, unid, f.getDocumentContentFilter(), true);
					return docService;
				}
			});

			// Index query services
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"count"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 	= database.getStore(path[3]);
					// The index is looked up on the store named in path[3], so index names are
					// resolved per store.
					Index index 	= store.getIndex(path[5]);
					// Index-level queries pass both the store and its index.
					return newCursorService(database, store, index, JsonDb.QUERYCOUNT, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"entry"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 	= database.getStore(path[3]);
					Index index 	= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYFIRST, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"entries"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 	= database.getStore(path[3]);
					Index index 	= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYSET, f.getCursorContentFilter());
				}
			});

            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"docentry"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 			= database.getStore(path[3]);
					Index index 			= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYFIRSTDOC, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"docentries"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 			= database.getStore(path[3]);
					Index index 			= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYDOCSET, f.getCursorContentFilter());
	        	}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"docentries","json"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 			= database.getStore(path[3]);
					Index index 			= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYDOCSETASSEQARRAY, f.getCursorContentFilter());
	        	}
			});


            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"ids"}) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 	= database.getStore(path[3]);
					Index index 	= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYIDSET, f.getCursorContentFilter());
				}
			});
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"markallread"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 			= database.getStore(path[3]);
					Index index 			= store.getIndex(path[5]);
					return newCursorService(database, store, index, JsonDb.QUERYMARKALLREAD, f.getCursorContentFilter());
	        	}
			});            
            binders.add(new RestServiceBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"deleteall"}) {
				@Override
	        	public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
					Store store 			= database.getStore(path[3]);
					Index index 			= store.getIndex(path[5]);
					// Bulk delete scoped to one index of one store.
					return newCursorService(database, store, index, JsonDb.QUERYDELETEALL, f.getCursorContentFilter());
	        	}
			});

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            // Jsql
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            binders.add(new RestServiceBinder(this,"jsql") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					String defaultDatabase = context.getQueryParameterString("database");
					// An empty database parameter is treated as absent, so "?database=" behaves
					// like having no parameter.
					defaultDatabase = (StringUtil.isNotEmpty(defaultDatabase) ? defaultDatabase : null);
					return newJsqlService(getSession(context), defaultDatabase);
				}
			});
            // jsql/list
            binders.add(new RestServiceBinder(this,"jsql","list") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					String defaultDatabase = context.getQueryParameterString("database");
					// The same normalisation as on the jsql route, so both routes handle an empty
					// parameter alike.
					defaultDatabase = (StringUtil.isNotEmpty(defaultDatabase) ? defaultDatabase : null);
					return newJsqlService(getSession(context), defaultDatabase);
				}
			});
            // databases/<dbid>/jsql...
            binders.add(new RestServiceBinder(this,"databases",null,"jsql") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					// The default database comes from the path, not from the query.
					return newJsqlService(getSession(context), path[1]);
				}
			});

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            // Replication
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            binders.add(new RestServiceBinder(this,"replication","check") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					// Raw query values are passed on here. Unlike the jsql routes, empty values
					// are not turned into null.
					String replicaId = context.getQueryParameterString("database");
			        String account = context.getQueryParameterString("account");
			        String source = context.getQueryParameterString("source");
		           	return new ReplicationIdService(replicaId,account,source);
				}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"replication","date") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
		        	return new ReplicationDateService(database);
				}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"replication","listchanges") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
		        	return new ReplicationListChangesService(database);
				}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"replication","update") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
		        	return new ReplicationUpdateService(database);
				}
			});

		}
		
		// = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
		// Binders factories
		// = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
		
		protected DocumentService newDocumentService(Database database, Store store, String indexName, String unid, DocumentContentFilter contentFilter, boolean contentOnly) {
			// Creation hook used by every document route, including DocumentByIdBinder. Override
			// it to supply another DocumentService.
			return new DocumentService(database, store, indexName, unid, contentFilter, contentOnly);
		}
		protected CursorService newCursorService(Database database, Store store, Index index, int method, CursorContentFilter contentFilter) {
			// Creation hook used by every cursor route. It passes the contributor's factory to the
			// service.
			return new CursorService(getFactory(), database, store, index, method, contentFilter);
		}

		protected JsqlService newJsqlService(Session session, String defaultDatabase) {
			// Creation hook used by the three jsql routes. defaultDatabase may be null.
			return new JsqlService(getFactory(),session, defaultDatabase);
		}
	}
}
