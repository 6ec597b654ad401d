package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

/**
 * The ComponentSubType class represents one of the valid sub-types
 * for the component factory that this is linked to. It is read from
 * the XML configuration file for the component factory.
 *
 */
public class ComponentSubType {

	String name;
	Class<?> clazz;
	String description;
	String schemaFile;

	public ComponentSubType(){}
	
	/**
	 * Class.forName uses this class's loader, so the implementation must be visible to it. On
	 * failure, clazz keeps its previous value.
	 */
	public void setImplementation(String className) throws AspireException{
		try{
			this.clazz = Class.forName(className);
		}
		catch(Exception e){
			throw new AspireException("aspire.framework.ComponentSubType.class-not-found", e,
					"Unable to locate class name \"%s\". Check the spelling carefully in "
					+"your ComponentFactory.xml file for the @implementation attribute.", className);
		}
	}
	/**
	 * Returns null until setImplementation succeeds, and validateSubTypes treats that null as a
	 * configuration error.
	 */
	public String getImplementation(){
		if(clazz==null){
			return null;
		}
		return clazz.getName();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSchemaFile() {
		return schemaFile;
	}
	public void setSchemaFile(String schemaFile) {
		this.schemaFile = schemaFile;
	}
	public String toString(){
		return String.format(
				"[ComponentSubType:name=%s,class=%s,description=%s,schemaFile=%s]",
				name,
				clazz==null ? "NULLCLASS" : clazz.getName(),
				description,
				schemaFile);
	}
}
