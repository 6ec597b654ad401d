package com.tallanix.aspire.application.console;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.io.StringReader;

public class XmlValidator {

    /**
     * Returns the XML in content from begin up to end + endOffset (exclusive) as an object.
     * Returns null if either index is negative or the text does not parse. Indexes past the string
     * make substring throw.
     */
    public static AspireObject validate(String content, int begin, int end, int endOffset) {
        AspireObject result = null;
        // Validate xml;
        if( begin >= 0 && end >= 0) {
            StringReader reader = new StringReader(content.substring(begin, end + endOffset));

            // Parse the xml to an AspireObject. If the XML does not parse then don't show it to the user
            try{
                AspireObject obj = AspireObject.createFromXML(reader);
                result = obj;
            } catch (AspireException e){
                // No error actions taken - just ignore it.
            }
        }
        return result;
    }
}
