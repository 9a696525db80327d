package com.pelmerio.jsonstore.pojo;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.pojo.StorageEvent.EventType;

import java.util.List;

/**
 * The instruction of one class: its properties, each with the binder that moves it between an
 * object and a document. An object that is a StorageEventListener is told of each save and read.
 */
public class DocumentSerializationInstruction {

	public static DocumentSerializationInstruction buildInstruction(String className, String factory,
			List<DocumentSerializationProperty> properties, String objectType) {
		return new DocumentSerializationInstruction(className, factory, properties, objectType);
	}

	private final String className;
	private final String factory;
	/**
	 * Kept as given, not copied, so later changes to the caller's list change the instruction.
	 */
	private final List<DocumentSerializationProperty> properties;
	private final String objectType;

	private DocumentSerializationInstruction(String className, String factory, List<DocumentSerializationProperty> properties, String objectType) {
		this.className = className;
		this.factory = factory;
		this.properties = properties;
		this.objectType = objectType;
	}

	public String getClassName() {
		return className;
	}
	public String getFactory() {
		return factory;
	}
	public List<DocumentSerializationProperty> getProperties() {
		return properties;
	}
	public String getObjectType() {
		return objectType;
	}

	/**
	 * Copies the object's properties into the document.
	 */
	public void processPojo2Document(Object obj, Document doc) throws JsonException {
		// No events are sent here; only save and processDocument2Pojo notify listeners.
		for(DocumentSerializationProperty p: properties) {
			p.getBinder().processPojo2Document(obj, doc, p);
		}
	}

	/**
	 * Copies the object's properties into the document and saves it.
	 */
	public Document save(Object obj, Document doc) throws JsonException {
		// PRE_SAVE comes before the copy so a listener can still change the fields that get
		// written. POST_SAVE is sent only when doc.save() returns without an exception.
		notify(EventType.PRE_SAVE, doc, obj);
		processPojo2Document(obj, doc);
		doc.save();
		notify(EventType.POST_SAVE, doc, obj);
		return doc;
	}

	/**
	 * Sets the object's properties from the document.
	 */
	public Object processDocument2Pojo(Document doc, Object obj) throws JsonException {
		// The document already holds the stored values when PRE_DESERIALIZE is sent, while obj has
		// not been changed yet.
		notify(EventType.PRE_DESERIALIZE, doc, obj);
		for(DocumentSerializationProperty p: properties) {
			p.getBinder().processDocument2Pojo(obj, doc, p);
		}
		notify(EventType.POST_DESERIALIZE, doc, obj);
		return obj;
	}

	private static void notify(EventType type, Document doc, Object obj) throws JsonException {
		// Objects that do not implement StorageEventListener get no events.
		if(obj instanceof StorageEventListener) {
			((StorageEventListener)obj).notify(StorageEvent.buildEvent(type, doc, obj));
		}
	}
}
