/*
 * Holds a named bundle of field values, as returned by Client.getOwnedFieldBundle. Each value
 * carries an owner login and a description. The value list is created once and returned itself, so
 * callers add entries directly.
 */
package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

public class OwnedFieldBundle {

    private String name;
    private List<OwnedFieldValue> values = new ArrayList<OwnedFieldValue>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<OwnedFieldValue> getValues() {
        return values;
    }

    /**
     * One entry of a bundle; it is static, so it can be built without an enclosing bundle
     * instance.
     */
    public static class OwnedFieldValue {

        private String value;
        private String owner;
        private String description;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
