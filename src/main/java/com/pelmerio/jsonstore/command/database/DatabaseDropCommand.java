/*
 * Drops the database named by the first parameter through the connected session, after checking
 * that it exists, and prints the outcome.
 */
package com.pelmerio.jsonstore.command.database;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

/**
 * Drops a database from the store.
 */
public class DatabaseDropCommand extends JstoreCommand {
	
	public DatabaseDropCommand() {
		super(
			"drop-database",
			"Drops a database from the store",
			"drop-database name\n"+
			"  Drops a database from the store. This cannot be reverted\n"
		);
	}
	
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context, params);
		String database = p.getParam(0);
		try {
			// With no name given, nothing is printed and the connection is not used.
			if(StringUtil.isNotEmpty(database)) {
				// The existence check turns an unknown name into a message instead of an error.
				if(p.getSession().databaseExists(database)){
					p.getSession().undeployDatabase(database);
					pw.println(StringUtil.format("Database {0} successfully dropped",database));
				}else{
					pw.println(StringUtil.format("Database {0} does not exist",database));
				}
			}
		} catch(JsonException ex) {
			// A JsonException from the check or the drop is wrapped with the database name.
			throw new CommandException(ex,"Error while dropping database {0}",database);
		}
		
	}
}
