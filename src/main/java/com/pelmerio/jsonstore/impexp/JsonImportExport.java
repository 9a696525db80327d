package com.pelmerio.jsonstore.impexp;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.UrlUtil;

/**
 * Base class for import/export of documents.
 * <p>
 * Documents are exported to a ZIP archive with the following structure:
 * <ul>
 * <li>{@link #JSON_FILE_NAME JSON_FILE_NAME} : the document JSON content</li>
 * <li>{@link #ATTMETA_FILE_EXT ATTMETA_FILE_EXT} : the attachment meta data (optional)</li>
 * </ul>
 * </p>
 * <p>
 * Documents are always exported to a folder named after their store and UNID.
 * Folder names are encoded before to support any external character.
 * </p>
 * <p>
 * Export documents can then be imported into a database and restored.
 * </p>
 */
public abstract class JsonImportExport {

	/**
	 * Json file name in the zip archive.
	 */
	public static final String JSON_FILE_NAME = "_content.json";
	
	/**
	 * Attachment meta file extension in the ZIP archive.
	 */
	public static final String ATTMETA_FILE_EXT = ".meta";
	
	
	/**
	 * Encode a string so that it is suitable as a filename in a ZIP archive.
	 */
	public static String encodeFileName(String name) throws JsonException {
	    // The result is URL-encoded UTF-8, so "/" becomes "%2F", which keeps store and unid names
	    // from adding path levels.
	    String s = UrlUtil.encodeUtf8(name);
	    // Also encode the * character
	    s = s.replace("*", "%2A");
	    return s;
	}
	
	/**
	 * Decode a file name to a database name.
	 */
	public static String decodeFileName(String name) throws JsonException {
	    return UrlUtil.decodeUtf8(name);
	}
}
