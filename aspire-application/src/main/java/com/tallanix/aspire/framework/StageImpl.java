package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.Stage;

/**
 * Base class of pipeline stages: a component that also processes jobs. Subclasses implement
 * initialize(Element), process(Job) and close().
 */
public abstract class StageImpl extends ComponentImpl implements Stage {

	/**
	 * <p>Get the interface supported by this object</p>
	 *
	 * @return the Stage interface, under which the stage is registered
	 */
	@Override
	public String getSupportedInterface() {
		return Stage.class.getName();
	}
}
