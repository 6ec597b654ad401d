/*
 * Wraps a servlet-style map of names to value arrays with typed lookups. Each lookup reads the
 * first value and falls back to a default when the name is missing, empty or cannot be parsed.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.StringUtilities;

import java.util.Map;

public class ServletParams
{
    Map<String,String[]> params;

    public ServletParams(Map<String,String[]> params)
    {
        this.params = params;
    }

    public String get(String paramName)
    {
        String[] values = params.get(paramName);

        if (values == null)
            return null;

        // Returns only values[0], so for a=1&a=2 the result is 1; getAll gives every value.
        return values[0];
    }

    public String get(String paramName, String defaultValue)
    {
        String[] values = params.get(paramName);

        if (values == null)
            return defaultValue;

        return values[0];
    }

    public String[] getAll(String paramName)
    {
        String[] values = params.get(paramName);

        return values;
    }

    public boolean get(String paramName, boolean defaultValue)
    {
        String sVal = get(paramName);
        
        if (StringUtilities.isEmpty(sVal))
            return defaultValue;
    
        boolean val = defaultValue;
        try
        {
            // Boolean.parseBoolean never throws: any text other than a case-insensitive "true"
            // gives false, not defaultValue.
            val = Boolean.parseBoolean(sVal);
        }
        catch (Exception ignore)
        {
            // Just a no-op
        }
        return val;
    }

    public long get(String paramName, long defaultValue)
    {
        String sVal = get(paramName);
        
        if (StringUtilities.isEmpty(sVal))
            return defaultValue;
    
        long val = defaultValue;
        try
        {
            // Parsed as a long, so "1.5" falls back to defaultValue.
            val = Long.parseLong(sVal);
        }
        catch (Exception ignore)
        {
            // Just a no-op
        }
        return val;
    }

    /**
     * Trims the first value and treats blank as absent, so " x " gives "x" and "   " gives null.
     */
    public String getAndCheckEmpty(String paramName)
    {
        String s = get(paramName);

        if(s == null)
            return null;

        s = s.trim();
        if(s.equals(""))
            return null;

        return s;
    }

    /**
     * Returns the wrapped map itself, so changes made through it are seen by later lookups.
     */
    public Map<String, String[]> getMap()
    {
        return params;
    }
}
