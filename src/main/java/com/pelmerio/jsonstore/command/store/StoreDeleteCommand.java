/*
 * Deletes all documents in the store chosen by the command parameters and prints how many were
 * removed. When -erase is present, Store.DELETE_ERASE is added to the option bits passed to
 * deleteAllDocuments. A JsonException is rethrown as a CommandException.
 */
package com.pelmerio.jsonstore.command.store;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class StoreDeleteCommand extends JstoreCommand {
	public StoreDeleteCommand() {
		super("delete-store", "Delete all the documents within a store",
				"delete-store [-database db] [-store st] [-instance in] [-erase]\n" + 
				"  Delete all the documents within a store.\n" +
				"    -erase: removes the deletion stubs for replication\n");
	}

	@Override
	public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
		JstoreParameters parameters = new JstoreParameters(context, params);

		try {
			Store store = parameters.getStore();
			// Only the flag's presence counts, so any non-null option value turns erase on.
			boolean erase = parameters.getOption("erase")!=null;
			
			// DELETE_ERASE also removes the deletion stubs
			int options = 0;
			if(erase) {
				// DELETE_ERASE asks the store to drop deletion stubs as well, so replication will
				// not see these deletions.
				options |= Store.DELETE_ERASE;
			}
			// Without -erase the options stay 0 and no extra deletion flag is sent to the store;
			// the long it returns is the count that gets reported.
			long count = store.deleteAllDocuments(options);
			
			pw.println(StringUtil.format("{0} documents deleted",count));
		} catch (JsonException ex) {
			throw new CommandException(ex,"Error while deleting documents");
		}	
	}
}
