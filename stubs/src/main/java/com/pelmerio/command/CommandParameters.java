// Stand-in for the maker's library, written from its callers.
package com.pelmerio.command;

import com.pelmerio.commons.util.cmd.CommandException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a command line: positional parameters and -options.
 * Tokens are separated by blanks; a token starting with a double or single quote runs to the
 * matching quote, which is removed. An option takes the next token as its value only where
 * optHasParameter says so; otherwise its value is "".
 */
public class CommandParameters {

	private Context context;
	private String[] optParams;
	private List<String> params = new ArrayList<String>();
	private Map<String,String> options = new HashMap<String,String>();
	private List<Boolean> quoted = new ArrayList<Boolean>(); // by token, while parsing

	/**
	 * @param optParams the options that take a value, beyond those of optHasParameter overrides
	 */
	public CommandParameters(Context context, String line, String[] optParams) {
		this.context = context;
		this.optParams = optParams;
		List<String> tokens = tokenize(line);
		for(int i=0; i<tokens.size(); i++) {
			String t = tokens.get(i);
			if(t.length()>1 && t.charAt(0)=='-' && !quoted.get(i)) {
				String opt = t.substring(1);
				if(optHasParameter(opt) && i+1<tokens.size()) {
					options.put(opt, tokens.get(++i));
				} else {
					options.put(opt, "");
				}
			} else {
				params.add(t);
			}
		}
	}

	private List<String> tokenize(String line) {
		List<String> tokens = new ArrayList<String>();
		int len = line!=null ? line.length() : 0;
		int i = 0;
		while(i<len) {
			char c = line.charAt(i);
			if(Character.isWhitespace(c)) {
				i++;
			} else if(c=='"' || c=='\'') {
				int end = line.indexOf(c, i+1);
				if(end<0) {
					end = len;
				}
				tokens.add(line.substring(i+1, end));
				quoted.add(Boolean.TRUE);
				i = end+1;
			} else {
				int start = i;
				while(i<len && !Character.isWhitespace(line.charAt(i))) {
					i++;
				}
				tokens.add(line.substring(start, i));
				quoted.add(Boolean.FALSE);
			}
		}
		return tokens;
	}

	public Context getContext() {
		return context;
	}

	protected boolean optHasParameter(String opt) {
		if(optParams!=null) {
			for(String s: optParams) {
				if(s.equals(opt)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the positional parameter at index, or null
	 */
	public String getParam(int index) {
		return index<params.size() ? params.get(index) : null;
	}

	/**
	 * @return the option value, "" for an option without value, null when absent
	 */
	public String getOption(String name) {
		return options.get(name);
	}

	public int getOptionInt(String name, int def) throws CommandException {
		String s = getOption(name);
		if(s==null || s.isEmpty()) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch(NumberFormatException ex) {
			throw new CommandException(ex, "Invalid number {0} for option -{1}", s, name);
		}
	}
}
