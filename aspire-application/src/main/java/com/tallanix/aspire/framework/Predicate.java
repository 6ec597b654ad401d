package com.tallanix.aspire.framework;

/**
 * Predicate set for Aspire Framework
 * 
 * Returns a boolean for a given input and optional arguments
 */
public interface Predicate<T>
{
	/**
	 * Returns true when the input passes; what args mean is up to each implementation.
	 */
	public boolean filter(T strInput, Object... args);
}
