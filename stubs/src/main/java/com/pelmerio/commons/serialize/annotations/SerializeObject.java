// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.serialize.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose Serialize fields are serialized.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializeObject {

	/** The serialization type name of the objects; empty for the class itself. */
	String pojoObjectType() default "";
}
