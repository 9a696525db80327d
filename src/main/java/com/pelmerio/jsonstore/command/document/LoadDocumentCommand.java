/*
 * Resolves a store from the command options, loads one document by the UNID given as the first
 * positional argument, and prints its JSON content with a single println. JstoreParameters handles
 * parameter parsing and store lookup, and JSON failures are rethrown as CommandException.
 */
package com.pelmerio.jsonstore.command.document;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class LoadDocumentCommand extends JstoreCommand {
    
    public LoadDocumentCommand() {
        super(
                "load-document",
                "Load a document from a store",
                "load-document [-database db] [-store st] [-instance in] unid\n" +
                "  Load and print the document content"
        );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            // The store is resolved before the UNID is checked, so a bad -database or -store
            // option is reported even when the UNID is also missing.
            Store st = p.getStore();            
            String unid = p.getParam(0);
            if(StringUtil.isEmpty(unid)) {
                throw new CommandException(null,"The command is missing a UNID");
            }
            Document doc = st.loadDocument(unid);
            pw.println(doc.getJsonString(false));
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while loading the document");
        }
    }

}
