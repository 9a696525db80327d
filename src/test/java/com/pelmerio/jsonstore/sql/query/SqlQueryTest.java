package com.pelmerio.jsonstore.sql.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelmerio.commons.json.jsonpath.JsonPath;

/**
 * A query is turned into SQL; the part SQL cannot hold is left to the in-memory check.
 */
public class SqlQueryTest {

	/** A store whose database cannot read JSON values in SQL. */
	private static SqlQuery sqlQuery(String query) throws Exception {
		return new SqlQuery(query, null, null, null, 0) {
			@Override
			public boolean supportsNativeJSONQuery() {
				return false;
			}
			@Override
			public String extractJsonValue(String jsonField, JsonPath jsonPath, int type) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Test
	public void partialAnd() throws Exception {
		SqlQuery q = sqlQuery("{\"$and\":[{\"_unid\":\"AB12\"},{\"age\":{\"$gt\":10}}]}");
		assertEquals("(D.UNID=:Q0)", q.getSql());
		assertTrue(q.isPartial());
		assertEquals("AB12", q.getParams().get("Q0"));

		// A field's condition that SQL cannot hold leaves no dangling AND
		q = sqlQuery("{\"_cuser\":{\"$ne\":\"Bob\",\"$like\":{\"$param\":\"pat\"}}}");
		assertEquals("D.CUSER<>:Q0", q.getSql());
		assertTrue(q.isPartial());
	}

	@Test
	public void fullTranslation() throws Exception {
		SqlQuery q = sqlQuery("{\"$or\":[{\"_unid\":\"AB12\"},{\"_cuser\":{\"$like\":\"j*\"}}]}");
		assertEquals("(D.UNID=:Q0) OR (D.CUSER LIKE :Q1)", q.getSql());
		assertFalse(q.isPartial());
		assertEquals(Map.of("Q0","AB12","Q1","j%"), q.getParams());

		// Built without query parameters: $now still reads the clock, a named parameter is missing
		long before = System.currentTimeMillis();
		q = sqlQuery("{\"_mdate\":{\"$lt\":{\"$now\":1}}}");
		assertEquals("D.MDATE<:Q0", q.getSql());
		assertTrue((Long)q.getParams().get("Q0") >= before);
		Exception ex = assertThrows(Exception.class, () -> sqlQuery("{\"_cuser\":{\"$param\":\"who\"}}").getSql());
		assertTrue(ex.getMessage().contains("who"), ex.getMessage());
	}
}
