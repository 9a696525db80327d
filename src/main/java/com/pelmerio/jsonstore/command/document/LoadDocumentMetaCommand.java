/*
 * Loads one document by UNID from the store selected by the options and prints its metadata, not
 * its content, as one Key=value line per field. Lookup follows the same path as load-document:
 * JstoreParameters resolves the store, the first positional argument is the UNID, and JSON
 * failures are wrapped in CommandException.
 */
package com.pelmerio.jsonstore.command.document;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class LoadDocumentMetaCommand extends JstoreCommand {
    
    public LoadDocumentMetaCommand() {
        super(
                "load-document-meta",
                "Load a document from a store",
                "load-document-meta [-database db] [-store st] [-instance in] unid\n" +
                "  Load and print the document meta-data"
        );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            Store st = p.getStore();            
            String unid = p.getParam(0);
            if(StringUtil.isEmpty(unid)) {
                throw new CommandException(null,"The command is missing a UNID");
            }
            // The order of the println calls below is the output order: Unid, Id, Parent, Sync
            // Master, the three dates with their users, Replica Id, Seq Id, Update Id and Changes.
            Document doc = st.loadDocument(unid);
            pw.println("Unid="+doc.getUnid());
            pw.println("Id="+doc.getDocId());
            pw.println("Parent="+doc.getParentUnid());
            pw.println("Sync Master="+doc.getSyncMasterUnid());
            // Dates go through JsonUtil.dateToString to get its string form; other values use
            // plain string concatenation, so a null field prints as the text null.
            pw.println("Creation Date="+JsonUtil.dateToString(doc.getCreationDate()));
            pw.println("Creation User="+doc.getCreationUser());
            pw.println("Last Mod Date="+JsonUtil.dateToString(doc.getLastModificationDate()));
            pw.println("Last Mod User="+doc.getLastModificationUser());
            pw.println("Update Date="+JsonUtil.dateToString(doc.getUpdateDate()));
            pw.println("Replica Id="+doc.getReplicaId());
            pw.println("Seq Id="+doc.getSeqId());
            pw.println("Update Id="+doc.getUpdateId());
            pw.println("Changes="+doc.getChanges());
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while couning the documents");
        }
    }

}
