/*
 * A stand-in for the issue tracker's XML REST server, for the tests and the example; not the real
 * tracker. It serves only the paths that com.gartetec.tools.tracking.Client calls, keeps its data
 * in memory, and is seeded from a properties file (see tracker.properties beside it).
 * Start: TrackerServer <port> <seed file>
 */
package stubs;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartConfig;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

public class TrackerServer extends Handler.Abstract {

    /** Field names a command may set, as the issue shows them. */
    private static final List<String> FIELDS = Arrays.asList("State", "Priority", "Type", "Subsystem", "Assignee",
            "Fix versions", "Affected versions", "Fixed in build");

    private final Map<String, String[]> users = new TreeMap<>();            // login -> password, full name, email
    private final Map<String, Project> projects = new TreeMap<>();
    private final Map<String, Integer> priorities = new LinkedHashMap<>();  // name -> number
    private final List<String> types = new ArrayList<>();
    private final Map<String, Boolean> states = new LinkedHashMap<>();      // name -> resolved
    private final Map<String, Map<String, String>> bundles = new TreeMap<>();          // value -> description
    private final Map<String, Map<String, String[]>> ownedBundles = new TreeMap<>();   // value -> owner, description
    private final Map<String, Map<String, Boolean>> stateBundles = new TreeMap<>();    // state -> resolved
    private final Map<String, Issue> issues = new LinkedHashMap<>();
    private final Map<String, String> sessions = new TreeMap<>();           // JSESSIONID -> login
    private int nextId = 1;

    private static class Project {
        String name;
        String description;
        List<String> versions;
        List<String> assignees;
        List<String> subsystems;
        Map<String, String> fields = new TreeMap<>();   // custom field -> bundle
        int issueCount;
    }

    private static class Issue {
        String id;
        String project;
        Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<String> tags = new ArrayList<>();
        List<String[]> comments = new ArrayList<>();      // id, author, created, deleted, shown, text
        List<Object[]> attachments = new ArrayList<>();   // id, name, bytes
    }

    private static class Answer {
        int status;
        byte[] body;
        String type = "application/xml; charset=UTF-8";

        Answer(int status, String xml) {
            this.status = status;
            this.body = xml == null ? null : xml.getBytes(StandardCharsets.UTF_8);
        }
    }

    public TrackerServer(Properties seed) {
        for (String key : new TreeSet<>(seed.stringPropertyNames())) {
            String value = seed.getProperty(key);
            String[] parts = key.split("\\.", 2);
            String name = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
            case "user":
                users.put(name, value.split(";", -1));
                break;
            case "project":
                if (name.endsWith(".fields")) {
                    project(name.substring(0, name.length() - 7)).fields.putAll(pairs(value));
                } else {
                    String[] p = value.split(";", -1);
                    Project project = project(name);
                    project.name = p[0];
                    project.description = p[1];
                    project.versions = list(p[2]);
                    project.assignees = list(p[3]);
                    project.subsystems = list(p[4]);
                }
                break;
            case "priorities":
                pairs(value).forEach((n, number) -> priorities.put(n, Integer.valueOf(number)));
                break;
            case "types":
                types.addAll(list(value));
                break;
            case "states":
                states.putAll(flags(value));
                break;
            case "bundle":
                bundles.put(name, pairs(value));
                break;
            case "ownedFieldBundle":
                Map<String, String[]> owned = new LinkedHashMap<>();
                for (String item : list(value)) {
                    String[] v = Arrays.copyOf(item.split(":", 3), 3);
                    owned.put(v[0], new String[] {v[1], v[2]});
                }
                ownedBundles.put(name, owned);
                break;
            case "stateBundle":
                stateBundles.put(name, flags(value));
                break;
            default:
                throw new IllegalArgumentException("Unknown seed key " + key);
            }
        }
    }

    private Project project(String name) {
        return projects.computeIfAbsent(name, n -> new Project());
    }

    private static List<String> list(String value) {
        List<String> result = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    /** "a:x,b,c:z" gives a=x, b="", c=z in that order. */
    private static Map<String, String> pairs(String value) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String item : list(value)) {
            int colon = item.indexOf(':');
            result.put(colon < 0 ? item : item.substring(0, colon), colon < 0 ? "" : item.substring(colon + 1));
        }
        return result;
    }

    private static Map<String, Boolean> flags(String value) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        pairs(value).forEach((n, flag) -> result.put(n, Boolean.valueOf(flag)));
        return result;
    }

    /** Serves on 127.0.0.1 and returns the port; 0 picks a free one. getServer().stop() ends it. */
    public int listen(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(this);
        server.start();
        return server.getURI().getPort();
    }

    public static void main(String[] args) throws Exception {
        Properties seed = new Properties();
        try (Reader in = new FileReader(args[1], StandardCharsets.UTF_8)) {
            seed.load(in);
        }
        TrackerServer tracker = new TrackerServer(seed);
        System.out.println("Tracker stand-in on http://127.0.0.1:" + tracker.listen(Integer.parseInt(args[0])));
        tracker.getServer().join();
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String[] path = request.getHttpURI().getDecodedPath().replaceFirst("^/rest/", "").split("/");
        String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
        Fields params = new Fields();
        byte[] file = null;
        String fileName = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            MultiPartConfig config = new MultiPartConfig.Builder().location(Path.of(System.getProperty("java.io.tmpdir"))).build();
            try (MultiPartFormData.Parts parts = MultiPartFormData.getParts(request, request, contentType, config)) {
                for (MultiPart.Part part : parts) {
                    if (part.getFileName() != null) {
                        ByteBuffer content = Content.Source.asByteBuffer(part.getContentSource());
                        file = new byte[content.remaining()];
                        content.get(file);
                        fileName = part.getFileName();
                    } else {
                        params.add(part.getName(), part.getContentAsString(StandardCharsets.UTF_8));
                    }
                }
            }
        } else {
            params = Request.getParameters(request);
        }
        Matcher cookie = Pattern.compile("JSESSIONID=([^;]+)").matcher(String.valueOf(request.getHeaders().get(HttpHeader.COOKIE)));
        Answer answer;
        synchronized (this) {
            String user = cookie.find() ? sessions.get(cookie.group(1)) : null;
            if (path[0].equals("user") && path.length == 2 && path[1].equals("login") && request.getMethod().equals("POST")) {
                answer = login(params.getValue("login"), params.getValue("password"), response);
            } else if (user == null) {
                answer = new Answer(401, null);
            } else {
                answer = route(request.getMethod(), path, params, user, file, fileName);
            }
        }
        response.setStatus(answer.status);
        if (answer.body == null) {
            callback.succeeded();
        } else {
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, answer.type);
            response.getHeaders().put(HttpHeader.CONTENT_LENGTH, answer.body.length);
            response.write(true, ByteBuffer.wrap(answer.body), callback);
        }
        return true;
    }

    private Answer login(String login, String password, Response response) {
        String[] user = users.get(login);
        if (user == null || !user[0].equals(password)) {
            return new Answer(403, null);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, login);
        response.getHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        response.getHeaders().add("Set-Cookie", "PRINCIPAL=" + UUID.randomUUID() + "; Path=/");
        return new Answer(200, null);
    }

    private Answer route(String method, String[] path, Fields params, String user, byte[] file, String fileName) {
        String route = method + " " + path[0] + (path.length > 1 ? "/" + path[1] : "");
        String name = path.length > 2 ? path[2] : null;
        switch (route) {
        case "GET user/current":
            return userXml(user);
        case "GET project/all":
            StringBuilder xml = new StringBuilder("<projects>");
            projects.forEach((id, p) -> xml.append("<project").append(attr("shortName", id)).append(attr("name", p.name))
                    .append(attr("description", p.description)).append(attr("versions", p.versions.toString()))
                    .append("><assigneesLogin>").append(subs(p.assignees, l -> l))
                    .append("</assigneesLogin><assigneesFullName>").append(subs(p.assignees, l -> users.get(l)[1]))
                    .append("</assigneesFullName><subsystems>").append(subs(p.subsystems, s -> s))
                    .append("</subsystems></project>"));
            return new Answer(200, xml.append("</projects>").toString());
        case "GET project/priorities":
            StringBuilder prios = new StringBuilder("<priorities>");
            priorities.forEach((n, number) -> prios.append("<priority").append(attr("name", n))
                    .append(attr("priority", String.valueOf(number))).append("/>"));
            return new Answer(200, prios.append("</priorities>").toString());
        case "GET project/types":
            StringBuilder typeXml = new StringBuilder("<types>");
            types.forEach(t -> typeXml.append("<type").append(attr("name", t)).append("/>"));
            return new Answer(200, typeXml.append("</types>").toString());
        case "GET project/states":
            StringBuilder stateXml = new StringBuilder("<states>");
            states.forEach((n, resolved) -> stateXml.append("<state").append(attr("name", n))
                    .append(attr("resolved", String.valueOf(resolved))).append("/>"));
            return new Answer(200, stateXml.append("</states>").toString());
        case "GET project/issues":
            return findIssues(name == null ? params.getValue("filter") : "project: " + name,
                    params.getValue("max"), params.getValue("updatedAfter"));
        case "GET admin/project":
            String bundle = projects.containsKey(name) && path.length == 5 && path[3].equals("customfield")
                    ? projects.get(name).fields.get(path[4]) : null;
            return bundle == null ? new Answer(404, null) : new Answer(200, "<projectCustomField" + attr("name", path[4])
                    + "><param name=\"bundle\"" + attr("value", bundle) + "/></projectCustomField>");
        case "GET admin/customfield":
        case "PUT admin/customfield":
        case "DELETE admin/customfield":
            return bundle(method, path, params);
        case "POST issue":
            return createIssue(params, user);
        default:
            break;
        }
        if (path[0].equals("user") && path.length == 2 && method.equals("GET")) {
            return userXml(path[1]);
        }
        Issue issue = path[0].equals("issue") && path.length > 1 ? issues.get(path[1]) : null;
        if (issue == null) {
            return new Answer(404, null);
        }
        String sub = method + " " + (path.length > 2 ? path[2] : "") + (path.length > 3 ? "/" : "");
        switch (sub) {
        case "GET ":
            return new Answer(200, issueXml(issue));
        case "DELETE ":
            issues.remove(issue.id);
            return new Answer(200, null);
        case "POST execute":
            return execute(issue, params, user);
        case "GET comment":
            StringBuilder comments = new StringBuilder("<comments>");
            for (String[] c : issue.comments) {
                comments.append("<comment").append(attr("id", c[0])).append(attr("issueId", issue.id)).append(attr("author", c[1]))
                        .append(attr("created", c[2])).append(attr("deleted", c[3])).append(attr("shownForIssueAuthor", c[4]))
                        .append(attr("text", c[5])).append("/>");
            }
            return new Answer(200, comments.append("</comments>").toString());
        case "DELETE comment/":
            for (String[] c : issue.comments) {
                if (c[0].equals(path[3])) {
                    if (Boolean.parseBoolean(params.getValue("permanently"))) {
                        issue.comments.remove(c);
                    } else {
                        c[3] = "true";
                    }
                    return new Answer(200, null);
                }
            }
            return new Answer(404, null);
        case "POST attachment":
            issue.attachments.add(new Object[] {String.valueOf(nextId++), fileName, file});
            return new Answer(201, null);
        case "GET attachment":
            StringBuilder urls = new StringBuilder("<fileUrls>");
            for (Object[] a : issue.attachments) {
                urls.append("<fileUrl").append(attr("url", "/rest/issue/" + issue.id + "/attachment/" + a[0]))
                        .append(attr("name", (String) a[1])).append("/>");
            }
            return new Answer(200, urls.append("</fileUrls>").toString());
        case "GET attachment/":
            for (Object[] a : issue.attachments) {
                if (a[0].equals(path[3])) {
                    Answer content = new Answer(200, null);
                    content.body = (byte[]) a[2];
                    content.type = "application/octet-stream";
                    return content;
                }
            }
            return new Answer(404, null);
        default:
            return new Answer(404, null);
        }
    }

    private Answer userXml(String login) {
        String[] u = users.get(login);
        return u == null ? new Answer(404, null)
                : new Answer(200, "<user" + attr("login", login) + attr("fullName", u[1]) + attr("email", u[2]) + "/>");
    }

    /** admin/customfield/{bundle|ownedFieldBundle|stateBundle}/{name}[/{value}] */
    private Answer bundle(String method, String[] path, Fields params) {
        if (path.length < 4) {
            return new Answer(404, null);
        }
        String kind = path[2];
        Map<String, ?> values = kind.equals("bundle") ? bundles.get(path[3])
                : kind.equals("ownedFieldBundle") ? ownedBundles.get(path[3])
                : kind.equals("stateBundle") && method.equals("GET") ? stateBundles.get(path[3]) : null;
        if (values == null || path.length > 5 || (path.length == 5) == method.equals("GET")) {
            return new Answer(404, null);
        }
        String name = path[3];
        if (method.equals("DELETE")) {
            return new Answer(values.remove(path[4]) == null ? 404 : 200, null);
        }
        String description = params.getValue("description");
        if (method.equals("PUT")) {
            if (kind.equals("bundle")) {
                bundles.get(name).put(path[4], description == null ? "" : description);
            } else {
                ownedBundles.get(name).put(path[4], new String[] {params.getValue("login"), description});
            }
            return new Answer(201, null);
        }
        StringBuilder xml = new StringBuilder();
        if (kind.equals("bundle")) {
            xml.append("<enumeration").append(attr("name", name)).append(">");
            bundles.get(name).forEach((v, d) -> xml.append("<value").append(attr("description", d)).append(">")
                    .append(esc(v)).append("</value>"));
            return new Answer(200, xml.append("</enumeration>").toString());
        } else if (kind.equals("ownedFieldBundle")) {
            xml.append("<ownedFieldBundle").append(attr("name", name)).append(">");
            ownedBundles.get(name).forEach((v, o) -> xml.append("<ownedField").append(attr("owner", o[0]))
                    .append(attr("description", o[1])).append(">").append(esc(v)).append("</ownedField>"));
            return new Answer(200, xml.append("</ownedFieldBundle>").toString());
        }
        xml.append("<stateBundle").append(attr("name", name)).append(">");
        stateBundles.get(name).forEach((s, r) -> xml.append("<state").append(attr("isResolved", String.valueOf(r)))
                .append(">").append(esc(s)).append("</state>"));
        return new Answer(200, xml.append("</stateBundle>").toString());
    }

    private Answer createIssue(Fields params, String user) {
        Project project = projects.get(params.getValue("project"));
        if (project == null) {
            return new Answer(400, null);
        }
        Issue issue = new Issue();
        issue.project = params.getValue("project");
        issue.id = issue.project + "-" + (++project.issueCount);
        String priority = params.getValue("priority");
        for (Map.Entry<String, Integer> p : priorities.entrySet()) {
            if (String.valueOf(p.getValue()).equals(priority)) {
                priority = p.getKey();
            }
        }
        String[][] given = {{"summary", params.getValue("summary")}, {"description", params.getValue("description")},
                {"Priority", priority}, {"Type", params.getValue("type")}, {"State", params.getValue("state")},
                {"Subsystem", params.getValue("subsystem")}, {"Assignee", params.getValue("assignee")},
                {"Affected versions", params.getValue("affectsVersion")}, {"Fix versions", params.getValue("fixedVersions")},
                {"Fixed in build", params.getValue("fixedInBuild")}};
        for (String[] field : given) {
            if (field[1] != null) {
                set(issue, field[0], field[1]);
            }
        }
        String now = String.valueOf(System.currentTimeMillis());
        set(issue, "created", now);
        set(issue, "updated", now);
        set(issue, "reporterName", user);
        issues.put(issue.id, issue);
        return new Answer(200, issueXml(issue));
    }

    private void set(Issue issue, String field, String value) {
        boolean versions = field.toLowerCase().endsWith("versions");
        issue.fields.put(field, versions ? list(value) : new ArrayList<>(List.of(value)));
        if (field.equalsIgnoreCase("State") && Boolean.TRUE.equals(states.get(value))) {
            issue.fields.put("resolved", new ArrayList<>(List.of(String.valueOf(System.currentTimeMillis()))));
        }
    }

    private Answer execute(Issue issue, Fields params, String user) {
        String command = params.getValue("command").trim();
        String comment = params.getValue("comment");
        if (command.toLowerCase().startsWith("tag ")) {
            issue.tags.add(command.substring(4).trim());
        } else if (!command.equalsIgnoreCase("comment")) {
            List<String> names = new ArrayList<>(FIELDS);
            names.addAll(projects.get(issue.project).fields.keySet());
            String field = null;
            for (String name : names) {
                if (command.toLowerCase().startsWith(name.toLowerCase() + " ")
                        && (field == null || name.length() > field.length())) {
                    field = name;
                }
            }
            if (field == null) {
                return new Answer(400, null);
            }
            set(issue, field, command.substring(field.length()).trim());
        }
        if (comment != null) {
            String group = params.getValue("group");
            issue.comments.add(new String[] {String.valueOf(nextId++), user, String.valueOf(System.currentTimeMillis()),
                    "false", String.valueOf(group == null || group.isEmpty()), comment});
        }
        set(issue, "updated", String.valueOf(System.currentTimeMillis()));
        set(issue, "updaterName", user);
        return new Answer(200, null);
    }

    /** A "field: value" term must match that field; any other word must occur in summary or description. */
    private Answer findIssues(String filter, String max, String updatedAfter) {
        Map<String, String> keys = Map.of("project", "projectShortName", "state", "State", "priority", "Priority",
                "type", "Type", "subsystem", "Subsystem", "assignee", "Assignee");
        Pattern terms = Pattern.compile("(\\w+):\\s*(\\S+)|(\\S+)");
        StringBuilder xml = new StringBuilder("<issues>");
        int count = 0;
        for (Issue issue : issues.values()) {
            boolean match = updatedAfter == null || Long.parseLong(value(issue, "updated")) > Long.parseLong(updatedAfter);
            Matcher term = terms.matcher(filter == null ? "" : filter);
            while (match && term.find()) {
                if (term.group(1) != null && keys.containsKey(term.group(1).toLowerCase())) {
                    String key = keys.get(term.group(1).toLowerCase());
                    String value = key.equals("projectShortName") ? issue.project : value(issue, key);
                    match = value.equalsIgnoreCase(term.group(2));
                } else {
                    String text = (value(issue, "summary") + " " + value(issue, "description")).toLowerCase();
                    match = text.contains(term.group().toLowerCase());
                }
            }
            if (match && (max == null || count < Integer.parseInt(max))) {
                xml.append(issueXml(issue));
                count++;
            }
        }
        return new Answer(200, xml.append("</issues>").toString());
    }

    private static String value(Issue issue, String field) {
        List<String> values = issue.fields.get(field);
        return values == null ? "" : values.get(0);
    }

    private String issueXml(Issue issue) {
        StringBuilder xml = new StringBuilder("<issue").append(attr("id", issue.id)).append(">");
        xml.append("<field name=\"projectShortName\"><value>").append(esc(issue.project)).append("</value></field>");
        issue.fields.forEach((name, values) -> {
            xml.append("<field").append(attr("name", name)).append(">");
            values.forEach(v -> xml.append("<value>").append(esc(v)).append("</value>"));
            xml.append("</field>");
        });
        issue.tags.forEach(t -> xml.append("<tag>").append(esc(t)).append("</tag>"));
        return xml.append("</issue>").toString();
    }

    private static String subs(List<String> values, Function<String, String> text) {
        StringBuilder xml = new StringBuilder();
        values.forEach(v -> xml.append("<sub").append(attr("value", text.apply(v))).append("/>"));
        return xml.toString();
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + esc(value == null ? "" : value) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;");
    }
}
