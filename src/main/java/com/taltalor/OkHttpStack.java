package com.taltalor;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack that opens its connections through OkHttp instead of the platform's
 * HttpURLConnection.
 */
public class OkHttpStack extends HurlStack {

    private final OkUrlFactory mFactory = new OkUrlFactory(new OkHttpClient());

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return mFactory.open(url);
    }
}
