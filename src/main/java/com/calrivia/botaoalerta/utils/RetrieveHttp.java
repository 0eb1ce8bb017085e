package com.calrivia.botaoalerta.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One request to the server, run as send(new String[]{url, method, body, authToken}, callback)
 * from a screen, or as execute(url, method, body, authToken).get() off the main thread. The body is
 * form-encoded as the caller builds it and is not written for a GET; the token, when given, goes
 * in the Authorization header. Answers the JSON object, or null on any failure.
 */
public class RetrieveHttp extends AsyncTask<String, Void, JSONObject> {

    /** Takes the answer on the main thread. */
    public interface Callback {
        void onAnswer(JSONObject answer);
    }

    private Callback callback;

    /** Runs the request in the background, so that the screen never waits on the network. */
    public void send(String[] params, Callback callback) {
        this.callback = callback;
        execute(params);
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        if (callback != null) callback.onAnswer(answer);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod(params[1]);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (params.length > 3 && params[3] != null) {
                connection.setRequestProperty("Authorization", params[3]);
            }
            if (!"GET".equals(params[1]) && params.length > 2 && params[2] != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params[2].getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            }
            return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.d("RetrieveHttp", params[0] + ": " + e);
            return null;
        }
    }
}
