// Stand-in for the maker's library, written from its callers.
package com.pelmerio.command.impl;

import com.pelmerio.command.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of commands by name.
 */
public class CommandFactoryImpl {

	private String description;
	private Map<String,Command> commands = new LinkedHashMap<String,Command>();

	public CommandFactoryImpl(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void putCommand(Command command) {
		commands.put(command.getName(), command);
	}

	/**
	 * @return the command with this name, or null
	 */
	public Command getCommand(String name) {
		return commands.get(name);
	}

	public Collection<Command> getCommands() {
		return Collections.unmodifiableCollection(commands.values());
	}
}
