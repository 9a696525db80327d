// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.query.nodes.comp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.nodes.Node;

/**
 * $like: the whole string field matches the operand pattern, where * stands for any characters and ? for one.
 */
public class OpLike extends _CompOp {
	public OpLike(Node node, boolean ignoreCase) {
		super(node,ignoreCase);
	}
	@Override
	protected boolean test(Object value, Object operand) throws JsonException {
		if(!(value instanceof String) || !(operand instanceof String)) {
			return false;
		}
		String p = (String)operand;
		StringBuilder re = new StringBuilder();
		int start = 0;
		for(int i=0; i<p.length(); i++) {
			char c = p.charAt(i);
			if(c=='*' || c=='?') {
				if(i>start) re.append(java.util.regex.Pattern.quote(p.substring(start,i)));
				re.append(c=='*' ? ".*" : ".");
				start = i+1;
			}
		}
		if(p.length()>start) re.append(java.util.regex.Pattern.quote(p.substring(start)));
		int flags = java.util.regex.Pattern.DOTALL | (isIgnoreCase() ? java.util.regex.Pattern.CASE_INSENSITIVE|java.util.regex.Pattern.UNICODE_CASE : 0);
		return java.util.regex.Pattern.compile(re.toString(),flags).matcher((String)value).matches();
	}
}
