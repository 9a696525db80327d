// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.pelmerio.commons.json.binding.binderimpl.*;
import com.pelmerio.commons.model.PojoJsonIntrospectorAnotationImpl;
import com.pelmerio.commons.util.datetime.DateOnly;
import com.pelmerio.commons.util.datetime.DateOnlyRange;
import com.pelmerio.commons.util.datetime.DateRange;
import com.pelmerio.commons.util.datetime.TimeOnly;
import com.pelmerio.commons.util.datetime.TimeOnlyRange;

/**
 * Picks the JSON binder of a java type.
 */
public class InstructionBuilderFactory {

	private final PojoJsonIntrospectorAnotationImpl introspector;

	public InstructionBuilderFactory(PojoJsonIntrospectorAnotationImpl introspector) {
		this.introspector = introspector;
	}

	/** The binder of the type, or null when no binder handles it. */
	public IJSONBinder<?> getJSONBinder(Class<?> type) {
		if(type==String.class) return StringBinder.getInstance();
		if(type==int.class || type==Integer.class) return IntBinder.getInstance();
		if(type==double.class || type==Double.class) return DoubleBinder.getInstance();
		if(type==boolean.class || type==Boolean.class) return BooleanBinder.getInstance();
		if(Date.class.isAssignableFrom(type)) return DateBinder.getInstance();
		if(type==DateOnly.class) return DateOnlyBinder.getInstance();
		if(type==DateRange.class) return DateRangeBinder.getInstance();
		if(type==DateOnlyRange.class) return DateOnlyRangeBinder.getInstance();
		if(type==TimeOnly.class) return TimeOnlyBinder.getInstance();
		if(type==TimeOnlyRange.class) return TimeOnlyRangeBinder.getInstance();
		if(Enum.class.isAssignableFrom(type)) return ENumBinder.getInstance();
		if(List.class.isAssignableFrom(type)) return ListBinder.getInstance();
		if(Set.class.isAssignableFrom(type)) return SetBinder.getInstance();
		if(Map.class.isAssignableFrom(type)) return MapBinder.getInstance();
		if(introspector.hasSerializationInstruction(type)) return BusinessObjectBinder.getInstance();
		return null;
	}
}
