package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.XMLUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Utility class for mapping metadata
 */
public class MetadataMapper {
	/**
	 * Unused beyond holding the factory; all mapping settings are read from it at write time.
	 */
	MetadataMapperFactory myFactory;
	/**
	 * Raw name/value pairs in arrival order; matched pairs are removed, so what remains at write
	 * time becomes the extension fields.
	 */
	LinkedList<String[]> pairsToMap = new LinkedList<String[]>();
	/**
	 * Target names already written in this pass; a later mapping to the same target is skipped.
	 */
	HashSet<String> writtenElements = new HashSet<String>();
	
	/**
	 * Protected constructor - only called by Metadata mapper factory
	 * @param myFactory
	 */
	protected MetadataMapper(MetadataMapperFactory myFactory) {
		this.myFactory = myFactory;
	}

	
	/**
	 * Read a metadata pair into the mapper
	 * @param fromName
	 * @param value
	 */
	public void map(String fromName, String value) {
		pairsToMap.add(new String[] {fromName, value});
	}
	
	/**
	 * Write all metadata to output document
	 * @param obj
	 * @throws AspireException
	 */
	public void writeMappingsToDocument(AspireObject obj) throws AspireException {
		// Map meta data fields into component's schema
		mapWithMetadataPairs(obj, myFactory.getComponentPairs());
		
		// Map meta data fields into default schema
		mapWithMetadataPairs(obj, myFactory.getDefaultPairs());
		
		// Add un-mapped fields to fake schema
		addUnmappedNames(obj);
		
		// clean up for next use of this mapper
		pairsToMap.clear();
		writtenElements.clear();
	}
	
	
	/**
	 * Write a set of metadata mappings to output document
	 * @param obj
	 * @param metadataPairs
	 * @throws AspireException 
	 */
	private void mapWithMetadataPairs(AspireObject obj, LinkedList<MetadataPair> metadataPairs) throws AspireException {
		if (metadataPairs == null) return;
		for (MetadataPair mp : metadataPairs) {
			// don't map to the same target more than once
			if (this.writtenElements.contains(mp.to)) continue;
			// Component pairs run before default pairs, so writtenElements lets a component
			// mapping win over a default one for the same target.
			Iterator<String[]> i = pairsToMap.iterator();
			while (i.hasNext()) {
				String[] pair = i.next();
				String name = pair[0];
				String value = pair[1];
				if (value == null
						|| value.equals("")) continue;
				// Names match case-insensitively, e.g. a pair named "Title" fills a mapping from
				// "title".
				if (name.equalsIgnoreCase(mp.from)) {
					if (mp.hasFormatting()) {
						// A value that fails date parsing stays in pairsToMap, so a later pair
						// with the same name can still match, or it lands in the extension.
						try {
							value = mp.parseFormat(value);
						}
						catch (ParseException e) {
							// Value could not be parsed, skip it
							continue;
						}
					}
					AspireObject ao;
					if (XMLUtilities.containsIllegalXMLChars(value)) {
						ao = obj.add(mp.to, XMLUtilities.removeIllegalXMLChars(value));
					}
					else {
						ao = obj.add(mp.to, value);
					}
					ao.setAttribute("source", myFactory.myClassName+"/"+name);
					writtenElements.add(mp.to);
					// Removing the pair keeps it out of the extension; the break means only the
					// first matching pair per mapping is used.
					i.remove();
					break;
				}
			}
		}
	}
	
	
	/**
	 * Write out any un-mapped field names and values
	 * @param obj
	 * @throws AspireException 
	 */
	private void addUnmappedNames(AspireObject obj) throws AspireException {
		// Leftover pairs that all have null or empty values still produce an empty extension
		// element.
		if (pairsToMap.size() <= 0) return;
		obj.push("extension");
		obj.setAttribute("source", myFactory.myClassName);
		for (String[] pair : pairsToMap) {
			String name = pair[0];
			String value = pair[1];
			if (value == null
					|| value.equals("")) continue;
			AspireObject ao;
			if (XMLUtilities.containsIllegalXMLChars(value)) {
				ao = obj.add("field", XMLUtilities.removeIllegalXMLChars(value));
			}
			else {
				ao = obj.add("field", value);
			}
			ao.setAttribute("name", name);
		}
		obj.pop();
	}
}
