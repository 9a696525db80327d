/*
 * Parses JSQL statements and checks the node tree that the grammar builds: select items, FROM,
 * WHERE, joins, GROUP BY, HAVING, ORDER BY and LIMIT. It also feeds one line straight to the token
 * manager to check the kind of each token, and checks that a syntax error reports the unexpected
 * token.
 */
package com.pelmerio.jsonstore.sql.jsql.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.pelmerio.jsonstore.sql.jsql.node.ASTStatement;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTBinary;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTColumnPath;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTFunction;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTLiteral;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTNamedParameter;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTJoin;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTPlainSelect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelect;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTSelectExpressionItem;
import com.pelmerio.jsonstore.sql.jsql.node.query.ASTTable;

/**
 * The JSQL grammar builds the node classes, and its token kinds agree with JSqlParserConstants.
 */
public class JSqlParserTest {

	/**
	 * Parses one statement and requires a SELECT whose body is a plain select; any other shape
	 * fails the test inside this helper.
	 */
	private static ASTPlainSelect parse(String sql) throws ParseException {
		ASTStatement st = new JSqlParser(sql).statement();
		return assertInstanceOf(ASTPlainSelect.class, assertInstanceOf(ASTSelect.class, st).selectBody);
	}

	@Test
	public void selectWhereOrderBy() throws Exception {
		// The select item and ORDER BY use a bare path, while WHERE prefixes the path with the
		// table alias c.
		ASTPlainSelect ps = parse("SELECT $.name AS name FROM contacts c WHERE c.$.city = 'Paris' ORDER BY $.name");
		ASTSelectExpressionItem item = assertInstanceOf(ASTSelectExpressionItem.class, ps.selectItems.get(0));
		assertEquals("$.name", assertInstanceOf(ASTColumnPath.class, item.expression).path);
		assertEquals("name", item.alias);
		ASTTable table = assertInstanceOf(ASTTable.class, ps.fromItem);
		assertEquals("contacts", table.store);
		assertEquals("c", table.alias);
		ASTBinary where = assertInstanceOf(ASTBinary.class, ps.where);
		assertEquals(ASTBinary.Op.EQ, where.op);
		ASTColumnPath city = assertInstanceOf(ASTColumnPath.class, where.left);
		assertEquals("c", city.table);
		assertEquals("$.city", city.path);
		ASTLiteral paris = assertInstanceOf(ASTLiteral.class, where.right);
		assertEquals(ASTLiteral.Type.STRING, paris.type);
		// A string literal keeps its surrounding quotes in value.
		assertEquals("'Paris'", paris.value);
		assertEquals(1, ps.orderByElements.size());
		assertEquals("$.name", assertInstanceOf(ASTColumnPath.class, ps.orderByElements.get(0).columnReference).path);
		// Clauses that are absent stay null rather than empty lists.
		assertNull(ps.joins);
		assertNull(ps.groupByColumnReferences);
	}

	@Test
	public void joinGroupBy() throws Exception {
		ASTPlainSelect ps = parse("SELECT c.$.city AS city, COUNT(*) AS n FROM contacts c JOIN cities t ON c.$.city = t.$.name"
				+ " WHERE c.$.age >= :minAge GROUP BY c.$.city HAVING COUNT(*) > 1 LIMIT 10");
		assertEquals(2, ps.selectItems.size());
		ASTJoin join = ps.joins.get(0);
		assertEquals(ASTJoin.Type.JOIN, join.type);
		assertEquals("cities", assertInstanceOf(ASTTable.class, join.right).store);
		// In the ON condition the right operand is the column path of the joined alias t.
		assertEquals("t", assertInstanceOf(ASTColumnPath.class, assertInstanceOf(ASTBinary.class, join.on).right).table);
		ASTBinary where = assertInstanceOf(ASTBinary.class, ps.where);
		assertEquals(ASTBinary.Op.GE, where.op);
		// The named parameter :minAge is stored as minAge, without the colon.
		assertEquals("minAge", assertInstanceOf(ASTNamedParameter.class, where.right).name);
		assertEquals("$.city", assertInstanceOf(ASTColumnPath.class, ps.groupByColumnReferences.get(0)).path);
		ASTBinary having = assertInstanceOf(ASTBinary.class, ps.having);
		ASTFunction count = assertInstanceOf(ASTFunction.class, having.left);
		// COUNT(*) sets allParameters on the function node.
		assertTrue(count.allParameters);
		assertEquals(10, ps.limit);
	}

	@Test
	public void tokenKinds() {
		// Expects 13 tokens: 'it''s' counts as one string literal with a doubled quote, and the
		// trailing -- note produces no token before EOF.
		JSqlParserTokenManager tm = new JSqlParserTokenManager(new SimpleCharStream(
				new StringReader("SELECT $.a[0] :: < <= , @f \"q s\" 'it''s' 12 1.5 name -- note\n")));
		int[] expected = { JSqlParserConstants.SELECT, JSqlParserConstants.JSONPATH, JSqlParserConstants.COLONCOLON,
				JSqlParserConstants.LT, JSqlParserConstants.LE, 135, JSqlParserConstants.FIELD_IDENTIFIER,
				JSqlParserConstants.QUOTED_IDENTIFIER, JSqlParserConstants.STRING_LITERAL, JSqlParserConstants.INTEGER_LITERAL,
				JSqlParserConstants.FLOATING_POINT_LITERAL, JSqlParserConstants.IDENTIFIER, JSqlParserConstants.EOF };
		for(int kind: expected) {
			// Compares token images rather than raw kinds, so a failure shows readable token text.
			assertEquals(JSqlParserConstants.tokenImage[kind], JSqlParserConstants.tokenImage[tm.getNextToken().kind]);
		}
		// Pins token kind 135 to the comma image and INTEGER_LITERAL to 107, so any renumbering of
		// token kinds fails here.
		assertEquals("\",\"", JSqlParserConstants.tokenImage[135]);
		assertEquals(107, JSqlParserConstants.INTEGER_LITERAL);
	}

	@Test
	public void syntaxError() {
		// FROM is followed straight by WHERE, with no table, so parsing must fail at that keyword.
		ParseException e = assertThrows(ParseException.class, () -> new JSqlParser("SELECT $.name FROM WHERE x = 1").statement());
		// The message must quote the unexpected keyword in lower case, although the input writes
		// it as WHERE.
		assertTrue(e.getMessage().contains("\"where\""), e.getMessage());
	}
}
