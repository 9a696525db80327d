/*
 * Resolves query field names that begin with an underscore to metadata about the record being
 * queried, not to properties of its JSON. The static get factory maps a name to an integer code.
 * execute reads the query context's root and sends it to executeDocument for a Document or to
 * executeCursorEntry for a CursorEntry; each of these switches on that code. The value it returns
 * is passed to the chained child node, if there is one, so a path can continue past the special
 * field. Position, level and category fields resolve only for cursor entries, and asking for them
 * on a Document throws.
 */
package com.pelmerio.jsonstore.query.nodes;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.FieldNode;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.callback.CursorEntry;

public class SpecialFieldNode extends FieldNode {

	/**
	 * get only tries to match names that start with this prefix; any other name makes it return
	 * null at once.
	 */
	public static final String _PREFIX = "_";
	public static final String DATABASE = "_database";
	public static final String STORE = "_store";
	public static final String ID = "_id";
	public static final String UNID = "_unid";
	public static final String KEY = "_key";
	public static final String PARENTID = "_parentId";
	public static final String PARENT = "_parent";
	public static final String PSTORE = "_pstore";
	public static final String JSON = "_json";
	public static final String FTRANK = "_ftRank";
	public static final String CREATEDATE = "_cdate";
	public static final String CREATEUSER = "_cuser";
	public static final String LASTMODDATE = "_mdate";
	public static final String LASTMODUSER = "_muser";
	public static final String CHILDRENCOUNT = "_childrenCount";
	public static final String UPDATEDDATE = "_udate";
	public static final String SHARED = "_shared";
	public static final String SHARECOUNT = "_shareCount";
	public static final String RATE = "_rate";
	public static final String RATEAVG = "_rateAvg";
	public static final String RATESUM = "_rateSum";
	public static final String READ = "_read";
	public static final String READCOUNT = "_readCount";

	/**
	 * These five names resolve only when the root is a CursorEntry, because executeDocument has no
	 * case for them and falls into its throwing default.
	 */
	public static final String POSITION = "_position";
	public static final String HIERLEVEL = "_hierarchicalLevel";
	public static final String ISCATEGORY = "_isCategory";
	public static final String CATEGORYCOUNT = "_categoryCount";
	public static final String INDENTLEVEL = "_indentLevel";

	/**
	 * Matches the name ignoring case, so "_CDate" yields a node with code FIELD_CREDATE whose
	 * getPath still returns "_CDate" as written. It returns null for names without the underscore
	 * prefix and for underscore names not listed here, so a caller must handle a null result.
	 */
	public static SpecialFieldNode get(Node n, String fieldName) {
		if(fieldName.startsWith(_PREFIX)) {
			if(fieldName.equalsIgnoreCase(DATABASE)) return new SpecialFieldNode(n, fieldName, FIELD_DATABASE);
			if(fieldName.equalsIgnoreCase(STORE)) return new SpecialFieldNode(n, fieldName, FIELD_STORE);
			if(fieldName.equalsIgnoreCase(ID)) return new SpecialFieldNode(n, fieldName, FIELD_ID);
			if(fieldName.equalsIgnoreCase(UNID)) return new SpecialFieldNode(n, fieldName, FIELD_UNID);
			if(fieldName.equalsIgnoreCase(KEY)) return new SpecialFieldNode(n, fieldName, FIELD_KEY);
			if(fieldName.equalsIgnoreCase(PARENTID)) return new SpecialFieldNode(n, fieldName, FIELD_PARENTID);
			if(fieldName.equalsIgnoreCase(PSTORE)) return new SpecialFieldNode(n, fieldName, FIELD_PSTORE);
			if(fieldName.equalsIgnoreCase(PARENT)) return new SpecialFieldNode(n, fieldName, FIELD_PARENT);
			if(fieldName.equalsIgnoreCase(JSON)) return new SpecialFieldNode(n, fieldName, FIELD_JSON);
			if(fieldName.equalsIgnoreCase(FTRANK)) return new SpecialFieldNode(n, fieldName, FIELD_FTRANK);
			if(fieldName.equalsIgnoreCase(CREATEDATE)) return new SpecialFieldNode(n, fieldName, FIELD_CREDATE); 
			if(fieldName.equalsIgnoreCase(CREATEUSER)) return new SpecialFieldNode(n, fieldName, FIELD_CREUSER); 
			if(fieldName.equalsIgnoreCase(LASTMODDATE)) return new SpecialFieldNode(n, fieldName, FIELD_MODDATE); 
			if(fieldName.equalsIgnoreCase(LASTMODUSER)) return new SpecialFieldNode(n, fieldName, FIELD_MODUSER); 
			if(fieldName.equalsIgnoreCase(UPDATEDDATE)) return new SpecialFieldNode(n, fieldName, FIELD_UPDDATE); 
			if(fieldName.equalsIgnoreCase(CHILDRENCOUNT)) return new SpecialFieldNode(n, fieldName, FIELD_CHILDRENCOUNT);
			if(fieldName.equalsIgnoreCase(POSITION)) return new SpecialFieldNode(n, fieldName, FIELD_POSITION); 
			if(fieldName.equalsIgnoreCase(HIERLEVEL)) return new SpecialFieldNode(n, fieldName, FIELD_HIERLEVEL); 
			if(fieldName.equalsIgnoreCase(ISCATEGORY)) return new SpecialFieldNode(n, fieldName, FIELD_ISCATEGORY); 
			if(fieldName.equalsIgnoreCase(CATEGORYCOUNT)) return new SpecialFieldNode(n, fieldName, FIELD_CATEGORYCOUNT); 
			if(fieldName.equalsIgnoreCase(INDENTLEVEL)) return new SpecialFieldNode(n, fieldName, FIELD_INDENTLEVEL); 
			if(fieldName.equalsIgnoreCase(SHARED)) return new SpecialFieldNode(n, fieldName, FIELD_SHARED);
			if(fieldName.equalsIgnoreCase(SHARECOUNT)) return new SpecialFieldNode(n, fieldName, FIELD_SHARECOUNT);
			if(fieldName.equalsIgnoreCase(RATE)) return new SpecialFieldNode(n, fieldName, FIELD_RATE);
			if(fieldName.equalsIgnoreCase(RATEAVG)) return new SpecialFieldNode(n, fieldName, FIELD_RATEAVG);
			if(fieldName.equalsIgnoreCase(RATESUM)) return new SpecialFieldNode(n, fieldName, FIELD_RATESUM);
			if(fieldName.equalsIgnoreCase(READ)) return new SpecialFieldNode(n, fieldName, FIELD_READ);
			if(fieldName.equalsIgnoreCase(READCOUNT)) return new SpecialFieldNode(n, fieldName, FIELD_READCOUNT);
		}
		return null;
	}
	
	/**
	 * The field name exactly as it was passed to get, returned unchanged by getPath.
	 */
	private String path;
	/**
	 * One of the FIELD_ codes; it selects the switch case in both executeDocument and
	 * executeCursorEntry.
	 */
	private int field;

	/**
	 * These codes are only compared in the two switches, and the numbering has gaps. A new code
	 * needs a case in each branch it applies to; otherwise that branch's default throws at query
	 * time.
	 */
	protected static final int FIELD_DATABASE = 1;
	protected static final int FIELD_STORE = 2;
	protected static final int FIELD_ID = 3;
	protected static final int FIELD_UNID = 4;
	protected static final int FIELD_KEY = 5;
	protected static final int FIELD_PARENTID = 6;
	protected static final int FIELD_PSTORE = 7;
	protected static final int FIELD_PARENT = 8;
	protected static final int FIELD_JSON = 9;
	protected static final int FIELD_FTRANK = 10;
	protected static final int FIELD_CREDATE = 13;
	protected static final int FIELD_CREUSER = 14;
	protected static final int FIELD_MODDATE = 15;
	protected static final int FIELD_MODUSER = 16;
	protected static final int FIELD_UPDDATE = 17;
	protected static final int FIELD_CHILDRENCOUNT = 18;
	protected static final int FIELD_SHARED = 20;
	protected static final int FIELD_SHARECOUNT = 21;
	protected static final int FIELD_RATE = 22;
	protected static final int FIELD_RATEAVG = 23;
	protected static final int FIELD_RATESUM = 24;
	protected static final int FIELD_READ = 25;
	protected static final int FIELD_READCOUNT = 26;

	protected static final int FIELD_POSITION = 30;
	protected static final int FIELD_HIERLEVEL = 31;
	protected static final int FIELD_ISCATEGORY = 32;
	protected static final int FIELD_CATEGORYCOUNT = 33;
	protected static final int FIELD_INDENTLEVEL = 34;

	/**
	 * The code is not checked here, so an unknown value is only detected at execution, when the
	 * default case throws a QueryException.
	 */
	public SpecialFieldNode(Node n, String path, int field) {
		super(n);
		this.path = path;
		this.field = field;
	}
	
	@Override
	public String getPath() {
		return path;
	}

	/**
	 * The value comes from the query context's root, not from the context argument, so for a given
	 * root this field gives the same answer at any depth of the path. The context argument appears
	 * only in the error message thrown when the root is neither a Document nor a CursorEntry.
	 */
	@Override
	public Object execute(QueryContext queryContext, Object context) throws JsonException {
		Object root = queryContext.getRoot();
		if(root instanceof Document) {
			Object value = executeDocument(queryContext,(Document)root);
			// When a child node follows, it is evaluated against the extracted metadata, for
			// example a path that continues after _json into the returned JSON.
			return getNode()!=null ? getNode().execute(queryContext, value) : value;
		}
		if(root instanceof CursorEntry) {
			Object value = executeCursorEntry(queryContext,(CursorEntry)root);
			return getNode()!=null ? getNode().execute(queryContext, value) : value;
		}
		throw new QueryException(null, "Object is not a Json object, {0}", context);
	}
	
	/**
	 * Reads every value from the Document itself, including children count, sharing, rating and
	 * read state, which have their own methods on Document.
	 */
	protected Object executeDocument(QueryContext queryContext, Document doc) throws JsonException {
		switch(field) {
			case FIELD_DATABASE: {
				return doc.getDatabase().getId();
			}
			case FIELD_STORE: {
				return doc.getStore().getId();
			}
			case FIELD_ID: {
				return doc.getDocId();
			}
			// For a Document, _unid and _key both resolve to the unid; a CursorEntry returns a
			// separate key for _key.
			case FIELD_UNID:
			case FIELD_KEY: {
				return doc.getUnid();
			}
			case FIELD_PARENTID: {
				return doc.getParentUnid();
			}
			// Yields the document's own store id whenever the parent unid is non-empty, and null
			// when it is empty.
			case FIELD_PSTORE: {
				String id = doc.getParentUnid();
				if(StringUtil.isNotEmpty(id)) {
					int pos = id.indexOf(':');
					if(pos>=0) {
						String db = id.substring(0, pos);
						// TODO support this
					}
					return doc.getStore().getId();
				} else {
					return null;
				}
			}
			// Returns the parent unid with everything up to and including the first colon removed:
			// "a:b" gives "b", "a:b:c" gives "b:c", "b" stays "b", and an empty value gives null.
			case FIELD_PARENT: {
				String id = doc.getParentUnid();
				if(StringUtil.isNotEmpty(id)) {
					int pos = id.indexOf(':');
					if(pos>=0) {
						return id.substring(pos+1);
					}
					return id;
				} else {
					return null;
				}
			}
			case FIELD_JSON: {
				return doc.getJson();
			}
			// A Document carries no full-text rank, so this case always yields 0; only cursor
			// entries report a rank of their own.
			case FIELD_FTRANK: {
				return 0; // NA
			}
			// The creation, modification and update dates are formatted by the inherited
			// dateToString in the time zone of the document's database. The same instant can
			// therefore render differently for databases set to different zones.
			case FIELD_CREDATE: {
				return dateToString(doc.getCreationDate(), doc.getDatabase().getJavaTimeZone());
			}
			case FIELD_CREUSER: {
				return doc.getCreationUser();
			}
			case FIELD_MODDATE: {
				return dateToString(doc.getLastModificationDate(), doc.getDatabase().getJavaTimeZone());
			}
			case FIELD_MODUSER: {
				return doc.getLastModificationUser();
			}
			case FIELD_UPDDATE: {
				return dateToString(doc.getUpdateDate(), doc.getDatabase().getJavaTimeZone());
			}
			case FIELD_CHILDRENCOUNT: {
				return doc.childrenCount();
			}
			case FIELD_SHARED: {
				return doc.isShared();
			}
			case FIELD_SHARECOUNT: {
				return doc.getShareCount();
			}
			case FIELD_RATE: {
				return doc.getRate();
			}
			case FIELD_RATEAVG: {
				return doc.getRateAvg();
			}
			case FIELD_RATESUM: {
				return doc.getRateSum();
			}
			case FIELD_READ: {
				return doc.isRead();
			}
			case FIELD_READCOUNT: {
				return doc.getReadCount();
			}
			// Reached for the cursor-only codes such as FIELD_POSITION, and for any code outside
			// the FIELD_ constants.
			default: {
				throw new QueryException(null, "Field {0} is not applicable to a Document", toString() ); 
			}
		}
	}
	
	/**
	 * Mirrors executeDocument, but children count, sharing, rates and read state are not read from
	 * the entry. They are fetched from the entry's store, keyed by the entry's unid, with one
	 * store call per evaluated field.
	 */
	protected Object executeCursorEntry(QueryContext queryContext, CursorEntry record) throws JsonException {
		switch(field) {
			case FIELD_DATABASE: {
				return record.getDatabase().getId();
			}
			case FIELD_STORE: {
				return record.getStoreId();
			}
			case FIELD_ID: {
				return record.getDocId();
			}
			case FIELD_UNID: {
				return record.getUnid();
			}
			case FIELD_KEY: {
				return record.getKey();
			}
			case FIELD_PARENTID: {
				return record.getParentUnid();
			}
			// Unlike a Document, a cursor entry reports its own full-text rank.
			case FIELD_FTRANK: {
				return record.getFtRank();
			}
			// Same rule as for Documents: the entry's store id if a parent unid is present,
			// otherwise null.
			case FIELD_PSTORE: {
				String id = record.getParentUnid();
				if(StringUtil.isNotEmpty(id)) {
					int pos = id.indexOf(':');
					if(pos>=0) {
						String db = id.substring(0, pos);
						// TODO support this
					}
					return record.getStoreId();
				} else {
					return null;
				}
			}
			// Same colon stripping as for Documents: "a:b" gives "b", and an empty parent unid
			// gives null.
			case FIELD_PARENT: {
				String id = record.getParentUnid();
				if(StringUtil.isNotEmpty(id)) {
					int pos = id.indexOf(':');
					if(pos>=0) {
						return id.substring(pos+1);
					}
					return id;
				} else {
					return null;
				}
			}
			case FIELD_JSON: {
				return record.getJson();
			}
			case FIELD_CREDATE: {
				return dateToString(record.getCreationDate(), record.getDatabase().getJavaTimeZone());
			}
			case FIELD_CREUSER: {
				return record.getCreationUser();
			}
			case FIELD_MODDATE: {
				return dateToString(record.getLastModificationDate(), record.getDatabase().getJavaTimeZone());
			}
			case FIELD_MODUSER: {
				return record.getLastModificationUser();
			}
			case FIELD_UPDDATE: {
				return dateToString(record.getUpdateDate(), record.getDatabase().getJavaTimeZone());
			}
			case FIELD_CHILDRENCOUNT: {
				return record.getStore().childrenCount(record.getUnid());
			}
			case FIELD_SHARED: {
				return record.getStore().isShared(record.getUnid(), null);
			}
			case FIELD_SHARECOUNT: {
				return record.getStore().getShareCount(record.getUnid());
			}
			case FIELD_RATE: {
				return record.getStore().getRate(record.getUnid(), null);
			}
			case FIELD_RATEAVG: {
				return record.getStore().getRateAvg(record.getUnid());
			}
			case FIELD_RATESUM: {
				return record.getStore().getRateSum(record.getUnid());
			}
			case FIELD_READ: {
				return record.getStore().isRead(record.getUnid(), null);
			}
			case FIELD_READCOUNT: {
				return record.getStore().getReadCount(record.getUnid());
			}
			
			// These five codes are answered only here; they come straight from the entry's
			// position and category data.
			case FIELD_POSITION: {
				return record.getPosition();
			}
			case FIELD_HIERLEVEL: {
				return record.getHierarchicalLevel();
			}
			case FIELD_ISCATEGORY: {
				return record.isCategory();
			}
			case FIELD_CATEGORYCOUNT: {
				return record.getCategoryCount();
			}
			case FIELD_INDENTLEVEL: {
				return record.getIndentLevel();
			}
			
			// Every FIELD_ constant has a case above, so this is reached only for a code passed
			// directly to the public constructor.
			default: {
				throw new QueryException(null, "Field {0} is not applicable to a CursorEntry", toString() ); 
			}
		}
	}
}
