/*
 * Imports documents from a file named by the first parameter into the database named by -database.
 * A name with no extension gets ".zip" added, and the file must exist. Each failure during the
 * import is reported as a CommandException, and the count of imported documents is printed.
 */
package com.pelmerio.jsonstore.command.database;

import com.pelmerio.command.Context;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;
import com.pelmerio.jsonstore.impexp.JsonImport;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * Import the documents to a database.
 */
public class DatabaseImportCommand extends JstoreCommand {
	public DatabaseImportCommand() {
		super(
			"import-database",
			"Import the documents to a database",
			
			"import-database [-database db] [-instance in] < file>\n"+
			"  Import all the documents to a database"
		);
	}
		
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context,params);
		
		String file = p.getParam(0);
		if(StringUtil.isEmpty(file)) {
			throw new CommandException(null,"Missing import file parameter");
		}

		// Default to a .zip extension when none is given
		String ext = PathUtil.getExtension(file, '/');
		if(StringUtil.isEmpty(ext)) {
			ext = PathUtil.getExtension(file, File.separatorChar);
			if(StringUtil.isEmpty(ext)) {
				file = file + ".zip";
			}
		}

		File f = new File(file);
		// The check applies to the adjusted name, so for "data" it is "data.zip" that must exist.
		if(!f.exists()) {
			throw new CommandException(null,"File {0} does not exist",file);
		}

		// Opened only after the file is found, so a missing file is reported without touching the
		// database.
		Database database = p.getDatabase();
		
		try {
			JsonImport im = new JsonImport(new JsonImport.FileSource(f));
			im.setProgress(context.createTaskProgress());
			int c = im.importDocuments(database);
			pw.println(StringUtil.format("{0} documents imported",c));
		} catch(Exception ex) {
			throw new CommandException(ex,"Error while importing the documents");
		}
	}
}
