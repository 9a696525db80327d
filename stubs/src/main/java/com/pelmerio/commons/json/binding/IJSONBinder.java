// Stand-in for the maker's library, written from its callers.
package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.json.binding.binderimpl.MapProcessParameter;
import com.pelmerio.commons.json.binding.binderimpl.ProcessParameter;

/**
 * Moves one field of a POJO to and from JSON.
 */
public interface IJSONBinder<T> {
	/** Writes the parameter's field of its object into its JSON object. */
	public void process2JSON(ProcessParameter processParameter);
	/** Writes the value of the field into the JSON object. */
	public void processValue2JSON(ProcessParameter processParameter, Object value);
	/** Writes one value into the JSON object under the parameter's property. */
	public void processSingelValue2JSON(ProcessParameter processParameter, Object value);
	/** Reads the parameter's property of its JSON object into the field of its object. */
	public void processJSON2Object(ProcessParameter processParameter);
	/** Puts the field of the parameter's object into its map, in JSON form. */
	public void processPojo2Map(MapProcessParameter pmParameter);
	public T getValue(Object object, String fieldName);
	public void setValue(Object object, String fieldName, T value);
}
