// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

import com.pelmerio.sql.drivers.DBDriver;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates the CREATE statements of a MetaDatabase for a driver. On SQLite an auto-increment
 * column becomes "INTEGER PRIMARY KEY AUTOINCREMENT" and a table with the "ftsearch" option an
 * FTS4 virtual table.
 */
public class DDLGenerator {

	private final DBDriver driver;
	private final DDLOptions options;

	public DDLGenerator(DBDriver driver, DDLOptions options) {
		this.driver = driver;
		this.options = options;
	}

	public List<String> generateDDL(MetaDatabase db) throws SQLException {
		List<String> ddl = new ArrayList<String>();
		for(MetaTable tb: db.getTables()) {
			generateTable(ddl, tb);
		}
		return ddl;
	}

	protected void generateTable(List<String> ddl, MetaTable tb) throws SQLException {
		boolean sqlite = driver.getDatabaseType()==DBDriver.DbType.SQLITE;
		boolean fts = sqlite && Boolean.TRUE.equals(tb.getOption("ftsearch"));
		String tbName = tb.getFullName();
		StringBuilder b = new StringBuilder();
		b.append(fts ? "CREATE VIRTUAL TABLE " : "CREATE TABLE ").append(tbName);
		b.append(fts ? " USING FTS4 (" : " (");
		boolean inlinePk = false;
		MetaPrimaryKey pk = tb.getPrimaryKey();
		List<MetaColumn> columns = tb.getColumns();
		for(int i=0; i<columns.size(); i++) {
			MetaColumn col = columns.get(i);
			if(i>0) {
				b.append(',');
			}
			b.append(col.getName()).append(' ');
			if(sqlite && col.getType().isAutoIncrement()) {
				// SQLite only auto-increments an INTEGER PRIMARY KEY
				b.append("INTEGER PRIMARY KEY AUTOINCREMENT");
				inlinePk = true;
			} else {
				b.append(driver.getType(col.getType()));
			}
			if(col.getDefaultValue()!=null) {
				b.append(" DEFAULT ").append(col.getDefaultValue());
			}
			if(!col.isNullable()) {
				b.append(" NOT NULL");
			}
		}
		if(pk!=null && !inlinePk) {
			b.append(",PRIMARY KEY ( ");
			appendList(b, pk.getColumns());
			b.append(" )");
		}
		for(MetaForeignKey fk: tb.getForeignKeys()) {
			b.append(",FOREIGN KEY (");
			appendList(b, fk.getColumns());
			b.append(") REFERENCES ").append(fk.getRefTable()).append(" (");
			appendList(b, fk.getColumns());
			b.append(')');
			String del = MetaForeignKey.ruleToSql(fk.getDeleteRule());
			if(del!=null) {
				b.append(" ON DELETE ").append(del);
			}
			String upd = MetaForeignKey.ruleToSql(fk.getUpdateRule());
			if(upd!=null) {
				b.append(" ON UPDATE ").append(upd);
			}
			if(fk.getDeferrability()==DatabaseMetaData.importedKeyInitiallyDeferred) {
				b.append(" DEFERRABLE INITIALLY DEFERRED");
			}
		}
		b.append(')');
		ddl.add(b.toString());

		for(MetaIndex idx: tb.getIndexes()) {
			StringBuilder ib = new StringBuilder();
			ib.append(idx.isUnique() ? "CREATE UNIQUE INDEX " : "CREATE INDEX ");
			ib.append(objectName(tb, idx.getName())).append(" ON ").append(tbName).append(" (");
			appendList(ib, idx.getColumns());
			ib.append(')');
			ddl.add(ib.toString());
		}
		for(MetaTrigger tr: tb.getTriggers()) {
			ddl.add("CREATE TRIGGER "+objectName(tb, tr.getName())+" "+tr.getEvent()+" ON "+tr.getOnTable()
				+" BEGIN "+tr.getBody()+"END");
		}
		if(!tb.getFullTextIndexes().isEmpty() && !sqlite) {
			throw new SQLException("Full text indexes are not supported by the driver "+driver.getDatabaseType());
		}
	}

	/** "$I1" on table T gives "T_I1"; other names are kept. */
	protected String objectName(MetaTable tb, String name) {
		if(name.startsWith("$")) {
			return tb.getFullName()+"_"+name.substring(1);
		}
		return name;
	}

	private static void appendList(StringBuilder b, String[] names) {
		for(int i=0; i<names.length; i++) {
			if(i>0) {
				b.append(", ");
			}
			b.append(names[i]);
		}
	}
}
