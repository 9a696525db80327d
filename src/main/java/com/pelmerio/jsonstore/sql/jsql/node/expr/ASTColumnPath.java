package com.pelmerio.jsonstore.sql.jsql.node.expr;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

/**
 * JSON path column ($...) read from the document JSON; type, when set (as in $.age::number), picks
 * the kind of value extracted.
 */
public class ASTColumnPath extends ASTColumn {
	public String table;
	public String path;
	public String type;
	public ASTColumnPath(String table, String path, String type) {
		this.table = table;
		this.path = path;
		this.type = type;
	}
	/**
	 * Calls back into the generator with this node's own type, so the generator overload for
	 * ASTColumnPath is the one chosen.
	 */
	public void _generate(JSqlGenerator gen, JSqlBuilder b) throws JsonException {
		gen._generate(b, this);
	}
}
