/*
 * Holds one comment on an issue, as listed by Client.getIssueComments: its own id, the owning
 * issue's id, the author's login, the text and the creation time.
 */
package com.gartetec.tools.tracking;

import java.util.Date;

public class IssueComment {

    private String id;
    private String issueId;
    private String author;
    private String text;
    private Date creationStamp;
    /**
     * Set when a comment was deleted without being removed; it stays listed with this flag, while
     * full removal drops it from the list.
     */
    private boolean deleted;
    /**
     * True when the comment was posted without a visibility group; posting it for a group leaves
     * it false.
     */
    private boolean shownForIssueAuthor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreationStamp() {
        return creationStamp;
    }

    public void setCreationStamp(Date creationStamp) {
        this.creationStamp = creationStamp;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isShownForIssueAuthor() {
        return shownForIssueAuthor;
    }

    public void setShownForIssueAuthor(boolean shownForIssueAuthor) {
        this.shownForIssueAuthor = shownForIssueAuthor;
    }
}
