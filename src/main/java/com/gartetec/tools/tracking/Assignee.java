/*
 * Holds one person that a project's issues can be assigned to, by display name and login.
 */
package com.gartetec.tools.tracking;

public class Assignee {

    private String name;
    private String login;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
