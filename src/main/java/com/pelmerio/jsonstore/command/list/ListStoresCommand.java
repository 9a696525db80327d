/*
 * Prints the store names of the database selected by the options, one per line, optionally
 * narrowed by a pattern given as the first positional argument.
 */
package com.pelmerio.jsonstore.command.list;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class ListStoresCommand extends JstoreCommand {
    
    public ListStoresCommand() {
        super(
                "list-stores",
                "Lists the stores in a database",
                "list-stores [filter] [-database db]\n" +
                "  Lists the stores within a database"
        );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            String filter = p.getParam(0);
            Database database = p.getDatabase();
            String[] st = database.getStoreList();
            for(int i=0; i<st.length; i++) {
                // An empty or missing filter prints every store; otherwise only names for which
                // StringPattern.match(filter, name) returns 0 are printed, keeping the order of
                // getStoreList. JSON failures from database lookup or listing are wrapped in
                // CommandException.
                if(!StringUtil.isNotEmpty(filter) || StringPattern.match(filter,st[i])==0) {
                    pw.println(st[i]);
                }
            }
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while listing stores");
        }
    }

}
