/*
 * Stand-in for the Fast Android Networking library: a GET request with query parameters, run on
 * a background thread (getAsJSONObject, whose listener is called on the main thread) or on the
 * calling thread (executeForString).
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;

    private ANRequest(String url) {
        this.url = url;
    }

    public ANResponse<String> executeForString() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                boolean ok = code >= 200 && code < 300;
                InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : readAll(in);
                return ok ? new ANResponse<>(body, null) : new ANResponse<>(null, new ANError(code, body));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return new ANResponse<>(null, new ANError(0, e.toString()));
        }
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            ANResponse<String> response = executeForString();
            ANError error = response.getError();
            JSONObject json = null;
            if (error == null) {
                try {
                    json = new JSONObject(response.getResult());
                } catch (JSONException e) {
                    error = new ANError(0, e.toString());
                }
            }
            final JSONObject reply = json;
            final ANError failure = error;
            mainThread.post(() -> {
                if (failure == null) {
                    listener.onResponse(reply);
                } else {
                    listener.onError(failure);
                }
            });
        });
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static class GetRequestBuilder {
        private final StringBuilder url;
        private boolean hasQuery;

        public GetRequestBuilder(String url) {
            this.url = new StringBuilder(url);
            hasQuery = url.contains("?");
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            char last = url.charAt(url.length() - 1);
            if (!hasQuery) {
                url.append('?');
                hasQuery = true;
            } else if (last != '?' && last != '&') {
                url.append('&');
            }
            url.append(encode(key));
            if (value != null) {
                url.append('=').append(encode(value));
            }
            return this;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url.toString());
        }

        private static String encode(String text) {
            try {
                return URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
