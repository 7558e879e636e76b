/*
 * Pairs a priority's display name with its number, the number Client.createIssue takes to choose a
 * priority.
 */
package com.gartetec.tools.tracking;

public class IssuePriority {

    private String name;
    private int priority;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
