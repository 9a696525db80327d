/*
 * One named with-item made of a name, a recursive flag, a select body and a column list, which
 * _generate writes directly instead of handing the node to the generator.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;
import com.pelmerio.jsonstore.sql.jsql.node.ASTNode;

import java.util.List;

public class ASTWithItem extends ASTNode {
	
	public String name;
	public boolean recursive;
	public ASTSelectBody selectBody;
	public List<ASTSelectItem> selectItems;
	
	public ASTWithItem(String name, boolean recursive, ASTSelectBody selectBody,	List<ASTSelectItem> selectItems) {
		this.name = name;
		this.recursive = recursive; 
		this.selectBody = selectBody;
		this.selectItems = selectItems;
	}
	

	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		// RECURSIVE is written by the generator, once, right after WITH.
		b.append(name);
		// The column list is optional.
		if (!selectItems.isEmpty()) {
			b.append("(");
		}
		// Items are appended with a comma between each pair.
		for (int i = 0; i < selectItems.size(); i++) {
			if (i > 0) {
				b.append(", ");
			}
			ASTSelectItem si = selectItems.get(i);
			si._generate(generator, b);
		}
		// selectItems must not be null, because isEmpty is called on it both before and after the
		// loop.
		if (!selectItems.isEmpty()) {
			b.append(")");
		}
		// For name t with items x and y, the output so far is t(x, y) followed by AS (; with no
		// items it is just t AS (.
		b.append(" AS (");

		// The body renders itself through its own _generate and the closing parenthesis follows
		// it.
		selectBody._generate(generator, b);
		b.append(")");
	}

}
