package com.pelmerio.jsonstore.command.database;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

/**
 * Delete all the documents within a database
 */
public class DatabaseDeleteCommand extends JstoreCommand {
	public DatabaseDeleteCommand() {
		super(
			"delete-database",
			"Delete all the documents within a database",
			"delete-database [-database db] [-instance in] [-erase]\n"+
			"  Delete all the documents within a database"+
			"    -erase: removes the deletion stubs for replication\n"
		);
	}
		
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context,params);
		try {
			Database db = p.getDatabase();
			boolean erase = p.getOption("erase")!=null;
			
			// 0 keeps the deletion stubs. DELETE_ERASE is the only other value ever passed, and no
			// other option bits are combined.
			int options = 0;
			if(erase) {
				// Also remove the deletion stubs
				options = Database.DELETE_ERASE;
			}
			
			// This returns the number removed, so an empty database prints "0 documents deleted".
			long c = db.deleteAllDocuments(options);
			pw.println(StringUtil.format("{0} documents deleted",c));
		} catch(JsonException ex) {
			throw new CommandException(ex,"Error while deleting the documents");
		}
	}
}
