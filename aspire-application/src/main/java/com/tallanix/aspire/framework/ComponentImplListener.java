/*
 * Forwards OSGi service events to a component method through reflection. The constructor calls the
 * method once with LISTEN_INITIALIZE; after that, REGISTERED events pass LISTEN_AVAILABLE,
 * UNREGISTERING events pass LISTEN_UNAVAILABLE, and other event types are ignored. A failed call
 * throws during construction but only logs a warning during events.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Component;

import java.lang.reflect.Method;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

class ComponentImplListener implements ServiceListener {

	Component myComponent;
	Method myMethod;
	String filter;
	
	ComponentImplListener(Method method, Component component, String filter) throws AspireException {
		this.myMethod = method;
		this.myComponent = component;
		this.filter = filter;
		// Send an initial message to the listeners to let them know what we are listening for
		try {
			// The method must take the LISTEN_* constant as its only argument, or invoke fails and
			// the listener is never built.
			method.invoke(component, ComponentImpl.LISTEN_INITIALIZE);
			return;
		} catch (Exception e) {
			throw new AspireException(
					"aspire.framework.ComponentImpl.listen-initialize-invoke-error", e,
					"Invoke method problem for LISTEN_INITIALIZE with component %s, method %s. "
							+ "Perhaps the component has specified the wrong arguments to the method?",
							component.getClass().getName(), method.getName());
		}

	}

	@Override
	public void serviceChanged(ServiceEvent svcEvent) {
		try {
			if (svcEvent.getType() == ServiceEvent.REGISTERED) {
				myMethod.invoke(myComponent, ComponentImpl.LISTEN_AVAILABLE);
			} else if (svcEvent.getType() == ServiceEvent.UNREGISTERING) {
				myMethod.invoke(myComponent, ComponentImpl.LISTEN_UNAVAILABLE);
			}
		} catch (Exception e) {
			// The error is logged, not thrown, because serviceChanged declares no checked
			// exceptions; the cast requires myComponent to be a ComponentImpl.
			AspireException ae = new AspireException(
					"aspire.framework.ComponentImpl.listen-event-invoke-error",
					e,
					"Invoke method problem for service event %s with component %s, method %s. "
					+ "Perhaps the component has specified the wrong arguments to the method?",
					(svcEvent.getType() == ServiceEvent.REGISTERED)
					? "ServiceEvent.REGISTERED" : "ServiceEvent.UNREGISTERING",
					myComponent.getClass().getName(),
					myMethod.getName());
			((ComponentImpl) myComponent).warn(ae, "Listener error");
		}
	}

}
