/*
 * Runs a JSQL SELECT typed after the command options and prints the resulting rows as one JSON
 * array. The parameter string is split at the first " SELECT ": the text before it is parsed as
 * options by JstoreParameters, and the rest is passed unchanged as the query. When -instance is
 * given, this call opens its own session and closes it in the finally block.
 */
package com.pelmerio.jsonstore.command.jsql;

import com.pelmerio.command.Context;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.cmd.CommandException;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.JsqlCursor;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.command.JstoreCommand;
import com.pelmerio.jsonstore.command.JstoreParameters;

import java.io.PrintWriter;
import java.io.Reader;

public class JsqlCommand extends JstoreCommand {
    
    public JsqlCommand() {
        super(
                "jsql",
                "Execute a JSQL request",
                "jsql [-database db] [-instance in] [-skip nnn] [-limit nnn] <jsql request as SELECT ...>\n" +
                "  Execute a JSQL request\n" +
                "    -skip: the number of initial entries to skip\n" + 
                "    -limit: the maximum number of rows to return. By default the result is limited to 30 rows\n"
                );
    }

    @Override
    public void execute(Context context, PrintWriter pw, Reader in, String params) throws CommandException {
        // Matching ignores case and needs a space on both sides of SELECT; for "-limit 5 select *
        // from x", idx lands on the space before select, so options and query split there.
        int idx = StringUtil.indexOfIgnoreCase(params," SELECT ");
        if(idx<0) {
            throw new CommandException(null,"Missing JSQL SELECT trequest");
        }
        JstoreParameters p = new JstoreParameters(context,params.substring(0, idx));
        Session own = null;
        try {
            Session session = p.getSession();
            // With -instance, the query runs in a session of the same user on that instance
            String instance = p.getOption("instance");
            if(instance!=null) {
                // own is set only for a session created here, so the finally block closes that one
                // and leaves the session obtained from the context open.
                session = own = p.getServer().createSession(session.getUser(), instance, session.isSecurityEnabled());
            }
            String jsql = params.substring(idx);
            JsqlCursor c = session.openJsqlCursor().query(jsql);
            String database = p.getOption("database");
            if(StringUtil.isNotEmpty(database)) {
                c.database(database);
            }
            int skip = p.getOptionInt("skip", 0);
            int limit = p.getOptionInt("limit", 30);
            c.range(skip, limit);
            JsonArray a = c.findJson();
            pw.println(a.toJson(false));
        } catch(Exception ex) {
            throw new CommandException(ex,"Error while executing the request");
        } finally {
            StreamUtil.close(own);
        }
    }

}
