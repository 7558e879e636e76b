/*
 * Talks to an issue tracker's REST interface under "/rest/" and turns its XML replies into domain
 * objects such as Project, Issue, User and the field bundles. Requests go through sendRequest,
 * which sends parameters in the query string or as a URL-encoded POST body, through
 * sendFormDataRequest, which sends a multipart form, or through createAttachment, which streams a
 * file. Replies are parsed with one DocumentBuilder built in init and shared by every call, which
 * resets it after each parse. login must come first for authenticated calls: it stores the session
 * and principal cookie strings, and every later request sends them as a Cookie header once both
 * are set. The methods that read issues first fetch the global priorities, types and states, build
 * lookup maps from them and pass those maps through parseIssue, which may add entries as it meets
 * unknown names.
 */
package com.gartetec.tools.tracking;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Client {
    /**
     * REST base URL, always serverString plus "/rest/"; every request path in this class is
     * appended to it, so paths here never start with a slash.
     */
    private String urlString;
    /**
     * Server root with no trailing slash; besides forming urlString it prefixes attachment
     * download paths and the web links built by getIssueWebLink.
     */
    private String serverString;
    /**
     * Created once by init and reused for every parsed response; sendRequest and
     * sendFormDataRequest call reset on it after a successful parse so that the next parse starts
     * from the configured state.
     */
    private DocumentBuilder db;

    /**
     * Whole Set-Cookie header values matched in login, kept verbatim and not cut down to
     * name=value; a Cookie header is sent only while both this and authToken are non-null, and
     * parseAttachments copies both into each Attachment.
     */
    private String sessionId;
    private String authToken;

    public Client(String url) {
        if (url.endsWith("/")) {
            serverString = url.substring(0, url.length() - 1);
        } else {
            serverString = url;
        }
        urlString = serverString + "/rest/";
        init();
    }

    public Client(String hostName, int port) {
        // Accepts ports 1 through 65535.
        if (port >= 1 && port <= 65535)
            serverString = "http://" + hostName + ":" + port;
        else
            throw new IllegalArgumentException("Invalid port specified.");
        urlString = serverString + "/rest/";
        init();
    }

    /**
     * Configures a non-validating parser that is not namespace-aware, so elements are found by
     * their plain tag names in getElementsByTagName. A feature the JAXP implementation does not
     * support makes setFeature throw ParserConfigurationException, which surfaces from the
     * constructor as an unchecked InternalError.
     */
    private void init() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(false);
        try {
            // server responses must not pull in external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // With expansion off, entity references stay in the tree as EntityReference nodes
            // instead of being replaced by their text.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new InternalError("Could not initialize DocumentBuilder");
        }
    }

    /**
     * Holds the outcome of one HTTP exchange. A Result made with new Result() and never filled has
     * status 0 and null header and data; the request methods return such an object when an
     * exception occurs, so callers that test for status 200 or 201 see failure, and callers that
     * test data for null skip parsing.
     */
    class Result {
        private int statusCode;
        private String statusMessage;
        private Map<String, List<String>> header;
        private Document data;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        public Map<String, List<String>> getHeader() {
            return header;
        }

        public void setHeader(Map<String, List<String>> header) {
            this.header = header;
        }

        public Document getData() {
            return data;
        }

        public void setData(Document data) {
            this.data = data;
        }

        /**
         * Only status code and message are printed; the header map and the parsed document are
         * left out.
         */
        @Override
        public String toString() {
            return "Result{" +
                    "statusCode=" + getStatusCode() +
                    ", statusMessage='" + getStatusMessage() + '\'' +
                    '}';
        }
    }

    /**
     * Asks for "project/all" with verbose=true as a query parameter and parses every <project>
     * element anywhere in the reply. It returns an empty list when the request fails, when the
     * reply is not a 200 with a body, or when the body holds no project elements.
     */
    public List<Project> getProjects() {
        List<Project> projects = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("verbose", "true");
        Result res = sendRequest("project/all", params, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("project");
            for (int i = 0; i < nl.getLength(); i++) {
                Node projectNode = nl.item(i);
                Project p = parseProject(projectNode);
                projects.add(p);
            }
        }
        return projects;
    }

    /**
     * Every attribute is optional: a missing one leaves the Project field untouched. The
     * "shortName" attribute becomes the project id, and assignees and subsystems are read from the
     * node's child elements.
     */
    private Project parseProject(Node node) {
        Project p = new Project();
        NamedNodeMap attrs = node.getAttributes();
        Attr attr = (Attr) attrs.getNamedItem("versions");
        if (attr != null) {
            p.setVersions(parseVersions(attr.getValue()));
        }
        attr = (Attr) attrs.getNamedItem("name");
        if (attr != null) {
            p.setName(attr.getValue());
        }
        attr = (Attr) attrs.getNamedItem("shortName");
        if (attr != null) {
            p.setId(attr.getValue());
        }
        attr = (Attr) attrs.getNamedItem("description");
        if (attr != null) {
            p.setDescription(attr.getValue());
        }

        p.setAssignees(parseAssignees(node));
        p.setSubsystems(parseSubsystems(node));
        return p;
    }

    /**
     * Takes the text between the first '[' and the last ']', splits it on commas, trims each piece
     * and drops empty ones. Example: "[1.0, 2.0, ]" gives "1.0, 2.0, " and then ["1.0", "2.0"];
     * "[]" gives one empty piece, which is dropped, so the result is an empty list.
     */
    private List<String> parseVersions(String s) {
        List<String> result = new ArrayList<>();
        int start = s.indexOf("[");
        int end = s.lastIndexOf("]");
        String versions = s.substring(start + 1, end);
        String[] split = versions.split(",");
        for (String version : split) {
            String v = version.trim();
            if (v.length() > 0) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * Full names and logins come from two sibling lists and are paired by position. If the same
     * list element appears twice among the children, the later one replaces the earlier array.
     */
    private List<Assignee> parseAssignees(Node node) {
        List<Assignee> result = new ArrayList<>();
        NodeList children = node.getChildNodes();
        String[] names = null;
        String[] logins = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeName().equalsIgnoreCase("assigneesFullName")) {
                NodeList fullNames = n.getChildNodes();
                int size = fullNames.getLength();
                names = new String[size];
                for (int k = 0; k < size; k++) {
                    Node fn = fullNames.item(k);
                    // Every child of assigneesFullName must be an element with a "value"
                    // attribute. A text node between elements has no attributes. The same applies
                    // to assigneesLogin and to the subsystems children in parseSubsystems.
                    names[k] = ((Attr) fn.getAttributes().getNamedItem("value")).getValue();
                }
            }
            if (n.getNodeName().equalsIgnoreCase("assigneesLogin")) {
                NodeList l = n.getChildNodes();
                int size = l.getLength();
                logins = new String[size];
                for (int k = 0; k < size; k++) {
                    Node fn = l.item(k);
                    logins[k] = ((Attr) fn.getAttributes().getNamedItem("value")).getValue();
                }
            }
        }
        // Pairs only when both lists were found and have equal length. Names [A, B] with logins
        // [a, b] give assignees (A, a) and (B, b); if either list is missing or the counts differ,
        // the result is empty and no partial pairing takes place.
        if (names != null && logins != null && names.length == logins.length) {
            for (int i = 0; i < names.length; i++) {
                Assignee a = new Assignee();
                a.setName(names[i]);
                a.setLogin(logins[i]);
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Each child of each <subsystems> element becomes a Subsystem named by its "value" attribute,
     * and several <subsystems> elements are appended in document order; a project without one gets
     * an empty list.
     */
    private List<Subsystem> parseSubsystems(Node node) {
        List<Subsystem> result = new ArrayList<>();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeName().equalsIgnoreCase("subsystems")) {
                NodeList subsystems = n.getChildNodes();
                for (int k = 0; k < subsystems.getLength(); k++) {
                    Node sNode = subsystems.item(k);
                    Subsystem s = new Subsystem(((Attr) sNode.getAttributes().getNamedItem("value")).getValue());
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Returns false without a request when the path does not exist or cannot be read, and turns
     * any exception into false. Only the file's base name, not the full path, is sent as the part
     * name and file name. The overload below also closes the stream, and closing a FileInputStream
     * a second time has no effect.
     */
    public boolean createAttachment(String issueId, String fileName, String contentType, String group) {
        FileInputStream fis = null;
        File file = new File(fileName);
        try {
            if (!file.exists() || !file.canRead()) {
                return false;
            }
            fis = new FileInputStream(file);
            return createAttachment(issueId, file.getName(), fis, contentType, group);
        } catch (Exception e) {
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Uploads one multipart body: an optional "group" text part, then the file part, whose bytes
     * are copied from data in 4096-byte chunks, then the closing delimiter. It returns true only
     * when the server answers 201, and any exception during connect, write or response reading
     * gives false.
     */
    public boolean createAttachment(String issueId, String name, InputStream data, String contentType, String group) {
        byte[] fileBuff = new byte[4096];
        // Fixed multipart delimiter; it is declared in the Content-Type header and written with a
        // leading "--" before each part and, with a trailing "--", after the last part.
        String boundary = "----------7df087n4dl45j4fc3l6s45m159c1302d0y0";

        StringBuilder buff = new StringBuilder();
        buff.append(urlString).append("issue/").append(issueId).append("/attachment");
        try {
            URL url = new URL(buff.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Session cookies are added only after a login that captured both values; without them
            // the upload goes out unauthenticated.
            if (authToken != null && sessionId != null) {
                connection.setRequestProperty("Cookie", "$Version=0; " + sessionId + "; " + authToken);
            }

            // Opening the output stream connects, so the method and request headers must be set
            // before this line; HttpURLConnection rejects header changes after it has connected.
            OutputStream os = connection.getOutputStream();
            buff = new StringBuilder();
            // The group part is written first and only for a non-empty group; null and "" both
            // leave it out.
            if (group != null && group.length() > 0) {
                buff.append("--").append(boundary)
                        .append("\r\nContent-Disposition: form-data; name=\"")
                        .append("group")
                        .append("\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n")
                        .append(group)
                        .append("\r\n");
            }
            // The same name serves as form field name and file name; the part header, name
            // included, is encoded as UTF-8 before the raw file bytes follow it.
            buff.append("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"")
                    .append(name)
                    .append("\"; filename=\"")
                    .append(name)
                    .append("\"\r\nContent-Type: ").append(contentType)
                    .append("\r\nContent-Transfer-Encoding: binary\r\n\r\n");

            os.write(buff.toString().getBytes("UTF-8"));
            int size;
            // read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer it
            // blocks rather than return 0, so the loop does not stop before the data runs out.
            do {
                size = data.read(fileBuff);
                if (size > 0) {
                    os.write(fileBuff, 0, size);
                }
            } while (size > 0);

            buff = new StringBuilder();
            // The leading CRLF ends the file content and is not part of it; "--" plus the boundary
            // plus "--" marks the end of the multipart body.
            buff.append("\r\n").append("--").append(boundary).append("--").append("\r\n");
            os.write(buff.toString().getBytes("UTF-8"));
            // Closing the request stream completes the body before getResponseCode reads the
            // reply; the caller's input stream is closed here once its bytes have been copied.
            os.close();
            data.close();
            // The Result only carries status and headers; the reply body is not read or parsed for
            // uploads.
            Result res = new Result();
            res.setStatusCode(connection.getResponseCode());
            res.setStatusMessage(connection.getResponseMessage());
            res.setHeader(connection.getHeaderFields());
            return res.getStatusCode() == 201;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null without any request when projectId or summary is null. Parameters are collected
     * in a LinkedHashMap so the form parts go out in the order they are put, and priority is
     * always sent, as its decimal text. The new Issue is parsed from the reply, or null comes back
     * when the reply is not a parseable 200.
     */
    public Issue createIssue(String projectId, String assignee, String summary, String description,
                             int priority, String type, String subsystem, String state,
                             List<String> affectedVersions, List<String> fixedVersions, String fixedInBuild) {
        if (projectId == null || summary == null) {
            return null;
        }
        Map<String, String> parameter = new LinkedHashMap<>();
        parameter.put("project", projectId);
        if (assignee != null) {
            parameter.put("assignee", assignee);
        }
        parameter.put("summary", summary);
        if (description != null) {
            parameter.put("description", description);
        }
        parameter.put("priority", String.valueOf(priority));
        if (type != null) {
            parameter.put("type", type);
        }
        if (subsystem != null) {
            parameter.put("subsystem", subsystem);
        }
        if (state != null) {
            parameter.put("state", state);
        }
        // Version lists are joined into one comma-separated value; affected versions go out as
        // "affectsVersion" and fixed versions as "fixedVersions".
        if (affectedVersions != null) {
            initAffectedVersions(affectedVersions, parameter);
        }
        if (fixedVersions != null) {
            initFixedVersions(fixedVersions, parameter);
        }
        if (fixedInBuild != null) {
            parameter.put("fixedInBuild", fixedInBuild);
        }

        // The parameters travel as a multipart POST to urlString plus "issue"; sendFormDataRequest
        // attaches data only to a parseable 200 reply, so any other outcome gives a null document
        // here.
        Result res = sendFormDataRequest("issue", parameter);
        Document doc = res.getData();
        if (doc != null) {
            return getIssueFromCreateResponse(doc);
        }
        return null;
    }

    /**
     * Issues three more GET requests to build the priority, type and state maps before parsing. If
     * the reply holds several <issue> elements each is parsed and the last one is returned; with
     * none, null is returned.
     */
    private Issue getIssueFromCreateResponse(Document doc) {
        Issue result = null;
        List<IssuePriority> priorities = getIssuePriorities();
        Map<String, IssuePriority> priorityMap = createPriorityMap(priorities);
        List<IssueType> types = getIssueTypes();
        Map<String, IssueType> typeMap = createIssueTypeMap(types);
        List<IssueState> states = getIssueStates();
        Map<String, IssueState> stateMap = createIssueStateMap(states);
        Map<String, Subsystem> subsystemMap = new HashMap<>();
        NodeList nl = doc.getElementsByTagName("issue");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            result = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
        }
        return result;
    }

    /**
     * Keys states by name, so a duplicate name keeps the later state; createIssueTypeMap below
     * does the same for types.
     */
    private Map<String, IssueState> createIssueStateMap(List<IssueState> states) {
        Map<String, IssueState> stateMap = new HashMap<>();
        for (IssueState s : states) {
            stateMap.put(s.getName(), s);
        }
        return stateMap;
    }

    private Map<String, IssueType> createIssueTypeMap(List<IssueType> types) {
        Map<String, IssueType> typeMap = new HashMap<>();
        for (IssueType t : types) {
            typeMap.put(t.getName(), t);
        }
        return typeMap;
    }

    /**
     * Keys each priority by its number as text, e.g. priority 3 under "3", which is the form of
     * the "priority" attribute looked up in parseIssue; parsePriorityField instead matches by
     * name.
     */
    private Map<String, IssuePriority> createPriorityMap(List<IssuePriority> priorities) {
        Map<String, IssuePriority> priorityMap = new HashMap<>();
        for (IssuePriority p : priorities) {
            priorityMap.put(String.valueOf(p.getPriority()), p);
        }
        return priorityMap;
    }

    /**
     * Appends each version followed by a comma and then cuts the last character: ["1.0", "1.1"]
     * becomes "1.0,1.1,", then "1.0,1.1". initAffectedVersions below works the same way under
     * another parameter name.
     */
    private void initFixedVersions(List<String> fixedVersions, Map<String, String> parameter) {
        StringBuilder buff = new StringBuilder();
        for (String version : fixedVersions) {
            buff.append(version).append(",");
        }
        buff.setLength(buff.length() - 1);
        parameter.put("fixedVersions", buff.toString());
    }

    private void initAffectedVersions(List<String> affectedVersions, Map<String, String> parameter) {
        StringBuilder buff = new StringBuilder();
        for (String version : affectedVersions) {
            buff.append(version).append(",");
        }
        buff.setLength(buff.length() - 1);
        parameter.put("affectsVersion", buff.toString());
    }

    /**
     * Posts the parameters as text parts of a multipart form, one part per map entry in the map's
     * iteration order. It reads and parses the body only for status 200; a body that fails to
     * parse leaves the status in the Result without data, and any other exception gives an empty
     * Result with status 0.
     */
    private Result sendFormDataRequest(String restLocation, Map<String, String> parameters) {
        String boundary = "----------7d159c1302d0y0";
        StringBuilder buff = new StringBuilder();
        buff.append(urlString).append(restLocation);
        try {
            URL url = new URL(buff.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (authToken != null && sessionId != null) {
                connection.setRequestProperty("Cookie", "$Version=0; " + sessionId + "; " + authToken);
            }

            OutputStream os = connection.getOutputStream();
            // All parts are encoded as UTF-8, matching the charset declared in each part's
            // Content-Type.
            Writer out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                out.append("--").append(boundary)
                        .append("\r\n")
                        .append("Content-Disposition: form-data; name=\"")
                        .append(entry.getKey())
                        .append("\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n")
                        .append(entry.getValue())
                        .append("\r\n");
            }
            out.append("--").append(boundary).append("--").append("\r\n");
            // Closing the writer flushes its buffer and closes the request stream, which must
            // happen before the response code is read.
            out.close();

            Result res = new Result();
            res.setStatusCode(connection.getResponseCode());
            res.setStatusMessage(connection.getResponseMessage());
            res.setHeader(connection.getHeaderFields());
            // Any status other than 200, including 201, returns before the body is read, so data
            // stays null.
            if (res.getStatusCode() != 200) {
                return res;
            }
            InputStream is = connection.getInputStream();
            try {
                Document doc = db.parse(is);
                res.setData(doc);
                db.reset();
            } catch (SAXException e) {
                return res;
            } catch (IOException e) {
                return res;
            }
            return res;
        } catch (Exception e) {
            return new Result();
        }
    }

    /**
     * Parses each <priority> into a name and a numeric priority, either of which may be missing. A
     * priority attribute that is not a decimal integer throws NumberFormatException out of this
     * method, since only the request itself is guarded by sendRequest.
     */
    public List<IssuePriority> getIssuePriorities() {
        List<IssuePriority> priorities = new ArrayList<>();
        Result res = sendRequest("project/priorities", null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("priority");
            for (int i = 0; i < nl.getLength(); i++) {
                IssuePriority p = new IssuePriority();
                Node n = nl.item(i);
                NamedNodeMap attrs = n.getAttributes();
                Attr name = (Attr) attrs.getNamedItem("name");
                if (name != null) {
                    p.setName(name.getValue());
                }
                Attr prio = (Attr) attrs.getNamedItem("priority");
                if (prio != null) {
                    p.setPriority(Integer.parseInt(prio.getValue()));
                }
                priorities.add(p);
            }
        }
        return priorities;
    }

    /**
     * Each <type> element gives one IssueType holding only its name; an empty list means the
     * request failed or listed nothing.
     */
    public List<IssueType> getIssueTypes() {
        List<IssueType> types = new ArrayList<>();
        Result res = sendRequest("project/types", null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("type");
            for (int i = 0; i < nl.getLength(); i++) {
                IssueType t = new IssueType();
                Node n = nl.item(i);
                NamedNodeMap attrs = n.getAttributes();
                Attr name = (Attr) attrs.getNamedItem("name");
                if (name != null) {
                    t.setName(name.getValue());
                }
                types.add(t);
            }
        }
        return types;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
     * different resolved value leaves the state unresolved.
     */
    public List<IssueState> getIssueStates() {
        List<IssueState> states = new ArrayList<>();
        Result res = sendRequest("project/states", null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("state");
            for (int i = 0; i < nl.getLength(); i++) {
                IssueState s = new IssueState();
                Node n = nl.item(i);
                NamedNodeMap attrs = n.getAttributes();
                Attr name = (Attr) attrs.getNamedItem("name");
                if (name != null) {
                    s.setName(name.getValue());
                }
                Attr resolved = (Attr) attrs.getNamedItem("resolved");
                if (resolved != null) {
                    s.setResolved(Boolean.parseBoolean(resolved.getValue()));
                }
                states.add(s);
            }
        }
        return states;
    }

    /**
     * Fills an Issue first from the element's attributes and then from its child field and tag
     * elements, so a child value overwrites the one taken from an attribute. Priority is looked up
     * by its number, type and state by name; a key not in the map stores null. The maps are shared
     * across the issues of one call, so issues naming the same subsystem get the same Subsystem
     * object.
     */
    private Issue parseIssue(Node node, Map<String, IssuePriority> priorityMap, Map<String, IssueType> typeMap,
                             Map<String, IssueState> stateMap,
                             Map<String, Subsystem> subsystemMap) {
        Issue issue = new Issue();
        NamedNodeMap attrs = node.getAttributes();
        Attr attr = (Attr) attrs.getNamedItem("priority");
        if (attr != null) {
            issue.setPriority(priorityMap.get(attr.getValue()));
        }
        attr = (Attr) attrs.getNamedItem("type");
        if (attr != null) {
            issue.setType(typeMap.get(attr.getValue()));
        }
        attr = (Attr) attrs.getNamedItem("state");
        if (attr != null) {
            issue.setState(stateMap.get(attr.getValue()));
        }

        attr = (Attr) attrs.getNamedItem("subsystem");
        if (attr != null) {
            String sName = attr.getValue();
            parseSubsystemField(issue, subsystemMap, sName);
        }
        attr = (Attr) attrs.getNamedItem("id");
        if (attr != null) {
            issue.setId(attr.getValue());
        }
        attr = (Attr) attrs.getNamedItem("projectShortName");
        if (attr != null) {
            issue.setProjectId(attr.getValue());
        }

        // Splits on commas, trims and drops empty pieces: "1.0, ,2.0" gives ["1.0", "2.0"];
        // "affectsVersion" below is split the same way.
        attr = (Attr) attrs.getNamedItem("fixedVersion");
        if (attr != null) {
            String[] versions = attr.getValue().split(",");
            List<String> versionList = new ArrayList<>(versions.length);
            for (String version : versions) {
                String ver = version.trim();
                if (ver.length() > 0) {
                    versionList.add(ver);
                }
            }
            issue.setFixedVersions(versionList);
        }

        attr = (Attr) attrs.getNamedItem("assigneeName");
        if (attr != null) {
            issue.setAssignee(attr.getValue());
        }
        // The reporter combines login and full name when both are present, e.g. "u1" and "User
        // One" give "u1 (User One)"; without a full name only the login is kept.
        attr = (Attr) attrs.getNamedItem("reporterName");
        if (attr != null) {
            String reporter = attr.getValue();
            attr = (Attr) attrs.getNamedItem("reporterFullName");
            if (attr != null) {
                reporter = reporter + " (" + attr.getValue() + ")";
            }
            issue.setReporter(reporter);
        }

        attr = (Attr) attrs.getNamedItem("summary");
        if (attr != null) {
            issue.setSummary(attr.getValue());
        }
        attr = (Attr) attrs.getNamedItem("description");
        if (attr != null) {
            issue.setDescription(attr.getValue());
        }
        // Timestamps are milliseconds since the epoch; a non-numeric value throws
        // NumberFormatException to the caller.
        attr = (Attr) attrs.getNamedItem("created");
        if (attr != null) {
            issue.setCreated(new Date(Long.parseLong(attr.getValue())));
        }
        attr = (Attr) attrs.getNamedItem("updated");
        if (attr != null) {
            issue.setUpdated(new Date(Long.parseLong(attr.getValue())));
        }
        attr = (Attr) attrs.getNamedItem("resolved");
        if (attr != null) {
            issue.setResolved(new Date(Long.parseLong(attr.getValue())));
        }
        attr = (Attr) attrs.getNamedItem("affectsVersion");
        if (attr != null) {
            String[] versions = attr.getValue().split(",");
            List<String> versionList = new ArrayList<>(versions.length);
            for (String version : versions) {
                String ver = version.trim();
                if (ver.length() > 0) {
                    versionList.add(ver);
                }
            }
            issue.setAffectedVersions(versionList);
        }
        attr = (Attr) attrs.getNamedItem("fixedInBuild");
        if (attr != null) {
            issue.setFixedInBuild(attr.getValue());
        }
        parseIssueProperties(issue, node, priorityMap, typeMap, stateMap, subsystemMap);
        return issue;
    }

    /**
     * Only direct children are scanned, and their names are compared ignoring case, so <Field> and
     * <field> are both handled; other children, including whitespace text nodes, are skipped.
     */
    private void parseIssueProperties(Issue issue, Node node,
                                      Map<String, IssuePriority> priorityMap,
                                      Map<String, IssueType> typeMap,
                                      Map<String, IssueState> stateMap,
                                      Map<String, Subsystem> subsystemMap) {
        NodeList fields = node.getChildNodes();
        for (int i = 0; i < fields.getLength(); i++) {
            Node field = fields.item(i);
            if (field.getNodeName().equalsIgnoreCase("field")) {
                parseField(issue, priorityMap, typeMap, stateMap, subsystemMap, field);
            } else if (field.getNodeName().equalsIgnoreCase("tag")) {
                parseTags(issue, field);
            }
        }
    }

    /**
     * Collects tags under the custom field key "tags" as a list, creating it on the first tag; the
     * text of each tag's first child is appended and a tag with no content adds nothing. A field
     * element named exactly "tags" would append to the same list through parseField.
     */
    private void parseTags(Issue issue, Node field) {
        List<String> fieldValues = (List<String>) issue.getCustomFields().get("tags");
        if (fieldValues == null) {
            fieldValues = new ArrayList<>();
            issue.getCustomFields().put("tags", fieldValues);
        }
        Node firstChild = field.getFirstChild();
        if (firstChild != null) {
            fieldValues.add(firstChild.getTextContent());
        }
    }

    /**
     * Needs a "name" attribute; a field without one is skipped. Every <value> child that has text
     * runs the name dispatch once, so single-valued setters keep the last value while unknown
     * names gather all values in order in a custom field list keyed by the name as written. Names
     * are matched ignoring case.
     */
    private void parseField(Issue issue, Map<String, IssuePriority> priorityMap, Map<String, IssueType> typeMap,
                            Map<String, IssueState> stateMap, Map<String, Subsystem> subsystemMap, Node field) {
        NamedNodeMap attrs = field.getAttributes();
        Attr attr = (Attr) attrs.getNamedItem("name");
        if (attr != null) {
            String name = attr.getValue();
            NodeList valueNodes = field.getChildNodes();
            for (int j = 0; j < valueNodes.getLength(); j++) {
                Node valueNode = valueNodes.item(j);
                if (valueNode != null && valueNode.getNodeName().equalsIgnoreCase("value")) {
                    Node textNode = valueNode.getFirstChild();
                    if (textNode != null) {
                        String value = textNode.getNodeValue();
                        // A priority given as a field is matched by name against the known
                        // priorities, unlike the numeric "priority" attribute handled in
                        // parseIssue.
                        if (name.equalsIgnoreCase("priority")) {
                            parsePriorityField(issue, priorityMap, value);
                        } else if (name.equalsIgnoreCase("type")) {
                            IssueType type = typeMap.get(value);
                            if (type == null) {
                                type = new IssueType();
                                type.setName(value);
                                // An unknown type name is added to the shared map, so later issues
                                // in the same call reuse the same IssueType object. States below
                                // work the same way.
                                typeMap.put(value, type);
                            }
                            issue.setType(type);
                        } else if (name.equalsIgnoreCase("state")) {
                            IssueState state = stateMap.get(value);
                            if (state == null) {
                                state = new IssueState();
                                state.setName(value);
                                stateMap.put(value, state);
                            }
                            issue.setState(state);
                        } else if (name.equalsIgnoreCase("subsystem")) {
                            // Subsystems are shared through subsystemMap, so two issues in one
                            // call naming the same subsystem reference the same object.
                            parseSubsystemField(issue, subsystemMap, value);
                        } else if (name.equalsIgnoreCase("projectShortName")) {
                            issue.setProjectId(value);
                        } else if (name.equalsIgnoreCase("Fix versions")) {
                            parseFixVersionsField(issue, field);
                        } else if (name.equalsIgnoreCase("assignee")) {
                            issue.setAssignee(value);
                        } else if (name.equalsIgnoreCase("reporterName")) {
                            issue.setReporter(value);
                        } else if (name.equalsIgnoreCase("summary")) {
                            issue.setSummary(value);
                        } else if (name.equalsIgnoreCase("description")) {
                            issue.setDescription(value);
                        } else if (name.equalsIgnoreCase("created")) {
                            // Field timestamps, like the attribute forms, are epoch milliseconds
                            // turned into a Date.
                            issue.setCreated(new Date(Long.parseLong(value)));
                        } else if (name.equalsIgnoreCase("updated")) {
                            issue.setUpdated(new Date(Long.parseLong(value)));
                        } else if (name.equalsIgnoreCase("resolved")) {
                            issue.setResolved(new Date(Long.parseLong(value)));
                        } else if (name.equalsIgnoreCase("affected versions")) {
                            parseAffectedVersionsField(issue, field);
                        } else if (name.equalsIgnoreCase("Fixed in build")) {
                            issue.setFixedInBuild(value);
                        } else if (name.equalsIgnoreCase("updaterName")) {
                            issue.setUpdater(value);
                        } else {
                            // Unknown fields are kept as lists of strings in the issue's custom
                            // field map; a second field with the same name appends to the existing
                            // list.
                            List<String> fieldValues = (List<String>) issue.getCustomFields().get(name);
                            if (fieldValues == null) {
                                fieldValues = new ArrayList<>();
                                issue.getCustomFields().put(name, fieldValues);
                            }
                            fieldValues.add(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the first-child text of each child node of the field to a fresh list, which replaces
     * the issue's affected versions; the boolean result is the constant true.
     */
    private boolean parseAffectedVersionsField(Issue issue, Node field) {
        List<String> versionList = new ArrayList<>();
        NodeList values = field.getChildNodes();
        for (int k = 0; k < values.getLength(); k++) {
            Node val = values.item(k);
            versionList.add(val.getFirstChild().getNodeValue());
        }
        issue.setAffectedVersions(versionList);
        return true;
    }

    /**
     * Keeps only <value> children, so whitespace text nodes and other elements between them are
     * skipped; the list replaces any fixed versions set earlier.
     */
    private boolean parseFixVersionsField(Issue issue, Node field) {
        List<String> versionList = new ArrayList<>();
        NodeList values = field.getChildNodes();
        for (int k = 0; k < values.getLength(); k++) {
            Node val = values.item(k);
            if (val.getNodeName().equalsIgnoreCase("value")) {
                versionList.add(val.getFirstChild().getNodeValue());
            }
        }
        issue.setFixedVersions(versionList);
        return true;
    }

    /**
     * Returns the shared Subsystem for a name or creates and registers one, so repeated names map
     * to a single object within one call.
     */
    private void parseSubsystemField(Issue issue, Map<String, Subsystem> subsystemMap, String value) {
        Subsystem s = subsystemMap.get(value);
        if (s == null) {
            s = new Subsystem(value);
            subsystemMap.put(value, s);
        }
        issue.setSubsystem(s);
    }

    /**
     * Compares the value with each known priority name ignoring case; when several match, the last
     * one in the map's iteration order wins. A new name-only priority is created and stored under
     * the name only when the issue still has no priority, so the next issue in the same call finds
     * it in the loop. An issue that already had a priority from its attribute keeps it when no
     * name matches.
     */
    private void parsePriorityField(Issue issue, Map<String, IssuePriority> priorityMap, String value) {
        for (IssuePriority priority : priorityMap.values()) {
            if (priority.getName().equalsIgnoreCase(value)) {
                issue.setPriority(priority);
            }
        }
        if (issue.getPriority() == null) {
            IssuePriority priority = new IssuePriority();
            priority.setName(value);
            priorityMap.put(value, priority);
            issue.setPriority(priority);
        }
    }

    /**
     * Posts a "comment" command with the text to the issue's execute endpoint; a null or empty
     * group is left out, and only status 200 counts as success.
     */
    public boolean createIssueComment(String issueId, String text, String group) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command", "comment");
        parameters.put("comment", text);
        if (group != null && group.length() > 0) {
            parameters.put("group", group);
        }
        Result res = sendFormDataRequest("issue/" + issueId + "/execute", parameters);
        return res.getStatusCode() == 200;
    }

    /**
     * Runs a command with notifications left on and no comment.
     */
    public boolean executeCommand(String issueId, String command) {
        return executeCommand(issueId, command, false);
    }

    public boolean executeCommand(String issueId, String command, boolean disableNotifications) {
        return executeCommand(issueId, command, disableNotifications, null);
    }

    /**
     * Always sends disableNotifications as "true" or "false"; a null or empty comment is left out.
     * Success means status 200 from the execute endpoint.
     */
    public boolean executeCommand(String issueId, String command, boolean disableNotifications, String comment) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("command", command);
        if (comment != null && comment.length() > 0) {
            parameters.put("comment", comment);
        }
        if (disableNotifications) {
            parameters.put("disableNotifications", "true");
        } else {
            parameters.put("disableNotifications", "false");
        }
        Result res = sendFormDataRequest("issue/" + issueId + "/execute", parameters);
        return res.getStatusCode() == 200;
    }

    /**
     * A null filter is sent as an empty filter, max goes out only when positive, and updatedAfter
     * is sent as epoch milliseconds. The lookup maps are fetched only after a 200 reply with a
     * body, so a failed search costs one request.
     */
    public List<Issue> findIssues(String filter, int maxResults, Date updatedAfter) {
        List<Issue> issues = new ArrayList<>();
        Map<String, String> parameters = new HashMap<>();
        if (filter != null) {
            parameters.put("filter", filter);
        } else {
            parameters.put("filter", "");
        }
        if (maxResults > 0) {
            parameters.put("max", String.valueOf(maxResults));
        }
        if (updatedAfter != null) {
            parameters.put("updatedAfter", String.valueOf(updatedAfter.getTime()));
        }

        Result result = sendRequest("project/issues", parameters, false, "GET");
        Document doc = result.getData();
        if (result.getStatusCode() == 200 && doc != null) {
            List<IssuePriority> priorities = getIssuePriorities();
            Map<String, IssuePriority> priorityMap = createPriorityMap(priorities);
            List<IssueType> types = getIssueTypes();
            Map<String, IssueType> typeMap = createIssueTypeMap(types);
            List<IssueState> states = getIssueStates();
            Map<String, IssueState> stateMap = createIssueStateMap(states);
            Map<String, Subsystem> subsystemMap = new HashMap<>();

            NodeList nl = doc.getElementsByTagName("issue");
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                Issue issue = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
                issues.add(issue);
            }
        }
        return issues;
    }

    /**
     * Returns an empty list unless the reply is a 200 with a parseable body.
     */
    public List<Attachment> getAttachments(String issueId) {
        List<Attachment> res = new ArrayList<>();
        Result result = sendRequest("issue/" + issueId + "/attachment", null, false, "GET");
        Document doc = result.getData();
        if (result.getStatusCode() == 200 && doc != null) {
            return parseAttachments(doc);
        }
        return res;
    }

    private List<Attachment> parseAttachments(Document doc) {
        List<Attachment> res = new ArrayList<>();
        NodeList urls = doc.getElementsByTagName("fileUrl");
        for (int i = 0; i < urls.getLength(); i++) {
            Attachment a = new Attachment();
            a.authToken = this.authToken;
            a.sessionId = this.sessionId;
            Node n = urls.item(i);
            NamedNodeMap attrs = n.getAttributes();
            Attr attr = (Attr) attrs.getNamedItem("url");
            if (attr != null) {
                a.setUrl(serverString + attr.getValue());
            }
            attr = (Attr) attrs.getNamedItem("name");
            if (attr != null) {
                a.setName(attr.getValue());
            }
            res.add(a);
        }
        return res;
    }

    /**
     * Reads only the first <user> element; null comes back when the request fails or the reply has
     * none.
     */
    public User getCurrentUser() {
        Result res = sendRequest("user/current", null, false, "GET");
        Document doc = res.getData();
        User u = null;
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("user");
            if (nl.getLength() > 0) {
                Node n = nl.item(0);
                u = parseUser(n);
            }
        }
        return u;
    }

    /**
     * Maps fullName to the user's name and email to its email; an absent attribute leaves that
     * field unset.
     */
    private User parseUser(Node n) {
        User u = new User();
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null) {
            Attr name = (Attr) attrs.getNamedItem("fullName");
            if (name != null) {
                u.setName(name.getValue());
            }
            Attr mail = (Attr) attrs.getNamedItem("email");
            if (mail != null) {
                u.setEmail(mail.getValue());
            }
        }
        return u;
    }

    /**
     * Builds the priority map inline, keyed by the priority number as in createPriorityMap. The
     * three lookup requests run before the issue request and regardless of its outcome.
     */
    public List<Issue> getIssuesByProject(String projectId) {
        List<Issue> result = new ArrayList<>();
        List<IssuePriority> priorities = getIssuePriorities();
        Map<String, IssuePriority> priorityMap = new HashMap<>();
        for (IssuePriority priority : priorities) {
            priorityMap.put(String.valueOf(priority.getPriority()), priority);
        }
        List<IssueType> types = getIssueTypes();
        Map<String, IssueType> typeMap = createIssueTypeMap(types);
        List<IssueState> states = getIssueStates();
        Map<String, IssueState> stateMap = createIssueStateMap(states);
        Map<String, Subsystem> subsystemMap = new HashMap<>();

        Result res = sendRequest("project/issues/" + projectId, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("issue");
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                Issue issue = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
                result.add(issue);
            }
        }
        return result;
    }

    /**
     * Reads the project's "Priority" custom field, looks for a <param> child named "bundle"
     * (ignoring case) and loads the enumeration it names; each enumeration value becomes an
     * IssuePriority holding only its name, with no number.
     */
    public List<IssuePriority> getIssuePriorities(String projectId) {
        List<IssuePriority> priorities = new ArrayList<>();
        Node priority = getProjectCustomField(projectId, "Priority");
        NodeList priorityChildNodes = priority.getChildNodes();
        for (int i = 0; i < priorityChildNodes.getLength(); i++) {
            Node node = priorityChildNodes.item(i);
            if (node.getNodeName().equalsIgnoreCase("param")) {
                Attr name = (Attr) node.getAttributes().getNamedItem("name");
                if (name.getValue().equalsIgnoreCase("bundle")) {
                    Attr value = (Attr) node.getAttributes().getNamedItem("value");
                    if (value != null) {
                        String bundleName = value.getValue();
                        Enumeration prioBundle = getEnumeration(bundleName);
                        for (EnumerationValue enumValue : prioBundle.getValues()) {
                            IssuePriority prio = new IssuePriority();
                            prio.setName(enumValue.getValue());
                            priorities.add(prio);
                        }
                    }
                }
            }
        }
        return priorities;
    }

    /**
     * Parses the first <enumeration> element of the bundle reply and returns null when the request
     * fails or that element has no name. Each <value> child's text becomes an EnumerationValue,
     * and every attribute of that value is copied into its properties map.
     */
    private Enumeration getEnumeration(String name) {
        Result res = sendRequest("admin/customfield/bundle/" + name, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList enumNodes = doc.getElementsByTagName("enumeration");
            if (enumNodes.getLength() > 0) {
                Node enumeration = enumNodes.item(0);
                NamedNodeMap attributes = enumeration.getAttributes();
                Attr nameAttr = (Attr) attributes.getNamedItem("name");
                if (nameAttr != null) {
                    Enumeration enumResult = new Enumeration(nameAttr.getValue());
                    NodeList enumerationChildNodes = enumeration.getChildNodes();
                    for (int i = 0; i < enumerationChildNodes.getLength(); i++) {
                        Node valueNode = enumerationChildNodes.item(i);
                        if (valueNode.getNodeName().equalsIgnoreCase("value")) {
                            String value = valueNode.getFirstChild().getNodeValue();
                            EnumerationValue enumVal = new EnumerationValue(value);
                            enumResult.getValues().add(enumVal);
                            NamedNodeMap attrs = valueNode.getAttributes();
                            for (int j = 0; j < attrs.getLength(); j++) {
                                Attr attr = (Attr) attrs.item(j);
                                enumVal.getProperties().put(attr.getName(), attr.getValue());
                            }
                        }
                    }
                    return enumResult;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first <projectCustomField> only when its name attribute equals fieldName
     * exactly, case included; otherwise, or when the request fails, null.
     */
    private Node getProjectCustomField(String projectId, String fieldName) {
        Result res = sendRequest("admin/project/" + projectId + "/customfield/" + fieldName, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList cfl = doc.getElementsByTagName("projectCustomField");
            if (cfl.getLength() > 0) {
                Node cf = cfl.item(0);
                Node name = cf.getAttributes().getNamedItem("name");
                if (name != null && name.getNodeValue().equals(fieldName)) {
                    return cf;
                }
            }
        }
        return null;
    }

    /**
     * Loads the issue first and hands it with this client to AuxRecordParser; an unknown issue or
     * failed lookup gives an empty AuxRecordSet rather than null.
     */
    public AuxRecordSet getIssueAuxRecords(String issueId) {
        Issue i = this.getIssueById(issueId);
        if (i != null) {
            return AuxRecordParser.loadAuxRecords(this, i);

        }
        return new AuxRecordSet();
    }

    /**
     * Login and password are sent as query parameters of a GET, because sendData is false. From
     * the Set-Cookie values, one containing JSESSIONID and one containing PRINCIPAL, each followed
     * by '=' and at least one character, are stored whole; the last match of each wins. A reply
     * without matching cookies leaves the earlier values in place. Only status 200 returns true.
     */
    public boolean login(String user, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("login", user);
        params.put("password", password);
        Result res = sendRequest("user/login", params, true, "GET");
        Map<String, List<String>> header = res.getHeader();
        if (header != null) {
            List<String> authData = header.get("Set-Cookie");
            if (authData != null) {
                for (String s : authData) {
                    if (s.matches(".*JSESSIONID.*=.+")) {
                        sessionId = s;
                    }
                    if (s.matches(".*PRINCIPAL.*=.+")) {
                        authToken = s;
                    }
                }
            }
        }
        return res.getStatusCode() == 200;
    }

    /**
     * Sends one request and parses an XML reply. Parameters go into the query string unless
     * sendData is true, in which case they form a URL-encoded body and the method becomes POST.
     * Data is filled only for a 200 with a positive Content-Length or a chunked body; any
     * exception, parse errors included, returns an empty Result with status 0.
     */
    private Result sendRequest(String restLocation, Map<String, String> parameters,
                               boolean sendData, String method) {
        // A body is sent only with sendData set and at least one parameter; an empty or null map
        // falls back to a request with no body and the given method.
        boolean doOutput = parameters != null && parameters.size() > 0 && sendData;
        try {
            StringBuilder buff = new StringBuilder();
            // encode the URL as a URI fragment and strip the leading '#'
            buff.append(new URI(null, null, urlString + restLocation).toASCIIString().substring(1));

            // Each key and value is form-encoded and followed by '&', so {"verbose": "true"} gives
            // "?verbose=true&" and a space in a value becomes '+'.
            if (parameters != null && parameters.size() > 0 && !sendData) {
                buff.append("?");
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    buff.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
                }
            }
            URL url = new URL(buff.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Writing a body requires POST whatever method was asked for; without a body the given
            // method, such as DELETE or PUT, is used.
            if (doOutput) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod(method);
            }
            if (authToken != null && sessionId != null) {
                // The stored cookie strings are joined with ";" after "$Version=0"; the multipart
                // methods join them with "; " instead.
                connection.setRequestProperty("Cookie", "$Version=0;" + sessionId + ";" + authToken);
            }
            connection.setDoOutput(doOutput);
            connection.setDoInput(true);
            if (doOutput && parameters != null) {
                OutputStream os = connection.getOutputStream();
                // No charset is given to the writer, but URLEncoder output is plain ASCII, so the
                // bytes written do not depend on the platform default.
                Writer out = new BufferedWriter(new OutputStreamWriter(os));
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    // Body pairs are URL-encoded like the query string and also keep a trailing '&'.
                    out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
                }
                out.close();
            }
            Result res = new Result();
            res.setStatusCode(connection.getResponseCode());
            res.setStatusMessage(connection.getResponseMessage());
            res.setHeader(connection.getHeaderFields());
            List<String> transferEncoding = res.getHeader().get("Transfer-Encoding");
            // A 200 reply whose length is 0, or unknown without chunked transfer, leaves data
            // null, so callers treat it like an empty result. A body that fails to parse throws
            // into the outer catch, which drops the status as well.
            if ((res.getStatusCode() == 200) && ((connection.getContentLength() > 0) || (transferEncoding != null && transferEncoding.contains("chunked")))) {
                InputStream is = connection.getInputStream();
                res.setData(db.parse(is));
                db.reset();
            }
            return res;
        } catch (Exception e) {
            return new Result();
        }
    }

    /**
     * When the global state list is empty, states are loaded from the project named by the id's
     * prefix: "ABC-42" splits into ["ABC", "42"], so project "ABC" is used; an id without '-'
     * skips the fallback. Returns the first <issue> in the reply or null.
     */
    public Issue getIssueById(String issueId) {
        List<Issue> result = new ArrayList<>();
        List<IssuePriority> priorities = getIssuePriorities();
        Map<String, IssuePriority> priorityMap = new HashMap<>();
        for (IssuePriority priority : priorities) {
            priorityMap.put(String.valueOf(priority.getPriority()), priority);
        }
        List<IssueType> types = getIssueTypes();
        Map<String, IssueType> typeMap = createIssueTypeMap(types);
        List<IssueState> states = getIssueStates();
        if (states.isEmpty()) {
            String[] ids = issueId.split("-");
            if (ids.length > 1) {
                String projectId = ids[0];
                states = getIssueStates(projectId);
            }
        }
        Map<String, IssueState> stateMap = createIssueStateMap(states);
        Map<String, Subsystem> subsystemMap = new HashMap<>();

        Result res = sendRequest("issue/" + issueId, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("issue");
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                Issue issue = parseIssue(node, priorityMap, typeMap, stateMap, subsystemMap);
                result.add(issue);
            }
        }
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Finds the project's "State" field, then the first <param> named "bundle" (ignoring case)
     * that has a value, and returns that state bundle's states; with no such param the list is
     * empty.
     */
    public List<IssueState> getIssueStates(String projectId) {
        Node state = getProjectCustomField(projectId, "State");
        NodeList stateChildNodes = state.getChildNodes();
        for (int i = 0; i < stateChildNodes.getLength(); i++) {
            Node node = stateChildNodes.item(i);
            if (node.getNodeName().equalsIgnoreCase("param")) {
                Attr name = (Attr) node.getAttributes().getNamedItem("name");
                if (name.getValue().equalsIgnoreCase("bundle")) {
                    Attr value = (Attr) node.getAttributes().getNamedItem("value");
                    if (value != null) {
                        String bundleName = value.getValue();
                        return getStateBundle(bundleName);
                    }
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Parses only the first <stateBundle> element; a failed request or a reply without one gives
     * an empty list.
     */
    private List<IssueState> getStateBundle(String name) {
        Result res = sendRequest("admin/customfield/stateBundle/" + name, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("stateBundle");
            if (nl.getLength() > 0) {
                return parseStateBundle(nl.item(0));
            }
        }
        return new ArrayList<>();
    }

    /**
     * Each child's first-child text becomes a state name; isResolved equal to "true" in any case
     * marks it resolved, and any other value or none leaves the default.
     */
    private List<IssueState> parseStateBundle(Node node) {
        List<IssueState> resultStates = new ArrayList<>();
        NodeList states = node.getChildNodes();
        for (int i = 0; i < states.getLength(); i++) {
            Node state = states.item(i);
            IssueState issueState = new IssueState();
            issueState.setName(state.getFirstChild().getNodeValue());
            Attr isResolved = (Attr) state.getAttributes().getNamedItem("isResolved");
            if (isResolved != null) {
                if (isResolved.getValue().equalsIgnoreCase("true")) {
                    issueState.setResolved(true);
                }
            }
            resultStates.add(issueState);
        }
        return resultStates;
    }

    /**
     * Parses every <comment> element; created is epoch milliseconds, and deleted and
     * shownForIssueAuthor are true only for "true" in any letter case.
     */
    public List<IssueComment> getIssueComments(String issueId) {
        List<IssueComment> result = new ArrayList<>();
        Result res = sendRequest("issue/" + issueId + "/comment", null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("comment");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                IssueComment comment = new IssueComment();
                NamedNodeMap attrs = n.getAttributes();
                Attr attr = (Attr) attrs.getNamedItem("id");
                if (attr != null) {
                    comment.setId(attr.getValue());
                }
                attr = (Attr) attrs.getNamedItem("issueId");
                if (attr != null) {
                    comment.setIssueId(attr.getValue());
                }
                attr = (Attr) attrs.getNamedItem("author");
                if (attr != null) {
                    comment.setAuthor(attr.getValue());
                }
                attr = (Attr) attrs.getNamedItem("created");
                if (attr != null) {
                    comment.setCreationStamp(new Date(Long.parseLong(attr.getValue())));
                }
                attr = (Attr) attrs.getNamedItem("deleted");
                if (attr != null) {
                    comment.setDeleted(Boolean.parseBoolean(attr.getValue()));
                }
                attr = (Attr) attrs.getNamedItem("shownForIssueAuthor");
                if (attr != null) {
                    comment.setShownForIssueAuthor(Boolean.parseBoolean(attr.getValue()));
                }
                attr = (Attr) attrs.getNamedItem("text");
                if (attr != null) {
                    comment.setText(attr.getValue());
                }
                result.add(comment);
            }
        }
        return result;
    }

    /**
     * permanently is always sent, as "true" or "false", in the query string of a DELETE; success
     * is status 200.
     */
    public boolean deleteIssueComment(String issueId, String commentId, boolean deletePermanent) {
        Map<String, String> parameter = new LinkedHashMap<>();
        if (deletePermanent) {
            parameter.put("permanently", "true");
        } else {
            parameter.put("permanently", "false");
        }
        Result res = sendRequest("issue/" + issueId + "/comment/" + commentId, parameter, false, "DELETE");
        return res.getStatusCode() == 200;
    }

    /**
     * PUTs the value into the bundle with an optional description as a query parameter; only 201
     * counts as success.
     */
    public boolean addEnumBundleValue(String bundleName, String bundleValue, String description) {
        Map<String, String> parameter = new LinkedHashMap<>();
        if (description != null) {
            parameter.put("description", description);
        }
        Result res = sendRequest("admin/customfield/bundle/" + bundleName + "/" + bundleValue, parameter, false, "PUT");
        return res.getStatusCode() == 201;
    }

    /**
     * Removes a bundle value with DELETE; success is status 200.
     */
    public boolean deleteEnumBundleValue(String bundleName, String bundleValue) {
        Result res = sendRequest("admin/customfield/bundle/" + bundleName + "/" + bundleValue, null, false, "DELETE");
        return res.getStatusCode() == 200;
    }

    /**
     * Parameters are put in a LinkedHashMap, so description precedes login in the query string;
     * null ones are left out, and only 201 counts as success.
     */
    public boolean addOwnedFieldBundleValue(String bundleName, String bundleValue, String description, String login) {
        Map<String, String> parameter = new LinkedHashMap<>();
        if (description != null) {
            parameter.put("description", description);
        }
        if (login != null) {
            parameter.put("login", login);
        }

        Result res = sendRequest("admin/customfield/ownedFieldBundle/" + bundleName + "/" + bundleValue, parameter, false, "PUT");
        return res.getStatusCode() == 201;
    }

    public boolean deleteOwnedFieldBundleValue(String bundleName, String bundleValue) {
        Result res = sendRequest("admin/customfield/ownedFieldBundle/" + bundleName + "/" + bundleValue, null, false, "DELETE");
        return res.getStatusCode() == 200;
    }

    /**
     * Deletes the issue; success is status 200.
     */
    public boolean deleteIssue(String issueId) {
        Result res = sendRequest("issue/" + issueId, null, false, "DELETE");
        return res.getStatusCode() == 200;
    }

    /**
     * Reads the first <user> element of the reply for that login; null when the request fails or
     * none is present.
     */
    public User getUser(String login) {
        Result res = sendRequest("user/" + login, null, false, "GET");
        Document doc = res.getData();
        User u = null;
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("user");
            if (nl.getLength() > 0) {
                Node n = nl.item(0);
                u = parseUser(n);
            }
        }
        return u;
    }

    public String getIssueWebLink(String issueId) {
        Issue issue = getIssueById(issueId);
        if (issue == null) {
            return null;
        }
        return serverString + "/issue/" + issue.getId() + "?projectKey=" + issue.getProjectId();
    }

    /**
     * Uses the same bundle endpoint as getEnumeration but keeps only the plain value strings; null
     * when the request fails or the reply has no <enumeration>.
     */
    public EnumBundle getEnumBundle(String name) {
        Result res = sendRequest("admin/customfield/bundle/" + name, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("enumeration");
            if (nl.getLength() > 0) {
                return parseEnumBundle(nl.item(0));
            }
        }
        return null;
    }

    /**
     * Each child whose first child has a non-null node value adds that text; whitespace text nodes
     * between elements have no children and are skipped.
     */
    private EnumBundle parseEnumBundle(Node node) {
        EnumBundle bundle = new EnumBundle();
        Attr a = (Attr) node.getAttributes().getNamedItem("name");
        if (a != null) {
            bundle.setName(a.getValue());
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            Node value = n.getFirstChild();
            if (value != null) {
                String content = value.getNodeValue();
                if (content != null) {
                    bundle.getValues().add(content);
                }
            }
        }

        return bundle;
    }

    /**
     * Parses only the first <ownedFieldBundle> element; null when the request fails or none is
     * present.
     */
    public OwnedFieldBundle getOwnedFieldBundle(String name) {
        Result res = sendRequest("admin/customfield/ownedFieldBundle/" + name, null, false, "GET");
        Document doc = res.getData();
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("ownedFieldBundle");
            if (nl.getLength() > 0) {
                return parseOwnedFieldBundle(nl.item(0));
            }
        }
        return null;
    }

    /**
     * Each child node becomes an OwnedFieldValue with its description and owner attributes and its
     * first-child text as value; an absent attribute or empty element leaves that field unset.
     */
    private OwnedFieldBundle parseOwnedFieldBundle(Node node) {
        OwnedFieldBundle bundle = new OwnedFieldBundle();
        Attr a = (Attr) node.getAttributes().getNamedItem("name");
        if (a != null) {
            bundle.setName(a.getValue());
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            OwnedFieldBundle.OwnedFieldValue fieldValue = new OwnedFieldBundle.OwnedFieldValue();
            a = (Attr) n.getAttributes().getNamedItem("description");
            if (a != null) {
                fieldValue.setDescription(a.getValue());
            }
            a = (Attr) n.getAttributes().getNamedItem("owner");
            if (a != null) {
                fieldValue.setOwner(a.getValue());
            }

            Node value = n.getFirstChild();
            if (value != null) {
                String content = value.getNodeValue();
                if (content != null) {
                    fieldValue.setValue(content);
                }
            }
            bundle.getValues().add(fieldValue);
        }
        return bundle;
    }
}
