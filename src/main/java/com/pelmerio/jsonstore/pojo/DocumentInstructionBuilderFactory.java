package com.pelmerio.jsonstore.pojo;

import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;
import com.pelmerio.jsonstore.pojo.binder.*;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the property definition of an annotated field, picking the document binder of its type.
 * Classes the introspector has instructions for are bound as business objects.
 */
public class DocumentInstructionBuilderFactory {

	private final PojoDocumentIntrospector introspector;

	public DocumentInstructionBuilderFactory(PojoDocumentIntrospector introspector) {
		this.introspector = introspector;
	}

	/**
	 * Returns the definition of the field, named after the Serialize name or else the field, or
	 * null when no binder handles its type.
	 */
	public DocumentSerializationProperty getDefinition(Field field, Serialize serialize, SerializeObject serializeObject) {
		IDocumentBinder<?> binder = getDocumentBinder(field.getType());
		if(binder==null) {
			return null;
		}
		// An empty Serialize name falls back to the field name; the Serialize annotation itself
		// must not be null.
		String name = serialize.name().isEmpty() ? field.getName() : serialize.name();
		// The container class is what the list and map binders use as the element or value class.
		return new DocumentSerializationProperty(name, field.getName(), binder, ServiceSupport.getContainerClass(field));
	}

	/**
	 * Returns the document binder of a java type, or null.
	 */
	public IDocumentBinder<?> getDocumentBinder(Class<?> type) {
		// The order of the tests matters: exact types first, then the Date, Enum and collection
		// families by assignability, and the introspector last, so a class implementing List is
		// bound as a list even if it has instructions. Only int, double and boolean are handled
		// among numbers and booleans; a long or float field gets null, and getDefinition returns
		// null for it.
		if(type==String.class) return DocumentStringBinder.getInstance();
		if(type==int.class || type==Integer.class) return DocumentIntBinder.getInstance();
		if(type==double.class || type==Double.class) return DocumentDoubleBinder.getInstance();
		if(type==boolean.class || type==Boolean.class) return DocumentBooleanBinder.getInstance();
		if(Date.class.isAssignableFrom(type)) return DocumentDateBinder.getInstance();
		if(type==DateOnly.class) return DocumentDateOnlyBinder.getInstance();
		if(type==DateRange.class) return DocumentDateRangeBinder.getInstance();
		if(type==DateOnlyRange.class) return DocumentDateOnlyRangeBinder.getInstance();
		if(type==TimeOnly.class) return DocumentTimeOnlyBinder.getInstance();
		if(type==TimeOnlyRange.class) return DocumentTimeOnlyRangeBinder.getInstance();
		if(Enum.class.isAssignableFrom(type)) return DocumentEnumBinder.getInstance();
		if(List.class.isAssignableFrom(type)) return DocumentListBinder.getInstance();
		if(Set.class.isAssignableFrom(type)) return DocumentSetBinder.getInstance();
		if(Map.class.isAssignableFrom(type)) return DocumentMapBinder.getInstance();
		if(introspector.hasSerializationInstruction(type)) return DocumentBusinessObjectBinder.getInstance();
		return null;
	}
}
