/*
 * Holds a tracker user's display name and email, as returned by Client.getUser and getCurrentUser.
 */
package com.gartetec.tools.tracking;

public class User {

    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
