/*
 * Select body built from a list of set operations with a shared ordering, limit and offset,
 * rendered by the generator's ASTSetOperationList overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

import java.util.List;

public class ASTSetOperationList extends ASTSelectBody {
	
	public List<ASTSetOperation> operations;
	public List<ASTOrderByElement> orderByElements;
	public int limit;
	public int offset;
	/**
	 * selects is not set by the constructor, so it stays null until it is assigned directly.
	 */
	public List<ASTSelectBody> selects;
	
	public ASTSetOperationList(List<ASTSetOperation> operations,
			List<ASTOrderByElement> orderByElements, int limit, int offset) {
		this.operations = operations;
		this.orderByElements = orderByElements;
		this.limit = limit;
		this.offset = offset;
	}

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);
	}

}
