/*
 * Immutable value handed to listeners that pairs a Document and its Java object with the storage
 * phase: before or after a save, or before or after deserialization.
 */
package com.pelmerio.jsonstore.pojo;

import com.pelmerio.jsonstore.Document;

public class StorageEvent {
	public static enum EventType{
		PRE_SAVE,
		POST_SAVE,
		PRE_DESERIALIZE,
		POST_DESERIALIZE
	}
	public static StorageEvent buildEvent(EventType eventType,Document doc,Object object){
		return new StorageEvent(doc,eventType,object);
	}
	
	public final Document doc;
	public final EventType typ;
	public final Object object;
	public StorageEvent(Document doc,EventType typ,Object object){
		this.doc=doc;
		this.typ=typ;
		this.object=object;
	}

}
