/*
 * Turns JSQL source text into SQL text for one database type. The factory picks a driver-specific
 * subclass, generate parses the source into a statement tree, and the tree nodes call back into
 * the matching _generate overload here, which appends SQL to a JSqlBuilder and recurses into child
 * nodes. Store references met in FROM are replaced by aliases TB1, TB2 and so on. These aliases
 * are recorded in a stack of TableEntries scopes that a top-level select pushes before its body
 * and pops afterwards. When a scope is popped, each recorded store becomes a common table
 * expression that selects its rows from the database's document table, written ahead of any user
 * WITH items and the select body. The scope stack, the alias counter and the set of user WITH
 * names are instance state shared across one generation, so tableName only works between a push
 * and its pop.
 */
package com.pelmerio.jsonstore.sql.jsql.generator;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.jsonpath.JsonPath;
import com.pelmerio.commons.json.jsonpath.JsonPathFactory;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.local.LocalDatabase;
import com.pelmerio.jsonstore.local.LocalStore;
import com.pelmerio.jsonstore.sql.ISqlSession;
import com.pelmerio.jsonstore.sql.SqlJsonDriver;
import com.pelmerio.jsonstore.sql.SqlUtils;
import com.pelmerio.jsonstore.sql.jsql.JsqlException;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.DB2Generator;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.MariaDBGenerator;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.MySQLGenerator;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.OracleGenerator;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.PostgresqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.SqlServerGenerator;
import com.pelmerio.jsonstore.sql.jsql.generator.driver.SqliteGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;
import com.pelmerio.jsonstore.sql.jsql.node.ASTStatement;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTAllComparison;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTAnyComparison;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTBetween;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTBinary;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTCase;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTCaseWhenExpression;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTCast;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTCastFunction;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTColumnField;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTColumnName;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTColumnPath;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExists;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTFunction;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTIn;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTIsNull;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTLiteral;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTMultiExpressionList;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTNamedParameter;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTUnary;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTWhenClause;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTAllColumns;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTAllTableColumns;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTExcept;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTExpressionListItem;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTFunctionItem;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTIntersect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTJoin;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTLateralSubSelect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTOrderByElement;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTPlainSelect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelectBody;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelectExpressionItem;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelectItem;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSetOperation;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSetOperationList;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSubJoin;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSubSelect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTTable;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTTableFunction;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTUnion;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTWithItem;
import com.pelmerio.jsonstore.sql.jsql.parser.JSqlParser;
import com.pelmerio.jsonstore.sql.jsql.parser.ParseException;
import com.pelmerio.jsonstore.sql.jsql.parser.TokenMgrError;
import com.pelmerio.jsonstore.sql.security.SqlQuerySecurity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses can override any _generate overload or the toSqlFunction hook to adapt the written
 * SQL to their database.
 */
public abstract class JSqlGenerator {
	/**
	 * Chooses the subclass from the driver's database type, passing the same session, driver and
	 * default database to whichever is built; any other type raises JsonDBException naming the
	 * type.
	 */
	public static JSqlGenerator create(ISqlSession session, SqlJsonDriver driver, String defaultDatabase) throws JsonException {
		switch(driver.getDatabaseType()) {
		case DB2:
			return new DB2Generator(session, driver, defaultDatabase);
		case POSTGRESQL:
			return new PostgresqlGenerator(session, driver, defaultDatabase);
		case SQLITE:
			return new SqliteGenerator(session, driver, defaultDatabase);
		case MYSQL:
			return new MySQLGenerator(session, driver, defaultDatabase);
		case MARIADB:
			return new MariaDBGenerator(session, driver, defaultDatabase);
		case ORACLE:
			return new OracleGenerator(session, driver, defaultDatabase);
		case SQLSERVER:
			return new SqlServerGenerator(session, driver, defaultDatabase);
		default:
			throw new JsonDBException(null,"Database {0} is not supported by JSQL",driver.getDatabaseType());
		}
	}
	
    /**
     * One store reference seen in FROM: the resolved database, the store (or null when no store
     * name was given), and the TBn alias that stands for it in the generated SQL.
     */
    public static class TableEntry {
        private LocalDatabase database;
        private LocalStore store;
        private String alias;
        public TableEntry(LocalDatabase database, LocalStore store, String alias) {
            super();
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
    /**
     * One naming scope of store references, keyed by "database|store"; parent links to the
     * enclosing scope, so lookups see outer registrations while new entries land only in this
     * scope's own map.
     */
    public static class TableEntries {
        private TableEntries parent;
        private Map<String,TableEntry> tables = new HashMap<String, TableEntry>();
        public TableEntries(TableEntries parent) {
            this.parent = parent;
        }
        public Map<String,TableEntry> getTables() {
            return tables;
        }
        /**
         * Walks from this scope outward and returns the first entry for the key, or null when no
         * scope in the chain holds it; an inner scope therefore reuses an alias that an outer
         * scope already assigned.
         */
        public TableEntry get(String key) {
            TableEntries list = this;
            while(list!=null) {
                TableEntry entry = list.tables.get(key);
                if(entry!=null) {
                    return entry;
                }
                list = list.parent;
            }
            return null;
        }
    }
    
	// Query info
	private ISqlSession session;
	/**
	 * Supplies the database-specific JSON expressions used when writing column paths.
	 */
	private SqlJsonDriver driver;
	private String defaultDatabase;
    /**
     * Innermost open scope; null until pushTableEntries runs, and set back to the parent by each
     * popEntries.
     */
    private TableEntries entries;
    /**
     * Last alias number handed out; it only grows on this instance, so aliases stay distinct
     * across scopes and across generate calls on the same generator.
     */
    private int count;
    // Names of the user WITH items, read in FROM as they are rather than as stores
    private Set<String> withNames = new HashSet<String>();

	/**
	 * Only stores the three values; no table scope is open until a select pushes one.
	 */
	protected JSqlGenerator(ISqlSession session, SqlJsonDriver driver, String defaultDatabase) {
		this.session=session;
		this.driver=driver;
		this.defaultDatabase=defaultDatabase;
	}
	
	public ISqlSession getSession() {
		return session;
	}
	
	public SqlJsonDriver getDriver() throws JsonException {
		return driver;
	}
	
	public String getDefaultDatabase() {
		return defaultDatabase;
	}
	
    /**
     * Opens a new scope whose parent is the current one; each push must be matched by a
     * popEntries.
     */
    public void pushTableEntries() {
        entries = new TableEntries(entries);
    }

    /**
     * Closes the current scope and hands it back so the caller can write its entries as CTEs;
     * calling it with no open scope fails on the null entries field.
     */
    public TableEntries popEntries() {
        TableEntries res = entries;
        entries = entries.parent;
        return res;
    }
	
    /**
     * Resolves a store reference to its alias, falling back to the default database when none is
     * named and failing when neither is set. Example: database empty, default "crm", store
     * "orders" gives key "crm|orders"; the first call registers TB1 in the current scope, and
     * later calls from that scope or any nested one return TB1 again.
     */
    public String tableName(String database, String store) throws JsonException {
    	if(StringUtil.isEmpty(database)) {
    		String defDb = getDefaultDatabase();
    		if(StringUtil.isEmpty(defDb)) {
    			throw new JsqlException(null, "Missing database reference for store {0}", store);
    		}
    		database = defDb;
    	}
    	
        // Checks if we've already seen this one
        String key = database + "|" + store;
        // Requires an open scope, since entries is dereferenced here.
        TableEntry entry = entries.get(key);
        if(entry!=null) {
            return entry.getAlias();
        }

        // The session resolves the database by name; an empty store name leaves localStore null,
        // which makes the CTE filter only on the instance id rather than on one store.
        LocalDatabase localDb = session.getDatabase(database);
        LocalStore localStore = null;
        if(StringUtil.isNotEmpty(store)) {
            localStore = localDb.getStore(store);
        }
        
        // Incrementing before use makes the first alias TB1.
        String alias = "TB" + (++count);
        entry = new TableEntry(localDb, localStore, alias);
        // Registered in the innermost scope only, so its CTE is written when that scope is popped.
        entries.tables.put(key, entry);
        return alias;
    }


    // *******************************************************************************
    // * Generation
    // *******************************************************************************

	public String generate(String source) throws JsonException {
		// Empty source yields an empty string without parsing. Otherwise the statement writes
		// itself into a fresh builder, and lexer and parser failures are both rethrown as
		// JsqlException carrying the source text.
		if(StringUtil.isNotEmpty(source)) {
			try {
				JSqlParser parser = new JSqlParser(source);
				ASTStatement statement = parser.statement();
				JSqlBuilder builder = new JSqlBuilder();
				// The statement node drives generation by calling back into the overloads below.
				statement._generate(this, builder);
				String sql = builder.getBuilder().toString();
				return sql;
			} catch(TokenMgrError e) {
				throw new JsqlException(e, "Error while parsing the SQL source\n{0}",source);
			} catch(ParseException e) {
				throw new JsqlException(e, "Error while parsing the SQL source\n{0}",source);
			}
		}
		return "";
	}

    // *******************************************************************************
    // * AST Generation methods
    // *******************************************************************************
	public void _generate(JSqlBuilder builder, ASTAllComparison node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTAnyComparison node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	/**
	 * Writes for example x NOT BETWEEN 1 AND 5; no parentheses are added here, so operands rely on
	 * their own generation for grouping.
	 */
	public void _generate(JSqlBuilder builder, ASTBetween node) throws JsonException {
		node.exp1._generate(this, builder);
		if(node.not) {
    		builder.append(" NOT");
    	}
		builder.append(" BETWEEN ");
		node.exp2._generate(this, builder);
		builder.append(" AND ");
		node.exp3._generate(this, builder);
	}	
	/**
	 * Every binary expression is wrapped in its own parentheses, so the grouping of the parsed
	 * tree is kept exactly whatever the target's precedence rules. Example: a=1 AND b=2, parsed as
	 * AND over two EQ nodes, becomes ((a=1) AND (b=2)). Word operators carry surrounding spaces;
	 * symbol operators are written without them.
	 */
	public void _generate(JSqlBuilder builder, ASTBinary node) throws JsonException {
		builder.append('(');
		node.left._generate(this, builder);
		switch(node.op) {
		case OR: builder.append(" OR "); break;
		case AND: builder.append(" AND "); break;
		case EQ: builder.append("="); break;
		case NE: builder.append("<>"); //$NON-NLS-1$
			break;
		case LT: builder.append("<"); break; //$NON-NLS-1$
		case LE: builder.append("<="); break; //$NON-NLS-1$
		case GT: builder.append(">"); break; //$NON-NLS-1$
		case GE: builder.append(">="); break; //$NON-NLS-1$
		case LIKE: builder.append(" LIKE "); break; //$NON-NLS-1$
		case CONCAT: builder.append("||"); break; //$NON-NLS-1$
		case BINOR: builder.append("|"); break; //$NON-NLS-1$
		case BINAND: builder.append("&"); break; //$NON-NLS-1$
		case BINXOR: builder.append("^"); break; //$NON-NLS-1$
		case ADD: builder.append("+"); break; //$NON-NLS-1$
		case SUB: builder.append("-"); break; //$NON-NLS-1$
		case MUL: builder.append("*"); break; //$NON-NLS-1$
		case DIV: builder.append("/"); break; //$NON-NLS-1$
		case MOD: builder.append("%"); break; //$NON-NLS-1$
		}
		node.right._generate(this, builder);
		builder.append(')');
	}	
	public void _generate(JSqlBuilder builder, ASTCase node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTCaseWhenExpression node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTCast node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTCastFunction node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTColumnField node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	/**
	 * Maps the underscore pseudo-fields to fixed document-table columns and passes any other name
	 * through unchanged; the table qualifier is copied as given. Example: t._id becomes t.DOCID,
	 * while t.name stays t.name.
	 */
	public void _generate(JSqlBuilder builder, ASTColumnName node) throws JsonException {
		if(node.table!=null) {
    		builder.append(node.table);
    		builder.append('.');
    	}
		String name = node.name;
		// Matching uses equals, so it is exact and case-sensitive; _ID is not mapped and is
		// written as is.
		if(name.equals("_id"))
    		builder.append("DOCID");
    	else if(name.equals("_unid"))
    		builder.append("UNID");
    	else if(name.equals("_store"))
    		builder.append("STOREID");
    	else if(name.equals("_pstore"))
    		builder.append("PSTOREID");
    	else if(name.equals("_parent"))
    		builder.append("PARENT");
    	else if(name.equals("_cdate"))
    		builder.append("CDATETS");
    	else if(name.equals("_cuser"))
    		builder.append("CUSER");
    	else if(name.equals("_mdate"))
    		builder.append("MDATETS");
    	else if(name.equals("_muser"))
    		builder.append("MUSER");
    	else if(name.equals("_udate"))
    		builder.append("UDATE");
    	else
    		builder.append(name);
	}	
	/**
	 * Reads a value out of the JSON column: with a table qualifier t the column is t.JSON,
	 * otherwise plain JSON. The root path $ yields the whole document as text through the driver;
	 * any other path is parsed and handed to the driver together with a value-type code.
	 */
	public void _generate(JSqlBuilder builder, ASTColumnPath node) throws JsonException {
		String jsonField = StringUtil.isNotEmpty(node.table) ? node.table+"."+"JSON" : "JSON";
		if(StringUtil.equals(node.path, "$")) {
			String jsonText = getDriver().convertJsonToText(jsonField);
			builder.append(jsonText);
		} else {
			String type = node.type;
			// Value type code passed to the driver when extracting the JSON value
    		int valueType = 0;
    		// No type leaves the code at 0, the same as "string"; number, int and long share one
    		// code, json and object share another, and an unknown type name is rejected before the
    		// path is parsed.
    		if(StringUtil.isNotEmpty(type)) {
    			if(type.equals("string")) {
    				valueType = 0;
    			} else if(type.equals("json") || type.equals("object")) {
    				valueType = 5;
    			} else if(type.equals("array")) {
    				valueType = 6;
    			} else if(type.equals("number")) {
    				valueType = 1;
    			} else if(type.equals("int")) {
	    			valueType = 1;
    			} else if(type.equals("long")) {
	    			valueType = 1;
    			} else if(type.equals("boolean")) {
    				valueType = 2;
    			} else if(type.equals("date")) {
	    			valueType = 3;
    			} else {
    				throw new JsqlException(null, "Invalid JSON type {0}", type);
    			}
    		}
			// Only errors from parsing the path or from the driver's extraction are reported as an
			// invalid path; the type check above fails with its own message.
			try {
    			JsonPath jp = JsonPathFactory.get(node.path);
    			String value = getDriver().extractJsonValue(jsonField, jp, valueType);
    			builder.append(value);
			} catch(JsonException ex) {
				throw new JsqlException(ex, "Invalid JSON path {0}",node.path);
			}
		}
	}	
	/**
	 * Writes for example " NOT EXISTS (SELECT ...)"; the leading space lets it follow whatever
	 * text precedes it.
	 */
	public void _generate(JSqlBuilder builder, ASTExists node) throws JsonException {
		if(node.not) {
    		builder.append(" NOT");
    	}
		// The sub-select writes its own parentheses
		builder.append(" EXISTS ");
		node.right._generate(this, builder);
	}	
	/**
	 * The name goes through toSqlFunction first. Example: count with DISTINCT over x and y becomes
	 * COUNT(DISTINCT x,y) by default; with no parameter list and no * the call is written with
	 * empty parentheses.
	 */
	public void _generate(JSqlBuilder builder, ASTFunction node) throws JsonException {
		String sqlFunction = toSqlFunction(node.funcName);
		
		builder.append(sqlFunction);
		builder.append("(");
		if(node.distinctParameters) {
			builder.append("DISTINCT ");
		}
		if(node.allParameters) {
			builder.append("*");
		} else if(node.parameters!=null) {
			// Parameters are joined by a bare comma, unlike select items, which use ", ".
			for(int i=0; i<node.parameters.expressions.size(); i++) {
				ASTExpression expression = node.parameters.expressions.get(i);
				if(i>0) builder.append(',');
				expression._generate(this, builder);
			}
		}
		builder.append(")");
	}	
	
	/**
	 * Hook for subclasses that rename functions for their database; the default only upper-cases
	 * using the JVM default locale, so lower becomes LOWER.
	 */
	protected String toSqlFunction(String functionName) {
		// By default, we leave as is in Upper Case
		return functionName.toUpperCase();
	}
	
	
	
	/**
	 * Only a single left expression is translated; a left list is rejected before anything is
	 * written.
	 */
	public void _generate(JSqlBuilder builder, ASTIn node) throws JsonException {
		if(node.leftList!=null)
				throw new JsqlException(null, "Left list not supported in SQL conversion");//$NON-NLS-1$

		node.leftExpression._generate(this, builder);
		if(node.not) {
    		builder.append(" NOT");
    	}
		// A sub-select writes its own parentheses
		boolean sub = node.rightList instanceof ASTSubSelect;
		builder.append(sub ? " IN " : " IN (");
		((ASTNode)node.rightList)._generate(this, builder);
		if(!sub) builder.append(")");
	}	
	public void _generate(JSqlBuilder builder, ASTIsNull node) throws JsonException {
		node.left._generate(this, builder);
		builder.append(" IS");
		if(node.not) {
    		builder.append(" NOT");
    	}
		builder.append(" NULL");
	}	
	/**
	 * String values are written exactly as held, with no quoting added here; integer and decimal
	 * values use their toString form.
	 */
	public void _generate(JSqlBuilder builder, ASTLiteral node) throws JsonException {
		switch(node.type) {
		case NULL:
			builder.append("NULL");
			break;
		case STRING: 
			builder.append(node.value);
			break;
		case INTEGER: builder.append(node.value.toString()); break;
		case DECIMAL: builder.append(node.value.toString()); break;
		}
	}	
	public void _generate(JSqlBuilder builder, ASTMultiExpressionList node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	/**
	 * Named parameters pass through in :name form.
	 */
	public void _generate(JSqlBuilder builder, ASTNamedParameter node) throws JsonException {
		builder.append(':');
		builder.append(node.name);
	}	
	/**
	 * NOT is followed by a space; unary minus is written directly before its operand with no
	 * parentheses, so -(a+b) keeps its grouping only because the binary node brings its own.
	 */
	public void _generate(JSqlBuilder builder, ASTUnary node) throws JsonException {
		switch(node.op) {
		case NOT: 
			builder.append("NOT ");
			node.exp._generate(this, builder);
			break;
		case MINUS:
			builder.append("-");
			 node.exp._generate(this, builder);
		break;
		}		
	}	
	public void _generate(JSqlBuilder builder, ASTWhenClause node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTAllColumns node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	public void _generate(JSqlBuilder builder, ASTAllTableColumns node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}
	public void _generate(JSqlBuilder builder, ASTExpressionListItem node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}		
	public void _generate(JSqlBuilder builder, ASTFunctionItem node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	/**
	 * A SIMPLE join is the comma form "FROM a, b" and never takes ON. Every other type writes its
	 * keyword, the right item, then ON when a condition is present. Each branch starts with its
	 * own separator because joins are appended right after the FROM item.
	 */
	public void _generate(JSqlBuilder builder, ASTJoin node) throws JsonException {
		if(node.type==ASTJoin.Type.SIMPLE) {
			builder.append(", ");
			((ASTNode)node.right)._generate(this, builder);			
			return;
		}
		
		switch(node.type) {
		case JOIN: builder.append(" JOIN "); break;
		case INNER: builder.append(" INNER JOIN "); break;
		case LEFT: builder.append(" LEFT JOIN "); break;
		case LEFTSEMI: builder.append(" LEFT SEMI JOIN "); break;
		case LEFTOUTER: builder.append(" LEFT OUTER JOIN "); break;
		case RIGHT: builder.append(" RIGHT JOIN "); break;
		case RIGHTOUTER: builder.append(" RIGHT OUTER JOIN "); break;
		case FULL: builder.append(" FULL JOIN "); break;
		case FULLOUTER: builder.append(" FULL OUTER JOIN "); break;
		case NATURAL: builder.append(" NATURAL JOIN "); break;
		case CROSS: builder.append(" CROSS JOIN "); break;
		}
		((ASTNode)node.right)._generate(this, builder);
		if(node.on!=null) {
			builder.append(" ON ");
			node.on._generate(this, builder);
		}
	}	
	public void _generate(JSqlBuilder builder, ASTLateralSubSelect node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	/**
	 * Ascending is the default and is never written; NULLS FIRST or NULLS LAST is added only when
	 * the element sets it.
	 */
	public void _generate(JSqlBuilder builder, ASTOrderByElement node) throws JsonException {
		node.columnReference._generate(this, builder);
		if(node.order==ASTOrderByElement.Order.DESC) {
			builder.append(" DESC");
		}
		if(node.nulls==ASTOrderByElement.Nulls.FIRST) {
			builder.append(" NULLS FIRST");
		} else if(node.nulls==ASTOrderByElement.Nulls.LAST) {
			builder.append(" NULLS LAST");
		}
	}	
	/**
	 * Clauses are written in fixed SQL order: select list, FROM with its joins, WHERE, GROUP BY,
	 * HAVING, then ORDER BY, LIMIT and OFFSET through the shared helper. Table items in FROM and
	 * in joins register their stores in the open scope as they are written.
	 */
	public void _generate(JSqlBuilder builder, ASTPlainSelect node) throws JsonException {
		builder.append("SELECT ");
		if(node.distinct) {
			builder.append("DISTINCT ");
			// DISTINCT ON is only written after DISTINCT, and UNIQUE only when DISTINCT is absent,
			// so the two keywords never appear together.
			if(node.distinctOn!=null && !node.distinctOn.isEmpty()) {
				builder.append("ON (");
				for(int i=0; i<node.distinctOn.size(); i++) {
					ASTSelectItem item = node.distinctOn.get(i);
					if(i>0) builder.append(", ");
					item._generate(this, builder);
				}
				builder.append(")");
			}
		} else if(node.unique) {
			builder.append("UNIQUE ");
		}
		for(int i=0; i<node.selectItems.size(); i++) {
			ASTSelectItem item = node.selectItems.get(i);
			if(i>0) builder.append(", ");
			item._generate(this, builder);
		}
        if(node.fromItem != null) {
        	builder.append(" FROM ");
			((ASTNode)node.fromItem)._generate(this, builder);
            // Joins are only written when there is a FROM item to attach them to.
            if(node.joins != null) {
            	for(int i=0; i<node.joins.size(); i++) {
            		ASTJoin item = node.joins.get(i);
            		item._generate(this, builder);
            	}
            }
        }
        if(node.where != null) {
        	builder.append(" WHERE ");
			node.where._generate(this, builder);
        }
        if(node.groupByColumnReferences != null) {
        	builder.append(" GROUP BY ");
        	for(int i=0; i<node.groupByColumnReferences.size(); i++) {
        		ASTExpression item = node.groupByColumnReferences.get(i);
        		if(i>0) builder.append(", ");
        		item._generate(this, builder);
        	}
        }
        if(node.having != null) {
        	builder.append(" HAVING ");
        	node.having._generate(this, builder);
        }
        _generateOrderByLimit(builder, node.orderByElements, node.limit, node.offset);
	}	
	/**
	 * The ORDER BY, LIMIT and OFFSET of a plain select or of a set operation list.
	 */
	public void _generateOrderByLimit(JSqlBuilder builder, List<ASTOrderByElement> orderBy, int limit, int offset) throws JsonException {
        if(orderBy != null) {
        	builder.append(" ORDER BY ");
        	for(int i=0; i<orderBy.size(); i++) {
        		ASTOrderByElement item = orderBy.get(i);
        		if(i>0) builder.append(", ");
        		item._generate(this, builder);
        	}
        }
        // Zero or a negative value means no limit or no offset. Example: limit 10 and offset 20
        // give " LIMIT 10 OFFSET 20", while offset 0 writes only the LIMIT.
        if(limit>0) {
        	builder.append(" LIMIT ");
        	builder.append(Integer.toString(limit));
        }
        if(offset>0) {
        	builder.append(" OFFSET ");
        	builder.append(Integer.toString(offset));
        }
	}	
	/**
	 * A top-level select opens its own table scope, so the CTEs for every store it reads are
	 * written in front of it.
	 */
	public void _generate(JSqlBuilder builder, ASTSelect node) throws JsonException {
		_generate(builder, node.withItems, node.selectBody, true);
	}
	/**
	 * Generates the body and the user WITH items into separate builders first, because the set of
	 * stores they use is only known afterwards; only then are the store CTEs, the user items and
	 * the body written to the target, in that order. With generateTables false no scope is opened
	 * or closed, so tables register in the enclosing scope and their CTEs appear at the outer
	 * select.
	 */
	public void _generate(JSqlBuilder builder, List<ASTWithItem> withItems, ASTSelectBody node, boolean generateTables) throws JsonException {
		if (generateTables)
			pushTableEntries();
		// RECURSIVE is written once, right after WITH, when any user item is recursive
		boolean recursive = false;
		if (withItems!=null) {
			for(ASTWithItem w: withItems) {
				withNames.add(w.name);
				recursive |= w.recursive;
			}
		}
		JSqlBuilder b = new JSqlBuilder();
		node._generate(this, b);
		// User WITH items are generated while the scope is still open, so the tables they read
		// are registered and get their CTEs too.
		JSqlBuilder[] wb = new JSqlBuilder[withItems!=null ? withItems.size() : 0];
		for(int i=0; i<wb.length; i++) {
			wb[i] = new JSqlBuilder();
			withItems.get(i)._generate(this, wb[i]);
		}
		boolean with=false;
		if(generateTables) {
	        // Each entry becomes its TBn alias followed by AS ( SELECT * FROM the database's
	        // document table, filtered by store id and instance id and closed by ")" and a
	        // newline; the first entry opens the WITH clause and later ones are joined by ", ".
	        TableEntries entries = popEntries();
	        // HashMap iteration order means the CTEs are not necessarily written in alias order.
	        for(TableEntry e: entries.getTables().values()) {
	            if(with) {
	            	builder.append(", ");
	            } else {
	            	builder.append(recursive ? "WITH RECURSIVE " : "WITH ");
	            	with=true;
	            }
	            builder.append(e.getAlias());
	            builder.append(" AS ( SELECT * FROM ");
	            builder.append(SqlUtils.getDocumentTableName(e.getDatabase()));
	            if(e.getStore()!=null) {
	            	builder.append(" WHERE ");
	            	builder.append("STOREID");
	            	builder.append("='");
	            	// Store and instance ids are placed between single quotes as string literals.
	            	builder.append(e.getStore().getId());
	            	builder.append("'");
	            	builder.append(" AND ");
	            	builder.append("INSTID");
	            	builder.append("='");
	            	builder.append(e.getDatabase().getInstance().getId());
	            	builder.append("'");
	            } else {
	            	builder.append(" WHERE ");
	            	builder.append("INSTID");
	            	builder.append("='");
	            	builder.append(e.getDatabase().getInstance().getId());
	            	builder.append("'");
	            }
            	// With reader security the access condition is appended to the existing WHERE.
            	// Both branches above already open a WHERE, so the condition is always joined
            	// with AND.
            	if(e.getDatabase().hasDocumentReaderSecurity()) {
            		// The store id is null for an entry that is not tied to one store, and an
            		// empty condition adds nothing.
            		String store = e.getStore() != null ? e.getStore().getId() : null;
	            	String cond = SqlQuerySecurity.sqlAccessCondition(e.getDatabase(), store, SqlUtils.getDocumentTableName(e.getDatabase()));
	            	if(StringUtil.isNotEmpty(cond)) {
		            	builder.append(" AND ");
		            	builder.append(cond);
	            	}
	            }
	            builder.append(")\n");
	        }
		}
		// User WITH items come after the store CTEs so their bodies can read the TBn aliases
		// defined before them. If no store CTE was written, the first user item opens the WITH
		// clause, carrying RECURSIVE when any item asked for it.
		if (withItems!=null) {
			for(int i=0; i<withItems.size(); i++) {
				if(with) {
					builder.append(", ");
				} else {
					builder.append(recursive ? "WITH RECURSIVE " : "WITH ");
					with=true;
				}
				builder.append(wb[i].getBuilder());
			}
		}
		
		// The select body is written last, after the whole WITH clause.
		builder.append(b.getBuilder());
	}	
	/**
	 * Writes the expression, then " AS alias" when an alias is set.
	 */
	public void _generate(JSqlBuilder builder, ASTSelectExpressionItem node) throws JsonException {
		node.expression._generate(this, builder);
		if(StringUtil.isNotEmpty(node.alias)) {
			builder.append(" AS ");
			builder.append(node.alias);
		}
	}	
	/**
	 * A store name without a database that matches a user WITH item is written as is, so it reads
	 * that CTE; anything else is swapped for its TBn alias, e.g. FROM orders o becomes FROM TB1 o.
	 * A name qualified with a database always goes through tableName, even if it matches a WITH
	 * name.
	 */
	public void _generate(JSqlBuilder builder, ASTTable node) throws JsonException {
		String tn = StringUtil.isEmpty(node.database) && withNames.contains(node.store) ? node.store : tableName(node.database,node.store);
		builder.append(tn);
		
		if(StringUtil.isNotEmpty(node.alias)) {
			builder.append(' ');
			builder.append(node.alias);
		}
	}	
	public void _generate(JSqlBuilder builder, ASTTableFunction node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}
	/**
	 * Writes the item's name, its select columns, separated by commas, then its body after AS.
	 */
	public void _generate(JSqlBuilder builder, ASTWithItem node) throws JsonException {
		builder.append(node.name);
		// The column list's parentheses appear only when columns are given, so an item without
		// them reads name AS (body).
		if(!node.selectItems.isEmpty()) builder.append("(");
		for(int i=0; i<node.selectItems.size(); i++) {
			ASTSelectItem selectItem = node.selectItems.get(i);
			if(i>0) builder.append(", ");
			selectItem._generate(this, builder);
		}
		if(!node.selectItems.isEmpty()) builder.append(")");
		builder.append(" AS (");
		node.selectBody._generate(this, builder);
		builder.append(")");
	}	
	/**
	 * Each operation is dispatched through its own node type, so the keyword before each body
	 * comes from the matching overload below.
	 */
	public void _generate(JSqlBuilder builder, ASTSetOperationList node) throws JsonException {
		for(ASTSetOperation op: node.operations) {
			op._generate(this, builder);
		}
		// The shared ORDER BY, LIMIT and OFFSET follow the operations, as in a plain select
		_generateOrderByLimit(builder, node.orderByElements, node.limit, node.offset);
	}	
	/**
	 * Writes only the body, in parentheses when the source bracketed it; the keyword overloads
	 * call this after writing their keyword.
	 */
	public void _generate(JSqlBuilder builder, ASTSetOperation node) throws JsonException {
		if(node.bracket) {
			builder.append('(');
		}
		node.selectBody._generate(this, builder);
		if(node.bracket) {
			builder.append(')');
		}
	}	
	/**
	 * Example: a bracketed UNION ALL operand gives " UNION ALL (SELECT ...)"; ALL and DISTINCT are
	 * each written when set.
	 */
	public void _generate(JSqlBuilder builder, ASTUnion node) throws JsonException {
		builder.append(" UNION ");
        if(node.all) builder.append("ALL ");
        if(node.distinct) builder.append("DISTINCT ");
        // The cast selects the ASTSetOperation overload at compile time; without it this call
        // would resolve to this same method and recurse without end.
        _generate(builder, (ASTSetOperation)node);
	}
	public void _generate(JSqlBuilder builder, ASTIntersect node) throws JsonException {
		builder.append(" INTERSECT ");
		_generate(builder, (ASTSetOperation)node);
	}	
	public void _generate(JSqlBuilder builder, ASTExcept node) throws JsonException {
		builder.append(" EXCEPT ");
		_generate(builder, (ASTSetOperation)node);
	}	
	public void _generate(JSqlBuilder builder, ASTSubJoin node) throws JsonException {
		throw new JsqlException(null,"Not implemented");
	}	
	/**
	 * Writes the nested select inside parentheses, with its alias after them. It opens no table
	 * scope of its own, so stores it reads get their CTEs at the enclosing top-level select and
	 * share aliases with it.
	 */
	public void _generate(JSqlBuilder builder, ASTSubSelect node) throws JsonException {
		builder.append("(");
		// User WITH items of the sub-select still form their own WITH clause, written inside these
		// parentheses.
		_generate(builder, node.withItems, node.selectBody,false);
		builder.append(")");
		if(StringUtil.isNotEmpty(node.alias)) {
			builder.append(" ");
			builder.append(node.alias);
		}
	}	
}
