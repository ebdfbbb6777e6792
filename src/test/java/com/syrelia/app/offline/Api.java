package com.syrelia.app.offline;

import com.syrelia.app.Host;
import com.syrelia.app.utils.UserUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads and writes the book service replacement over its HTTP API, as the logged-in user of the app. */
final class Api {
    private Api() {
    }

    static JSONObject get(Host host, String path) throws Exception {
        return call(host, "GET", path + "?session_token=" + UserUtils.getAuthToken(), null);
    }

    static JSONObject call(Host host, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
