package com.tallanix.aspire.framework;

import java.io.File;
import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XML reader (a filter over the real parser) which resolves the DTDs and external entities a
 * document refers to from files in a local resource directory, so that documents with a
 * DOCTYPE are read without going to the network.
 */
public class XMLReaderForLocalDTD extends XMLFilterImpl {
	/**
	 * The directory holding the local copies of the DTDs and entities.
	 */
	String localResourceDir;

	/**
	 * Constructor
	 * @param localResourceDir - the directory where DTDs and external entities are looked up by
	 * their file name.
	 */
	public XMLReaderForLocalDTD(String localResourceDir) {
		this.localResourceDir = localResourceDir;
	}

	/**
	 * Resolve an entity to the file of the same name (the last part of the system id) in the
	 * local resource directory. When there is no such file, the resolution is left to the
	 * default (the entity resolver set on this reader, if any, else the parser).
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		if (systemId != null) {
			String fileName = systemId.substring(Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('\\')) + 1);
			File localFile = new File(localResourceDir, fileName);
			if (fileName.length() > 0 && localFile.isFile()) {
				InputSource is = new InputSource(localFile.toURI().toString());
				is.setPublicId(publicId);
				return is;
			}
		}
		return super.resolveEntity(publicId, systemId);
	}
}
