package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.PropertyUtilities;
import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AXPath;
import com.tallanix.aspire.services.AspireException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class which allows the user to store persistedComponents. Things like config, props, and similar things can 
 *  all be serialized/deserialized using this class.
 */
public class PersistedComponent {
	private String path = null;
	private String name = null;
	private String subType = null;
	private String factoryName = null;
	private Element config = null;
	private String homeDir = null;
	private Map<String,String> props = null;
	
	/**
	 * Default constructor.
	 */
	public PersistedComponent(){
		//create a blank component for populating by reading from an XML file.
	}
	
	/**
	 * Initializes a persistedComponent with default data params
	 */
	public PersistedComponent(String factoryName, 
			String subType, 
			String path,
			String name,
			Element config, 
			Map<String,String> props,
			String homeDir) throws AspireException {
		this.factoryName = factoryName;
		this.subType = subType;
		this.path = path;
		this.name = name;
		// setConfig rewraps the element's children, so the stored config is never the element
		// passed in.
		setConfig(config);
		this.props = props;
		this.homeDir = homeDir;
	}

	/**
	 * This method is used by SimpleDigester to properly set a persistedComponent
	 * 
	 * @param factoryName
	 * @param subType
	 * @param path
	 * @param name
	 * @param homeDir
	 * @throws AspireException
	 */
	public void addComponentInfo(String factoryName, 
			String subType, 
			String path,
			String name,
			String homeDir) throws AspireException  {
		this.factoryName = factoryName;
		this.subType = subType;
		this.path = path;
		this.name = name;
		this.homeDir = homeDir;
	}
	
	/**
	 * Set the config for the component. 
	 * 
	 * @param config
	 * @throws AspireException
	 */
	public void setConfig(Element config) throws AspireException {
		if (config == null) {
			if (config == null
					|| StringUtilities.equals(config.getNodeName(),"config")) {
				this.config = null;
				return;
			}
		}
		NodeList children = config.getChildNodes();
		// An element with no child nodes at all is stored as null.
		if (children.getLength() == 0) {
			this.config = null;
			return;
		}
		// Copy the child elements under a new "config" element
		AXML cfgNode = new AXML("config");
		// Only Element children are copied under a new "config" root; text and comment nodes at
		// this level are dropped, whatever the passed root's name.
		for (int i=0;i<children.getLength();i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				cfgNode.add((Element)child);
			}
		}
		config = cfgNode.getMyElement();
		this.config = config;
	}
	
	
	
	/**
	 * This will set the persisted component properties. 
	 * @param props
	 * @throws AspireException
	 */
	public void setProperties(Element props) throws AspireException {
		this.props = PropertyUtilities.loadProperties(props);
	}

	
	/**
	 * @return the location/path of where the component currently resides.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the name of the component
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the sub type of the component
	 */
	public String getSubType() {
		return subType;
	}

	/**
	 *  @return the factory name of the component
	 */
	public String getFactoryName() {
		return factoryName;
	}

	/**
	 * @return the configurations object for the component
	 */
	public Element getConfig() {
		return config;
	}

	/**
	 *  @return the local home directory for the component
	 */
	public String getHomeDir() {
		return homeDir;
	}

	/**
	 * @return the property values list for the component
	 */
	public Map<String, String> getProperties() {
		return props;
	}
	
	/**
	 * Converts this persisted component to XML for writing out to file.
	 * @return
	 */
	public Element toXml() throws AspireException {
		AXML pCompXml = new AXML("component");
		// Null fields become empty attributes, matching the emptyNull values persistComponent uses
		// in its lookup.
		pCompXml.setAttribute("path", StringUtilities.emptyNull(path));
		pCompXml.setAttribute("name", StringUtilities.emptyNull(name));
		pCompXml.setAttribute("subType", StringUtilities.emptyNull(subType));
		pCompXml.setAttribute("factoryName", StringUtilities.emptyNull(factoryName));
		if (homeDir != null) pCompXml.setAttribute("home", homeDir);
		// The timestamp is refreshed on every write.
		pCompXml.setAttribute("registered", DateTimeUtilities.getDateAsISO8601DateTime(new Date()));
		pCompXml.add(config);
		if (props != null) {
			pCompXml.push("properties");
			for (String p: props.keySet()) {
				pCompXml.add("property", props.get(p)).setAttribute("name", p);
			}
			pCompXml.pop();
		}
		return pCompXml.getMyElement();
	}
	
	
	/**
	 * This will load the list of persisted components from persistedComponents XML file.
	 * @param persistedComponentFile
	 * @return
	 * @throws AspireException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<PersistedComponent> load(File persistedComponentFile) throws AspireException{
		AXML componentsXml = new AXML(persistedComponentFile);
		SimpleDigester sd = new SimpleDigester();
		sd.addObjectCreate("/persistedComponents",ArrayList.class);
		sd.addObjectCreate("/persistedComponents/component",PersistedComponent.class);
		sd.addCaptureNode("/persistedComponents/component/config","setConfig");
		sd.addCaptureNode("/persistedComponents/component/properties","setProperties");
		// Fetch the arguments for addComponentInfo
		sd.addFetchArg("/persistedComponents/component/@factoryName",0);
		// Slots 0 to 4 follow addComponentInfo's parameter order.
		sd.addFetchArg("/persistedComponents/component/@subType",1);
		sd.addFetchArg("/persistedComponents/component/@path",2);
		sd.addFetchArg("/persistedComponents/component/@name",3);
		sd.addFetchArg("/persistedComponents/component/@home",4);
		// Called at the end of the element so every attribute has been fetched first.
		sd.addMethodAtEnd("/persistedComponents/component","addComponentInfo",new Class[] {String.class,String.class,String.class,String.class,String.class});
		// Each finished component is added to the ArrayList created for the root.
		sd.addSetNext("/persistedComponents/component","add");
		return (ArrayList<PersistedComponent>)sd.parse(componentsXml.getMyElement());
	}
	
	
	/**
	 * Quote a value as an XPath string literal, using concat() when it holds both quote kinds.
	 */
	private static String xpathLiteral(String value) {
		// Examples: ab gives 'ab'; it's gives "it's"; a'b"c gives concat('a',"'",'b"c').
		if (value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		StringBuilder sb = new StringBuilder("concat(");
		// The -1 limit keeps trailing empty parts, so x' ends with ,''), preserving the final
		// quote.
		String[] parts = value.split("'", -1);
		for (int i=0;i<parts.length;i++) {
			if (i > 0) sb.append(",\"'\",");
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Use this to store a persisted component 
	 * 
	 * @param persistComponentFile
	 * @param pCmpnt
	 * @throws AspireException
	 */
	public static synchronized void persistComponent(File persistComponentFile, PersistedComponent pCmpnt) throws AspireException{
		// Static synchronized so read-modify-write cycles on the file from this JVM do not
		// interleave.
		AXML persistedComponentsXml = null;

		if (persistComponentFile==null) {
			return;
		}
		
		//If the file doesn't exist, create it with this new component
		if (!persistComponentFile.exists()) {
			persistedComponentsXml = new AXML("persistedComponents");
			// A new file takes its root factoryName from the first component written.
			persistedComponentsXml.setAttribute("factoryName", pCmpnt.getFactoryName());
			persistedComponentsXml.add(pCmpnt.toXml()); 
		}
		else{
			
			//Otherwise, load the existing file
			persistedComponentsXml = new AXML(persistComponentFile);
			// A component is identified by path, name, subType and factoryName together; null
			// fields compare as empty.
			String componentXPath = String.format("/persistedComponents/component[@path=%s and @name=%s and @subType=%s and @factoryName=%s]",
					xpathLiteral(StringUtilities.emptyNull(pCmpnt.getPath())), xpathLiteral(StringUtilities.emptyNull(pCmpnt.getName())),
					xpathLiteral(StringUtilities.emptyNull(pCmpnt.getSubType())), xpathLiteral(StringUtilities.emptyNull(pCmpnt.getFactoryName())));
			
			AXPath xPath = AXPathFactory.newInstance(componentXPath);
			// Without a compiled XPath the file is left unchanged.
			if(xPath==null){
				return;
			}
			Element component = xPath.getElement(persistedComponentsXml.getMyElement());
			if (component == null) {
				persistedComponentsXml.add(pCmpnt.toXml());
			}
			else{
				// Replacing means removing and re-adding, so an updated component moves to the end
				// of the file.
				persistedComponentsXml.getMyElement().removeChild(component);
				persistedComponentsXml.add(pCmpnt.toXml());
			}
		}
		
		//if anything exists in persistedComponentsXML, write out to file.
		if(persistedComponentsXml != null){
			persistedComponentsXml.write(persistComponentFile,true);
		}
	}
}
