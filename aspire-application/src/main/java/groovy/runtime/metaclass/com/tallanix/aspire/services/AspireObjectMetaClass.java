/*
 * Routes Groovy property and attribute access on AspireObject instances to AspireObject's own
 * accessors. A property named "$" reads the object's content, and any other name reads or writes a
 * named value. AspireException from these calls is rethrown as GroovyRuntimeException, keeping the
 * property name and cause.
 */
package groovy.runtime.metaclass.com.tallanix.aspire.services;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.MetaClass;

/**
 * Custom meta class which overrides the aspireObject.property = value in Groovy
 *
 */
public class AspireObjectMetaClass extends DelegatingMetaClass {

	public AspireObjectMetaClass(MetaClass delegate) {
		super(delegate);
	}

	public AspireObjectMetaClass(Class<?> delegate) {
		super(delegate);
	}

	@Override
	public Object getProperty(Object object, String property) {
		if(property == null)
			return null;
		// Any target that is not an AspireObject fails here with ClassCastException.
		AspireObject ao = (AspireObject)object;
		try {
			// "$" stands for the content, so a child named "$" cannot be read through this path.
			if(property.equals("$"))
				return ao.getContent();
			else
				return ao.get(property);
		}catch(AspireException e) {
			throw new GroovyRuntimeException(String.format("Exception getting property: %s", property), e);
		}
	}

	@Override
	public void setProperty(Object object, String property, Object newValue) {
		AspireObject ao = (AspireObject)object;
		try {
			if(newValue instanceof AspireObject)
				ao.set(((AspireObject)newValue).clone(property));		// AspireObject values are set as a clone under the property name
			else
				ao.set(property, newValue);
		}catch(AspireException e) {
			throw new GroovyRuntimeException(String.format("Exception setting property: %s", property), e);
		}
	}

	public Object getAttribute(Object object, String attribute) {
		if(attribute == null)
			return null;
		AspireObject ao = (AspireObject)object;
		return ao.getAttribute(attribute);
	}

	public void setAttribute(Object object, String attribute, Object newValue) {
		if(attribute == null)
			return;
		AspireObject ao = (AspireObject)object;
		// A non-String value, such as a number, throws ClassCastException here, while null passes
		// through.
		ao.setAttribute(attribute, (String)newValue);
	}
}
