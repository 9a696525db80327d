/*
 * Prints the metadata of the database named by -database. With no verb it prints the whole
 * metadata object as JSON. The verb "version" prints three version fields, "stores" prints
 * nothing, and any other verb gets an "Invalid command" line.
 */
package com.pelmerio.jsonstore.command.database;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * Print the meta data for a database.
 */
public class DatabaseMetaCommand extends JstoreCommand {
	public DatabaseMetaCommand() {
		super(
			"print-database-meta",
			"Prints database definition attributes",
			"print-database-meta [-database db]\n"+
			"  Prints the whole json database definition\n"+
			"print-database-meta version [-database db]\n"+
			"  Prints the database version number\n"
		);
	}
		
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context,params);
		try {
			Database db = p.getDatabase();
			// The metadata is cast to JsonObject so that single fields can be read by name below.
			JsonObject o = (JsonObject)db.getJsonMetadata();
			String verb = p.getParam(0);
			if(StringUtil.isEmpty(verb)) {
				pw.println( o.toJson(false) );
			} else if(StringUtil.equals(verb,"version")) {
				// Each field is read with get and formatted into its own line.
				pw.println(StringUtil.format("Version: {0}",o.get("version")));
				pw.println(StringUtil.format("Table Version: {0}",o.get("tableVersion")));
				pw.println(StringUtil.format("Table Customization Version: {0}",o.get("tableCustomizationVersion")));
			} else if(StringUtil.equals(verb,"stores")) {
				// Accepted, but nothing is printed
			} else {
				pw.println(StringUtil.format("Invalid command {0}",verb));
			}
		} catch(IOException ex) {
			throw new CommandException(ex,"Error while accessing database meta-data");
		} catch(JsonException ex) {
			throw new CommandException(ex,"Error while accessing database meta-data");
		}
	}
}
