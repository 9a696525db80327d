// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.binderimpl;

import java.lang.reflect.Field;

import com.pelmerio.commons.json.binding.IJSONBinder;
import com.pelmerio.commons.json.binding.utils.ServiceSupport;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.serialize.annotations.SerializeScope;

/**
 * Base of the JSON binders. Each binder converts its type with toJson and fromJson; fields are
 * read and written directly. A null value is not written to JSON, and a missing JSON property
 * leaves the field as it is.
 */
public abstract class AbstractBinder<T> implements IJSONBinder<T> {

	/**
	 * Converts a JSON value (not null) to this binder's type.
	 * @param type the container class: the field type, or the element type of a collection
	 */
	public abstract T fromJson(Object json, Class<?> type, SerializeScope scope);

	/** Converts a value (not null) to its JSON form. */
	public Object toJson(T value, SerializeScope scope) {
		return value;
	}

	/** Converts a value to JSON with the binder of its class; a class without binder is kept as is. */
	@SuppressWarnings("unchecked")
	public static Object valueToJson(Object value, SerializeScope scope) {
		AbstractBinder<Object> b = value!=null ? binderFor(value.getClass()) : null;
		return b!=null ? b.toJson(value, scope) : value;
	}

	/** Converts a JSON value to the given class with its binder; a class without binder keeps the value. */
	public static Object valueFromJson(Object json, Class<?> type, SerializeScope scope) {
		AbstractBinder<Object> b = json!=null && type!=null ? binderFor(type) : null;
		return b!=null ? b.fromJson(json, type, scope) : json;
	}

	@SuppressWarnings("unchecked")
	private static AbstractBinder<Object> binderFor(Class<?> type) {
		return (AbstractBinder<Object>)PojoJsonIntrospectorAnotationImpl.get().getInstructionBuilderFactory().getJSONBinder(type);
	}

	@Override
	public void process2JSON(ProcessParameter processParameter) {
		processValue2JSON(processParameter, getValue(processParameter.getObject(), processParameter.getJavaField()));
	}

	@Override
	public void processValue2JSON(ProcessParameter processParameter, Object value) {
		processSingelValue2JSON(processParameter, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processSingelValue2JSON(ProcessParameter processParameter, Object value) {
		if(value!=null) {
			processParameter.getJson().put(processParameter.getJsonProperty(), toJson((T)value, processParameter.getScope()));
		}
	}

	@Override
	public void processJSON2Object(ProcessParameter processParameter) {
		Object json = processParameter.getJson().get(processParameter.getJsonProperty());
		if(json!=null) {
			setValue(processParameter.getObject(), processParameter.getJavaField(),
					fromJson(json, processParameter.getContainerClass(), processParameter.getScope()));
		}
	}

	@Override
	public void processPojo2Map(MapProcessParameter pmParameter) {
		T value = getValue(pmParameter.getObject(), pmParameter.getJavaField());
		if(value!=null) {
			pmParameter.getMap().put(pmParameter.getJsonProperty(), toJson(value, pmParameter.getScope()));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getValue(Object object, String fieldName) {
		try {
			return (T)field(object, fieldName).get(object);
		} catch(IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Sets the field; null is not set into a primitive field. */
	@Override
	public void setValue(Object object, String fieldName, T value) {
		try {
			Field f = field(object, fieldName);
			if(value!=null || !f.getType().isPrimitive()) {
				f.set(object, value);
			}
		} catch(IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Field field(Object object, String fieldName) {
		Field f = ServiceSupport.getClassField(object.getClass(), fieldName);
		if(f==null) {
			throw new IllegalArgumentException("No field "+fieldName+" in "+object.getClass().getName());
		}
		f.setAccessible(true);
		return f;
	}
}
