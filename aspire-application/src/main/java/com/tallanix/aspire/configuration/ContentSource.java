package com.tallanix.aspire.configuration;

/**
 * Holder for one content source's name and its property blocks, each kept as a single
 * newline-separated string. Every field starts null and stays null until set, and no parsing or
 * validation happens here.
 */
public class ContentSource {
	
	/** The name of this content source */
	private String name = null;
	
	/** The properties of this content source separated by new line */
	private String generalProperties = null;
	
	/** The connector properties in this content source (if there are any) separated by new line **/
	private String connectorProperties = null;
	
	/** The content source properties in this content source (if there are any) separated by new line **/
	private String contentSourceProperties = null;
	
	/**	The workflow properties in this content source (if there are any) separated by new line **/
	private String workflowProperties = null;
	
	/** Default constructor */
	public ContentSource(){}
	
	/** Constructor.  Sets internal values.*/
	public ContentSource(String name, String generalProps, String connectorProps, String contentSourceProps, String businessRulesProps){
		
		this.name = name;
		this.generalProperties = generalProps;
		this.connectorProperties = connectorProps;
		this.contentSourceProperties = contentSourceProps;
		// The businessRulesProps argument is stored as the workflow properties, so
		// getWorkflowProperties returns it.
		this.workflowProperties = businessRulesProps;
	}
	

	/**	 @return  the name */
	public String getName() {
		return name;
	}
	
	/**	 @param name  the name to set */
	public void setName(String name) {
		this.name = name;
	}

	/**	 @return  the generalProperties */
	public String getGeneralProperties() {
		return generalProperties;
	}
	
	/**	 @param generalProperties  the generalProperties to set */
	public void setGeneralProperties(String generalProperties) {
		this.generalProperties = generalProperties;
	}
	
	/**	 @return  the connectorProperties */
	public String getConnectorProperties() {
		return connectorProperties;
	}
	
	/**	 @param connectorProperties  the connectorProperties to set */
	public void setConnectorProperties(String connectorProperties) {
		this.connectorProperties = connectorProperties;
	}
	/**	 @return  the contentSourceProperties */
	public String getContentSourceProperties() {
		return contentSourceProperties;
	}
	
	/**	 @param contentSourceProperties  the contentSourceProperties to set */
	public void setContentSourceProperties(String contentSourceProperties) {
		this.contentSourceProperties = contentSourceProperties;
	}

	/**	 @return  the workflowProperties */
	public String getWorkflowProperties() {
		return workflowProperties;
	}
	
	/**	 @param workflowProperties  the workflowProperties to set */
	public void setWorkflowProperties(String workflowProperties) {
		this.workflowProperties = workflowProperties;
	}
}
