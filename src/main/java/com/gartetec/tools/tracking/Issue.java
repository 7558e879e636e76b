/*
 * Holds one tracker issue as plain mutable fields, as returned by Client's issue calls; nothing
 * here checks or links the values. Text fields carry logins and free text. Priority, type, state
 * and subsystem are small objects with a name. The three dates mark creation, last update and
 * resolution. The version lists are stored by reference as given, so a list passed to a setter
 * stays shared with the caller. The custom field map is created once per issue and has no setter.
 */
package com.gartetec.tools.tracking;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom fields map a field name to a List<String> of its values; tags gather under "tags".
 * getCustomFields returns the map itself, which Client fills.
 */
public class Issue {

    /**
     * The tests expect keys created in a project to start with that project's key and a dash.
     */
    private String id;
    private String projectId;
    private String summary;
    private String description;
    /**
     * Assignee, reporter and updater are logins as text, not Assignee or User objects; the tests
     * expect the reporter of a new issue and the updater after a command to be the signed-in user.
     */
    private String assignee;
    private String reporter;
    private String updater;
    /**
     * Free text, for example "build 7" in the tests.
     */
    private String fixedInBuild;
    /**
     * Carries both a name and the number that createIssue takes; asking for 3 came back named
     * Critical.
     */
    private IssuePriority priority;
    private IssueType type;
    /**
     * In the tests its resolved flag and the resolved date below change together: running State
     * Fixed set both.
     */
    private IssueState state;
    private Subsystem subsystem;
    private Date created;
    private Date updated;
    private Date resolved;
    /**
     * Both version lists are null until a setter runs, unlike customFields, so readers must allow
     * for null.
     */
    private List<String> fixedVersions;
    private List<String> affectedVersions;
    /**
     * Values are typed Object so one map can hold any field kind; readers cast, for example
     * Severity to a list of its values.
     */
    private Map<String, Object> customFields = new HashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getReporter() {
        return reporter;
    }

    public void setReporter(String reporter) {
        this.reporter = reporter;
    }

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public String getFixedInBuild() {
        return fixedInBuild;
    }

    public void setFixedInBuild(String fixedInBuild) {
        this.fixedInBuild = fixedInBuild;
    }

    public IssuePriority getPriority() {
        return priority;
    }

    public void setPriority(IssuePriority priority) {
        this.priority = priority;
    }

    public IssueType getType() {
        return type;
    }

    public void setType(IssueType type) {
        this.type = type;
    }

    public IssueState getState() {
        return state;
    }

    public void setState(IssueState state) {
        this.state = state;
    }

    public Subsystem getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(Subsystem subsystem) {
        this.subsystem = subsystem;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Date getResolved() {
        return resolved;
    }

    public void setResolved(Date resolved) {
        this.resolved = resolved;
    }

    public List<String> getFixedVersions() {
        return fixedVersions;
    }

    public void setFixedVersions(List<String> fixedVersions) {
        this.fixedVersions = fixedVersions;
    }

    public List<String> getAffectedVersions() {
        return affectedVersions;
    }

    public void setAffectedVersions(List<String> affectedVersions) {
        this.affectedVersions = affectedVersions;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }
}
