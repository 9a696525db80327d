// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reflection helpers for the binders.
 */
public class ServiceSupport {

	/** The instance fields of a class and its superclasses, superclass fields first. */
	public static List<Field> getClassFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		if(clazz.getSuperclass()!=null) {
			fields.addAll(getClassFields(clazz.getSuperclass()));
		}
		for(Field f: clazz.getDeclaredFields()) {
			if(!Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		return fields;
	}

	/** The instance field of that name in the class or a superclass, or null. */
	public static Field getClassField(Class<?> clazz, String name) {
		for(Field f: getClassFields(clazz)) {
			if(f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** The public setter setName of the field taking one parameter that accepts paramType. */
	public static Method getSetterMethod(Class<?> clazz, String fieldName, Class<?> paramType) throws NoSuchMethodException {
		String name = "set"+Character.toUpperCase(fieldName.charAt(0))+fieldName.substring(1);
		for(Method m: clazz.getMethods()) {
			if(m.getName().equals(name) && m.getParameterCount()==1 && m.getParameterTypes()[0].isAssignableFrom(paramType)) {
				return m;
			}
		}
		throw new NoSuchMethodException(clazz.getName()+"."+name+"("+paramType.getName()+")");
	}

	/**
	 * The class a field holds: the element type of a collection, the value type of a map (Object
	 * when not given), else the field type.
	 */
	public static Class<?> getContainerClass(Field field) {
		Class<?> type = field.getType();
		int arg = Collection.class.isAssignableFrom(type) ? 0 : Map.class.isAssignableFrom(type) ? 1 : -1;
		if(arg<0) {
			return type;
		}
		Type g = field.getGenericType();
		if(g instanceof ParameterizedType) {
			Type t = ((ParameterizedType)g).getActualTypeArguments()[arg];
			if(t instanceof Class) {
				return (Class<?>)t;
			}
		}
		return Object.class;
	}
}
