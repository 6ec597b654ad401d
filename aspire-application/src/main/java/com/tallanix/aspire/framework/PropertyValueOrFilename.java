/*
 * Holds either a literal property value or a filename, told apart by the flag; toString prefixes
 * filenames with "<-", so file x.txt prints as <-x.txt.
 */
package com.tallanix.aspire.framework;

class PropertyValueOrFilename
{
    public boolean isFilename = false;
    public String  valueOrFilename = "";

    public PropertyValueOrFilename(boolean isFN, String value)
    { 
        isFilename = isFN;
        valueOrFilename = value;
    }

    @Override
    public String toString()
    {
        String result;
        if (isFilename)
            result = "<-" + valueOrFilename;
        else
            result = valueOrFilename;
        return result;

    }
}
