package com.tallanix.aspire.core;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.ComponentUnavailableException;
import com.tallanix.aspire.services.JobEvent;
import com.tallanix.aspire.services.JobEventHandler;
import com.tallanix.aspire.services.ServiceUtils;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Instances of this class track information needed to send JobEvent information to a component via a service.
 **/
class RegisteredJobListener
{
	/**
	 * Set only by the component-name constructor. When non-null, the handler is looked up through
	 * the tracker on every send.
	 */
	String listenerComponentName=null;
	ServiceTracker listenerTracker = null;

	int eventTypeFlags;
	JobEventHandler eventHandler=null;
	
	RegisteredJobListener(BundleContext bc, String componentName, int eventTypeFlags) throws AspireException
	{
		listenerComponentName = componentName;
		listenerTracker = ServiceUtils.getComponentServiceTracker(bc,componentName);
		this.eventTypeFlags = eventTypeFlags;
	}
	RegisteredJobListener(JobEventHandler eventHandler, int eventTypeFlags) throws AspireException
	{
		this.eventHandler = eventHandler;
		this.eventTypeFlags = eventTypeFlags;
	}

	/**
	 * Once initialized, then (WAIT if necessary) send event to the listener component.
	 */
	void sendEvent(JobEvent event) throws AspireException
	{
		// eventTypeFlags is a bit mask. An event passes if its type shares at least one bit, e.g.
		// flags 6 (binary 110) accept type 2 and drop type 1.
		if ((event.getEventType() & eventTypeFlags) == 0)
		{
			// this listener filtered out this event
			return;
		}

		JobEventHandler newEventHandler=null;

		if(listenerComponentName != null) //Check if event handler is extracted from service tracker
		{

			newEventHandler = (JobEventHandler)listenerTracker.getService();
			
			if (newEventHandler == null)
			{
				int timeoutSeconds = 60;
				try {
					// Blocks for up to 60 000 ms. An interrupt ends the wait early without
					// restoring the interrupt status and is then reported as the component being
					// unavailable.
					newEventHandler = (JobEventHandler)listenerTracker.waitForService(1000 * timeoutSeconds);
				} catch (InterruptedException e) {
					 // we were interrupted. Ignore the exception...
				}
				// at this point the listener service is NULL, so we NEVER got
				// it...
				if(newEventHandler == null)
				{
					throw new ComponentUnavailableException("aspire.framework.JobEventListener.listener-not-available", "Waited %d seconds and component \"%s\" never became available.", (long)timeoutSeconds,listenerComponentName);
				}
			}
		}//Otherwise, the newEventHandler is the event handler given to the constructor
		else if(eventHandler!=null)
		{
			newEventHandler=eventHandler;
		}
		
		//Send event to the handler
		newEventHandler.processJobEvent(event);
	}
	
	/**
	 * Close this listener
	 */
	void close()
	{
		// After close, sending an event for a component-name listener throws NullPointerException,
		// because the tracker is gone.
		if (listenerTracker != null)
		{
			listenerTracker.close();
		}
		listenerTracker = null;
	}

}
