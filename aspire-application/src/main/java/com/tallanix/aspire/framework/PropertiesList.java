package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class PropertiesList {
	// properties stored here. The key is the name of the property, and the value is either
	// a property value or a property file name (depending upon the value of the isFilename
	// boolean.
	public HashMap<String,PropertyValueOrFilename> properties;

	public PropertiesList() {
		properties = new HashMap<String,PropertyValueOrFilename>();
	}

	/**
	 * @param name
	 * @param value
	 */
	public void addPropertyWithValue(String name, String value) {
		PropertyValueOrFilename valOrFile = new PropertyValueOrFilename(false,value);
		properties.put(name,valOrFile);
	}

	/**
	 * @param name
	 * @param filename
	 */
	public void addPropertyWithFilename(String name, String filename) {
		PropertyValueOrFilename valOrFile = new PropertyValueOrFilename(true,filename);
		properties.put(name, valOrFile);
	}

	@Override
	public String toString() {
		return properties.toString();
	}
	
	/**
	 * Resolves every property to its text, reading each referenced file at most once.
	 */
	public HashMap<String,String> resolveFileReferences() throws AspireException {
		HashMap<String,String> result = new HashMap<String,String>();
		// Load any property files that were referenced
		HashMap<String,Properties> javaPropertyList = new HashMap<String,Properties>();
		// Collects distinct file names first, so a file named by several properties is read once.
		for (String key : properties.keySet()) {
			PropertyValueOrFilename valOrFile = properties.get(key);
			if (valOrFile.isFilename) {
				javaPropertyList.put(valOrFile.valueOrFilename, null);
			}
		}
		
		// Load the properties files
		for (String key : javaPropertyList.keySet()) {
			FileInputStream propFile = null;
			try {
				propFile = new FileInputStream(key);
				Properties javaProps = new Properties();
				javaProps.load(propFile);
				// A file that fails to open or read keeps a null entry.
				javaPropertyList.put(key, javaProps);
			}
			catch (IOException e) {
				// unreadable files are reported in the resolved values below
			}
			finally {
				try {if (propFile != null) propFile.close();} catch (IOException e) {};
			}
		}
		
		// Now resolve each property value
		for (String key : properties.keySet()) {
			PropertyValueOrFilename valOrFile = properties.get(key);
			String value = "";
			if (valOrFile.isFilename) {
				// A value from a file is looked up by the property's own name; a file lacking that
				// key gives null.
				Properties javaProps = javaPropertyList.get(valOrFile.valueOrFilename);
				if (javaProps == null) {
					// A null entry becomes a placeholder text rather than an exception.
					value = "(unable to open external properties file " + valOrFile.valueOrFilename + ")";
				} else {
					value = javaProps.getProperty(key);
				}
			} else {
				value = valOrFile.valueOrFilename;
			}
			result.put(key, value);
		}
		return result;
	}
}
