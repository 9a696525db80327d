/*
 * Exports a store's documents into a zip file named by the first positional parameter, then prints
 * the exported count. Options are read into flags before the try block. Those flags are then
 * copied onto a JsonExport built over a ZipFileTarget, which is given a progress tracker from the
 * context before exportDocuments runs. A JsonException is wrapped in a CommandException.
 */
package com.pelmerio.jsonstore.command.store;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;
import com.pelmerio.jsonstore.impexp.JsonExport;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;

public class StoreExportCommand extends JstoreCommand {
	public StoreExportCommand() {
		super("export-store", "Export the documents from a store",
				"export-store [-database db] [-store st] [-instance in] [-compact] [-all] [-att] [-meta] [-attmeta] < file>\n" + 
				"  Export all the documents from a store\n" +
				"    -compact: to compact the JSON text (no indentation).\n" +
				"    -all: meta+att+attmeta.\n" +
				"    -meta: export the meta-data of the document.\n" +
				"    -att: export the attachments.\n" +
				"    -attmeta: export the attachments meta-data.\n" 
		);
	}

	@Override
	public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
		JstoreParameters parameters = new JstoreParameters(context, params);
		String file = parameters.getParam(0); 
		// The path check runs before the store is resolved, so a missing path fails at once with a
		// CommandException that has no cause attached.
		if(StringUtil.isEmpty(file)) {
			throw new CommandException(null, "Missing export file parameter");
		}
		Store store = parameters.getStore(); 
		boolean compact = parameters.getOption("compact")!=null;
		boolean all = parameters.getOption("all")!=null;
		// -all turns on meta, att and attmeta together, and -compact is never implied by it. For
		// example, -meta -att alone exports metadata and attachments but not attachment metadata.
		boolean meta = all || parameters.getOption("meta")!=null;
		boolean att = all || parameters.getOption("att")!=null;
		boolean attmeta = all || parameters.getOption("attmeta")!=null;
		
		try {
			JsonExport.ExportTarget target = new JsonExport.ZipFileTarget(new File(file));
			JsonExport export = new JsonExport(target);
			export.setCompact(compact);
			export.setMetadata(meta);
			export.setAttachments(att);
			export.setAttachmentsMetadata(attmeta);
			export.setProgress(context.createTaskProgress());
			int count = export.exportDocuments(store);
			pw.println(StringUtil.format("{0} documents exported",count));
		} catch (JsonException ex) {
			throw new CommandException(ex,"Error while exporting the documents");
		}	
	}
}
