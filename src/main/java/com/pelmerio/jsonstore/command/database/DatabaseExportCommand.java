/*
 * Exports a database's documents to a zip file named by the first parameter, adding ".zip" when
 * the name has no extension. Flags choose compact output and whether metadata, attachments and
 * attachment metadata are included. The count of exported documents is printed.
 */
package com.pelmerio.jsonstore.command.database;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;
import com.pelmerio.jsonstore.impexp.JsonExport;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * Dump the documents for a database.
 */
public class DatabaseExportCommand extends JstoreCommand {
	public DatabaseExportCommand() {
		super(
			"export-database",
			"Export the documents from a database",
			
			"export-database [-database db] [-instance in] [-compact] [-all] [-att] [-meta] [-attmeta] < file>\n"+
			"  Export all the documents from a database" +
			"    -compact: to compact the JSON text (no indentation).\n"+
			"    -all: meta+att+attmeta.\n"+
			"    -meta: export the meta-data of the document.\n"+
			"    -att: export the attachments.\n"+
			"    -attmeta: export the attachments meta-data.\n"
		);
	}
		
	@Override
	public void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException {
		JstoreParameters p = new JstoreParameters(context,params);

		String file = p.getParam(0);
		if(StringUtil.isEmpty(file)) {
			throw new CommandException(null,"Missing export file parameter");
		}

		// Default to a .zip extension when none is given
		String ext = PathUtil.getExtension(file, '/');
		if(StringUtil.isEmpty(ext)) {
			ext = PathUtil.getExtension(file, File.separatorChar);
			if(StringUtil.isEmpty(ext)) {
				file = file + ".zip";
			}
		}

		// Opened after the file name is checked, so a missing file name is reported before the
		// connection is needed.
		Database database = p.getDatabase();
		
		boolean compact = p.getOption("compact")!=null;
		boolean all = p.getOption("all")!=null;
		// -all turns on all three content flags; -compact only changes formatting and is not set
		// by -all.
		boolean meta = all || p.getOption("meta")!=null;
		boolean att = all || p.getOption("att")!=null;
		boolean attmeta = all || p.getOption("attmeta")!=null;

		try {
			// A zip target is used in every case, so "dump.json" is also written as a zip archive.
			JsonExport.ExportTarget target = new JsonExport.ZipFileTarget(new File(file));
			JsonExport export = new JsonExport(target);
			export.setCompact(compact);
			export.setMetadata(meta);
			export.setAttachments(att);
			export.setAttachmentsMetadata(attmeta);
			export.setProgress( context.createTaskProgress() );
			int c = export.exportDocuments(database);
			pw.println(StringUtil.format("{0} documents exported",c));
		} catch(JsonException ex) {
			// Only a JsonException is wrapped; other exceptions from the export pass through
			// unchanged.
			throw new CommandException(ex,"Error while exporting the documents");
		}
	}
}
