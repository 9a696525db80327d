/*
 * Holds each clause of a single select as public fields: the distinct and unique flags, select and
 * distinct-on items, the source and its joins, where, group-by, having, ordering, limit and
 * offset. The constructor only stores its arguments, and _generate passes the whole node to the
 * generator's ASTPlainSelect overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.expr.ASTExpression;

import java.util.List;

public class ASTPlainSelect extends ASTSelectBody {
	
	public boolean distinct;
	/**
	 * distinct and distinctOn are separate fields, and the constructor stores both as given
	 * without checking that they agree.
	 */
	public List<ASTSelectItem> distinctOn;
	public boolean unique;
	public List<ASTSelectItem> selectItems; 

	public ASTFromItem fromItem;
	public List<ASTJoin> joins;

	public ASTExpression where;
	public List<ASTExpression> groupByColumnReferences;
	public ASTExpression having;
	
	public List<ASTOrderByElement> orderByElements;

	/**
	 * Unlike the list and expression fields, limit and offset are primitive ints and can never be
	 * null.
	 */
	public int limit;
	public int offset;
	
	public ASTPlainSelect(boolean distinct, List<ASTSelectItem> distinctOn,
			boolean unique, List<ASTSelectItem> selectItems, ASTFromItem fromItem,
			List<ASTJoin> joins, ASTExpression where,
			List<ASTExpression> groupByColumnReferences, ASTExpression having,
			List<ASTOrderByElement> orderByElements, int limit, int offset) {
		this.distinct = distinct;
		this.distinctOn = distinctOn;
		this.unique = unique;
		this.selectItems = selectItems;
		this.fromItem = fromItem;
		this.joins = joins;
		this.where = where;
		this.groupByColumnReferences = groupByColumnReferences;
		this.having = having;
		this.orderByElements = orderByElements;
		this.limit = limit;
		this.offset = offset;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);
	}

}
