package com.tallanix.aspire.services;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * An Aspire Component Manager is a Component that is able to register Components.
 */
public interface ComponentManager extends Component {

	/**
	 * Registers the components described by config, using fileMap and ts.
	 */
	public void registerComponents(Element config, Map<String, String> fileMap, String ts) throws AspireException;

}
