// Stand-in for the DCM implementation bundle com.tallanix:aspire-dcm-enterprise, which is not part
// of this code: the bundle activator.
package com.tallanix.aspire.dcm;

import com.tallanix.aspire.services.distributed.DCMService;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the DCM service with aspireType=serviceProvider, the property
 * AspireApplicationImpl.getDCMService looks for.
 */
public class DCMActivator implements BundleActivator {
	DCMServiceImpl service;
	ServiceRegistration registration;

	public void start(BundleContext bc) {
		service = new DCMServiceImpl(bc);
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("aspireType", "serviceProvider");
		registration = bc.registerService(DCMService.class.getName(), service, props);
	}

	public void stop(BundleContext bc) throws Exception {
		registration.unregister();
		service.stop();
	}
}
