/*
 * Prints the number of documents in the database named by -database, optionally in the instance
 * named by -instance, using the stored connection.
 */
package com.pelmerio.jsonstore.command.database;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

/**
 * Count all the documents within a database
 */
public class DatabaseCountCommand extends JstoreCommand {
	public DatabaseCountCommand() {
		super(
			"count-database",
			"Count the documents within a database",
			"count-database [-database db] [-instance in]\n"+
			"  Count all the documents within a database\n"
		);
	}
		
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context,params);
		try {
			// Throws a CommandException when -database is missing or when the console is not
			// connected.
			Database db = p.getDatabase();
			// Only the bare number is printed, with no label.
			pw.println(db.documentCount());
		} catch(JsonException ex) {
			throw new CommandException(ex,"Error while counting the documents");
		}
	}
}
