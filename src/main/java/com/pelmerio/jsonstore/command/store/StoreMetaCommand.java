/*
 * Prints the JSON definition of one store, taken from the metadata of the database that owns it.
 * The store is resolved from the parameters. The database metadata is then cast to a JsonObject
 * and walked through its stores object by the store id. An IOException and a JsonException both
 * become a CommandException with the same message.
 */
package com.pelmerio.jsonstore.command.store;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

public class StoreMetaCommand extends JstoreCommand {
	public StoreMetaCommand() {
		super("print-store-meta", "Prints store definition attributes",
				"print-store-meta [-database db]\n" + 
				"  Prints the whole json store definition\n");
	}


	@Override
	public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
		JstoreParameters parameters = new JstoreParameters(context, params);

		try {
			Store store = parameters.getStore();

			// The store definition is part of the database metadata
			JsonObject dbmeta = (JsonObject)store.getDatabase().getJsonMetadata();
			JsonObject stores = dbmeta.getObject("stores");
			JsonObject storedef = stores.getObject(store.getId());
			// Only this store's entry is printed, not the rest of the database metadata.
			pw.println(storedef.toJson(false));
			
		} catch (IOException ex) {
			throw new CommandException(ex,"Error while accessing store meta-data");
		} catch (JsonException ex) {
			throw new CommandException(ex,"Error while accessing store meta-data");
		}	
	}
}
