/*
 * Holds an issue type's name, such as Bug or Feature.
 */
package com.gartetec.tools.tracking;

public class IssueType {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
