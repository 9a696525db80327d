/*
 * Prints the index names of the store selected by the options, one per line, optionally narrowed
 * by a pattern given as the first positional argument.
 */
package com.pelmerio.jsonstore.command.list;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class ListIndexesCommand extends JstoreCommand {
    
    public ListIndexesCommand() {
        super(
                "list-indexes",
                "Lists the indexes in a store",
                "list-indexes [-database db] [-store st]\n" +
                "  Lists the indexes within a store"
        );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            String filter = p.getParam(0);
            Store store = p.getStore();
            String[] idx = store.getIndexList();
            for(int i=0; i<idx.length; i++) {
                // An empty or missing filter prints every index; otherwise only names for which
                // StringPattern.match(filter, name) returns 0 are printed, keeping the order of
                // getIndexList. JSON failures from store lookup or listing are wrapped in
                // CommandException.
                if(!StringUtil.isNotEmpty(filter) || StringPattern.match(filter,idx[i])==0) {
                    pw.println(idx[i]);
                }
            }
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while listing indexes");
        }
    }

}
