/*
 * Subsystem name, fixed at construction; there is no setter to change it.
 */
package com.gartetec.tools.tracking;

public class Subsystem {

    private String name;

    public Subsystem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
