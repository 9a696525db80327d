/*
 * Parses a command line for the JSON store commands and resolves the connected objects it names.
 * optHasParameter tells the parser which options take a value. getConnection reads the Connection
 * stored in the context, failing when none is stored. getSession builds on that, getDatabase
 * builds on the session, and getStore builds on the database. Each failure along this chain
 * becomes a CommandException, so a command can call the deepest getter it needs and report the
 * error directly.
 */
package com.pelmerio.jsonstore.command;

import com.pelmerio.command.CommandParameters;
import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

/**
 * Handles command parameters for commands related to json stores.
 * <p>
 * This class maintains the connection to the server.
 * </p>
 */
public class JstoreParameters extends CommandParameters {

	public JstoreParameters(Context context,String line) {
		this(context,line,null);
	}
		
	public JstoreParameters(Context context,String line, String[] optParams) {
		super(context,line,optParams);
	}

	/**
	 * The ten names listed take the next token as their value, so "-database crm" gives "crm" for
	 * getOption("database"). Any other name is left to the inherited rule.
	 */
	@Override
	protected boolean optHasParameter(String opt) {
		if(StringUtil.equals(opt, "database")) return true;
		if(StringUtil.equals(opt, "store")) return true;
		if(StringUtil.equals(opt, "index")) return true;
		if(StringUtil.equals(opt, "instance")) return true;
		if(StringUtil.equals(opt, "user")) return true;
		if(StringUtil.equals(opt, "fields")) return true;
		if(StringUtil.equals(opt, "orderby")) return true;
		if(StringUtil.equals(opt, "skip")) return true;
		if(StringUtil.equals(opt, "limit")) return true;
		if(StringUtil.equals(opt, "query")) return true;
		
		return super.optHasParameter(opt);
	}

	/**
	 * Looks up the same attribute as JstoreCommand.getConnection and gives the same error when
	 * nothing is stored.
	 */
	public JstoreCommand.Connection getConnection() throws CommandException {
		JstoreCommand.Connection c = (JstoreCommand.Connection)getContext().getAttributes().get(JstoreCommand.ATTR_CONNECTION);
		if(c==null) {
			throw new CommandException(null, "The command shell is not connected to a database");
		}
		return c;
	}

	public LocalJsonDBServer getServer() throws CommandException {
		return getConnection().getServer();
	}

	public Session getSession() throws CommandException {
		return getConnection().getSession();
	}
	
	public Database getDatabase() throws CommandException {
		String db = getOption("database");
		// Checked before the connection is used, so a missing -database is reported even when the
		// console is not connected.
		if(StringUtil.isEmpty(db)) {
			throw new CommandException(null, "Missing database argument");
		}
		String instance = getOption("instance");
		try {
			// Only a missing -instance selects the single-argument call; an empty value still goes
			// to the two-argument overload. For example, "-database crm" alone calls
			// getDatabase("crm").
			if(instance==null) {
				return getSession().getDatabase(db);
			} else {
				return getSession().getDatabase(db,instance);
			}
		} catch(JsonException ex) {
			throw new CommandException(ex, "Error while opening database {0}",db);
		}
	}

	public Store getStore() throws CommandException {
		String st = getOption("store");
		// The store name is checked first, so a line with neither -store nor -database reports the
		// missing store.
		if(StringUtil.isEmpty(st)) {
			throw new CommandException(null, "Missing store argument");
		}
		try {
			return getDatabase().getStore(st);
		} catch(JsonException ex) {
			throw new CommandException(ex, "Error while opening store {0}",st);
		}
	}
	
}
