package com.pelmerio.jsonstore.pojo;

/**
 * Maps one POJO property to one JSON property of a document, and names the binder that moves the
 * value between them.
 */
public class DocumentSerializationProperty {
	private final String jsonProperty;
	private final String bean_property;
	private final IDocumentBinder<?> binder;
	private final Class<?> classType; // Container Class for the list
	
	/**
	 * 
	 * @param jsonProperty The json property name
	 * @param beanProperty the name of the property in the POJO
	 * @param binder binder for the document
	 * @param classType the class type of the Objects in case of a list. 
	 */
	public DocumentSerializationProperty(String jsonProperty,String beanProperty,IDocumentBinder<?> binder,Class<?> classType){
		this.jsonProperty=jsonProperty;
		this.bean_property=beanProperty;
		this.binder=binder;
		this.classType=classType;
	}

	public IDocumentBinder<?> getBinder(){
		return this.binder;
	}

	public String getJsonProperty() {
		return jsonProperty;
	}
	
	public String getJavaField(){
		return this.bean_property;
	}
	
	/**
	 * For lists this is the element class. The business-object and enum binders use it as the
	 * property's own type.
	 */
	public Class<?> getContainerClass(){
		return this.classType;
	}
}
