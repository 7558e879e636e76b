/*
 * Holds a named list of plain string values; getValues returns the list itself, so additions land
 * in the bundle.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

public class EnumBundle {

    private String name;
    private List<String> values = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }
}
