/*
 * Prints the database names of the current session, one per line, optionally narrowed by a pattern
 * given as the first positional argument.
 */
package com.pelmerio.jsonstore.command.list;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringPattern;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class ListDatabasesCommand extends JstoreCommand {
    
    public ListDatabasesCommand() {
        super(
                "list-databases",
                "Lists the databases",
                "list-databases [filter]\n" +
                "  Lists the databases of the current connection"
        );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            String filter = p.getParam(0);
            Session session = p.getSession();
            String[] db = session.getDatabaseList();
            for(int i=0; i<db.length; i++) {
                // An empty or missing filter prints every name; otherwise only names for which
                // StringPattern.match(filter, name) returns 0 are printed, in the order
                // getDatabaseList returns them. JSON failures are wrapped in CommandException.
                if(!StringUtil.isNotEmpty(filter) || StringPattern.match(filter,db[i])==0) {
                    pw.println(db[i]);
                }
            }
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while listing databases");
        }
    }

}
