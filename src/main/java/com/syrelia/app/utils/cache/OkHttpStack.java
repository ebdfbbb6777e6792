package com.syrelia.app.utils.cache;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack whose connections come from OkHttp.
 */
public class OkHttpStack extends HurlStack {

    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return client.open(url);
    }
}
