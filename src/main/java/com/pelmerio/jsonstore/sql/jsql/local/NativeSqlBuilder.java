/*
 * Builds native SQL that starts with a WITH clause defining each registered alias as a selection
 * from its database's document table, then appends the caller's query unchanged. Each alias is
 * narrowed by store id when a store is given, by instance id unless skipInstances was called, and
 * by the database's reader security condition unless skipSecurity was called or the database has
 * no document reader security. The factory methods fix the default database and store that
 * addTable(alias) uses; addDatabaseTable and addStoreTable name them for each alias instead.
 */
package com.pelmerio.jsonstore.sql.jsql.local;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.local.LocalStore;
import com.pelmerio.jsonstore.sql.ISqlSession;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.security.SqlQuerySecurity;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to build a native query with table aliases.
 *
 */
public class NativeSqlBuilder {

    /**
     * One alias with its database and optional store; a null store makes the alias cover the whole
     * document table of the database, narrowed only by instance and security.
     */
    public static class TableEntry {
    	private LocalDatabase database; 
    	private LocalStore store; 
    	private String alias;
    	public TableEntry(LocalDatabase database, LocalStore store, String alias) {
			this.database = database;
			this.store = store;
			this.alias = alias;
		}
		public LocalDatabase getDatabase() {
			return database;
		}
		public LocalStore getStore() {
			return store;
		}
		public String getAlias() {
			return alias;
		}
    }
    
    private LocalDatabase database;
    private LocalStore store;
    private List<TableEntry> tables = new ArrayList<TableEntry>();
    private boolean skipInstances;
    private boolean skipSecurity;
    
    /**
     * Leaves the default database and store null, so addTable(alias) on this builder registers
     * entries without a database.
     */
    public static NativeSqlBuilder withSession(Session session) {
    	return new NativeSqlBuilder((ISqlSession)session);
    }
    public static NativeSqlBuilder withDatabase(Database database) throws JsonException {
    	return new NativeSqlBuilder((LocalDatabase)database);
    }
    public static NativeSqlBuilder withStore(Store store) throws JsonException {
    	return new NativeSqlBuilder((LocalStore)store);
    }

    /**
     * The session argument is not kept; the database and store constructors chain through this
     * one.
     */
    protected NativeSqlBuilder(ISqlSession session) {
    }
    
    protected NativeSqlBuilder(LocalDatabase database) throws JsonException {
    	this((ISqlSession)database.getSession());
    	this.database = database;
    }

    /**
     * Sets the default database from the store's own database first, then the store itself.
     */
    protected NativeSqlBuilder(LocalStore store) throws JsonException {
    	this(store.getDatabase());
    	this.store = store;
    }
    
    public NativeSqlBuilder skipInstances() {
    	this.skipInstances = true;
    	return this;
    }

    public NativeSqlBuilder skipSecurity() {
    	this.skipSecurity = true;
    	return this;
    }
    
    public NativeSqlBuilder addTable(String alias) throws JsonException {
    	addTable(database,store,alias);
    	return this;
    }
    
    public NativeSqlBuilder addDatabaseTable(Database database, String alias) throws JsonException {
    	addTable((LocalDatabase)database,null,alias);
    	return this;
    }

    public NativeSqlBuilder addStoreTable(Store store, String alias) throws JsonException {
    	addTable((LocalDatabase)store.getDatabase(),(LocalStore)store,alias);
    	return this;
    }

    /**
     * Entries keep call order, which is the order of the aliases in the WITH clause; aliases are
     * not checked for duplicates.
     */
    protected String addTable(LocalDatabase database, LocalStore store, String alias) throws JsonException {
    	TableEntry e = new TableEntry(database, store, alias);
    	tables.add(e);
    	return alias;
    }
    
    /**
     * With no tables the query is returned unchanged. For alias d on a store the output is WITH d
     * AS (SELECT * FROM the document table WHERE STOREID='store id' AND INSTID='instance id'), a
     * newline, then the query; each further alias follows the newline after a comma and a space.
     */
    public String build(String query) throws JsonException {
    	StringBuilder b = new StringBuilder();
    	boolean with = false;
    	for(TableEntry e: tables) {
    		if(with) {
    			b.append(", ");
    		} else {
    			b.append("WITH ");
    			with = true;
    		}
    		b.append(e.getAlias());
    		b.append(" AS (SELECT * FROM ");
    		b.append(SqlUtils.getDocumentTableName(e.getDatabase()));
    		
    		// Records whether WHERE was already written, so the security condition is joined with
    		// AND or opens the WHERE itself; with skipInstances and no store, no WHERE is written
    		// before it.
    		boolean asWhere = false;
    		if(e.getStore()!=null) {
    			asWhere = true;
    			b.append(" WHERE ");
    			b.append("STOREID");
    			b.append("='");
    			b.append(e.getStore().getId());
    			b.append("'");
    			if(skipInstances==false) {
    				b.append(" AND ");
    				b.append("INSTID");
    				b.append("='");
    				b.append(e.getDatabase().getInstance().getId());
    				b.append("'");
    			}
    		} else if(skipInstances==false) {
    			asWhere = true;
    			b.append(" WHERE ");
    			b.append("INSTID");
    			b.append("='");
    			b.append(e.getDatabase().getInstance().getId());
    			b.append("'");
    		}

    		// An empty security condition adds nothing to the alias.
    		if(skipSecurity==false && e.getDatabase().hasDocumentReaderSecurity()) {
    			String store = e.getStore()!=null ? e.getStore().getId() : null;
    			String cond = SqlQuerySecurity.sqlAccessCondition(e.getDatabase(), store, SqlUtils.getDocumentTableName(e.getDatabase()));
    			if(StringUtil.isNotEmpty(cond)) {
    				if(asWhere) {
    					b.append(" AND ");
    				} else {
    					b.append(" WHERE ");
    				}
	    			b.append(cond);
    			}
    		}
    		
    		b.append(")\n");
    	}
    	b.append(query);
    	return b.toString();
    }
}
