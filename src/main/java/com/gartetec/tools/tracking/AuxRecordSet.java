package com.gartetec.tools.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * What hangs off an issue beside its fields: its comments and its attachments.
 */
public class AuxRecordSet {

    private List<IssueComment> comments = new ArrayList<IssueComment>();
    private List<Attachment> attachments = new ArrayList<Attachment>();

    public List<IssueComment> getComments() {
        return comments;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
