package com.syrelia.app.offline;

import com.syrelia.app.Host;
import com.syrelia.app.utils.UserUtils;

import org.json.JSONObject;

/** Reads and writes the book service replacement over its HTTP API, as the logged-in user of the app. */
final class Api {
    private Api() {
    }

    static JSONObject get(Host host, String path) throws Exception {
        return host.call("GET", path + "?session_token=" + UserUtils.getAuthToken(), null);
    }
}
