/*
 * Holds a name and an initially empty, mutable list of values that callers fill through getValues.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

public class Enumeration {

    private String name;
    private List<EnumerationValue> values = new ArrayList<EnumerationValue>();

    public Enumeration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal list itself, so callers' changes alter this enumeration.
     */
    public List<EnumerationValue> getValues() {
        return values;
    }
}
