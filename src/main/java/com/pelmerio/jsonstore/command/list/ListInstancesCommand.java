/*
 * Prints, one per line, the instances that the session reports for the database selected by the
 * -database option.
 */
package com.pelmerio.jsonstore.command.list;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class ListInstancesCommand extends JstoreCommand {
    
    public ListInstancesCommand() {
        super(
                "list-instances",
                "Lists the intances used by a database",
                "list-instances [-database db]\n" +
                "  Lists the instances of a database"
        );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        JstoreParameters p = new JstoreParameters(context,params);
        try {
            Database db = p.getDatabase();
            // The database is resolved only to get its id; the instance list itself comes from the
            // session, keyed by that id, and is printed in the returned order with no filtering.
            String[] inst = p.getSession().getDatabaseInstances(db.getId());
            for(int i=0; i<inst.length; i++) {
                pw.println(inst[i]);
            }
        } catch(JsonException ex) {
            throw new CommandException(ex,"Error while listing instances");
        }
    }

}
