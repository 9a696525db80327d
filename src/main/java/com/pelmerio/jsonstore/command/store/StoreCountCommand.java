/*
 * Prints the document count of the store selected by the command parameters as one line on the
 * output writer, and wraps any JsonException from the store lookup or the count in a
 * CommandException.
 */
package com.pelmerio.jsonstore.command.store;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class StoreCountCommand extends JstoreCommand {
	public StoreCountCommand() {
		super("count-store", "Count the documents within a store",
				"count-store [-database db] [-store st] [-instance in]\n" + 
				"  Count all the documents within a store\n");
	}

	@Override
	public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
		// The in reader is never read here, so only the parsed parameter string decides which
		// store is counted.
		JstoreParameters parameters = new JstoreParameters(context, params);
		try {
			Store store = parameters.getStore();
			pw.println(store.documentCount());
		} catch (JsonException ex) {
			throw new CommandException(ex,"Error while couning the documents");
		}	
	}
}
