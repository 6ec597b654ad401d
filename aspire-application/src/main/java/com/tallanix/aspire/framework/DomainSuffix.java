/*
 * Holds one mutable string value, null until set is called.
 */
package com.tallanix.aspire.framework;

public class DomainSuffix {
    private String _value = null;
    
    public void set(String s) {
      _value = s;
    }

    public String get() {
      return _value;
    }    
}
