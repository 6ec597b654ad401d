package com.tallanix.aspire.framework.utilities;

public final class XMLUtilities 
{
	private XMLUtilities() {}
	
	/**
	 * Normalizes a String according to the
	 * XML white space rules. All leading
	 * and trailing white space characters are
	 * removed, and each run of white space or
	 * control characters is replaced with a
	 * single space.
	 *
	 * @param s a String containing the "raw" text.
	 * @return a String containing normalized data.
	 */
	public static String normalizeWhitespace(String s) 
	{
		// A null string throws NullPointerException.
		int l = s.length();
		StringBuilder sb = new StringBuilder(l);
		int iFrom;
		boolean inWhitespace = false;
		for(iFrom=0;iFrom<l;iFrom++) 
		{
			char c = s.charAt(iFrom);
			if (!Character.isWhitespace(c)) 
			{
				break;
			}
		}
		for(;iFrom<l;iFrom++) 
		{
			char c = s.charAt(iFrom);
			if (!Character.isWhitespace(c) & s.codePointAt(iFrom)>32) //Strip out control characters as well
			{
				sb.append(c);
				inWhitespace = false;
			} 
			else if (!inWhitespace) 
			{
				sb.append(' ');
				inWhitespace = true;
			}
		}
		if (inWhitespace) 
		{
			// Drops the single space that trailing white space left behind.
			sb.setLength(sb.length()-1);
		}
		return sb.toString();
	}
	
	/**
	 * Helper method to determine whether a character is an illegal XML character
	 * 
	 * @param c - the specific character to test
	 * @return whether or not the character is an illegal XML character
	 */
	public static boolean isIllegalXMLChar(int c)
	{
		if(c >= 32 && c <= 126)  
		{
			//quick test, normal keyboard characters don't fail the later tests so return false now
			return false;  
		}
		else 
		{
			// Tab, line feed, carriage return and 0x85 are not flagged. Surrogate halves are not
			// flagged either, so supplementary characters survive the char-by-char scans below.
			return ((c >= 0x0 && c <= 0x8)
			|| (c >= 0xB && c <= 0xC)
			|| (c >= 0xE && c <= 0x1F)
			|| (c >= 0x7F && c <= 0x84)
			|| (c >= 0x86 && c <= 0x9F)
			|| (c >= 0xFFFE && c <= 0xFFFF));
		}
	}
	
    
	/**
	 * Tests a String to see if it contains any illegal XML characters
	 * 
	 * @param s - the string to test
	 * @return true if stryng contains illegal characters, false otherwise
	 */
	public static boolean containsIllegalXMLChars(String s)
	{
	    int len = s.length();
	    for(int i = 0; i < len; i++)
	        if(isIllegalXMLChar(s.charAt(i)))
	        	return true;
	    return false;
	}

/**
 * Removes all of the illegal XML characters from a string
 * @param s - the String to process
 * @return a new String with only legal XML characters in it
 */
	public static String removeIllegalXMLChars(String s)
	{
	    StringBuffer sb = new StringBuffer(s.length());
	    int len = s.length();
	    for(int i = 0; i < len; i++)
	    {
	        char c = s.charAt(i);
	        if(!isIllegalXMLChar(c))
	            sb.append(c);
	    }
	    return sb.toString();
	}


}
