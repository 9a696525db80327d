package com.pelmerio.jsonstore.sql.impl.full;

import com.pelmerio.jsonstore.sql.DBSchema;
import com.pelmerio.sql.ddl.MetaColumn;
import com.pelmerio.sql.ddl.MetaDatabase;
import com.pelmerio.sql.ddl.MetaForeignKey;
import com.pelmerio.sql.ddl.MetaFullTextIndex;
import com.pelmerio.sql.ddl.MetaIndex;
import com.pelmerio.sql.ddl.MetaPrimaryKey;
import com.pelmerio.sql.ddl.MetaTable;
import com.pelmerio.sql.ddl.MetaTrigger;
import com.pelmerio.sql.ddl.MetaType;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.sqlite.SQLiteDriver;
import com.pelmerio.sql.drivers.sqlserver.SqlServerDriver;

/**
 * The DBGenerator uses {@link DBDriver} to generate the MetaData for the datastore tables. The datastore tables 
 * are generated using the prefix for the databaseName
 */
public class DBGenerator extends DBSchema {

	/**
	 * These aliases let the table definitions below name the column role, while the driver maps
	 * each MetaType to its own SQL type.
	 */
	public static final MetaType TYPE_AUTOINC1			= MetaType.AUTOINC1;  // Automatic increment of the value, starting at 1
	public static final MetaType TYPE_AUTOINC1_DEF		= MetaType.AUTOINC1_DEF;
	public static final MetaType TYPE_AUTOINCREF		= MetaType.AUTOINCREF;  // Reference to an automatic increment value
	public static final MetaType TYPE_BOOLEAN			= MetaType.BOOLEAN;
	public static final MetaType TYPE_SHORT				= MetaType.SHORT;
	public static final MetaType TYPE_INTEGER			= MetaType.INTEGER;
	public static final MetaType TYPE_LONG				= MetaType.LONG;
	public static final MetaType TYPE_DOUBLE			= MetaType.DOUBLE;
	public static final MetaType TYPE_CURRENCY			= MetaType.CURRENCY;
	public static final MetaType TYPE_DATE				= MetaType.DATE;
	public static final MetaType TYPE_TIME				= MetaType.TIME;
	public static final MetaType TYPE_TIMESTAMP			= MetaType.TIMESTAMP;
	/**
	 * This stores a timestamp as a LONG number; UDATE, CDATE, MDATE and similar columns use it,
	 * while the *TS columns keep a real TIMESTAMP.
	 */
	public static final MetaType TYPE_TIMESTAMPLG		= MetaType.LONG;  // Timestamp stored as a long
	public static final MetaType TYPE_STRING			= MetaType.STRING;
	public static final MetaType TYPE_BLOB				= MetaType.BLOB;
	public static final MetaType TYPE_CLOB				= MetaType.CLOB;
	public static final MetaType TYPE_JSON				= MetaType.JSON;
	/**
	 * This has the same MetaType as TYPE_STRING, kept under its own name for the role.
	 */
	public static final MetaType TYPE_DATA				= MetaType.STRING;
	// Maximum length for name
	public static final int NAME_MAX_LENGTH				= 64;
	// Maximum length for instance id
	public static final int INST_MAX_LENGTH				= 128;
	// Maximum length for unique id
	public static final int UNID_MAX_LENGTH				= 512;
	// Maximum length for a key (field, name)
	public static final int KEY_MAX_LENGTH				= 256;
	// Maximum length for a user name
	public static final int USER_MAX_LENGTH				= 256;

	/**
	 * Sequence and update IDs are plain integers, so they are bounded by the driver's INTEGER
	 * range.
	 */
	public static final MetaType TYPE_SEQID				= TYPE_INTEGER;
	public static final MetaType TYPE_UPDID				= TYPE_INTEGER;

	// datastore ID
	public static final MetaType TYPE_STOREID			= new MetaType.TypeString(NAME_MAX_LENGTH);
	// Index name
	public static final MetaType TYPE_INDEXID			= new MetaType.TypeString(NAME_MAX_LENGTH);
	// Instance ID
	public static final MetaType TYPE_INSTID			= new MetaType.TypeString(INST_MAX_LENGTH);
	// Unique ID (length overridden per database type)
	public static final MetaType TYPE_UNID				= new MetaType.TypeString(UNID_MAX_LENGTH,new Object[] {DBDriver.DbType.DB2.toString(),Integer.valueOf(400),DBDriver.DbType.MYSQL.toString(),Integer.valueOf(400),DBDriver.DbType.MARIADB.toString(),Integer.valueOf(400),DBDriver.DbType.DERBY.toString(),Integer.valueOf(UNID_MAX_LENGTH),DBDriver.DbType.SQLSERVER.toString(),Integer.valueOf(UNID_MAX_LENGTH)});
	// Key
	public static final MetaType TYPE_KEY				= new MetaType.TypeString(KEY_MAX_LENGTH*2,new Object[] {DBDriver.DbType.DB2.toString(),Integer.valueOf(400),DBDriver.DbType.MYSQL.toString(),Integer.valueOf(400),DBDriver.DbType.MARIADB.toString(),Integer.valueOf(400),DBDriver.DbType.DERBY.toString(),Integer.valueOf(KEY_MAX_LENGTH*2),DBDriver.DbType.SQLSERVER.toString(),Integer.valueOf(KEY_MAX_LENGTH*2)});

	// Path field
	public static final MetaType TYPE_PATHFIELD			= new MetaType.TypeString(NAME_MAX_LENGTH);
	// Text values
	public static final MetaType TYPE_PATHTXT			= new MetaType.TypeString(UNID_MAX_LENGTH,new Object[] {DBDriver.DbType.DB2.toString(),Integer.valueOf(UNID_MAX_LENGTH),DBDriver.DbType.MYSQL.toString(),Integer.valueOf(UNID_MAX_LENGTH),DBDriver.DbType.MARIADB.toString(),Integer.valueOf(UNID_MAX_LENGTH),DBDriver.DbType.DERBY.toString(),Integer.valueOf(UNID_MAX_LENGTH),DBDriver.DbType.SQLSERVER.toString(),Integer.valueOf(UNID_MAX_LENGTH)});
	// Numeric values
	public static final MetaType TYPE_PATHNUM			= TYPE_DOUBLE;
	// Boolean values
	public static final MetaType TYPE_PATHBOL			= TYPE_BOOLEAN;
	// Date values
	public static final MetaType TYPE_PATHDAT			= TYPE_TIMESTAMP;

	/**
	 * The category key is half as long as TYPE_KEY, which is KEY_MAX_LENGTH*2 = 512, and it has no
	 * per-database override.
	 */
	public static final MetaType TYPE_CATKEY			= new MetaType.TypeString(KEY_MAX_LENGTH);

	/**
	 * TYPE is stored as a SHORT, so its values must fit the driver's short range.
	 */
	public static final MetaType TYPE_TYPE				= TYPE_SHORT;
	// Design element type
	public static final MetaType TYPE_DSGNTYPE			= new MetaType.TypeString(NAME_MAX_LENGTH);
	/**
	 * 255 characters for file names, attachment names and profile names.
	 */
	public static final MetaType TYPE_FILENAME			= new MetaType.TypeString(255);
	public static final MetaType TYPE_FIELDNAME			= new MetaType.TypeString(NAME_MAX_LENGTH);
	/**
	 * Encoding names are limited to 16 characters.
	 */
	public static final MetaType TYPE_ENCODING			= new MetaType.TypeString(16);
	public static final MetaType TYPE_URL				= new MetaType.TypeString(KEY_MAX_LENGTH);	// An URL
	public static final MetaType TYPE_USER				= new MetaType.TypeString(USER_MAX_LENGTH);
	public static final MetaType TYPE_DESCRIPTION		= new MetaType.TypeString(KEY_MAX_LENGTH);
	/**
	 * Binary keys are limited to 128 characters; this column joins ATT.BINKEY to the BIN table's
	 * primary key.
	 */
	public static final MetaType TYPE_BINARYKEY			= new MetaType.TypeString(128);
	public static final MetaType TYPE_MIME				= new MetaType.TypeString(255);
	public static final MetaType TYPE_LENGTH			= TYPE_LONG;
	/**
	 * Version strings are limited to 32 characters.
	 */
	public static final MetaType TYPE_VERSION			= new MetaType.TypeString(32);

	// Signature of a document
	public static final MetaType TYPE_SIGNATURE			= new MetaType.TypeString(64);

	// Changes to the document (length overridden per database type)
	public static final MetaType TYPE_CHANGES			= new MetaType.TypeString(32000,new Object[] {DBDriver.DbType.MYSQL.toString(),Integer.valueOf(10000),DBDriver.DbType.MARIADB.toString(),Integer.valueOf(10000),DBDriver.DbType.ORACLE.toString(),Integer.valueOf(2000)});

	/**
	 * These settings are fixed at construction and used by every create*Table method.
	 */
	protected DBDriver driver;
	protected String schema;
	protected String databaseName;
	protected int columnCanBeEmpty;

	/**
	 * The driver must be non-null, because emptyStringAsNull() is called right away. The schema
	 * and databaseName values are used as given.
	 */
	public DBGenerator(DBDriver driver, String schema, String databaseName) {
		this.driver = driver;
		this.schema = schema;
		this.databaseName = databaseName;
		// When the driver stores empty strings as null, INSTID must be nullable (1) so an empty
		// instance ID can be written; otherwise it stays non-nullable (0).
		this.columnCanBeEmpty = driver.emptyStringAsNull() ? 1 : 0;
	}

	public DBDriver getDriver() {
		return driver;
	}

	/**
	 * Get the database schema
	 * @return the schema
	 */
	public String getSchema() {
		return schema;
	}

	/**
	 * Get the database name prefix
	 * @return the name prefix
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Builds a table name as database + "_" + suffix; for example database "APP" with suffix "DOC"
	 * gives "APP_DOC".
	 */
	public String tableName(String database, String suffix) {
		return database + '_' + suffix;
	}

	/**
	 * This currently returns the same value as tableName; foreign keys and triggers use it to name
	 * the table they point to.
	 */
	public String fullTableName(String database, String suffix) {
		return database + '_' + suffix;
	}

	/**
	 * Tables holding a foreign key to DOC or IDX are created after the table they point to, so the
	 * referenced table already exists when the DDL runs.
	 */
	public MetaDatabase createDatabase() {
		MetaDatabase db = new MetaDatabase();
		addTable(db, createDesignTable(db));
		addTable(db, createDocumentTable(db));
		addTable(db, createDeletionStubTable(db));
		// SEC and SED depend on DOC, which is added two lines above.
		addTable(db, createSecurityTableInclude(db));
		addTable(db, createSecurityTableExclude(db));
		addTable(db, createIndexTable(db));
		// DOV points to DOC and IDV points to IDX, so both come after their parent tables.
		addTable(db, createDocumentTableVal(db));
		addTable(db, createIndexTableVal(db));
		addTable(db, createAttachmentTable(db));
		addTable(db, createBinaryTable(db));
		addTable(db, createLockTable(db));
		addTable(db, createReplicatorTable(db));
		// Creation varies by driver; see createFulltextTable.
		addTable(db, createFulltextTable(db));
		addTable(db, createTagTable(db));
		addTable(db, createUserTable(db));
		return db;
	}

	/**
	 * This method adds a table to the metadatabase. Before adding the table, it checks if
	 * the table specified isn't null.
	 * 
	 * @param db					The metadatabase
	 * @param tb					The metatable
	 */
	protected void addTable(MetaDatabase db, MetaTable tb) {
		// Subclasses may return null from a create method to leave that table out of the database.
		if(tb!=null) {
			db.addTable(tb);
		}
	}

	/**
	 * The createDesignTable() method creates a MetaTable with the following columns -
	 * TYPE    	Design element type
	 * NAME    	Name of the Design element
	 * JSON    	JSON content of the Design element
	 * <p>
	 * The method then sets the primary key for the table as TYPE and NAME. At the end the method returns this MetaTable.
	 * <p>
	 * @param db The MetaDatabase
	 * @return The newly created designTable
	 */
	public MetaTable createDesignTable(MetaDatabase db) {
		// The design table has no foreign keys and no dependencies on the other tables.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "DSG"));

		// Design element type
		tb.addColumn( new MetaColumn("TYPE",		TYPE_DSGNTYPE, 0,				null) );
		// Name of the Design element
		tb.addColumn( new MetaColumn("NAME",		TYPE_FILENAME, 0,				null) );
		// JSON content of the Design element
		tb.addColumn( new MetaColumn("JSON", 		TYPE_JSON, 1,	null) );

		// Each design element is unique per type and name.
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"TYPE",
												"NAME"}));
		return tb;
	}

	/**
	 * 
	 * The createDocumentTable method() creates a MetaTable with the following columns 
	 * DOCID    	Internal ID of the document
	 * INSTID   	Instance ID of the document
	 * STOREID  	Store ID of the document
	 * UNID     	Universal ID of the document
	 * REPID		Replication ID of the document
	 * PSTOREID 	Parent store ID
	 * PARENT   	Parent Unique ID
	 * SMSTOREID 	Mother store ID
	 * SMUNID   	Mother Unique ID
	 * SEQID    	Document Sequence ID
	 * UPDID    	Update ID
	 * UDATE    	Document Update date
	 * SFTDEL   	Soft deletion flag
	 * CDATE    	Creation date
	 * CUSER    	Creation user
	 * MDATE    	Document Modification date
	 * MUSER    	Modification user
	 * RSEC     	Include Security setting
	 * RSED     	Exclude Security setting
	 * JSON     	JSON content of the document
	 * SIG      	Signature of the document
	 * CHANGES  	List of changes to the document
	 * CDATETS  	Creation date as a timestamp
	 * MDATETS  	Document Modification date as a timestamp
	 * <p>
	 * The method then sets the primary key for the table to DOCID. Along with this, the method also sets indexes for the table
	 * for different fields.
	 * The method then returns the MetaTable that was created
	 * <p>
	 * @param db The MetaDatabase
	 * @return The newly created documentTable
	 */
	public MetaTable createDocumentTable(MetaDatabase db) {
		// DOCID is generated automatically and is the key every child table points to; the same
		// document is identified outside this table by INSTID, STOREID and UNID.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "DOC"));

		// Create a new table with the following columns
		// @formatter:off  [ DOCID, INSTID, STOREID, UNID, REPID, PSTOREID, PARENT, SMSTOREID, SMUNID, SEQID, UPDID, UDATE, SFTDEL, CDATE, CUSER, MDATE, MUSER, RSEC, RSED, JSON, SIG, CHANGES, CDATETS, MDATETS ]
		tb.addColumn( new MetaColumn("DOCID",		TYPE_AUTOINC1,	0,				null) );	// Internal ID of the document
		// Nullability follows columnCanBeEmpty, so on drivers that turn empty strings into null an
		// empty instance ID is stored as null. INSTID is the first column of the unique $I1 index.
		tb.addColumn( new MetaColumn("INSTID",		TYPE_INSTID,	columnCanBeEmpty,null) );	// Instance ID of the document
		tb.addColumn( new MetaColumn("STOREID",		TYPE_STOREID,	0,				null) );	// Store ID of the document
		tb.addColumn( new MetaColumn("UNID",		TYPE_UNID,		0,				null) );	// Universal ID of the document
		tb.addColumn( new MetaColumn("REPID",		TYPE_UNID,		0,				null) );	// Replication ID of the document
		tb.addColumn( new MetaColumn("PSTOREID",	TYPE_STOREID,	1,	null) );	// Parent store ID
		tb.addColumn( new MetaColumn("PARENT",		TYPE_UNID,		1,	null) );	// Parent Unique ID
		tb.addColumn( new MetaColumn("SMSTOREID",	TYPE_STOREID,	1,	null) );	// Mother store ID
		tb.addColumn( new MetaColumn("SMUNID",		TYPE_UNID,		1,	null) );	// Mother Unique ID
		tb.addColumn( new MetaColumn("SEQID",		TYPE_SEQID,		0,						null) );	// Document Sequence ID
		// UPDID may be null here, while the deletion stub table requires it.
		tb.addColumn( new MetaColumn("UPDID",		TYPE_UPDID,		1,	null) );	// Update ID
		tb.addColumn( new MetaColumn("UDATE",		TYPE_TIMESTAMPLG,0,				null) );	// Document Update date
		tb.addColumn( new MetaColumn("SFTDEL",		TYPE_BOOLEAN,	1,	null) );	// Soft deletion flag
		tb.addColumn( new MetaColumn("CDATE",		TYPE_TIMESTAMPLG,0,				null) );	// Creation date
		tb.addColumn( new MetaColumn("CUSER",		TYPE_USER,		0,				null) );	// Creation user
		tb.addColumn( new MetaColumn("MDATE",		TYPE_TIMESTAMPLG,0,				null) );	// Document Modification date
		tb.addColumn( new MetaColumn("MUSER",		TYPE_USER,		0,				null) );	// Modification user
		tb.addColumn( new MetaColumn("RSEC",		TYPE_SHORT,		1,	null) );	// Include Security setting
		tb.addColumn( new MetaColumn("RSED",		TYPE_SHORT,		1,	null) );	// Exclude Security setting
		// The document body is optional; a row may carry only metadata.
		tb.addColumn( new MetaColumn("JSON", 		TYPE_JSON,		1,	null) );
		tb.addColumn( new MetaColumn("SIG",			TYPE_SIGNATURE,	1, null) );
		// This column's length depends on the database through TYPE_CHANGES: 32000 by default,
		// 10000 on MySQL and MariaDB, 2000 on Oracle.
		tb.addColumn( new MetaColumn("CHANGES", 	TYPE_CHANGES,	1, null) );
		tb.addColumn( new MetaColumn("CDATETS",		TYPE_TIMESTAMP,	0,				null) );	// Creation date as a timestamp
		tb.addColumn( new MetaColumn("MDATETS",		TYPE_TIMESTAMP,	0,				null) );	// Document Modification date as a timestamp

		// @formatter:on
		// Primary index is internal
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID"}));
		// Fully qualified id is the combination of instance ID, store ID and unique ID
		tb.addIndex(new MetaIndex("$I1", new String[] {"INSTID","STOREID","UNID"}, true));
		// Parent by instance to find the children
		tb.addIndex(new MetaIndex("$I2", new String[] {"INSTID","PSTOREID","PARENT","UNID"}, false));
		// Modification date
		tb.addIndex(new MetaIndex("$I3", new String[] {"MDATE"}, false));
		// Modification and update date (sorted first by update date)
		tb.addIndex(new MetaIndex("$I4", new String[] {"UDATE","MDATE"}, false));
		// Modification and update date (sorted first by update date) per instance
		tb.addIndex(new MetaIndex("$I4I", new String[] {"INSTID","UDATE","MDATE"}, false));
		// Update date and replication ID (sorted first by update date)
		tb.addIndex(new MetaIndex("$I5", new String[] {"UDATE","REPID"}, false));
		// Update date and replication ID (sorted first by update date) per instance
		tb.addIndex(new MetaIndex("$I5I", new String[] {"INSTID","UDATE","REPID"}, false));

		// Indexes ending in "I" repeat the preceding index with INSTID placed first, so queries
		// limited to one instance can use them.
		return tb;
	}

	/**
	 * Creates the document values table, holding the text, numeric, boolean and date values
	 * of the document fields, keyed by document ID, field and index.
	 * 
	 * @param db MetaDatabase
	 * @return The newly created MetaTable
	 */
	public MetaTable createDocumentTableVal(MetaDatabase db) {
		// Each value row is identified by document, field path and IDX, so one field may hold
		// several values, with IDX telling them apart.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "DOV"));
		// Create a new table with the following columns
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("FIELD", 		TYPE_PATHFIELD, 		0, 				null) );
		// IDX is a SHORT, which limits how many values one field can hold to the driver's short
		// range.
		tb.addColumn( new MetaColumn("IDX",			TYPE_SHORT, 			0, 				null) );
		// Only the F* column that matches the value's type is expected to be filled, so all four
		// are nullable.
		tb.addColumn( new MetaColumn("FTXT", 		TYPE_PATHTXT, 			1, 	null) );
		tb.addColumn( new MetaColumn("FNUM", 		TYPE_PATHNUM, 			1, 	null) );
		tb.addColumn( new MetaColumn("FBOL", 		TYPE_PATHBOL, 			1, 	null) );
		tb.addColumn( new MetaColumn("FDAT", 		TYPE_PATHDAT, 			1, 	null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "FIELD", "IDX"}));
		// The numeric arguments 0, 3 and 7 are passed through to MetaForeignKey as given; the same
		// triple is used for every foreign key in this class.
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		return tb;
	}

	/**
	 * Creates the index values table, holding the text, numeric, boolean and date values
	 * of the index records, keyed by index record ID, field and index.
	 * 
	 * @param db MetaDatabase
	 * @return The newly created MetaTable
	 */
	public MetaTable createIndexTableVal(MetaDatabase db) {
		// This table has the same layout as DOV, but its rows are keyed to index records (IDX.RID)
		// instead of documents.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "IDV"));
		tb.addColumn( new MetaColumn("RID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("FIELD", 		TYPE_PATHFIELD, 		0, 				null) );
		tb.addColumn( new MetaColumn("IDX",			TYPE_SHORT, 			0, 				null) );
		tb.addColumn( new MetaColumn("FTXT", 		TYPE_PATHTXT, 			1, 	null) );
		tb.addColumn( new MetaColumn("FNUM", 		TYPE_PATHNUM, 			1, 	null) );
		tb.addColumn( new MetaColumn("FBOL", 		TYPE_PATHBOL, 			1, 	null) );
		tb.addColumn( new MetaColumn("FDAT", 		TYPE_PATHDAT, 			1, 	null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"RID", "FIELD", "IDX"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"RID"}, fullTableName(databaseName,"IDX"), 0, 3, 7));
		return tb;
	}

	/**
	 * This method creates the deletion stub MetaTable. Its primary key is made of the
	 * INSTID, STOREID and UNID columns.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable
	 */
	public MetaTable createDeletionStubTable(MetaDatabase db) {
		// Deletion stubs have no DOCID and no foreign key, so they remain after the DOC row is
		// gone; they are identified the same way as DOC's unique $I1 index.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "STU"));
		tb.addColumn( new MetaColumn("INSTID", 		TYPE_INSTID, 			0, 				null) );
		tb.addColumn( new MetaColumn("STOREID", 	TYPE_STOREID, 			0, 				null) );
		tb.addColumn( new MetaColumn("UNID", 		TYPE_UNID, 				0, 				null) );
		tb.addColumn( new MetaColumn("REPID", 		TYPE_UNID, 				0, 				null) );	// Replication ID
		tb.addColumn( new MetaColumn("SEQID", 		TYPE_SEQID, 			0, 				null) );
		tb.addColumn( new MetaColumn("UPDID", 		TYPE_UPDID, 			0, 				null) );
		tb.addColumn( new MetaColumn("UDATE", 		TYPE_TIMESTAMPLG,		0, 				null) );
		tb.addColumn( new MetaColumn("MDATE", 		TYPE_TIMESTAMPLG,		0, 				null) );
		// CHANGES is required here, but nullable in DOC.
		tb.addColumn( new MetaColumn("CHANGES", 	TYPE_CHANGES, 			0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"INSTID", "STOREID", "UNID"}));
		// These indexes mirror DOC's $I4, $I4I, $I5 and $I5I, so stubs can be read in the same
		// update-date order.
		tb.addIndex(new MetaIndex("$I1", new String[] {"UDATE","MDATE"}, false));
		tb.addIndex(new MetaIndex("$I1I", new String[] {"INSTID","UDATE","MDATE"}, false));
		tb.addIndex(new MetaIndex("$I2", new String[] {"UDATE","REPID"}, false));
		tb.addIndex(new MetaIndex("$I2I", new String[] {"INSTID","UDATE","REPID"}, false));
		return tb;
	}

	/**
	 * This method creates the include security MetaTable, with the DOCID, ENTRY and RDONLY columns.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable Security Table Include
	 */
	public MetaTable createSecurityTableInclude(MetaDatabase db) {
		// Every row grants one ENTRY access to a document; the composite key allows each entry
		// only once per document.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "SEC"));
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("ENTRY",		TYPE_USER, 				0, 				null) );
		tb.addColumn( new MetaColumn("RDONLY", 		TYPE_BOOLEAN,			0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "ENTRY"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		return tb;
	}

	/**
	 * This method creates the exclude security MetaTable, with the DOCID, ENTRY and RDONLY columns.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable Security Table Exclude
	 */
	public MetaTable createSecurityTableExclude(MetaDatabase db) {
		// This table has the same layout as SEC and holds the exclude entries.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "SED"));
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("ENTRY",		TYPE_USER, 				0, 				null) );
		tb.addColumn( new MetaColumn("RDONLY", 		TYPE_BOOLEAN,			0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "ENTRY"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		return tb;
	}
	
	/**
	 * The createIndexTable() method creates a MetaTable with the following columns -
	 * RID    	Index Record ID
	 * IDXID	Index ID
	 * INSTID	Instance ID
	 * STOREID 	Store ID
	 * DOCID 	Document ID
	 * UAKEY	Unique key
	 * AKEY		Key
	 * JSON    	JSON content of the index record
	 * <p>
	 * The method then sets the primary key for the table as RID and sets indexes on the table 
	 * for different fields.
	 * At the end the method returns this MetaTable.
	 * <p>
	 * @param db The MetaDatabase
	 * @return The newly created indexTable
	 */
	public MetaTable createIndexTable(MetaDatabase db) {
		// RID is the auto-increment key that IDV.RID points to.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "IDX"));
		tb.addColumn( new MetaColumn("RID", 		TYPE_AUTOINC1, 			0, 				null) );
		tb.addColumn( new MetaColumn("IDXID",		TYPE_INDEXID, 			0, 				null) );
		tb.addColumn( new MetaColumn("INSTID", 		TYPE_INSTID, 			0, 				null) );
		tb.addColumn( new MetaColumn("STOREID",		TYPE_STOREID, 			0, 				null) );
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("UAKEY", 		TYPE_KEY, 				0, 				null) );
		tb.addColumn( new MetaColumn("AKEY", 		TYPE_KEY, 				0, 				null) );
		tb.addColumn( new MetaColumn("JSON", 		TYPE_JSON, 				1,	null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"RID"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		tb.addIndex(new MetaIndex("$I1", new String[] {"DOCID"}, false));
		// UAKEY must be unique within each index, instance and store, while AKEY in $I3 may
		// repeat.
		tb.addIndex(new MetaIndex("$I2", new String[] {"IDXID","INSTID","STOREID","UAKEY"}, true));
		tb.addIndex(new MetaIndex("$I3", new String[] {"IDXID","INSTID","STOREID","AKEY"}, false));
		return tb;
	}
	
	/**
	 * This method creates the lock MetaTable, with the DOCID, LCKTS and LCKUSER columns.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable Lock Table
	 */
	public MetaTable createLockTable(MetaDatabase db) {
		// DOCID alone is the primary key, so a document can hold at most one lock at a time.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "LCK"));
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("LCKTS",		TYPE_TIMESTAMPLG, 		0, 				null) );
		tb.addColumn( new MetaColumn("LCKUSER", 	TYPE_USER,				0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		tb.addIndex(new MetaIndex("$I1", new String[] {"LCKUSER"}, false));
		return tb;
	}
	/**
	 * This method creates the attachment MetaTable, keyed by DOCID and NAME.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable Attachment Table
	 */
	public MetaTable createAttachmentTable(MetaDatabase db) {
		// Each document may hold only one attachment with a given name.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "ATT"));
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("NAME", 		TYPE_FILENAME, 			0, 				null) );
		tb.addColumn( new MetaColumn("SEQID", 		TYPE_SEQID, 			0, 				null) );
		tb.addColumn( new MetaColumn("MDATE", 		TYPE_TIMESTAMPLG, 		0, 				null) );
		tb.addColumn( new MetaColumn("MIME", 		TYPE_MIME, 				1,	null) );
		tb.addColumn( new MetaColumn("LENGTH", 		TYPE_LENGTH, 			1, 	null) );
		// BINKEY is nullable; when it is set, the content can be found in the BIN table, and $I2
		// supports looking it up there.
		tb.addColumn( new MetaColumn("BINKEY", 		TYPE_BINARYKEY, 		1, 	null) );
		tb.addColumn( new MetaColumn("DATA", 		TYPE_BLOB, 				1, 	null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "NAME"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		tb.addIndex(new MetaIndex("$I2", new String[] {"BINKEY"}, false));
		return tb;
	}
	
	/**
	 * This method creates the full text search MetaTable. Its columns and options depend
	 * on the type of database.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable FullTextSearch Table
	 */
	public MetaTable createFulltextTable(MetaDatabase db) {
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "FTS"));
		// SQLite gets a full-text table with no DOCID column, no primary key and no foreign key,
		// so rows are tied to documents only through the implicit rowid, which the trigger below
		// matches against the DOC table's docid.
		if(driver instanceof SQLiteDriver) {
			tb.setOption("ftsearch", Boolean.TRUE);
			tb.addColumn( new MetaColumn("NAME", 		TYPE_FILENAME, 			0, 				null) );
			tb.addColumn( new MetaColumn("UDATE", 		TYPE_TIMESTAMPLG, 		0, 				null) );
			tb.addColumn( new MetaColumn("DATA", 		TYPE_STRING, 			0, 				null) );
			
			// Add a trigger to automatically delete the data from this table when the docid is deleted from doc table
			String docTable = fullTableName(databaseName,"DOC");
			// This statement runs inside a trigger on the DOC table, so "old.docid" is the deleted
			// document's DOCID; it stands in for the foreign key cascade that the other branch
			// declares.
			String ddl = "DELETE FROM "+tb.getFullName()+" WHERE rowid=old.docid;";
			// The trigger is attached to the DOC table, not to this one, and fires before each
			// document delete so no full-text row outlives its document.
			MetaTrigger trigger = new MetaTrigger("$T1", "BEFORE DELETE", docTable, ddl);
			tb.addTrigger( trigger );
		} else {
			tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
			tb.addColumn( new MetaColumn("NAME", 		TYPE_FILENAME, 			0, 				null) );
			tb.addColumn( new MetaColumn("UDATE", 		TYPE_TIMESTAMPLG, 		0, 				null) );
			tb.addColumn( new MetaColumn("DATA", 		TYPE_STRING, 			0, 				null) );
			
			// SQL Server needs an extra single-column, unique, auto-increment key on the full-text
			// table, because the composite DOCID and NAME primary key cannot serve that purpose
			// there.
			if(driver instanceof SqlServerDriver) {
				// Unique key column for SQL Server
				tb.addColumn( new MetaColumn("FTPK", 		TYPE_AUTOINC1, 			0, 				null) );
				tb.addIndex(new MetaIndex("FT_KEY_INDEX", new String[] {"FTPK"}, true));
			}
			
			tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "NAME"}));
			tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
			// The full-text index targets the lowercase name "data", while the column is declared
			// as "DATA"; this relies on the database resolving the name without case sensitivity.
			tb.addFullTextIndex( new MetaFullTextIndex("$FT", "data") );
			tb.addIndex(new MetaIndex("$I1", new String[] {"UDATE"}, false));
		}

		return tb;
	}
	
	/**
	 * This method creates the binary MetaTable, with the BINKEY and DATA columns.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable binary table
	 */
	public MetaTable createBinaryTable(MetaDatabase db) {
		// No foreign keys point here, so BIN rows are not removed when an attachment is deleted.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "BIN"));
		tb.addColumn( new MetaColumn("BINKEY", 		TYPE_BINARYKEY, 		0, 				null) );
		tb.addColumn( new MetaColumn("DATA", 		TYPE_BLOB, 				0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"BINKEY"}));
		return tb;
	}
	
	/**
	 * This method creates the replicator MetaTable, keyed by TYPE, REMOTE, PROFILE and INSTID.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable replicator table
	 */
	public MetaTable createReplicatorTable(MetaDatabase db) {
		// This table has no foreign keys. It keeps one LASTREP value per replication type, remote,
		// profile and instance.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "REP"));
		tb.addColumn( new MetaColumn("TYPE", 		TYPE_DSGNTYPE, 			0, 				null) );
		tb.addColumn( new MetaColumn("REMOTE", 		TYPE_URL, 				0, 				null) );
		tb.addColumn( new MetaColumn("PROFILE",		TYPE_FILENAME, 			0, 				null) );
		tb.addColumn( new MetaColumn("INSTID", 		TYPE_INSTID, 			0, 				null) );
		tb.addColumn( new MetaColumn("LASTREP",		TYPE_TIMESTAMPLG,		0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"TYPE", "REMOTE", "PROFILE", "INSTID"}));
		return tb;
	}
	
	/**
	 * This method creates the tag MetaTable, keyed by DOCID and TAG.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable containing the TAG table.
	 */
	public MetaTable createTagTable(MetaDatabase db) {
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "TAG"));
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("TAG", 		TYPE_FIELDNAME, 		0, 				null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "TAG"}));
		// This is the reverse of the primary key order, so documents can be looked up by tag.
		tb.addIndex(new MetaIndex("$I1", new String[] {"TAG","DOCID"}, false));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		return tb;
	}
	
	/**
	 * This method creates the user MetaTable, keyed by DOCID and USRNAME.
	 * 
	 * @param db The MetaDatabase
	 * @return The newly created MetaTable user table
	 */
	public MetaTable createUserTable(MetaDatabase db) {
		// Each row holds one user's state on one document; the READ, RATE and SHARE pairs are
		// nullable until they are used.
		MetaTable tb = new MetaTable(schema, tableName(databaseName, "USR"));
		tb.addColumn( new MetaColumn("DOCID", 		TYPE_AUTOINCREF, 		0, 				null) );
		tb.addColumn( new MetaColumn("REPID", 		TYPE_UNID, 				0, 				null) );
		tb.addColumn( new MetaColumn("USRNAME", 	TYPE_USER, 				0, 				null) );
		tb.addColumn( new MetaColumn("UDATE", 		TYPE_TIMESTAMPLG, 		0, 				null) );
		tb.addColumn( new MetaColumn("MDATE", 		TYPE_TIMESTAMPLG, 		0, 				null) );
		tb.addColumn( new MetaColumn("READTS", 		TYPE_TIMESTAMPLG,  		1,	null) );
		tb.addColumn( new MetaColumn("READF", 		TYPE_SHORT, 			1, 	null) );
		tb.addColumn( new MetaColumn("RATETS", 		TYPE_TIMESTAMPLG, 		1,	null) );
		tb.addColumn( new MetaColumn("RATEF", 		TYPE_SHORT, 			1, 	null) );
		tb.addColumn( new MetaColumn("SHARETS", 	TYPE_TIMESTAMPLG, 		1,	null) );
		tb.addColumn( new MetaColumn("SHAREF", 		TYPE_SHORT, 			1, 	null) );
		tb.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "USRNAME"}));
		tb.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, fullTableName(databaseName,"DOC"), 0, 3, 7));
		tb.addIndex(new MetaIndex("$I1", new String[] {"MDATE"}, false));
		return tb;
	}

}
