// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.serialize.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a SerializeObject class as serialized.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Serialize {

	/** The JSON property name; empty for the field name. */
	String name() default "";

	SerializeScope scope() default SerializeScope.ALL;
}
