/*
 * Runs one tracker session from the command-line arguments: server URL, login, password and
 * project key. Login has to succeed first, because every later call relies on the session it
 * opens. A failed login or a failed create ends the run early. The new issue's id is then used for
 * the comment, the command and the re-read, so the printout shows what the tracker made of those
 * changes.
 */
import java.util.List;

import com.gartetec.tools.tracking.Client;
import com.gartetec.tools.tracking.Issue;
import com.gartetec.tools.tracking.IssueComment;
import com.gartetec.tools.tracking.Project;

/**
 * Logs in to a tracker, lists its projects, creates an issue, comments on it, runs a command on it
 * and prints it back.
 * Run: java -cp target/classes examples/TrackerExample.java <server url> <login> <password> <project>
 */
public class TrackerExample {
    public static void main(String[] args) {
        Client client = new Client(args[0]);
        if (!client.login(args[1], args[2])) {
            System.out.println("Login failed for " + args[1]);
            return;
        }
        for (Project project : client.getProjects()) {
            System.out.println("Project " + project.getId() + " (" + project.getName() + "), versions " + project.getVersions());
        }
        // Arguments run project, assignee, summary, description, priority number, type, subsystem,
        // state, affected versions, fixed versions and fixed-in build.
        Issue created = client.createIssue(args[3], args[1], "Checkout button does nothing", "Clicking it shows no reaction.",
                2, "Bug", null, "Open", List.of("1.0"), null, null);
        if (created == null) {
            System.out.println("Could not create an issue in " + args[3]);
            return;
        }
        String id = created.getId();
        client.createIssueComment(id, "Seen in Firefox too.", null);
        client.executeCommand(id, "State Fixed");

        // Read back rather than reusing created, so that state and updater reflect the command
        // just run.
        Issue issue = client.getIssueById(id);
        System.out.println("Issue " + issue.getId() + ": " + issue.getSummary());
        System.out.println("  description: " + issue.getDescription());
        System.out.println("  state: " + issue.getState().getName() + (issue.getState().isResolved() ? " (resolved)" : ""));
        System.out.println("  priority: " + issue.getPriority().getName() + ", type: " + issue.getType().getName());
        System.out.println("  assignee: " + issue.getAssignee() + ", reporter: " + issue.getReporter()
                + ", updater: " + issue.getUpdater());
        System.out.println("  affected versions: " + issue.getAffectedVersions());
        System.out.println("  created: " + issue.getCreated() + ", updated: " + issue.getUpdated() + ", resolved: " + issue.getResolved());
        for (IssueComment comment : client.getIssueComments(id)) {
            System.out.println("  comment by " + comment.getAuthor() + ": " + comment.getText());
        }
        System.out.println("  link: " + client.getIssueWebLink(id));
    }
}
