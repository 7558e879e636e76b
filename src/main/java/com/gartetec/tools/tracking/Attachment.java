package com.gartetec.tools.tracking;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Attachment {

    private String url;
    private String name;

    // The session cookies of the Client that listed this attachment, set by Client.parseAttachments.
    String authToken;
    String sessionId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the attachment with the login it was listed under, sending the Cookie header as Client
     * does.
     */
    public InputStream getContent() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authToken != null && sessionId != null) {
            connection.setRequestProperty("Cookie", "$Version=0;" + sessionId + ";" + authToken);
        }
        return connection.getInputStream();
    }
}
