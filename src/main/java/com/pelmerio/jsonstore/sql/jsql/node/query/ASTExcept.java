/*
 * Set-operation node whose _generate passes itself to the generator; because this is typed
 * ASTExcept here, Java picks the generator overload for that type at compile time.
 */
package com.pelmerio.jsonstore.sql.jsql.node.query;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlBuilder;
import com.pelmerio.jsonstore.sql.jsql.generator.JSqlGenerator;

public class ASTExcept extends ASTSetOperation {	
	@Override
	public void _generate(JSqlGenerator generator, JSqlBuilder b) throws JsonException {
		generator._generate(b, this);
	}
}
