package com.pelmerio.jsonstore.pojo.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.jsonstore.pojo.DocumentInstructionBuilderFactory;
import com.pelmerio.jsonstore.pojo.DocumentSerializationInstruction;
import com.pelmerio.jsonstore.pojo.DocumentSerializationProperty;
import com.pelmerio.jsonstore.pojo.PojoDocumentIntrospector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is an implementation of {@link PojoDocumentIntrospector} based on annotations.
 */
public class PojoDocumentIntrospectorAnnotationImpl implements PojoDocumentIntrospector {
	
	/**
	 * Single shared instance, so every caller shares one instruction cache and one builder
	 * factory.
	 */
	private static PojoDocumentIntrospectorAnnotationImpl instance = new PojoDocumentIntrospectorAnnotationImpl();
	
	public static PojoDocumentIntrospector get() {
		return instance;
	}

	
	// ===============================================================
	// Private members
	// ===============================================================

	private final Map<String,DocumentSerializationInstruction>	instructions = Collections.synchronizedMap(new HashMap<String, DocumentSerializationInstruction>());
	/**
	 * The builder factory receives this introspector, so definitions it builds can come back here
	 * for nested classes.
	 */
	private final DocumentInstructionBuilderFactory				instructionBuilderFactory = new DocumentInstructionBuilderFactory(this);

	// ===============================================================
	// Pojo Document Introspector API
	// ===============================================================
	 
	
	/**
	 * Returns if the analyzed class has serialization instructions
	 * @param classToAnalyze analyzed class
	 * @return if the instruction exists
	 */
	@Override
	public boolean hasSerializationInstruction(Class<?> classToAnalyze) {
		return classToAnalyze.isAnnotationPresent(SerializeObject.class);
	}
	
	/**
	 * Returns the instructions for the analyzed class
	 * 
	 * @param clazz analyzed class
	 * 
	 * @return	the serialization instructions
	 * @throws JsonException if the analyzed class has no {@link SerializeObject} annotation
	 */
	@Override
	public DocumentSerializationInstruction getSerializationInstruction(Class<?> clazz) throws JsonException {
		 
        // Cached by canonical name, so two classes with the same canonical name share one entry,
        // and anonymous or local classes (null canonical name) all share the null key. The map is
        // synchronized, but concurrent first calls may each build and store an
        // instruction.
        if(instructions.containsKey(clazz.getCanonicalName())){
        	return instructions.get(clazz.getCanonicalName());	
        }
        // A class without the annotation throws here and nothing is cached, so every later call
        // throws again.
        DocumentSerializationInstruction inst = buildInstruction(clazz);
        instructions.put(clazz.getCanonicalName(), inst);
        return inst;
	}
	

	 

	/**
	 * Builds the serialization instruction
	 * 
	 * @param classToInstrospect analyzed class
	 * @return	the instruction for the analyzed class
	 */
	private DocumentSerializationInstruction buildInstruction(Class<?> classToInstrospect) throws JsonException {
				
		if(!classToInstrospect.isAnnotationPresent(SerializeObject.class)) {
			throw new JsonException(null,"The class {0} has no JSONObject Anotation.",classToInstrospect.getCanonicalName());
		}		
				
		SerializeObject jo = classToInstrospect.getAnnotation(SerializeObject.class);
		List<DocumentSerializationProperty> properties = buildProperties(classToInstrospect, jo);
		
		// The factory is always passed as an empty string.
		String factory = "";
		
		DocumentSerializationInstruction instruction = DocumentSerializationInstruction.buildInstruction( 
                classToInstrospect.getCanonicalName(), 
                factory,            // factory
                properties,         // properties
                jo.pojoObjectType()); // serialization type
		
		return instruction;
	}
	
	/**
	 * Returns the properties of the analyzed class fields that are annotated for the store
	 * 
	 * @param classToInstrospect analyzed class
	 * @param jo object annotation of the analyzed class
	 * @return the list of properties
	 */
	private List<DocumentSerializationProperty> buildProperties(Class<?> classToInstrospect, SerializeObject jo) {
		
		// Only fields carrying the Serialize annotation with a store scope become properties; a
		// null definition from the builder is dropped, so the list can be empty.
		Collection<Field> lstFields = ServiceSupport.getClassFields(classToInstrospect);
		
		List<DocumentSerializationProperty> properties = new ArrayList<DocumentSerializationProperty>();

		for(Field fldCurrent : lstFields){
			
			if(fldCurrent.isAnnotationPresent(Serialize.class)){
			
				Serialize je = fldCurrent.getAnnotation(Serialize.class);
				
				// Fields whose scope is not for the store are skipped even though they are
				// annotated.
				if (je.scope().useForStore()){
					DocumentSerializationProperty def = instructionBuilderFactory.getDefinition(fldCurrent, je, jo);
					if(def!=null) {
						properties.add(def);
					}
				}
				
			} 
		}
		
		return properties;
	}
	
	
	
	// ===============================================================
	// Other public methods
	// ===============================================================
	@Override
	public DocumentInstructionBuilderFactory getInstructionBuilderFactory(){
		return instructionBuilderFactory;
	}
	
}
