// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.security.acl.impl;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.User;

/**
 * A user with fixed names, groups and roles. Names are matched ignoring case.
 */
public class UserImpl implements User {

	public static final String ANONYMOUS = "anonymous";

	private final String dn;
	private final String cn;
	private final String[] groups;
	private final String[] roles;

	public UserImpl(String dn) {
		this(dn, null, null, null);
	}

	/** groups and roles may be null; cn defaults to the dn. */
	public UserImpl(String dn, String cn, String[] groups, String[] roles) {
		this.dn = dn;
		this.cn = cn!=null ? cn : dn;
		this.groups = groups!=null ? groups : new String[0];
		this.roles = roles!=null ? roles : new String[0];
	}

	@Override
	public String getDn() {
		return dn;
	}

	@Override
	public String getCn() {
		return cn;
	}

	@Override
	public boolean isAnonymous() {
		return dn==null || dn.length()==0 || dn.equalsIgnoreCase(ANONYMOUS);
	}

	@Override
	public boolean hasACLEntry(String name) {
		if(name==null) {
			return false;
		}
		if(!isAnonymous() && name.equalsIgnoreCase(dn)) {
			return true;
		}
		for(String g: groups) {
			if(name.equalsIgnoreCase(g)) {
				return true;
			}
		}
		for(String r: roles) {
			if(name.equalsIgnoreCase(r)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.put("dn", dn);
		o.put("cn", cn);
		o.put("_groups", new JsonArray(groups));
		o.put("_roles", new JsonArray(roles));
		return o;
	}

	@Override
	public String toString() {
		return dn;
	}
}
