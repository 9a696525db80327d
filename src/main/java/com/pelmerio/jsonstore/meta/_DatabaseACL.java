package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.util.Messages;
import com.pelmerio.jsonstore.DatabaseACL;
import com.pelmerio.jsonstore.JsonDBException;

import java.util.ArrayList;
import java.util.List;

/**
 * DatabaseACL contains the access rights for a database.
 * <p>
 * Access rights are specified as combination of the following rights:
 * <ul>
 * <li><code>READ</code> a document can be read</li>
 * <li><code>CREATE</code> a document can be created</li>
 * <li><code>UPDATE</code> a document can be updated</li>
 * <li><code>DELETE</code> a document can be deleted</li>
 * <li><code>MANAGE</code> the database can be managed</li>
 * <li><code>UPDATE_SOCIAL</code> a document can have its social data updated</li>
 * </ul>
 */
public class _DatabaseACL extends _Base implements DatabaseACL {

    /**
     * Rights are bit flags so roles can combine them with OR and checks can test them with a mask.
     * For example ROLE_EDITOR is 0x01|0x02|0x04 = 0x07.
     */
    protected static final int 	ACL_NOACCESS = 0;
    protected static final int 	ACL_READ = 0x01;
    protected static final int 	ACL_CREATE = 0x02;
    protected static final int 	ACL_UPDATE = 0x04;
    protected static final int 	ACL_DELETE = 0x08;
    protected static final int 	ACL_MANAGE = 0x10;
    protected static final int 	ACL_UPDATESOCIAL = 0x20;
    
    /**
     * Not authorized
     */
    public static final int ROLE_NOACCESS    = 0;
    /**
     * Read
     */
    public static final int ROLE_READER      = ACL_READ;
    /**
     * Create
     */
    public static final int ROLE_DEPOSITOR   = ACL_CREATE;
    /**
     * Read + Create
     */
    public static final int ROLE_AUTHOR      = ACL_READ|ACL_CREATE;
    /**
     * Read + Create + Update
     */
    public static final int ROLE_EDITOR      = ACL_READ|ACL_CREATE|ACL_UPDATE;
    /**
     * Read + Create + Update + Delete
     */
    public static final int ROLE_FULLEDITOR  = ROLE_EDITOR | ACL_DELETE;
    /**
     * Manage
     */
    public static final int ROLE_MANAGE      = ACL_MANAGE;
    
    /**
	 * The entry types.
	 */
	public static final int TYPE_ANONYMOUS = 0;
	/**
	 * These type codes are written as plain ints by asJson, so renumbering them changes the
	 * meaning of stored ACLs.
	 */
	public static final int TYPE_AUTHENTICATED = 1;
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_ROLE = 3;
	public static final int TYPE_PEOPLE = 4;


	/**
	 * One ACL line. id is null for anonymous and authenticated entries, and the object is never
	 * changed after construction.
	 */
	public static class Entry {
		private int type;		// One of the TYPE_ definitions
		private String id;
		private int rights;
		
		public Entry(int type, String id, int rights) {
			this.type = type;
			this.id = id;
			this.rights = rights;
		}
		
		/**
		 * @return one of the TYPE_ definitions
		 */
		public int getType() {
			return type;
		}
		
		/**
		 * get the entry identity. Group name, Role..
		 * @return identity, null when n/a
		 */
		public String getId() {
			return id;
		}
		
		/**
		 * @return the rights bitmap
		 */
		public int getRights() {
			return rights;
		}
	}
	
	/**
	 * These keys must match between fromJson and asJson, or stored ACLs will not round-trip.
	 */
	public static final String JSON_PROP_ENTRIES				= "entries";
	public static final String JSON_PROP_ENTRY_TYPE 			= "type";
	public static final String JSON_PROP_ENTRY_ID	 			= "id";
	public static final String JSON_PROP_ENTRY_RIGHTS 			= "rights";

	/**
	 * Order matters: checkRights stops at the first entry of each type that matches, so an earlier
	 * entry overrides a later one of the same type.
	 */
	private List<Entry> entries;

	public _DatabaseACL() {
    	entries = new ArrayList<Entry>();
	}

    // ======================================================================
    // DatabaseACL Interface
    // ======================================================================

	@Override
	public boolean canReadDocument(User userContext) throws JsonException {
		// Each check tests one right; checkRights also adds MANAGE to the mask.
		return checkRights(userContext,ACL_READ);
	}
	@Override
	public boolean canCreateDocument(User userContext) throws JsonException {
		return checkRights(userContext,ACL_CREATE);
	}
	@Override
	public boolean canUpdateDocument(User userContext) throws JsonException {
		return checkRights(userContext,ACL_UPDATE);
	}
	@Override
	public boolean canDeleteDocument(User userContext) throws JsonException {
		return checkRights(userContext,ACL_DELETE);
	}
	@Override
	public boolean canManage(User userContext) throws JsonException {
		return checkRights(userContext,ACL_MANAGE);
	}
	@Override
	public boolean canSocialData(User userContext) throws JsonException {
		return checkRights(userContext,ACL_UPDATESOCIAL);
	}

	
    // ======================================================================
    // Tree node
    // ======================================================================

    @Override
    public void _init() throws JsonException {
        super._init();
    }

    @Override
    public void _validate(Messages msg) {
        super._validate(msg);
    }

  // ======================================================================
    // Entries management
    // ======================================================================

	/**
	 * @return a list of Entry objects
	 */
	public List<Entry> getEntries() {
		// This is the live list, so changes made through it affect later checks and asJson.
		return this.entries;
	}
	
	/**
	 * Add an entry
	 * @param entry the entry to add
	 * @return this object
	 */
	public _DatabaseACL addEntry(Entry entry) {
		entries.add(entry);
		return this;
	}
	
	public _DatabaseACL addEntry(int type, String id, int rights) {
		addEntry(new Entry(type,id,rights));
		return this;
	}
	public _DatabaseACL addUser(String id, int rights) {
		addEntry(new Entry(TYPE_PEOPLE,id,rights));
		return this;
	}
	public _DatabaseACL addGroup(String id, int rights) {
		addEntry(new Entry(TYPE_GROUP,id,rights));
		return this;
	}
	public _DatabaseACL addRole(String id, int rights) {
		addEntry(new Entry(TYPE_ROLE,id,rights));
		return this;
	}
	public _DatabaseACL addAuthenticated(int rights) {
		addEntry(new Entry(TYPE_AUTHENTICATED,null,rights));
		return this;
	}
	public _DatabaseACL addAnonymous(int rights) {
		addEntry(new Entry(TYPE_ANONYMOUS,null,rights));
		return this;
	}
	

    // ======================================================================
    // ACL logic
    // ======================================================================

	private boolean checkRights(User userContext, int rights) throws JsonException {
		// When there are no entries, we simply accept
		if(entries.isEmpty()) {
			// With no entries, every user, anonymous included, gets every right.
			return true;
		}
		// With MANAGE added, checking UPDATE uses the mask 0x04|0x10 = 0x14, so an entry holding
		// only 0x10 passes.
		rights |= ACL_MANAGE;	// Manage access always grants the requested right
		
		int count = entries.size();
		// Anonymous users are matched only against TYPE_ANONYMOUS entries, and only the first such
		// entry decides.
		if(userContext.isAnonymous()) {
			// Only check for the anonymous flag
			for(int i=0; i<count; i++) {
				Entry e = entries.get(i);
				if(e.getType()==TYPE_ANONYMOUS) {
					// This is the only that can match
					if( (e.getRights() & rights)!=0 ) {
						return true;
					} else {
						return false;
					}
				}
			}
			// We're anonymous and no anonymous method was found : fail
			return false;
		} else {
			// The order of precedence is people, then groups, then roles, then authenticated. The
			// first matching entry decides, even if it denies: a people entry without the right
			// denies access even when a group entry would grant it. Anonymous entries are never
			// used for signed-in users.
			try {
				// Check for people
				for(int i=0; i<count; i++) {
					Entry e = entries.get(i);
					if(e.getType()==TYPE_PEOPLE) {
						if(userContext.hasACLEntry(e.getId())) {
							if( (e.getRights() & rights)!=0 ) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
				
				// Check for groups
				for(int i=0; i<count; i++) {
					Entry e = entries.get(i);
					if(e.getType()==TYPE_GROUP) {
						if(userContext.hasACLEntry(e.getId())) {
							if( (e.getRights() & rights)!=0 ) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
				
				// Check for roles
				for(int i=0; i<count; i++) {
					Entry e = entries.get(i);
					if(e.getType()==TYPE_ROLE) {
						if(userContext.hasACLEntry(e.getId())) {
							if( (e.getRights() & rights)!=0 ) {
								return true;
							} else {
								return false;
							}
						}
					}
				}
				
				// Check for authenticated users
				for(int i=0; i<count; i++) {
					Entry e = entries.get(i);
					if(e.getType()==TYPE_AUTHENTICATED) {
						if( (e.getRights() & rights)!=0 ) {
							return true;
						} else {
							return false;
						}
					}
				}

				// No entry applies to this user, so access is denied.
				return false;
			} catch(UserException ex) {
				// hasACLEntry may throw UserException; it is rethrown as the JsonException the
				// interface declares.
				throw new JsonDBException(ex, "Error while accessing user entries");
			}
		}
	}
	
    public _DatabaseACL fromJson(JsonObject object) throws JsonException {
    	// Without an "entries" array the list is left unchanged. Parsed entries are appended, so
    	// loading twice duplicates them.
    	JsonArray jEntries = (JsonArray)object.get(JSON_PROP_ENTRIES);
    	if(jEntries!=null) {
        	int count = jEntries.length();
        	for (int i=0; i<count; i++) {
        		JsonObject o = (JsonObject)jEntries.opt(i);
        		int type = o.getInt(JSON_PROP_ENTRY_TYPE);
        		String id = o.getString(JSON_PROP_ENTRY_ID);
        		int rights = o.getInt(JSON_PROP_ENTRY_RIGHTS);
	        	Entry e = new Entry(type,id,rights);
	        	entries.add(e);
        	}
    	}
        return this;
    }

    public JsonObject asJson() throws JsonException {
    	JsonObject jDatabaseACL = new JsonObject();
    	// fields
        if(entries!=null) {
        	JsonArray entryArray = new JsonArray();
        	for(int i=0; i<entries.size(); i++) {
        		Entry e = entries.get(i);
        		JsonObject o = new JsonObject();
        		o.put(JSON_PROP_ENTRY_TYPE, e.type);
        		o.put(JSON_PROP_ENTRY_ID, e.id);
        		o.put(JSON_PROP_ENTRY_RIGHTS, e.rights);
        		entryArray.put(o);
        	}
        	jDatabaseACL.put(JSON_PROP_ENTRIES, entryArray);
        }
        return jDatabaseACL;
    }

}
