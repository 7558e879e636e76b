/*
 * Describes one tracker project, as listed by Client.getProjects: its key, display name,
 * description and three lists. Versions are plain strings, assignees carry a name and a login, and
 * subsystems carry a name.
 */
package com.gartetec.tools.tracking;

import java.util.List;

public class Project {

    private String id;
    private String name;
    private String description;
    /**
     * The lists are null until a setter runs, and they are stored as given, not copied.
     */
    private List<String> versions;
    private List<Assignee> assignees;
    private List<Subsystem> subsystems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getVersions() {
        return versions;
    }

    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    public List<Assignee> getAssignees() {
        return assignees;
    }

    public void setAssignees(List<Assignee> assignees) {
        this.assignees = assignees;
    }

    public List<Subsystem> getSubsystems() {
        return subsystems;
    }

    public void setSubsystems(List<Subsystem> subsystems) {
        this.subsystems = subsystems;
    }
}
