/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as one string. GET and
 * POST both encode the parameter map with mapToQueryString, write it as the request body, and then
 * concatenate every line of the response. Any exception is logged and swallowed, so a failed call
 * returns whatever was read so far, usually an empty string. The stored context is not used by
 * these methods.
 */
package com.calrivia.botaoalerta.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RequestUtils {
    Context context;

    public RequestUtils(Context context) {
        this.context = context;
    }

    public String GET(String url, Map<String, String> params) {
        String output = "";
        Log.d("RequestUtils", "GET \"" + url);
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
            urlConnection.setRequestMethod("GET");
            String paramsString = "";
            if (params != null) {
                // With null params the body is an empty string.
                paramsString = mapToQueryString(params);
            }
            urlConnection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(paramsString);
            wr.flush();

            BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream())
            );
            String inputLine;
            // readLine strips line terminators, so a two-line body "a" then "b" comes back as
            // "ab".
            while ((inputLine = in.readLine()) != null)
                output += inputLine;

            wr.close();
            in.close();
        } catch (Exception e) {
            Log.d("RequestUtils", "GET Exception:");
            e.printStackTrace();
        }

        return output;
    }

    public String POST(String url, Map<String, String> params) {
        String output = "";
        Log.d("RequestUtils", "POST \"" + url);
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
            urlConnection.setRequestMethod("POST");
            String paramsString = "";
            // Same encoding as GET; null params send an empty body.
            if (params != null) {
                paramsString = mapToQueryString(params);
            }
            urlConnection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(paramsString);
            wr.flush();

            BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream())
            );
            String inputLine;
            // Lines are joined with no separator, as in GET.
            while ((inputLine = in.readLine()) != null)
                output += inputLine;

            wr.close();
            in.close();
        } catch (Exception e) {
            Log.d("RequestUtils", "GET Exception:");
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Builds key=value pairs joined by '&', URL-encoding both sides as UTF-8 in the map's
     * iteration order. For example, email "a b" and x "1" give "email=a+b&x=1". A null key or
     * value makes encode throw, so the method logs and returns null. An empty map gives "".
     */
    public String mapToQueryString(Map<String, String> params) {
        try {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, String> entry : params.entrySet()) {
                // The '&' is added only before the second and later pairs, so the result has none
                // at either end.
                if(sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return sb.toString();
        } catch(Exception e) {
            Log.d("QueryString", "Exception while trying to encode Map: " + params.toString());
            e.printStackTrace();
            return null;
        }
    }
}
