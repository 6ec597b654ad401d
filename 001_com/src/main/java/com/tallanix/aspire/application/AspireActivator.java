package com.tallanix.aspire.application;

import com.tallanix.aspire.application.console.AspireShell;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.ComponentFactoryActivator;
import com.tallanix.aspire.framework.ComponentFactoryImpl;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the aspire-application bundle. It builds the one AspireApplicationImpl from
 * the application's own component factory XML, registers it as the AspireApplication service,
 * starts the applications of the settings and then the shell.
 */
public class AspireActivator extends ComponentFactoryActivator {
	private static AspireApplicationImpl applicationInstance = null;
	private AspireShell shell = null;

	/**
	 * @return the Aspire application of this bundle, or null before the bundle started.
	 */
	public static AspireApplicationImpl getApplicationInstance() {
		return applicationInstance;
	}

	@Override
	protected ComponentFactoryImpl getFactoryInstance() {
		applicationInstance = new AspireApplicationImpl();
		return applicationInstance;
	}

	@Override
	public void start(BundleContext bc) throws AspireException {
		setFactoryConfig(AXML.stringToDom(AspireApplication.ASPIRE_APPLICATION_COMPONENT_FACTORY_XML));
		super.start(bc);

		// Plexus (Maven repositories) looks its components up through the context class loader
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			applicationInstance.autoStart();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}

		try {
			shell = new AspireShell(bc, Utilities.consoleMode(), applicationInstance);
		} catch (IOException e) {
			throw new AspireException("aspire.application.AspireActivator.cant-start-shell", e, "Unable to start the Aspire shell");
		}
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		if (shell != null)
			shell.stop();
		super.stop(bc);
	}
}
