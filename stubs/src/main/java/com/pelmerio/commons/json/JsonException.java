// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json;

/**
 * Checked JSON exception. Messages take {0}, {1}... placeholders.
 */
public class JsonException extends Exception {
	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}

	public JsonException(Throwable cause, String msg, Object... parameters) {
		super(format(msg,parameters), cause);
	}

	static String format(String msg, Object... parameters) {
		if(msg==null || parameters==null || parameters.length==0) {
			return msg;
		}
		StringBuilder b = new StringBuilder(msg.length()+32);
		int len = msg.length();
		for(int i=0; i<len; i++) {
			char c = msg.charAt(i);
			if(c=='{') {
				int end = msg.indexOf('}',i+1);
				if(end>i+1) {
					try {
						int idx = Integer.parseInt(msg.substring(i+1,end));
						b.append(idx>=0 && idx<parameters.length ? String.valueOf(parameters[idx]) : "");
						i = end;
						continue;
					} catch(NumberFormatException ex) {
						// Not a placeholder
					}
				}
			}
			b.append(c);
		}
		return b.toString();
	}
}
