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
import com.pelmerio.jsonstore.services.database.DatabaseOperationService;
import com.pelmerio.jsonstore.services.document.DocumentContentFilter;
import com.pelmerio.jsonstore.services.document.DocumentService;
import com.pelmerio.jsonstore.services.jsql.JsqlService;
import com.pelmerio.jsonstore.services.replication.ReplicationChangesListService;
import com.pelmerio.jsonstore.services.replication.ReplicationCheckService;
import com.pelmerio.jsonstore.services.replication.ReplicationDateService;
import com.pelmerio.jsonstore.services.replication.ReplicationUpdateDatabaseService;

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
            binders.add(new UserServiceBinder(this,"user"));

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            // Query Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            binders.add(new CursorListServiceBinder(this,"query","list"));

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            // Databases Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = @
            binders.add(new DatabaseCollectionBinder(this,"databases"));
            binders.add(new DatabaseMetadataBinder(this,"databases",null));
            binders.add(new DatabaseDocumentCountServiceBinder(this,"databases",null,"documentscount"));
            binders.add(new DatabaseDocumentServiceBinder(this,"databases",null,"documents"));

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
            binders.add(new DatabaseDocumentUnlockServiceBinder(this,"databases",null,"documents",null,"unlock"));
            binders.add(new DatabaseFtIndexServiceBinder(this,"databases",null,"updateftindex"));
            binders.add(new DatabaseInstancesServiceBinder(this,"databases",null,"instances"));
            binders.add(new DatabaseResetServiceBinder(this,"databases",null,"reset"));
            binders.add(new DatabaseDeployServiceBinder(this,"databases",null,"deploy"));
            binders.add(new DatabaseUndeployServiceBinder(this,"databases",null,"undeploy"));

            // Database query services: the binder number is the CursorService method
            binders.add(new CursorServiceBinder0(this,new String[]{"databases",null,"count"},f));
            binders.add(new CursorServiceBinder1(this,new String[]{"databases",null,"entry"},f));
            binders.add(new CursorServiceBinder2(this,new String[]{"databases",null,"entries"},f));
            binders.add(new CursorServiceBinder9(this,new String[]{"databases",null,"entries","export"},f));
            binders.add(new CursorServiceBinder6(this,new String[]{"databases",null,"docentry"},f));
            binders.add(new CursorServiceBinder7(this,new String[]{"databases",null,"docentries"},f));
            binders.add(new CursorServiceBinder8(this,new String[]{"databases",null,"docentries","json"},f));
            binders.add(new CursorServiceBinder3(this,new String[]{"databases",null,"ids"},f));
            binders.add(new CursorServiceBinder4(this,new String[]{"databases",null,"deleteall"},f));
            binders.add(new CursorServiceBinder5(this,new String[]{"databases",null,"markallread"},f));

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            // Stores Service
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            binders.add(new StoreCollectionServiceBinder(this,"databases",null,"stores"));
            binders.add(new StoreDocumentCountServiceBinder(this,"databases",null,"stores",null,"documentscount"));
            binders.add(new StoreDocumentTagsServiceBinder(this,"databases",null,"stores",null,"tags"));
            // Design: the attachment "content" of the document path[2] in the store "_design" of the database path[1]
            binders.add(new AttachmentServiceBinder(this,"design",null,null));
            binders.add(new DocumentListServiceBinder(this,"databases",null,"stores",null,"documentids"));

            // Store query services
            binders.add(new StoreCursorServiceBinder0(this,new String[]{"databases",null,"stores",null,"count"},f));
            binders.add(new StoreCursorServiceBinder1(this,new String[]{"databases",null,"stores",null,"entry"},f));
            binders.add(new StoreCursorServiceBinder2(this,new String[]{"databases",null,"stores",null,"entries"},f));
            binders.add(new StoreCursorServiceBinder9(this,new String[]{"databases",null,"stores",null,"entries","export"},f));
            binders.add(new StoreCursorServiceBinder6(this,new String[]{"databases",null,"stores",null,"docentry"},f));
            binders.add(new StoreCursorServiceBinder7(this,new String[]{"databases",null,"stores",null,"docentries"},f));
            binders.add(new StoreCursorServiceBinder8(this,new String[]{"databases",null,"stores",null,"docentries","json"},f));
            binders.add(new StoreCursorServiceBinder3(this,new String[]{"databases",null,"stores",null,"ids"},f));
            binders.add(new StoreCursorServiceBinder4(this,new String[]{"databases",null,"stores",null,"deleteall"},f));
            binders.add(new StoreCursorServiceBinder5(this,new String[]{"databases",null,"stores",null,"markallread"},f));

            // Store Document operations
            binders.add(new StoreDocumentExistsBinder(this,"databases",null,"stores",null,"documentexists",null));
            binders.add(new StoreDocumentDeletedBinder(this,"databases",null,"stores",null,"documentdeleted",null));
            binders.add(new InitNewDocumentBinder(this,"databases",null,"stores",null,"newdocument"));
            binders.add(new InitNewDocumentFlaggedBinder(this,"databases",null,"stores",null,"newdocument","json"));

            // Documents Service
            binders.add(new DocumentBinder(this,new String[]{"databases",null,"stores",null,"documents"},f));
            binders.add(new DocumentWithIdBinder(this,new String[]{"databases",null,"stores",null,"documents",null},f));
            binders.add(new DocumentWithIdAltBinder(this,new String[]{"databases",null,"stores",null,"documents",null,"json"},f));
            binders.add(new StoreOperationBinder(this,"databases",null,"stores",null,"operation",null));

            // Attachments
            binders.add(new AttachmentListBinder(this,"databases",null,"stores",null,"documents",null,"attachments"));
            binders.add(new DocumentAttachmentBinder(this,"databases",null,"stores",null,"documents",null,"attachments",null));

            // Children
            binders.add(new DocumentChildrenCountBinder(this,"databases",null,"stores",null,"childrencount",null));
            binders.add(new DocumentChildrenBinder(this,"databases",null,"stores",null,"children",null));

            // Store synchro
            binders.add(new DocumentSyncSlavesBinder(this,"databases",null,"stores",null,"syncslaves",null));

            // Social
            binders.add(new DocumentSocialBinder(this,"databases",null,"stores",null,"documents",null,"social"));

            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            // Indexes Services
            // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
            binders.add(new IndexCollectionBinder(this,"databases",null,"stores",null,"indexes"));
            binders.add(new IndexDocumentExistsBinder(this,"databases",null,"stores",null,"indexes",null,"documentexists",null));
            binders.add(new IndexDocumentBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"documents"},f));
            binders.add(new IndexDocumentWithIdBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"documents",null},f));
            binders.add(new IndexDocumentWithIdAltBinder(this,new String[]{"databases",null,"stores",null,"indexes",null,"documents",null,"json"},f));

            // Index query services
            binders.add(new IndexCursorServiceBinder0(this,new String[]{"databases",null,"stores",null,"indexes",null,"count"},f));
            binders.add(new IndexCursorServiceBinder1(this,new String[]{"databases",null,"stores",null,"indexes",null,"entry"},f));
            binders.add(new IndexCursorServiceBinder2(this,new String[]{"databases",null,"stores",null,"indexes",null,"entries"},f));
            binders.add(new IndexCursorServiceBinder6(this,new String[]{"databases",null,"stores",null,"indexes",null,"docentry"},f));
            binders.add(new IndexCursorServiceBinder7(this,new String[]{"databases",null,"stores",null,"indexes",null,"docentries"},f));
            binders.add(new IndexCursorServiceBinder8(this,new String[]{"databases",null,"stores",null,"indexes",null,"docentries","json"},f));
            binders.add(new IndexCursorServiceBinder3(this,new String[]{"databases",null,"stores",null,"indexes",null,"ids"},f));
            binders.add(new IndexCursorServiceBinder4(this,new String[]{"databases",null,"stores",null,"indexes",null,"deleteall"},f));
            binders.add(new IndexCursorServiceBinder5(this,new String[]{"databases",null,"stores",null,"indexes",null,"markallread"},f));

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
		           	return new ReplicationCheckService(replicaId,account,source);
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
		        	return new ReplicationChangesListService(database);
				}
			});
            binders.add(new RestServiceBinder(this,"databases",null,"replication","update") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] path) {
					Database database = getDatabase(context, path[1]);
		        	return new ReplicationUpdateDatabaseService(database);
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
