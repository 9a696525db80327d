/*
 * Reads a database definition from JSON through `DatabaseJsonFactory`, initialises it under an id
 * and validates it. The checks cover the label, version, time zone, ACL, stores, fields and
 * indexes, plus the reserved stores the meta classes add. A copy made with the copy constructor
 * must give the same JSON. A definition with two faults must be rejected with both faults named in
 * one exception message.
 */
package com.pelmerio.jsonstore.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.JsonDBException;

import org.junit.jupiter.api.Test;

/**
 * A database definition read from JSON and validated by the meta classes.
 */
public class DatabaseDefinitionTest {

	private static final String DEFINITION = "{"
			+ "\"label\":\"Contacts\",\"version\":2,\"timeZone\":\"Europe/Paris\",\"fulltextEnabled\":true,"
			+ "\"acl\":{\"entries\":[{\"type\":1,\"rights\":7},{\"type\":4,\"id\":\"admin\",\"rights\":31}]},"
			+ "\"stores\":{"
			+ "  \"people\":{\"label\":\"People\",\"fulltextEnabled\":true,"
			+ "    \"fields\":[{\"name\":\"age\",\"type\":1,\"path\":\"age\"}],"
			+ "    \"indexes\":{\"byName\":{\"keys\":[\"lastName\"],\"values\":[\"firstName\"],\"uniqueKey\":true}}},"
			+ "  \"companies\":{\"localStore\":true}"
			+ "}}";

	/**
	 * Deploys in three steps: load under the id, `_init` with the same id, then validate. The same
	 * steps run for the valid definition and the invalid one.
	 */
	private _Database deploy(String json) throws Exception {
		DatabaseFactory factory = new DatabaseJsonFactory(json);
		_Database db = factory.loadDatabase("crm");
		db._init("crm");
		db.validate();
		return db;
	}

	@Test
	public void readsAndValidatesDefinition() throws Exception {
		DatabaseFactory factory = new DatabaseJsonFactory(DEFINITION);
		// The version is read from the factory before the whole database is loaded.
		assertEquals(2, factory.getDatabaseVersion("crm"));
		_Database db = deploy(DEFINITION);

		assertEquals("crm", db.getId());
		assertEquals("Contacts", db.getLabel());
		assertTrue(db.isFtSearchEnabled());
		assertEquals("Europe/Paris", db.getJavaTimeZone().getID());
		assertNotNull(db.getACL());
		assertEquals(2, db.getACL().getEntries().size());

		_Store people = db.getStore("people");
		assertEquals("People", people.getLabel());
		assertTrue(people.isFtSearchEnabled());
		assertFalse(people.isLocalStore());
		assertEquals(_Field.TYPE_NUMBER, people.getQueryField("age").getType());
		_Index byName = people.getIndexesMap().get("byName");
		assertTrue(byName.isUniqueKey());
		assertEquals(1, byName.getKeys().size());
		// lastName has no declared field, yet the key type of byName comes out as string.
		assertEquals(_Field.TYPE_STRING, byName.getSimpleKeyType());

		// Reserved stores are added, and an undeclared store does not exist in a versioned database
		assertNotNull(db.getStore(Database.STORE_DEFAULT));
		assertNull(db.getStore("unknown"));
		// companies is listed as local through its localStore flag, alongside the reserved local
		// store.
		assertTrue(java.util.Arrays.asList(db.getLocalStores()).contains("companies"));
		assertTrue(java.util.Arrays.asList(db.getLocalStores()).contains(Database.STORE_LOCAL));

		// The JSON form reads back to the same definition
		JsonObject json = db.asJson(null);
		assertTrue(json.getObject("stores").containsKey("people"));
		// The copy must give identical JSON. Its people store must need no index recalculation
		// against the original, since the index definitions match.
		_Database copy = new _Database(db);
		assertEquals(json, copy.asJson(null));
		assertFalse(copy.getStore("people").shouldRecalculateIndexes(people));
	}

	@Test
	public void refusesInvalidDefinition() {
		// The same store twice, and an index without key
		String invalid = "{\"version\":1,\"stores\":["
				+ "{\"id\":\"people\"},"
				+ "{\"id\":\"people\",\"indexes\":{\"byName\":{}}}"
				+ "]}";
		JsonDBException ex = assertThrows(JsonDBException.class, () -> deploy(invalid));
		assertTrue(ex.getMessage().contains("Store people is defined twice"), ex.getMessage());
		assertTrue(ex.getMessage().contains("Index byName has no key"), ex.getMessage());
	}
}
