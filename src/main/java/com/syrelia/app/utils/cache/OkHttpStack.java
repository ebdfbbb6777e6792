/*
 * Plugs OkHttp into Volley by overriding the connection factory of HurlStack. It adds a second
 * path for DELETE requests that carry a body: those are sent on a connection built here, and every
 * other request goes through HurlStack unchanged. The hand-built path returns the status, headers,
 * length and body stream wrapped as a Volley HttpResponse.
 */
package com.syrelia.app.utils.cache;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Volley stack whose connections come from OkHttp.
 */
public class OkHttpStack extends HurlStack {

    /**
     * One client for the life of the stack; every connection, the DELETE path's included, is
     * opened through it.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return client.open(url);
    }

    /**
     * HurlStack sends a DELETE without its body; the app's DELETE requests carry their parameters in
     * one (SyncHelper.delete), so those are sent here.
     */
    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // getBody is called only for DELETE; a DELETE whose getBody returns null also goes through
        // HurlStack.
        byte[] body = request.getMethod() == Request.Method.DELETE ? request.getBody() : null;
        if (body == null) {
            return super.executeRequest(request, additionalHeaders);
        }
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Method, output flag and content type are all set before getOutputStream, because the
        // request properties of a connection can no longer change once it is connected.
        connection.setRequestMethod("DELETE");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", request.getBodyContentType());
        connection.getOutputStream().write(body);
        // Sends the request and reads the status line.
        int status = connection.getResponseCode();
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; that entry is skipped, so
            // every Header has a name.
            for (String value : field.getKey() == null ? new ArrayList<String>() : field.getValue()) {
                headers.add(new Header(field.getKey(), value));
            }
        }
        // For status 400 and above the body comes from getErrorStream, because getInputStream
        // throws on error statuses; the length is -1 when the server sends none.
        return new HttpResponse(status, headers, connection.getContentLength(),
                status >= 400 ? connection.getErrorStream() : connection.getInputStream());
    }
}
