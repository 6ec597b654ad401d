package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Component;

import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * Class which produces Metadata Mapper objects
 */
public class MetadataMapperFactory {
	LinkedList<MetadataPair> componentPairs = null;
	LinkedList<MetadataPair> defaultPairs = null;
	Component myComponent = null;
	/**
	 * Simple class name of the component, used in the "source" attributes written by mappers.
	 */
	String myClassName;
	
	/**
	 * Constructor for use within a Component - used for error reporting 
	 * @param cmpnt
	 */
	public MetadataMapperFactory(Component cmpnt) {
		myComponent = cmpnt;
		myClassName = cmpnt.getClass().getSimpleName();
	}

	
	/**
	 * Create a new Metadata Mapper helper object
	 * @return
	 */
	public MetadataMapper getNewMapper() {
		return new MetadataMapper(this);
	}
	

	/**
	 * Initialize mappings with configuration data from XML
	 * @param config
	 * @throws AspireException 
	 */
	public void initialize(Element config) throws AspireException {
		// Each call replaces the component mappings; a null or map-less config yields an empty
		// list.
		componentPairs = parseMetadataPairs(config); 
		if (componentPairs != null) {
			for (MetadataPair mp : componentPairs) {
				// Pairs built by the digester skip the MetadataPair constructor check, so from and
				// to are validated here.
				if (mp.from == null)
					throw new AspireException(myComponent, "aspire.docprocessing.ExtractTextStage.missing-from",
							"Metadata mapping field is missing an @from attribute.");
				if (mp.to == null)
					throw new AspireException(myComponent, "aspire.docprocessing.ExtractTextStage.missing-to",
							"Metadata mapping field is missing an @to attribute.");
			}
		}
	}
	
	/**
	 * Add a default metadata field mapping
	 * @param from
	 * @param to
	 * @param dateFmt
	 * @param dateTimeFmt
	 * @throws AspireException
	 */
	public void addDefault(String from, String to, 
			String dateFmt, String dateTimeFmt) throws AspireException {
		MetadataPair mp = new MetadataPair(from, to, dateFmt, dateTimeFmt);
		// Default pairs stay null until the first addDefault; mappers skip a null list.
		if (defaultPairs == null) defaultPairs = new LinkedList<MetadataPair>();
		defaultPairs.add(mp);
	}

	/**
	 * Add a default metadata field mapping
	 * @param from
	 * @param to
	 * @throws AspireException
	 */
	public void addDefault(String from, String to) 
			throws AspireException {
		addDefault(from, to, null, null);
	}
	
	/**
	 * Add a default metadata field mapping
	 * @param fromTo
	 * @throws AspireException
	 */
	public void addDefault(String fromTo) 
			throws AspireException {
		// Maps a field to a target of the same name.
		addDefault(fromTo, fromTo, null, null);
	}
	
	
	
	/**
	 * Read properties of meta-data mappings from an XML configuration element
	 * @param config
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	LinkedList<MetadataPair> parseMetadataPairs(Element config) throws AspireException {
		// Check for supported mappings
		LinkedList<MetadataPair> tmpPairs = new LinkedList<MetadataPair>();
		if (config == null) return tmpPairs;
		
		SimpleDigester dig = new SimpleDigester();
		
		// The list is the stack bottom, so addSetNext calls its add with each finished
		// MetadataPair.
		dig.push(tmpPairs);
		
		// Patterns are rooted at the config element's own name, e.g. <config> gives
		// "/config/metadataMap/map".
		String configPrefx = "/"+config.getNodeName();
		dig.addObjectCreate(configPrefx+"/metadataMap/map",MetadataPair.class);
		dig.addFetchStringContent(configPrefx+"/metadataMap/map/@from","setFrom");
		dig.addFetchStringContent(configPrefx+"/metadataMap/map/@to","setTo");
		dig.addFetchStringContent(configPrefx+"/metadataMap/map/@dateFormat","setDateFormat");
		dig.addFetchStringContent(configPrefx+"/metadataMap/map/@dateTimeFormat","setDateTimeFormat");
		dig.addSetNext(configPrefx+"/metadataMap/map","add");
		
		dig.parse(config);
		
		return tmpPairs;
	}

	
	LinkedList<MetadataPair> getComponentPairs() {
		return componentPairs;
	}


	LinkedList<MetadataPair> getDefaultPairs() {
		return defaultPairs;
	}
}
