package com.pelmerio.jsonstore;

import java.util.Locale;

/**
 * Options passed as request or JSON parameters: either a number or a list of names separated by
 * ',' or '|', converted to the int values of the API (see {@link Base} and {@link Cursor}).
 */
public class QueryParams {

	/**
	 * One set of named values. For a set of flags the names are OR-ed together, otherwise only
	 * one name is accepted.
	 */
	public static class Options {
		private final int defaultValue;
		private final boolean flags;
		private final String[] names;
		private final int[] values;

		/**
		 * nameValues alternates a String name and an Integer value. For example ("regular", 0,
		 * "update", 1) gives names [regular, update] and values [0, 1]. A trailing odd element is
		 * dropped by the /2. A wrong type in either slot throws ClassCastException. Names must be
		 * lower case, because asInt lowercases the input before the exact match in valueOf.
		 */
		Options(int defaultValue, boolean flags, Object... nameValues) {
			this.defaultValue = defaultValue;
			this.flags = flags;
			this.names = new String[nameValues.length/2];
			this.values = new int[nameValues.length/2];
			for(int i=0; i<names.length; i++) {
				names[i] = (String)nameValues[i*2];
				values[i] = (Integer)nameValues[i*2+1];
			}
		}

		/**
		 * @param value a Number, a String or null
		 * @return the int value, or the default one when value is null or empty
		 * @throws IllegalArgumentException for an unknown name
		 */
		public int asInt(Object value) {
			if(value==null) {
				return defaultValue;
			}
			// A number is returned as given and not checked against the known values, so 3 passes
			// for DEPLOYMODE_OPTIONS. A fractional number is truncated by intValue, so 2.7 gives
			// 2.
			if(value instanceof Number) {
				return ((Number)value).intValue();
			}
			String s = value.toString().trim();
			if(s.isEmpty()) {
				return defaultValue;
			}
			// A numeric string is also returned unchecked, so "7" gives 7.
			try {
				return Integer.parseInt(s);
			} catch(NumberFormatException ex) {
				// Names
			}
			// ',' and '|' split alike, so "soft|children" and "soft,children" both give
			// DELETE_SOFT|DELETE_CHILDREN. String.split drops trailing empty parts, so "soft," is
			// accepted. An empty part in the middle, as in "soft,,children", reaches valueOf as ""
			// and throws.
			String[] parts = s.split("[,|]");
			if(!flags && parts.length>1) {
				throw new IllegalArgumentException("Only one option is allowed: "+s);
			}
			// Starting from 0, the named values replace the default instead of adding to it. A
			// repeated name changes nothing.
			int result = 0;
			for(String p: parts) {
				result |= valueOf(p.trim().toLowerCase(Locale.ROOT));
			}
			return result;
		}

		private int valueOf(String name) {
			for(int i=0; i<names.length; i++) {
				if(names[i].equals(name)) {
					return values[i];
				}
			}
			throw new IllegalArgumentException("Unknown option: "+name);
		}
	}

	/** Document delete options, DELETE_* */
	public static final Options DELETE_OPTIONS = new Options(Base.DELETE_NORMAL, true,
			"normal", Base.DELETE_NORMAL, "soft", Base.DELETE_SOFT, "erase", Base.DELETE_ERASE,
			"notouch", Base.DELETE_NOTOUCH, "children", Base.DELETE_CHILDREN, "syncslaves", Base.DELETE_SYNCSLAVES);

	/** Database deployment mode, LocalJsonDBServer.DEPLOY_* */
	public static final Options DEPLOYMODE_OPTIONS = new Options(LocalJsonDBServer.DEPLOY_REGULAR, false,
			"regular", LocalJsonDBServer.DEPLOY_REGULAR, "update", LocalJsonDBServer.DEPLOY_UPDATE, "force", LocalJsonDBServer.DEPLOY_FORCE);

	/** Document load options, DOCUMENT_* */
	public static final Options LOAD_OPTIONS = new Options(0, true,
			"noreadmark", Base.DOCUMENT_NOREADMARK, "create", Base.DOCUMENT_CREATE, "null", Base.DOCUMENT_NULL,
			"metadata", Base.DOCUMENT_METADATA, "noevent", Base.DOCUMENT_NOEVENT, "lock", Base.DOCUMENT_LOCK);

	/** Document content options, JSON_* */
	public static final Options CONTENT_OPTIONS = new Options(
			Base.JSON_DOCUMENT|Base.JSON_ALLATTACHMENTS|Base.JSON_ATTACHMENTURL|Base.JSON_METADATA|Base.JSON_PROPERTIES, true,
			"document", Base.JSON_DOCUMENT, "allattachments", Base.JSON_ALLATTACHMENTS, "updatedattachments", Base.JSON_UPDATEDATTACHMENTS,
			"attachmentcontent", Base.JSON_ATTACHMENTCONTENT, "attachmenturl", Base.JSON_ATTACHMENTURL, "metadata", Base.JSON_METADATA,
			"content", Base.JSON_CONTENT, "properties", Base.JSON_PROPERTIES, "all", Base.JSON_ALL);

	/** Cursor options, Cursor.DATA_* and the other cursor flags */
	public static final Options CURSOR_OPTIONS = new Options(0, true,
			"value", Cursor.DATA_VALUE, "novalue", Cursor.DATA_NOVALUE, "document", Cursor.DATA_DOCUMENT, "catonly", Cursor.DATA_CATONLY,
			"moddates", Cursor.DATA_MODDATES, "readmark", Cursor.DATA_READMARK, "writeacc", Cursor.DATA_WRITEACC, "docmeta", Cursor.DATA_DOCMETA,
			"hierarchynosql", Cursor.HIERARCHY_NOSQL, "querynosql", Cursor.QUERY_NOSQL, "rangeroot", Cursor.RANGE_ROOT, "tagsor", Cursor.TAGS_OR,
			"nullsnatural", Cursor.NULLS_NATURAL, "nullsfirst", Cursor.NULLS_FIRST, "nullslast", Cursor.NULLS_LAST);

	/**
	 * Holds only the static option sets.
	 */
	private QueryParams() {
	}
}
