package com.gartetec.tools.tracking;

import java.util.HashMap;
import java.util.Map;

public class EnumerationValue {

    private String value;
    private Map<String, String> properties = new HashMap<String, String>();

    public EnumerationValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the backing map itself, so callers add the value's attributes by mutating it.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
