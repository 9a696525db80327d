// Stand-in for the maker's library, written from its callers.
package com.pelmerio.command;

import com.pelmerio.commons.util.cmd.CommandException;

import java.io.PrintWriter;
import java.io.Reader;

/**
 * A named console command.
 */
public abstract class Command {

	private String name;
	private String description;
	private String help;

	public Command(String name, String description, String help) {
		this.name = name;
		this.description = description;
		this.help = help;
	}

	public String getName() {
		return name;
	}

	/**
	 * Runs the command.
	 * @param params the rest of the typed line, after the command name
	 */
	public abstract void execute(Context context, PrintWriter pw, Reader r, String params) throws CommandException;
}
