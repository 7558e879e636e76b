/*
 * Exercises each area of Client over HTTP: login, projects and field lists, creating, finding,
 * commanding and deleting issues, comments, attachments, users and field bundles. One tracker
 * serves the whole class and keeps its state between tests. Tests that need issues therefore
 * create their own and search only for words in their own summaries; the count of two coupon
 * issues relies on that. Each test signs in anew through signedIn, because the calls after login
 * depend on the session that Client holds.
 */
package com.gartetec.tools.tracking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TrackerServer;

/**
 * Runs Client against the tracker stand-in (stubs/TrackerServer) seeded with tracker-test.properties.
 */
class ClientTest {
    /**
     * Holds characters that have meaning in URL and form encoding (&, +, =, %) and a non-ASCII
     * letter, so every login through signedIn exercises how Client encodes the password.
     */
    private static final String PASSWORD = "p&ss+word=1%\u00e9";
    private static TrackerServer tracker;
    private static String url;

    /**
     * The result of listen is used as the port in the base URL; with 0 passed, listen decides
     * which port that is.
     */
    @BeforeAll
    static void startTracker() throws Exception {
        Properties seed = new Properties();
        try (InputStream in = ClientTest.class.getResourceAsStream("/tracker-test.properties")) {
            seed.load(in);
        }
        tracker = new TrackerServer(seed);
        url = "http://127.0.0.1:" + tracker.listen(0);
    }

    @AfterAll
    static void stopTracker() throws Exception {
        tracker.getServer().stop();
    }

    /**
     * Adds a trailing slash that the stranger client in the login test lacks. The web link test
     * expects url plus /issue/ with no doubled slash, so both forms have to work.
     */
    private static Client signedIn() {
        Client client = new Client(url + "/");
        assertTrue(client.login("alice", PASSWORD));
        return client;
    }

    /**
     * Priority 2 comes back named Normal; the assignee is passed in, while the reporter becomes
     * the signed-in user.
     */
    private static Issue create(Client client, String summary) {
        return client.createIssue("SHOP", "bob", summary, "Details of " + summary, 2, "Bug", "UI", "Open",
                List.of("1.0"), List.of("2.0"), null);
    }

    @Test
    void loginCarriesTheSessionAndAWrongPasswordGetsNothing() {
        assertEquals("Alice Adams", signedIn().getCurrentUser().getName());

        Client stranger = new Client(url);
        // A refused login returns false rather than throwing; the client then has no current user,
        // and its project list is empty, not null.
        assertFalse(stranger.login("alice", "wrong"));
        assertNull(stranger.getCurrentUser());
        assertTrue(stranger.getProjects().isEmpty());

        // Ports 1 to 65535 are accepted, and 0 and 65536 throw IllegalArgumentException; this
        // checks both ends of the range.
        new Client("127.0.0.1", 65535);
        assertThrows(IllegalArgumentException.class, () -> new Client("127.0.0.1", 0));
        assertThrows(IllegalArgumentException.class, () -> new Client("127.0.0.1", 65536));
    }

    @Test
    void listsProjectsWithVersionsAssigneesAndSubsystems() {
        Project shop = signedIn().getProjects().get(0);
        assertEquals("SHOP", shop.getId());
        assertEquals("Web Shop", shop.getName());
        assertEquals("The online shop", shop.getDescription());
        assertEquals(List.of("1.0", "2.0"), shop.getVersions());
        assertEquals("Bob Brown", shop.getAssignees().get(1).getName());
        assertEquals("bob", shop.getAssignees().get(1).getLogin());
        assertEquals(List.of("UI", "Backend"), shop.getSubsystems().stream().map(Subsystem::getName).collect(Collectors.toList()));
    }

    @Test
    void readsTrackerAndProjectPrioritiesTypesAndStates() {
        Client client = signedIn();
        // Tracker-wide list: index 2 is Critical with number 3, the number createIssue takes to
        // choose it.
        IssuePriority critical = client.getIssuePriorities().get(2);
        assertEquals("Critical", critical.getName());
        assertEquals(3, critical.getPriority());
        assertEquals("Feature", client.getIssueTypes().get(1).getName());
        assertTrue(client.getIssueStates().get(1).isResolved());

        // The per-project list holds only the priorities that project uses, in its own order, so
        // it differs from the tracker-wide list.
        assertEquals(List.of("Normal", "Critical"),
                client.getIssuePriorities("SHOP").stream().map(IssuePriority::getName).collect(Collectors.toList()));
        List<IssueState> states = client.getIssueStates("SHOP");
        assertEquals("Verified", states.get(1).getName());
        assertTrue(states.get(1).isResolved());
        assertFalse(states.get(0).isResolved());
    }

    @Test
    void createsAnIssueWithEveryField() {
        Client client = signedIn();
        Issue issue = client.createIssue("SHOP", "bob", "Cart empties", "After login", 3, "Feature", "Backend", "Open",
                List.of("1.0", "2.0"), List.of("2.0"), "build 7");
        // New ids start with the project key and a dash.
        assertTrue(issue.getId().startsWith("SHOP-"));
        assertEquals("SHOP", issue.getProjectId());
        assertEquals("bob", issue.getAssignee());
        assertEquals("alice", issue.getReporter());
        assertEquals("Cart empties", issue.getSummary());
        assertEquals("After login", issue.getDescription());
        assertEquals("Critical", issue.getPriority().getName());
        assertEquals("Feature", issue.getType().getName());
        assertEquals("Backend", issue.getSubsystem().getName());
        assertEquals("Open", issue.getState().getName());
        assertEquals(List.of("1.0", "2.0"), issue.getAffectedVersions());
        assertEquals(List.of("2.0"), issue.getFixedVersions());
        assertEquals("build 7", issue.getFixedInBuild());
        assertTrue(issue.getCreated().getTime() > 0);

        // A missing summary or an unknown project makes createIssue return null rather than throw.
        assertNull(client.createIssue("SHOP", null, null, null, 1, null, null, null, null, null, null));
        assertNull(client.createIssue("NONE", null, "x", null, 1, null, null, null, null, null, null));
    }

    @Test
    void readsAnIssueAndItsWebLink() {
        Client client = signedIn();
        String id = create(client, "Logo blurred").getId();
        Issue issue = client.getIssueById(id);
        assertEquals("Logo blurred", issue.getSummary());
        assertEquals("Normal", issue.getPriority().getName());
        // The link is the base URL, then /issue/, the id, and a projectKey query naming the
        // issue's project; unknown ids give null from both calls.
        assertEquals(url + "/issue/" + id + "?projectKey=SHOP", client.getIssueWebLink(id));

        assertNull(client.getIssueById("SHOP-999"));
        assertNull(client.getIssueWebLink("SHOP-999"));
    }

    @Test
    void findsIssuesByFilterMaxAndUpdatedAfter() {
        Client client = signedIn();
        create(client, "Coupon rejected");
        Issue second = client.createIssue("SHOP", "alice", "Coupon expired", null, 1, "Bug", null, "Fixed", null, null, null);

        // A max of 0 means no limit and 1 caps the result. The lowercase filter matches
        // capitalised summaries, and "state: Fixed" narrows the result to the second issue.
        assertEquals(2, client.findIssues("coupon", 0, null).size());
        assertEquals(List.of("Coupon expired"), client.findIssues("coupon state: Fixed", 0, null).stream()
                .map(Issue::getSummary).collect(Collectors.toList()));
        assertEquals(1, client.findIssues("coupon", 1, null).size());
        // updatedAfter is exclusive: the issue's own update time finds nothing, and one
        // millisecond earlier finds it.
        Date updated = second.getUpdated();
        assertTrue(client.findIssues("expired", 0, updated).isEmpty());
        assertEquals(1, client.findIssues("expired", 0, new Date(updated.getTime() - 1)).size());

        assertTrue(client.getIssuesByProject("SHOP").stream().anyMatch(i -> i.getId().equals(second.getId())));
        assertTrue(client.getIssuesByProject("NONE").isEmpty());
    }

    @Test
    void addsListsAndDeletesComments() {
        Client client = signedIn();
        String id = create(client, "Typo on home page").getId();
        // The third argument is a visibility group; with null the comment stays shown to the issue
        // author, and with a group it does not.
        assertTrue(client.createIssueComment(id, "Still there", null));
        assertTrue(client.createIssueComment(id, "Team only", "developers"));
        List<IssueComment> comments = client.getIssueComments(id);
        assertEquals(2, comments.size());
        IssueComment first = comments.get(0);
        assertEquals("Still there", first.getText());
        assertEquals("alice", first.getAuthor());
        assertEquals(id, first.getIssueId());
        assertTrue(first.isShownForIssueAuthor());
        assertFalse(comments.get(1).isShownForIssueAuthor());

        // With false the comment stays listed but is marked deleted; with true it is removed, and
        // removing it again returns false.
        assertTrue(client.deleteIssueComment(id, first.getId(), false));
        assertTrue(client.getIssueComments(id).get(0).isDeleted());
        assertTrue(client.deleteIssueComment(id, first.getId(), true));
        assertEquals(1, client.getIssueComments(id).size());
        assertFalse(client.deleteIssueComment(id, first.getId(), true));
    }

    @Test
    void executesCommandsOnAnIssue() {
        Client client = signedIn();
        String id = create(client, "Slow search").getId();
        // The boolean and the trailing text are optional, and the text is posted as a comment. A
        // command naming an unknown field returns false.
        assertTrue(client.executeCommand(id, "State Fixed"));
        assertTrue(client.executeCommand(id, "Severity High", true));
        assertTrue(client.executeCommand(id, "tag performance", false, "Tagged for the sprint"));
        assertFalse(client.executeCommand(id, "Colour blue"));

        // Custom field values come back as lists, tags gather under "tags", and the author of the
        // command becomes the updater.
        Issue issue = client.getIssueById(id);
        assertEquals("Fixed", issue.getState().getName());
        assertTrue(issue.getState().isResolved());
        assertTrue(issue.getResolved() != null);
        assertEquals(List.of("High"), issue.getCustomFields().get("Severity"));
        assertEquals(List.of("performance"), issue.getCustomFields().get("tags"));
        assertEquals("alice", issue.getUpdater());
        assertEquals("Tagged for the sprint", client.getIssueComments(id).get(0).getText());
    }

    @Test
    void deletesAnIssue() {
        Client client = signedIn();
        String id = create(client, "Duplicate").getId();
        // A deleted issue reads back as null, and a second delete returns false.
        assertTrue(client.deleteIssue(id));
        assertNull(client.getIssueById(id));
        assertFalse(client.deleteIssue(id));
    }

    @Test
    void attachesFilesAndReadsThemBackWithTheSession(@TempDir Path dir) throws Exception {
        Client client = signedIn();
        String id = create(client, "Broken layout").getId();
        // The bytes include 0x89, a zero byte and CR LF, so any text conversion on upload or
        // download would change them.
        Path file = Files.write(dir.resolve("screen.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n'});
        // The path form names the attachment after the file, while the stream form takes an
        // explicit name; a missing file returns false rather than throwing.
        assertTrue(client.createAttachment(id, file.toString(), "image/png", "developers"));
        assertTrue(client.createAttachment(id, "log.txt", new ByteArrayInputStream("käse".getBytes(StandardCharsets.UTF_8)),
                "text/plain", null));
        assertFalse(client.createAttachment(id, dir.resolve("missing.png").toString(), "image/png", null));

        List<Attachment> attachments = client.getAttachments(id);
        assertEquals(List.of("screen.png", "log.txt"), attachments.stream().map(Attachment::getName).collect(Collectors.toList()));
        // The content is read through Attachment.getContent rather than Client, so this checks
        // that the session carries over to listed attachments.
        try (InputStream in = attachments.get(0).getContent()) {
            assertArrayEquals(Files.readAllBytes(file), in.readAllBytes());
        }
        try (InputStream in = attachments.get(1).getContent()) {
            assertEquals("käse", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void readsUsers() {
        Client client = signedIn();
        assertEquals("alice@example.com", client.getCurrentUser().getEmail());
        User bob = client.getUser("bob");
        assertEquals("Bob Brown", bob.getName());
        assertEquals("bob@example.com", bob.getEmail());
        // An unknown login gives null.
        assertNull(client.getUser("nobody"));
    }

    @Test
    void changesEnumAndOwnedFieldBundles() {
        Client client = signedIn();
        // Bundle edits persist on the shared tracker. Adding appends at the end, removing an
        // absent value returns false, and an unknown bundle gives null.
        assertEquals(List.of("Low", "High"), client.getEnumBundle("Severities").getValues());
        assertTrue(client.addEnumBundleValue("Severities", "Very high", "Stops all work"));
        assertEquals("Very high", client.getEnumBundle("Severities").getValues().get(2));
        assertTrue(client.deleteEnumBundleValue("Severities", "Low"));
        assertEquals(List.of("High", "Very high"), client.getEnumBundle("Severities").getValues());
        assertFalse(client.deleteEnumBundleValue("Severities", "Low"));
        assertNull(client.getEnumBundle("Nothing"));

        // Arguments run bundle, value, description, owner; the new value lands at index 1, after
        // the seeded one.
        assertTrue(client.addOwnedFieldBundleValue("Components", "Search", "Finding products", "bob"));
        OwnedFieldBundle components = client.getOwnedFieldBundle("Components");
        assertEquals("Components", components.getName());
        OwnedFieldBundle.OwnedFieldValue search = components.getValues().get(1);
        assertEquals("Search", search.getValue());
        assertEquals("bob", search.getOwner());
        assertEquals("Finding products", search.getDescription());
        assertTrue(client.deleteOwnedFieldBundleValue("Components", "UI"));
        assertEquals(1, client.getOwnedFieldBundle("Components").getValues().size());
        assertFalse(client.deleteOwnedFieldBundleValue("Components", "UI"));
    }

    @Test
    void loadsAnIssuesCommentsAndAttachments() {
        Client client = signedIn();
        String id = create(client, "Missing receipt").getId();
        client.createIssueComment(id, "Happens on mobile", null);
        client.createAttachment(id, "receipt.txt", new ByteArrayInputStream(new byte[] {1}), "text/plain", null);

        // Comments and attachments come back in one call; an unknown issue gives an empty set, not
        // null.
        AuxRecordSet records = client.getIssueAuxRecords(id);
        assertEquals("Happens on mobile", records.getComments().get(0).getText());
        assertEquals("receipt.txt", records.getAttachments().get(0).getName());
        AuxRecordSet none = client.getIssueAuxRecords("SHOP-999");
        assertTrue(none.getComments().isEmpty() && none.getAttachments().isEmpty());
    }
}
