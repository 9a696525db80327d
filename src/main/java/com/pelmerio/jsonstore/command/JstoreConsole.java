package com.pelmerio.jsonstore.command;

import com.pelmerio.command.Command;
import com.pelmerio.command.Context;
import com.pelmerio.commons.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * The console start: runs each typed line as "command rest-of-line" through JstoreCommandFactory,
 * prints errors as messages, and closes the connection at the end of input.
 */
public class JstoreConsole {

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		PrintWriter pw = new PrintWriter(System.out, true);
		Context context = new Context();
		run(context, in, pw);
		// Runs once input ends and closes whatever is stored under ATTR_CONNECTION.
		StreamUtil.close((AutoCloseable)context.getAttributes().get(JstoreCommand.ATTR_CONNECTION));
	}

	public static void run(Context context, BufferedReader in, PrintWriter pw) throws IOException {
		// Only end of input stops the loop. A failing line prints its error, and the next line is
		// read.
		for(String line; (line=in.readLine())!=null; ) {
			// Leading spaces are dropped so that the name starts the line. A blank line gives an
			// empty name and is skipped.
			String s = line.stripLeading();
			int sp = s.indexOf(' ');
			String name = sp<0 ? s : s.substring(0, sp);
			if(name.isEmpty()) {
				continue;
			}
			// The rest keeps its leading space: jsql splits its line at " SELECT ".
			String params = sp<0 ? "" : s.substring(sp);
			Command cmd = JstoreCommandFactory.instance.getCommand(name);
			try {
				if(cmd==null) {
					pw.println("Unknown command "+name+", one of: "+
						String.join(" ", JstoreCommandFactory.instance.getCommands().stream().map(Command::getName).toList()));
				} else {
					// Commands get the console's own reader, so any lines they read are not run as
					// commands.
					cmd.execute(context, pw, in, params);
				}
			} catch(Exception ex) {
				StringBuilder b = new StringBuilder("Error: "+ex.getMessage());
				// Each cause is printed by its toString, outermost first.
				for(Throwable t=ex.getCause(); t!=null; t=t.getCause()) {
					b.append("\n  caused by: "+t);
				}
				pw.println(b);
			}
			pw.flush();
		}
	}
}
