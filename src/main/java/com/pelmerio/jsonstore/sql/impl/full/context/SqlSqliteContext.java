package com.pelmerio.jsonstore.sql.impl.full.context;

import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.Version;
import com.pelmerio.jsonstore.sql.impl.full.DatabaseImpl;
import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.sqlite.SQLite;
import com.pelmerio.rdbc.sqlite.SQLiteHelpers;
import com.pelmerio.rdbc.sqlite.SqliteConnection;
import com.pelmerio.sql.ddl.DDLGenerator;
import com.pelmerio.sql.ddl.DDLOptions;
import com.pelmerio.sql.ddl.MetaDatabase;
import com.pelmerio.sql.drivers.DBDriver;
import com.pelmerio.sql.drivers.sqlite.SQLiteDriver;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * SQL Context using a local sqlite file
 */
public class SqlSqliteContext extends SqlContextImpl {

	private String 				file;
	private String 				encryptionKey;
	private SQLiteDriver		driver;
	private boolean 			init;

    public SqlSqliteContext(String file) {
    	this(file, null, null);
    }
    public SqlSqliteContext(String file, String encryptionKey) {
    	this(file, encryptionKey, null);
    }
    public SqlSqliteContext(String file, String encryptionKey, Version version) {
        // Forward slashes become the platform separator, so "data/store.db" turns into
        // "data\store.db" on Windows; the converted path is also what getConnectionId returns.
        this.file = StringUtil.replace(file, "/", System.getProperty("file.separator")); //$NON-NLS-1$ //$NON-NLS-2$
        this.encryptionKey = encryptionKey;
    	// Without an explicit version, the driver targets whatever version the SQLite library
    	// reports at construction time.
    	if(version==null) {
    		version = SQLite.get().findCurrentVersion();
    	}
        this.driver = new SQLiteDriver(version);
    }

	@Override
    public boolean isEmitDDL() {
    	return true;
    }

	@Override
    public String getConnectionId() {
    	return file;
    }

	@Override
    public DBDriver getDbDriver() {
    	return driver;
    }

	@Override
    public String getSchema() {
    	return "";
    }

    public String getFile() {
    	return file;
    }

    public String getEncryptionKey() {
    	return encryptionKey;
    }
    
    public boolean isFileExists() {
    	File f = new File(file);
    	return f.exists();
    }

    public boolean isFileEncrypted() {
    	File f = new File(file);
    	return SQLite.isFileEncrypted(f);
    }
    
    
	@Override
    public void close() {
    }
    
	@Override
    public SqliteConnection createConnection() throws RdbcException {
    	// Ownership of the handle passes to the returned SqliteConnection, and this context keeps
    	// no reference to it.
    	long hDb = openDatabase();
		return new SqliteConnection(hDb);
    }
    
    protected long openDatabase() throws RdbcException {
        try {
        	// Make sure that the directory exists, only before the first initialization
        	if(!init) {
	        	File f = new File(file);
	        	if(!f.exists()) {
		        	File parent = f.getParentFile();
		        	// getParentFile is null for a bare name such as "store.db", which resolves in
		        	// the working directory and needs no folder.
		        	if(parent!=null && !parent.exists()) {
		        		parent.mkdirs();
		        	}
	        	}
        	}
        	// Create the connection
        	long hDb;
        	// Locking on the shared SQLite singleton serializes open and setup across every
        	// context in the process. It also keeps the init check-and-set in initConnection from
        	// running twice at once.
        	synchronized(SQLite.get()) { // Synchronized to initialize the connection
	        	hDb = SQLite.get().open(file);
	        	try {
	        		initConnection(hDb);
	        	} catch(RdbcException ex) {
	        		try {
	        			SQLite.get().close(hDb);
	        		} catch(SQLException closeEx) {
	        			// Keep the original error
	        		}
	        		throw ex;
	        	}
        	}
        	return hDb;
        } catch(SQLException ex) {
        	if(SQLite.isDatabaseLocked(ex)) {
        		throw SQLite.createDatabaseLockedException(ex);
        	}
        	throw new RdbcException(ex);
        }
    }
    protected void closeDatabase(long hDb) throws RdbcException {
    	try {
    		SQLite.get().close(hDb);
    	} catch(SQLException ex) {
        	throw new RdbcException(ex);
        }
    }
    protected void initConnection(long hDb) throws RdbcException {
    	try {
    		SQLite sqlite = SQLite.get();
	        if(sqlite.hasEncryptionCapability() && StringUtil.isNotEmpty(encryptionKey)) {
	        	sqlite.key(hDb,encryptionKey);
	        }
	        if(!init) {
		        // Journal mode is stored in the database file, so it is set only once. Foreign
		        // keys and case-sensitive LIKE are per-connection settings and are applied on
		        // every open.
		        sqlite.emit(hDb,"PRAGMA journal_mode=WAL"); //$NON-NLS-1$
		        init=true;
	        }
	        sqlite.emit(hDb,"PRAGMA foreign_keys = ON"); //$NON-NLS-1$
	        sqlite.emit(hDb,"PRAGMA case_sensitive_like=ON"); //$NON-NLS-1$
	        
	        // A locked database is retried for 100 milliseconds before the lock error surfaces.
	        SQLite.get().busyTimeout(hDb,100);
        } catch(SQLException ex) {
        	if(SQLite.isDatabaseLocked(ex)) {
        		throw SQLite.createDatabaseLockedException(ex);
        	}
        	throw new RdbcException(ex);
        }
    }
    
    
	@Override
    public boolean isTableAvailable(String tableName) throws RdbcException {
    	// Metadata calls open a short-lived, fully initialized handle and close it in finally,
    	// even when the helper throws.
    	long hDb = openDatabase();
		try {
			return SQLiteHelpers.isTableAvailable(hDb, tableName);
    	} finally {
    		closeDatabase(hDb);
    	}
    }

	@Override
    public List<String> listTables(String tablePattern) throws RdbcException {
    	long hDb = openDatabase();
		try {
			return SQLiteHelpers.listTables(hDb, tablePattern);
    	} finally {
    		closeDatabase(hDb);
    	}
    }
    
	@Override
    public List<String> listViews(String viewsPattern) throws RdbcException {
    	long hDb = openDatabase();
		try {
    		return SQLiteHelpers.listViews(hDb, viewsPattern);
    	} finally {
    		closeDatabase(hDb);
    	}
    }
    
	@Override
    public void deleteTables(List<String> tables) throws RdbcException {
    	long hDb = openDatabase();
		try {
    		SQLiteHelpers.deleteTables(hDb, tables);
    	} finally {
    		closeDatabase(hDb);
    	}
    }
    
	@Override
    public void deleteViews(List<String> views) throws RdbcException {
    	long hDb = openDatabase();
		try {
    		SQLiteHelpers.deleteViews(hDb, views);
    	} finally {
    		closeDatabase(hDb);
    	}
    }

	@Override
	public void deploy(MetaDatabase database, DDLOptions options) throws RdbcException {
		emitDdl(generateDDL(database, options));
	}
	
	@Override
	public void emitDdl(List<String> ddl) throws RdbcException {
    	// The statements then run in list order on one handle, and execution stops at the first
    	// one that fails.
    	checkEmitDDL();
    	try {
    		long hDb = openDatabase();
    		try {
	    		for(int i=0; i<ddl.size(); i++) {
	    			String sql = ddl.get(i);
	    			SQLite.get().emit(hDb,sql);
	    		}
    		} finally {
    			// The handle is closed directly through SQLite, so a close error stays a
    			// SQLException and goes through the same lock-aware translation below.
    			SQLite.get().close(hDb);
    		}
    	} catch(SQLException ex) {
        	if(SQLite.isDatabaseLocked(ex)) {
        		throw SQLite.createDatabaseLockedException(ex);
        	}
        	throw new RdbcException(ex);
    	}
    }
	
	@Override
	public List<String> generateDDL(MetaDatabase database, DDLOptions options) throws RdbcException {
		try {
			// The generator comes from the driver built for the chosen SQLite version, and no
			// database handle is opened here.
			DDLGenerator gen = driver.getDDLGenerator(options);
			return gen.generateDDL(database);
		} catch(SQLException ex) {
        	if(SQLite.isDatabaseLocked(ex)) {
        		throw SQLite.createDatabaseLockedException(ex);
        	}
        	throw new RdbcException(ex);
		}
	}

	@Override
	public void updateFTSIndex(DatabaseImpl dbImpl, boolean async) throws RdbcException {
		// Nothing to do here
	}
}
