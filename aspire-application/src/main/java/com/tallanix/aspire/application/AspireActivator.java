package com.tallanix.aspire.application;

import com.tallanix.aspire.application.console.AspireShell;
import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.ComponentFactoryActivator;
import com.tallanix.aspire.framework.ComponentFactoryImpl;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireApplication;
import com.tallanix.aspire.services.AspireException;

import java.io.IOException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * Bundle activator of the aspire-application bundle. It builds the one AspireApplicationImpl from
 * the application's own component factory XML, registers it as the AspireApplication service,
 * starts the applications of the settings and then, once the framework has started, the shell.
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

		// The shell starts once the framework has started: it uses the Felix shell service (e.g. to
		// shut down after a startup script), which bundles started after this one provide.
		if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
			startShell(bc);
		} else {
			bc.addFrameworkListener(new FrameworkListener() {
				@Override
				public void frameworkEvent(FrameworkEvent event) {
					if (event.getType() == FrameworkEvent.STARTED) {
						bc.removeFrameworkListener(this);
						startShell(bc);
					}
				}
			});
		}
	}

	private void startShell(BundleContext bc) {
		try {
			shell = new AspireShell(bc, Utilities.consoleMode(), applicationInstance);
		} catch (AspireException | IOException e) {
			applicationInstance.getAppComponent().error(e, "Unable to start the Aspire shell");
		}
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		if (shell != null)
			shell.stop();
		super.stop(bc);
	}
}
