// Stand-in for the maker's library, written from its callers.
package com.pelmerio.sql.ddl;

/**
 * A trigger, e.g. ("$T1", "BEFORE DELETE", "APP_DOC", "DELETE FROM ... ;"); the name is prefixed
 * like an index name by the table that declares it.
 */
public class MetaTrigger {
	private final String name;
	private final String event;
	private final String onTable;
	private final String body;

	public MetaTrigger(String name, String event, String onTable, String body) {
		this.name = name;
		this.event = event;
		this.onTable = onTable;
		this.body = body;
	}
	public String getName() {
		return name;
	}
	public String getEvent() {
		return event;
	}
	public String getOnTable() {
		return onTable;
	}
	public String getBody() {
		return body;
	}
}
