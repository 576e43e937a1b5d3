/*
 * Shortens a string to at most maxLen characters, and the trailing "..." counts toward that limit.
 */
package com.zentarix.client.utility;

public final class StringHelper
{
	private static final String ELLIPSIS_STR = "...";
	private static final int ELLIPSIS_LEN = ELLIPSIS_STR.length();
	
	public static String getTruncatedString(String str, int maxLen)
	{	
		String ret = str;
		// For example, a 25-character string with maxLen 20 becomes 17 characters plus "..."; a
		// maxLen of 3 or less returns str unchanged.
		if(maxLen > ELLIPSIS_LEN  &&  str.length() > maxLen)
		{	ret = str.substring(0, maxLen - ELLIPSIS_LEN) + ELLIPSIS_STR;
		}
		return ret;
	}
}
