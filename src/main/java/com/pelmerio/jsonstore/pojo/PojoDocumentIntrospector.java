package com.pelmerio.jsonstore.pojo;

import com.pelmerio.commons.json.JsonException;

/**
 * Supplies the per-class instructions that drive conversion between POJOs and documents.
 */
public interface PojoDocumentIntrospector {
	/**
	 * Returns the serialization instruction for the given java class.
	 * 
	 * @param objectType the class to introspect
	 * @throws JsonException 
	 */
	public DocumentSerializationInstruction getSerializationInstruction(Class<?> objectType) throws JsonException;
	public boolean hasSerializationInstruction(Class<?> objectType);
	public DocumentInstructionBuilderFactory getInstructionBuilderFactory();
	
}
