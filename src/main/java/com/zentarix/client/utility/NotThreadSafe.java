package com.zentarix.client.utility;

/**
 * Marks unsafe concurrent use; comment() has no default and must be given.
 */
public @interface NotThreadSafe 
{
	/**
	 * A comment describing what kind of use is dangerous.
	 * Obligatory.
	 */
	String comment();
}
