package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

/**
 * Filled in by the digester from one <subType> element. clazz is resolved eagerly so a bad class
 * name fails at load time.
 */
public class ComponentSubType {
	// Initialized from the digester class
	String name;
	Class<?> clazz;					// Internal object, the class can be fetched on the fly, but I want to 
									//	 set an exception on initialization if the class isn't available.
	String description;
	String schemaFile;
	
	public void setImplementation( String className ) throws AspireException {
		try {
			// Class.forName resolves through this class's loader, so the implementation must be
			// visible from this bundle.
			clazz = Class.forName(className);
		} catch( Exception e ) {
			throw new AspireException("aspire.framework.ComponentSubType.class-not-found", e, "Unable to locate class name \"%s\". Check the spelling carefully in your ComponentFactory.xml file for the @implementation attribute.", className);
		}
	}
	
	public String getImplementation() {
		// Null until setImplementation succeeds. validateSubTypes rejects a subtype left in that
		// state.
		if( clazz == null )
			return null;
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

	@Override
	public String toString() {
		return String.format("[ComponentSubType:name=%s,class=%s,description=%s,schemaFile=%s]", 
				name, 
				clazz == null ? "NULLCLASS" : clazz.getName(), 
				this.description,
				this.schemaFile);
	}
	
}
