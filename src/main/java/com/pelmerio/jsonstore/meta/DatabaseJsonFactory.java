package com.pelmerio.jsonstore.meta;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.JsonUtil;
import com.pelmerio.jsonstore.JsonDBException;

/**
 * Database factory reading the definition from JSON (see {@link _Database}).
 */
public class DatabaseJsonFactory implements DatabaseFactory {

	private final JsonObject json;

	/**
	 * @param json the definition, as a JSON object or a JSON string
	 */
	public DatabaseJsonFactory(Object json) throws JsonException {
		// A string is parsed first, so both accepted forms end up as one JsonObject.
		if(json instanceof String) {
			json = JsonObject.fromJson((String)json);
		}
		this.json = JsonUtil.asObject(json);
		if(this.json==null) {
			// The message shows the parsed value when a string was given.
			throw new JsonDBException(null, "Invalid JSON database definition {0}", json);
		}
	}

	public JsonObject getJson() {
		return json;
	}

	@Override
	public int getDatabaseVersion(String name) throws JsonException {
		return json.getInt("version");
	}

	@Override
	public _Database loadDatabase(String name) throws JsonException {
		// The requested name becomes the id only when the JSON has no "id" key, because fromJson
		// takes that key instead.
		return new _Database(name).fromJson(json);
	}
}
