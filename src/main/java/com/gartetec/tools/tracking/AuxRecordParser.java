/*
 * Gathers an issue's comments and attachments into one AuxRecordSet, calling Client once for each
 * list.
 */
package com.gartetec.tools.tracking;

public class AuxRecordParser {

    public static AuxRecordSet loadAuxRecords(Client client, Issue issue) {
        AuxRecordSet set = new AuxRecordSet();
        set.getComments().addAll(client.getIssueComments(issue.getId()));
        set.getAttachments().addAll(client.getAttachments(issue.getId()));
        return set;
    }
}
