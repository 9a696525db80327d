/*
 * Set operation with all and distinct flags, both false on creation because there is no
 * constructor; its _generate override selects the generator's ASTUnion overload.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTUnion extends ASTSetOperation {
	
	public boolean all;
	public boolean distinct;
	
	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b,this);
	}


}
