package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.Component;

import java.lang.reflect.Method;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Class used for service listeners, generates automatic calls to
 * the Component when services of a particular type are added and removed
 * from the OSGI container
 */
class ComponentImplListener implements ServiceListener {
	/**
	 * Invokes the component's method with an int code: 0 once from the constructor, 1 on
	 * REGISTERED and 2 on UNREGISTERING. MODIFIED and other event types cause no call.
	 */
	Component myComponent;
	Method myMethod;
	String filter;
	
	ComponentImplListener( Method myMethod, Component myComponent, String filter) throws AspireException {
		this.myMethod = myMethod;
		this.myComponent = myComponent;
		this.filter = filter;
		
		// Initialize the listener, send in 0 to indicate that this is a
		//   initialization call.
		try {
			// Runs inside the constructor, so a failing or wrongly typed method prevents the
			// listener from being created.
			myMethod.invoke(myComponent, 0);
		} catch( Exception e ) {
			throw new AspireException("aspire.framework.ComponentImpl.listen-initialize-invoke-error", e, "Invoke method problem for LISTEN_INITIALIZE with component %s, method %s. " +
					"Perhaps the component has specified the wrong arguments to the method?", myComponent.getClass().getName(), myMethod.getName());	
		}
	}
	
	@Override
	public void serviceChanged(ServiceEvent svcEvent) {
		// Invoke failures here are only logged as a warning. The cast requires the component to be
		// a ComponentImpl.
		try {
			if( svcEvent.getType() == ServiceEvent.REGISTERED )
				myMethod.invoke(myComponent, 1);
			else if( svcEvent.getType() == ServiceEvent.UNREGISTERING)
				myMethod.invoke(myComponent, 2);
		} catch( Exception e ) {
			// Something went wrong with the invoke call for the service listener.
			// Unless this is mission critical, just log a warning and exit out of
			// this.
			AspireException ae = new AspireException("aspire.framework.ComponentImpl.listen-event-invoke-error", e, "Invoke method problem for service event %s with component %s, method %s. " +
					"Perhaps the component has specified the wrong arguments to the method?", svcEvent.getType() == ServiceEvent.REGISTERED ? "ServiceEvent.REGISTERED" : "ServiceEvent.UNREGISTERING",
							myComponent.getClass().getName(), myMethod.getName());	
			((ComponentImpl) myComponent).warn(ae, "Listener error");
		}
	}
}
