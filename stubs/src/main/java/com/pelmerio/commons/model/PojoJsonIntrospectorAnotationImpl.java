// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.InstructionBuilderFactory;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Finds the JSON properties of classes annotated with SerializeObject: their Serialize fields
 * that have a binder.
 */
public class PojoJsonIntrospectorAnotationImpl {

	/** One Serialize field: its JSON name, its binder and where it is serialized. */
	public static class Property {
		public final String jsonProperty;
		public final String javaField;
		public final Class<?> containerClass;
		public final IJSONBinder<?> binder;
		public final SerializeScope scope;

		Property(String jsonProperty, String javaField, Class<?> containerClass, IJSONBinder<?> binder, SerializeScope scope) {
			this.jsonProperty = jsonProperty;
			this.javaField = javaField;
			this.containerClass = containerClass;
			this.binder = binder;
			this.scope = scope;
		}

		/** If the field is serialized in that scope (STORE, JSON, or ALL/null for any). */
		public boolean isInScope(SerializeScope s) {
			return s==null || s==SerializeScope.ALL || scope==SerializeScope.ALL || scope==s;
		}
	}

	private static final PojoJsonIntrospectorAnotationImpl instance = new PojoJsonIntrospectorAnotationImpl();

	public static PojoJsonIntrospectorAnotationImpl get() {
		return instance;
	}

	private final InstructionBuilderFactory instructionBuilderFactory = new InstructionBuilderFactory(this);
	private final Map<Class<?>,List<Property>> properties = new ConcurrentHashMap<Class<?>,List<Property>>();

	public InstructionBuilderFactory getInstructionBuilderFactory() {
		return instructionBuilderFactory;
	}

	public boolean hasSerializationInstruction(Class<?> clazz) {
		return clazz.isAnnotationPresent(SerializeObject.class);
	}

	/** The properties of the class; fields whose type has no binder are left out. */
	public List<Property> getProperties(Class<?> clazz) throws JsonException {
		List<Property> list = properties.get(clazz);
		if(list==null) {
			if(!hasSerializationInstruction(clazz)) {
				throw new JsonException(null,"The class {0} has no SerializeObject annotation",clazz.getName());
			}
			list = new ArrayList<Property>();
			for(Field f: ServiceSupport.getClassFields(clazz)) {
				Serialize s = f.getAnnotation(Serialize.class);
				IJSONBinder<?> binder = s!=null ? instructionBuilderFactory.getJSONBinder(f.getType()) : null;
				if(binder!=null) {
					list.add(new Property(s.name().isEmpty() ? f.getName() : s.name(), f.getName(),
							ServiceSupport.getContainerClass(f), binder, s.scope()));
				}
			}
			properties.put(clazz, list);
		}
		return list;
	}
}
