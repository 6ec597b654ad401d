package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

import java.lang.reflect.Constructor;

/**
 * A rule which creates a class and places it on the object stack. The Class' default constructor
 * is used if there are no constructor arguments specified, otherwise, the constructor is used with
 * the arguments specified by the user.
 */
class ObjectCreateRule extends Rule {
	Class<?> classToCreate;
	Class<?>[] constructorArgs = null;
	
	/**
	 * Constructor
	 * @param clazz - class to create
	 */
	ObjectCreateRule(Class<?> clazz) {
		this.classToCreate = clazz;
	}
	
	/**
	 * Constructor
	 * @param clazz - class to create
	 * @param methodArgs - constructor arguments (will be called with these arguments) 
	 */
	ObjectCreateRule(Class<?> clazz, Class<?>[] methodArgs) {
		this.classToCreate = clazz;
		this.constructorArgs = methodArgs;
	}

	/**
	 * Creates the class called for and adds it to the object stack.
	 * @throws Exception if the class cannot be created.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	void fire(SimpleDigester context) throws Exception {
		if (constructorArgs == null) {
			// Needs an accessible no-arg constructor; the new object goes to the stack end, where
			// MethodRule and later rules find it.
			Object newObj = classToCreate.newInstance();
			context.stack.add(newObj);
		}
		else {
			// Constructor arguments come from the parameter slots, which convertParams clears.
			Object[] argVals = MethodRule.convertParams(this, context.currentPattern, constructorArgs, context.params);
			// Call the constructor
			try {
				// getConstructor finds only a public constructor whose parameter types equal
				// constructorArgs exactly.
				Constructor cons = classToCreate.getConstructor(constructorArgs);
				context.stack.add(cons.newInstance(argVals));
			}
			catch (Exception e) {
				throw new AspireException("aspire.framework.SimpleDigester.call-method-failed",e,
						"Unable to process Method rule. Rule=\"%s\". Current pattern=\"%s\"",toString(),context.currentPattern.toString());
			}
		}
	}
	
	/**
	 * Return a string version of the rule.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("ObjectCreateRule[%s(",classToCreate.getName()));
		boolean first = true;
		// With no constructor arguments the output is e.g.
		// "ObjectCreateRule[java.util.ArrayList()]".
		if (constructorArgs != null) {
			for (Class<?> clazz : constructorArgs) {
				if (!first) sb.append(",");
				sb.append(clazz.getName());
				first = false;
			}
		}
		sb.append(")]");
		return sb.toString();
	}
	
}
