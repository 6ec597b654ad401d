/*
 * Loads a list of domain suffixes and top-level domains from an XML file under the Aspire home
 * directory, keeps it in one shared instance and answers whether a given string is in that list.
 * getInstance builds the instance on its first call through the private constructor, which opens
 * the file and hands the stream to readDomainSuffixes. Later calls return that same instance,
 * whatever home directory they pass.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DomainSuffixes
{
	/**
	 * The path is relative to the home directory: for home "/opt/aspire" the constructor opens
	 * "/opt/aspire/resources/com.tallanix.aspire.framework.DomainSuffixes/domain-suffixes.xml".
	 */
	private static final String DOMAIN_SUFFIX_FILE = "resources/com.tallanix.aspire.framework.DomainSuffixes/domain-suffixes.xml";
	private ArrayList<String> _domains = new ArrayList<String>();
	private static DomainSuffixes _instance;

	/**
	 * The home directory falls back from the argument to the com.tallanix.aspire.home system
	 * property and then to ".". A missing file becomes an AspireException that names both the
	 * relative path and the home. The stream is closed whether reading succeeds or fails, and a
	 * failure to close it is ignored.
	 */
	private DomainSuffixes(String aspireHome) throws AspireException {
		if (aspireHome == null) {
			aspireHome = System.getProperty("com.tallanix.aspire.home");
		}
		if (aspireHome == null) {
			aspireHome = ".";
		}
		InputStream input = null;
		File domainSuffixFile = new File(aspireHome + "/" + DOMAIN_SUFFIX_FILE);
		try {
			input = new BufferedInputStream(new FileInputStream(domainSuffixFile));
			readDomainSuffixes(input);
		} catch (FileNotFoundException e) {
			throw new AspireException("com.tallanix.framework.DomainSuffixes.cant-open-suffix-file", e,
					"Unable to open domain suffix file \"%s\" from Aspire Home directory location \"%s\".", 
					new Object[] { DOMAIN_SUFFIX_FILE, aspireHome });
		}
		catch (AspireException ae) {
			throw ae;
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException ioe) { //ignore
				}
			}
		}
	}

	private void readDomainSuffixes(InputStream is) throws AspireException
	{
		if (is == null) {
			return;
		}
		AXML xml = new AXML(new InputStreamReader(is));
        SimpleDigester sd = new SimpleDigester();
        // The rules create one list at the root and a DomainSuffix for each suffix element and for
        // each tld under itlds, gtlds and cctlds. Each DomainSuffix gets its domain attribute
        // through set and is added to the same list, so all four groups are merged into one flat
        // list.
        sd.addObjectCreate("/domains", ArrayList.class);
        sd.addObjectCreate("/domains/suffixes/suffix", DomainSuffix.class);
        sd.addFetchStringContent("/domains/suffixes/suffix/@domain", "set");
        sd.addSetNext("/domains/suffixes/suffix", "add");
        sd.addObjectCreate("/domains/tlds/itlds/tld", DomainSuffix.class);
        sd.addFetchStringContent("/domains/tlds/itlds/tld/@domain", "set");
        sd.addSetNext("/domains/tlds/itlds/tld", "add");
        sd.addObjectCreate("/domains/tlds/gtlds/tld", DomainSuffix.class);
        sd.addFetchStringContent("/domains/tlds/gtlds/tld/@domain", "set");
        sd.addSetNext("/domains/tlds/gtlds/tld", "add");
        sd.addObjectCreate("/domains/tlds/cctlds/tld", DomainSuffix.class);
        sd.addFetchStringContent("/domains/tlds/cctlds/tld/@domain", "set");
        sd.addSetNext("/domains/tlds/cctlds/tld", "add");
        @SuppressWarnings("unchecked")
		ArrayList<DomainSuffix> domains;
        // Any failure from parsing or from reading the entries back with get is rewrapped as a
        // single AspireException.
        try {
			domains = (ArrayList<DomainSuffix>) sd.parse(xml.getMyElement());
			for (DomainSuffix dom : domains) {
				addDomainSuffix(dom.get());
			}
		} catch (Exception ex) {
			throw new AspireException("aspire.framework.DomainSuffix.cannot-read-domain-file", ex, "Error parsing <domains> from file");
		}
	}
	
	public static DomainSuffixes getInstance() throws AspireException {
		return getInstance(null);
	}
	
	public static DomainSuffixes getInstance(String aspireHome) throws AspireException
	{
		if (_instance == null) {
			_instance = new DomainSuffixes(aspireHome);
		}
		return _instance;
	}

	void addDomainSuffix(String domain)
	{
		_domains.add(domain);
	}

	/**
	 * An empty list accepts every extension. Otherwise the match goes through String.equals, so it
	 * is exact and case-sensitive: "com" matches a listed "com", but "COM" does not.
	 */
	public boolean isDomainSuffix(String extension)
	{
		if (_domains.isEmpty()) {
			return true;
		}
		return _domains.contains(extension);
	}
	
	
}
