/*
 * Writes a table of settings properties into the OSGi ConfigurationAdmin entry identified by a
 * PID. The PID and the ConfigurationAdmin must both be set through the setters before
 * processConfigParams is called. A missing PID is rejected before any service call.
 */
package com.tallanix.aspire.core;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.logging.ALogger;

import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class AspireSettingsProcessor {
	ALogger logger = null;
	String pid = null;
	ConfigurationAdmin configAdmin = null;

	public AspireSettingsProcessor(ALogger logger) {
		this.logger = logger;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public ConfigurationAdmin getConfigAdmin() {
		return configAdmin;
	}

	/**
	 * Process settings.xml config parameters
	 * @param properties
	 */
	@SuppressWarnings("rawtypes")
	public void processConfigParams(Hashtable properties) throws AspireException{
		// Check to make sure pid has been defined
		if (pid == null) {
			// Checked first so that no configuration entry is ever requested for a null PID.
			throw new AspireException("aspire.application.AspireSettingsProcessor.set-config-admin-error", "<configAdmin>/<properties> element in settings.xml is missing a @pid attribute.");
		}
		try {
			// Get configuration object
			Configuration config = configAdmin.getConfiguration(pid, null);
			// Write the properties to the configuration object
			logger.debug("Settings (%s):  %s\n", pid, properties);
			// Under the OSGi configuration standard, update replaces the whole stored dictionary
			// rather than merging it with earlier values.
			config.update(properties);

		} catch (Exception e) {
			// Any failure is wrapped with the PID, including a null ConfigurationAdmin, which
			// fails inside the try.
			throw new AspireException( "aspire.application.AspireSettingsProcessor.set-config-admin-error", 
					e,
					"Unable to get or set configuration object from/to the OSGi ConfigAdmin service for PID=%s.",
					pid);
		}
	}
}
