/*
 * Pairs a state name with whether issues in that state count as resolved; the flag is false until
 * set.
 */
package com.gartetec.tools.tracking;

public class IssueState {

    private String name;
    private boolean resolved;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
}
