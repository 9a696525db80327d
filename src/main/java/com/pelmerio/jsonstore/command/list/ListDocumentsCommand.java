/*
 * Lists the documents of a store, one line per cursor entry, after configuring a Cursor with
 * paging, ordering and a query taken from the options. Each line starts with the store id and
 * UNID, optionally followed by selected JSON path values or the whole document JSON. A final line
 * reports how many entries the handler saw. The cursor is fully configured before find runs the
 * callback.
 */
package com.pelmerio.jsonstore.command.list;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Cursor;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.callback.CursorEntry;
import com.pelmerio.jsonstore.callback.CursorHandler;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class ListDocumentsCommand extends JstoreCommand {
    
    public ListDocumentsCommand() {
        super(
                "list-documents",
                "Lists the documents in a store",
                "list-documents [-database db] [-store st] [-instance in] [-orderby od] [-fields path] [-skip n] [-limit n] [-query query]\n" +
                "  Extract the documents from a store"+
                "  -orderby od: List of fields to order by, separated by a coma" +
                "  -fields fields: List of fields to extract, separated by a coma. * means whole value." + 
                "  -skip n: # of items to skip, default to 0" +
                "  -limit n: # number of items to retrieve, default to 10" +
                "  -query query:  Query condition on the cursor"
        );
    }

    @Override
    public void execute(Context context, final PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            Store st = p.getStore();
            Cursor c = st.openCursor();

            int skip = p.getOptionInt("skip",0);
            int limit = p.getOptionInt("limit",10);
            // -skip and -limit default to 0 and 10 and are applied to the cursor before ordering
            // and query are set.
            c.range(skip, limit);
            
            // Order by
            String ob = p.getOption("orderby");
            if(StringUtil.isNotEmpty(ob)) {
                // A comma-separated value such as "name,age" becomes the order-by field array
                // {"name","age"}.
                c.orderBy(StringUtil.splitString(ob, ','));
            }
            
            // Query
            String qy = p.getOption("query");
            if(StringUtil.isNotEmpty(qy)) {
                c.query(qy);
            }
            
            // Extract the given paths
            final JsonPath[] paths;
            String path = p.getOption("fields");
            // Both "*" and an empty value leave paths null; the handler then tells them apart by
            // checking path again, printing the whole JSON for "*" and only the ids when no fields
            // were given.
            if(StringUtil.isNotEmpty(path) && !path.equals("*")) {
                String[] sp = StringUtil.splitString(path,',');
                paths = new JsonPath[sp.length];
                for(int i=0; i<sp.length; i++) {
                    paths[i] = JsonPathFactory.get(sp[i]);
                }
            } else {
                paths = null;
            }
            
            // A one-element array holds the counter because the anonymous handler can only capture
            // effectively final locals.
            final int[] count = new int[1];
            c.find(new CursorHandler() {
                @Override
                public boolean handle(CursorEntry entry) throws JsonException {
                    count[0]++;
                    pw.print(entry.getStoreId()+", "+entry.getUnid());
                    if(paths!=null) {
                        Object json = entry.getJson();
                        for(int i=0; i<paths.length; i++) {
                            // For -fields title,author an entry prints as "storeId, unid, <title
                            // value>, <author value>", each value read by its JsonPath in the
                            // order given.
                            pw.print(", "+paths[i].readValue(json));
                        }
                    } else if(StringUtil.equals(path, "*")) {
                        Object json = entry.getJson();
                        pw.print(", "+JsonJavaFactory.instance.toJson(json,false));
                    }
                    pw.println("");
                    return true;
                }
            });
            pw.println(count[0]+" document(s) processed");
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while accessing documents");
        }
    }

}
