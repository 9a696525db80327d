// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.util.io.mime;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME types guessed from file names.
 */
public class MIME {

	private static final Map<String,String> types = new HashMap<String,String>();
	static {
		String[] t = {
			"json","application/json", "js","application/javascript", "css","text/css",
			"html","text/html", "htm","text/html", "txt","text/plain", "csv","text/csv",
			"xml","application/xml", "pdf","application/pdf", "zip","application/zip",
			"png","image/png", "gif","image/gif", "jpg","image/jpeg", "jpeg","image/jpeg",
			"svg","image/svg+xml", "ico","image/x-icon", "sql","application/sql", "jsql","text/plain",
		};
		for(int i=0; i<t.length; i+=2) {
			types.put(t[i], t[i+1]);
		}
	}

	/** The MIME type for the extension of the path, or null when it is not known. */
	public static String getMIMETypeFromFilePath(String path) {
		if(path==null) {
			return null;
		}
		int dot = path.lastIndexOf('.');
		if(dot>=0 && dot>path.lastIndexOf('/')) {
			String t = types.get(path.substring(dot+1).toLowerCase());
			if(t!=null) {
				return t;
			}
		}
		return URLConnection.getFileNameMap().getContentTypeFor(path);
	}
}
