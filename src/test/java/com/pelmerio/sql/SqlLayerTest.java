package com.pelmerio.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.rdbc.RdbcException;
import com.pelmerio.rdbc.SqlConnection;
import com.pelmerio.rdbc.SqlResultSet;
import com.pelmerio.rdbc.sqlite.SQLite;
import com.pelmerio.rdbc.sqlite.SqliteConnection;
import com.pelmerio.sql.ddl.MetaColumn;
import com.pelmerio.sql.ddl.MetaDatabase;
import com.pelmerio.sql.ddl.MetaForeignKey;
import com.pelmerio.sql.ddl.MetaIndex;
import com.pelmerio.sql.ddl.MetaPrimaryKey;
import com.pelmerio.sql.ddl.MetaTable;
import com.pelmerio.sql.ddl.MetaType;
import com.pelmerio.sql.drivers.sqlite.SQLiteDriver;
import com.pelmerio.sql.sqlbuilder.QBCond;
import com.pelmerio.sql.sqlbuilder.QBJoin;
import com.pelmerio.sql.sqlbuilder.QBNamedParam;
import com.pelmerio.sql.sqlbuilder.QBOrder;
import com.pelmerio.sql.sqlbuilder.QBTable;
import com.pelmerio.sql.sqlbuilder.SQLSelect;

/**
 * DDL of a small database run on an SQLite file, then rows written and read through SqlConnection.
 */
public class SqlLayerTest {

	@TempDir
	Path dir;

	private static MetaDatabase createDatabase() {
		MetaDatabase db = new MetaDatabase();
		MetaTable doc = new MetaTable("", "T_DOC");
		doc.addColumn(new MetaColumn("DOCID", MetaType.AUTOINC1, 0, null));
		doc.addColumn(new MetaColumn("UNID", new MetaType.TypeString(64), 0, null));
		doc.addColumn(new MetaColumn("MDATE", MetaType.LONG, 0, null));
		doc.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID"}));
		doc.addIndex(new MetaIndex("$I1", new String[] {"UNID"}, true));
		db.addTable(doc);
		MetaTable tag = new MetaTable("", "T_TAG");
		tag.addColumn(new MetaColumn("DOCID", MetaType.AUTOINCREF, 0, null));
		tag.addColumn(new MetaColumn("TAG", new MetaType.TypeString(64), 0, null));
		tag.setPrimaryKey(new MetaPrimaryKey(new String[] {"DOCID", "TAG"}));
		tag.addForeignKey(new MetaForeignKey(new String[] {"DOCID"}, "T_DOC", 0, 3, 7));
		db.addTable(tag);
		return db;
	}

	@Test
	public void ddlAndRows() throws Exception {
		SQLiteDriver driver = new SQLiteDriver(SQLite.get().findCurrentVersion());
		List<String> ddl = driver.getDDLGenerator(null).generateDDL(createDatabase());
		assertEquals("CREATE TABLE T_DOC (DOCID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,UNID VARCHAR(64) NOT NULL,MDATE BIGINT NOT NULL)", ddl.get(0));
		assertEquals("CREATE UNIQUE INDEX T_DOC_I1 ON T_DOC (UNID)", ddl.get(1));
		assertEquals("CREATE TABLE T_TAG (DOCID INTEGER NOT NULL,TAG VARCHAR(64) NOT NULL,PRIMARY KEY ( DOCID, TAG ),FOREIGN KEY (DOCID) REFERENCES T_DOC (DOCID) ON DELETE CASCADE)", ddl.get(2));

		String file = new File(dir.toFile(), "test.db").getPath();
		long hDb = SQLite.get().open(file);
		SQLite.get().emit(hDb, "PRAGMA foreign_keys = ON");
		for(String sql: ddl) {
			SQLite.get().emit(hDb, sql);
		}
		SqlConnection c = new SqliteConnection(hDb);
		try {
			c.startTransaction();
			try {
				for(int i=1; i<=3; i++) {
					Map<String,Object> p = new HashMap<String,Object>();
					p.put("unid", "U"+i);
					p.put("mdate", 1000L*i);
					c.executeUpdate("INSERT INTO T_DOC (UNID,MDATE) VALUES (:unid,:mdate)", p);
				}
				c.executeUpdate("INSERT INTO T_TAG (DOCID,TAG) VALUES (?,?)", 2, "red");
				c.executeUpdate("INSERT INTO T_TAG (DOCID,TAG) VALUES (?,?)", 3, "red");
				c.commitTransaction();
			} finally {
				c.endTransaction();
			}
			// The foreign key refuses a tag of a missing document
			assertThrows(RdbcException.class, () -> c.executeUpdate("INSERT INTO T_TAG (DOCID,TAG) VALUES (?,?)", 9, "x"));

			SQLSelect select = new SQLSelect();
			QBTable d = select.addTable("T_DOC", "D");
			QBTable t = select.createTable("T_TAG", "T");
			select.addJoin(t, QBJoin.Type.INNER, d.getField("DOCID"), t.getField("DOCID"));
			select.addField(d.getField("UNID"));
			select.addField(d.getField("MDATE"));
			select.addCond(new QBCond.Eq(t.getField("TAG"), new QBNamedParam("tag")));
			select.addCond(new QBCond.Ge(d.getField("MDATE"), new QBNamedParam("since")));
			select.addOrderBy("D.MDATE", QBOrder.Direction.DESCENDING);
			select.setLimit(new QBNamedParam("limit"));
			String sql = driver.getSQLBuilder().generateSelect(select);
			assertEquals("SELECT D.UNID,D.MDATE FROM T_DOC D INNER JOIN T_TAG T ON D.DOCID=T.DOCID"
					+ " WHERE T.TAG=:tag AND D.MDATE>=:since ORDER BY D.MDATE DESC LIMIT :limit", sql);

			Map<String,Object> p = new HashMap<String,Object>();
			p.put("tag", "red");
			p.put("since", 1500L);
			p.put("limit", 10);
			SqlResultSet rs = c.executeQuery(sql, p);
			try {
				assertTrue(rs.next());
				assertEquals("U3", rs.getString(1));
				assertEquals(3000L, rs.getLong(2));
				assertTrue(rs.next());
				assertEquals("U2", rs.getString(1));
				assertFalse(rs.next());
			} finally {
				rs.close();
			}
		} finally {
			c.close();
		}
	}
}
