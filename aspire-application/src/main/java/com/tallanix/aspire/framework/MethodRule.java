/*
 * Calls a named public method on the most recently pushed object of the digester stack, passing
 * values taken from the digester's parameter slots. The static convertParams turns those slots
 * into the declared argument types and clears each slot it reads; ObjectCreateRule uses it for
 * constructor arguments as well. Lookup, invocation and conversion failures are all reported as
 * AspireException.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.services.AspireException;

import java.lang.reflect.Method;

/**
 * Rule for calling a method. This is different from an ObjectParamRule and an Object
 * Create Rule, in that it will determine data types for method parameters that are the 
 * same as a method is invoked. 
 */
class MethodRule extends Rule {
	Class<?>[] methodArgs;
	String methodS;
	MethodRule(String methodS, Class<?>[] methodArgs) {
		this.methodArgs = methodArgs;
		this.methodS = methodS;
	}
	/* (non-Javadoc)
	 * @see com.tallanix.aspire.framework.Rule#fire(com.tallanix.aspire.framework.SimpleDigester)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	void fire(SimpleDigester context) throws Exception {
		Object[] argVals = convertParams(this, context.currentPattern, methodArgs, context.params);
			// Call the method
			try {
				Object stackObj = context.stack.getLast();
				Class stackClass = stackObj.getClass();
				// getMethod matches the public signature exactly, so an int parameter must be
				// declared as Integer.TYPE, not Integer.class.
				Method method = stackClass.getMethod(methodS, methodArgs);
				method.invoke(stackObj, argVals);
			}
			catch (Exception e) {
				// Exceptions thrown inside the invoked method also land here, wrapped with this
				// rule's description.
				throw new AspireException("aspire.framework.SimpleDigester.call-method-failed",e,
						"Unable to process Method rule. Rule=\"%s\". Current pattern=\"%s\"",toString(),context.currentPattern.toString());
			}
	}
		
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// For example, "add" with {String.class} gives "MethodRule[add(java.lang.String)]".
		sb.append(String.format("MethodRule[%s(",methodS));
		boolean first = true;
		for (Class<?> clazz : methodArgs) {
			if (!first) sb.append(",");
			sb.append(clazz.getName());
			first = false;
		}
		sb.append(")]");
		return sb.toString();
	}
	
	// Convert parameters (for Method Rules and ObjectCreateRules)
	static Object[] convertParams(Rule rule, StringBuffer currentPattern, Class<?>[] argTypes, Object[] params) throws AspireException {
		// If params holds fewer entries than argTypes, the index error is caught below and
		// wrapped.
		int numArgs = argTypes.length;
		Object[] argVals = new Object[numArgs]; 
		try {
			// Prepare the argument values
			for (int i=0;i<numArgs;i++) {
				// Primitive targets need a value: a null slot fails in toString and is reported as
				// invalid-value, whereas the wrapper branches leave null in place.
				if (argTypes[i] == Integer.TYPE) {
					argVals[i] = Integer.valueOf(params[i].toString());
				}
				else if (argTypes[i] == Integer.class) {
					if (params[i] != null) {
						argVals[i] = Integer.valueOf(params[i].toString());
					}
				}
				else if (argTypes[i] == Long.TYPE) {
					argVals[i] = Long.valueOf(params[i].toString());
				}
				else if (argTypes[i] == Long.class) {
					if (params[i] != null) {
						argVals[i] = Long.valueOf(params[i].toString());
					}
				}
				else if (argTypes[i] == Float.TYPE) {
					argVals[i] = Float.valueOf(params[i].toString());
				}
				else if (argTypes[i] == Float.class) {
					if (params[i] != null) {
						argVals[i] = Float.valueOf(params[i].toString());
					}
				}
				else if (argTypes[i] == Boolean.TYPE) {
					String sVal = params[i].toString();
					// The match is exact and case-sensitive, so "True" or "1" is rejected.
					if (sVal.equals("true")) {
						argVals[i] = Boolean.TRUE;
					}
					else if (sVal.equals("false")) {
						argVals[i] = Boolean.FALSE;
					}
					else throw new AspireException("aspire.framework.SimpleDigester.invalid-boolean-value",
							"Content to a boolean attribute or element contained \"%s\" (boolean values must be either \"true\" or \"false\")",
							sVal);
				}
				else if (argTypes[i] == Boolean.class) {
					if (params[i] != null) {
						String sVal = params[i].toString();
						if (sVal.equals("true")) {
							argVals[i] = Boolean.TRUE;
						}
						else if (sVal.equals("false")) {
							argVals[i] = Boolean.FALSE;
						}
						else throw new AspireException("aspire.framework.SimpleDigester.invalid-boolean-value",
								"Content to a boolean attribute or element contained \"%s\" (boolean values must be either \"true\" or \"false\")",
								sVal);
					}
				}
				else {
					// Other types pass through unchanged, such as a String set by ParamRule or an
					// object set by ObjectParamRule.
					argVals[i] = params[i];
				}
				// Clearing the slot keeps this firing's values from leaking into a later rule that
				// uses the same array.
				params[i] = null;
			}
			return argVals;
		}
		catch (Exception e) {
			throw new AspireException("aspire.framework.SimpleDigester.invalid-value",e,
					"Unable to convert parameters for rule. Rule=\"%s\". Current pattern=\"%s\"",rule, currentPattern.toString());
		}
	}
}
