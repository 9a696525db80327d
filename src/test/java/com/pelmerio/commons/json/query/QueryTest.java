package com.pelmerio.commons.json.query;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.query.factories.QueryParametersImpl;
import com.pelmerio.commons.json.query.parser.ExtractionParser;
import com.pelmerio.commons.json.query.parser.QueryParser;

/**
 * The JSON query language evaluated in memory against a JSON document.
 */
public class QueryTest {

	private static final String DOC = "{'name':'Alice','age':15,'tags':['a','b'],'address':{'city':'Paris'},'born':'2010-05-01T00:00:00Z'}";

	private static boolean matches(String query) throws Exception {
		Object doc = JsonJavaFactory.instance.fromJson(DOC);
		QueryParametersImpl params = new QueryParametersImpl();
		params.put("minAge",12);
		return new QueryParser().parse(query.replace('\'','"')).evaluateBoolean(new QueryContext(null,params),doc);
	}

	@Test
	public void equalityAndPaths() throws Exception {
		assertTrue(matches("{'name':'Alice'}"));
		assertFalse(matches("{'name':'Bob'}"));
		assertTrue(matches("{'name':'Alice','address.city':'Paris'}"));
		assertFalse(matches("{'name':'Alice','address.city':'Lyon'}"));
		assertTrue(matches("{'tags':'b'}"));
		assertTrue(matches("{'missing':null}"));
	}

	@Test
	public void comparisons() throws Exception {
		assertTrue(matches("{'age':{'$gt':10,'$lt':20}}"));
		assertFalse(matches("{'age':{'$gte':16}}"));
		assertTrue(matches("{'age':{'$lte':15,'$ne':14,'$eq':15}}"));
		assertTrue(matches("{'name':{'$in':['Bob','Alice']}}"));
		assertFalse(matches("{'name':{'$nin':['Bob','Alice']}}"));
		assertTrue(matches("{'age':{'$gte':{'$param':'minAge'}}}"));
		assertTrue(matches("{'born':{'$lt':{'$today':1}}}"));
		assertFalse(matches("{'born':{'$gt':{'$now':1}}}"));
	}

	@Test
	public void strings() throws Exception {
		assertTrue(matches("{'name':{'$like':'A*c?'}}"));
		assertFalse(matches("{'name':{'$like':'a*'}}"));
		assertTrue(matches("{'name':{'$like':'a*','$ignoreCase':true}}"));
		assertTrue(matches("{'name':{'$contains':'lic','$startsWith':'Al','$endsWith':'ce'}}"));
		assertTrue(matches("{'tags':{'$contains':'a'}}"));
	}

	@Test
	public void booleanLogic() throws Exception {
		assertTrue(matches("{'$or':[{'name':'Bob'},{'age':15}]}"));
		assertFalse(matches("{'$and':[{'name':'Alice'},{'age':16}]}"));
		assertTrue(matches("{'$not':{'name':'Bob'}}"));
		assertTrue(matches("{'age':{'$not':{'$gt':20}}}"));
	}

	@Test
	public void malformedQueryIsRefused() {
		QueryException e = assertThrows(QueryException.class, () -> matches("{'age':{'$bigger':10}}"));
		assertEquals("Unknown comparison operator $bigger", e.getMessage());
	}

	@Test
	public void extraction() throws Exception {
		Object doc = JsonJavaFactory.instance.fromJson(DOC);
		Extraction ex = new ExtractionParser().parse("{\"name\":1,\"age\":0,\"city\":\"address.city\"}");
		assertEquals(Map.of("name","Alice","city","Paris"), ex.evaluate(null,doc));
	}
}
