package com.pelmerio.jsonstore;

/**
 * Pelmerio Database Base Object.
 * <p>
 */
@SuppressWarnings("javadoc")
public interface Base {
	
	/**
	 * Same ':' character as Cursor.INDEX_STORE_SEP.
	 */
	public static final char STORE_UNID_SEP = ':';

	/**
	 * Document security values: no reader/writer name fields,
	 * no hierarchy field
	 * @see Database#getDocumentSecurity()
	 */
	static final int DOCSEC_NONE = 0;
	/**
	 * DOCSEC values are single bits (1, 2, 4, 8, 4096) that can be OR-ed together, so test them
	 * with a mask rather than with equality.
	 */
	static final int DOCSEC_INCLUDE = 1;
	static final int DOCSEC_EXCLUDE = 2;
	static final int DOCSEC_NOREADER = 4;
	static final int DOCSEC_DYNAMIC = 8;
	
	static final int DOCSEC_NOTESLIKE = 4096;

	/**
	 * DOCSEC_ALL is 1|2 = 3 and DOCSEC_SECURITY is 1|2|8 = 11. Neither includes DOCSEC_NOREADER or
	 * DOCSEC_NOTESLIKE.
	 */
	static final int DOCSEC_ALL = DOCSEC_INCLUDE | DOCSEC_EXCLUDE;
	static final int DOCSEC_SECURITY = DOCSEC_INCLUDE | DOCSEC_EXCLUDE | DOCSEC_DYNAMIC;
	
	/**
	 * Document open/save options.
	 * @see Document#save(int)
	 */
	static final int DOCUMENT_NOREADMARK = 0x0001;			// do not touch read-marks
	/**
	 * DOCUMENT_*, JSON_*, SAVE_* and DELETE_* reuse the same bit values, for example 0x0001 in
	 * several sets. Pass each set only to the method that takes it.
	 */
	static final int DOCUMENT_CREATE = 0x0002;				// create a new document
	static final int DOCUMENT_NULL = 0x0004;				// document is null
	static final int DOCUMENT_METADATA = 0x0008;			// metadata in root
	static final int DOCUMENT_NOEVENT = 0x0010;				// do not trigger events (insert/save/delete hooks)
	static final int DOCUMENT_LOCK = 0x0020;				// lock the document
	
	/**
	 * Json-compatible methods options
	 */
	static final int JSON_DOCUMENT = 0x0001;				// export the document
	static final int JSON_ALLATTACHMENTS = 0x0002;			// export all the attachments
	static final int JSON_UPDATEDATTACHMENTS = 0x0004;		// export the attachments that have been modified
	static final int JSON_ATTACHMENTCONTENT = 0x0008;		// export the content of the attachment as well
	static final int JSON_ATTACHMENTURL = 0x0010;			// convert the attachment url to be relative to the document
	static final int JSON_METADATA = 0x0020;				// include the document metadata  
	static final int JSON_CONTENT = 0x0040;					// Only dumps the content characteristic
	static final int JSON_PROPERTIES = 0x0080;				// Include unid and parent
	
	/**
	 * 0xFFFF sets all 16 low bits, which covers every JSON_* flag defined here and the unused bits
	 * too.
	 */
	static final int JSON_ALL = 0xFFFF;
	
	/**
	 * Document save options
	 */
	static final int SAVE_NOREAD = 0x0001;					// Avoid resetting the read marks
	/**
	 * SAVE_* has no 0x0002 bit, and SAVE_FORCEMETA sits apart at 0x1000.
	 */
	static final int SAVE_NOTOUCH = 0x0004;					// do not touch modified date-time
	static final int SAVE_CHECKCONFLICT = 0x0008;			// Check for save conflict
	static final int SAVE_KEEPLOCK = 0x0010;				// Keep Document Lock after save.
	static final int SAVE_FORCEMETA = 0x1000;				// even if the document does not exist, force to save the meta information so that an Id can be generated.
	
	/**
	 * Document delete options
	 */
	static final int DELETE_NORMAL = 0x0000;				// Regular document delete
	/**
	 * DELETE_NORMAL is 0, so OR-ing it in changes nothing.
	 */
	static final int DELETE_SOFT = 0x0001;					// Soft document delete.
	static final int DELETE_ERASE = 0x0002;					// Complete document delete.
	static final int DELETE_NOTOUCH = 0x0004;				// do not touch modification date-time
	
	/**
	 * These sit at 0x0100 and 0x0200, clear of the low delete-mode bits, so they can be combined
	 * with any of them.
	 */
	static final int DELETE_CHILDREN = 0x0100;				// Delete all the child documents
	static final int DELETE_SYNCSLAVES = 0x0200;			// Delete all the SyncSlaves
}
