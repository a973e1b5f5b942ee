/*
 * Sends form-encoded POST requests over HTTPS to three service scripts, activate, reinitialize and
 * update. Each request is built the same way: prefix plus script name, 10-second timeouts, a body
 * built by getQuery, and a required status of 200. Only activate reads and returns the response
 * body. On a non-200 status, activate and reinit throw OTPException and update throws IOException.
 * Every method closes its streams and disconnects in finally, whatever the outcome.
 */
package de.meldalio.util;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class Transport {

    /**
     * Every script path starts with a slash and is appended directly, so a prefix ending in a
     * slash would produce a double slash.
     */
    private static final String URLPREFIX = "https://otp.example/service";

    // The service URL is a setting: system property otp.service.url, today's address as default.
    private static String urlPrefix() {
        // The property is read on every request, so a change takes effect from the next call.
        return System.getProperty("otp.service.url", URLPREFIX);
    }

    /**
     * Returns the raw body of a 200 response; lang is sent only when it is non-null and non-empty,
     * while every other field is always sent in the listed order.
     */
    public static String activate(String code, String message, String appver, String os, String device, String email, String lang) throws OTPException, IOException {

        HttpsURLConnection connection = null;
        OutputStream output = null;
        InputStream response = null;
        StringBuilder responseBuffer = new StringBuilder();

        try {

            URL url = new URL(Transport.urlPrefix() + "/activate.pl");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/plain");
            // 10 * 1000 ms gives 10 seconds for connecting and, separately, 10 seconds for each
            // wait on a read.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("code", code));
            params.add(new Pair<String, String>("message", message));
            params.add(new Pair<String, String>("appver", appver));
            params.add(new Pair<String, String>("osver", os));
            params.add(new Pair<String, String>("device", device));
            params.add(new Pair<String, String>("email", email));
            if (!Util.isNullOrEmpty(lang)) {
                params.add(new Pair<String, String>("lang", lang));
            }

            output = connection.getOutputStream();
            // URLEncoder output is plain ASCII, so getBytes with the platform default charset
            // gives the same bytes.
            output.write(Transport.getQuery(params).getBytes());
            output.flush();

            // The body must be written and flushed before this call, which completes the request
            // and waits for the status line.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new OTPException("RespCode != 200(" + responseCode + ")");
            } else {
                response = connection.getInputStream();
                int ch;
                // Each byte is appended as one char with the same value from 0 to 255, so the
                // result has one char per response byte.
                while ((ch = response.read()) != -1) {
                    responseBuffer.append((char) ch);
                }
            }

        } finally {

            // These run in order on success and failure alike; an IOException from a close here
            // replaces any exception already propagating.
            if (output != null) {
                output.close();
            }
            if (response != null) {
                response.close();
            }
            if (connection != null) {
                connection.disconnect();
            }

        }

        return responseBuffer.toString();
    }

    /**
     * Same request shape as activate, sent to reinitialize.pl; success is signalled only by
     * returning normally, and the body is never read.
     */
    public static void reinit(String tokenNo, String email, String lang) throws IOException, OTPException {

        HttpsURLConnection connection = null;
        OutputStream output = null;

        try {

            URL url = new URL(Transport.urlPrefix() + "/reinitialize.pl");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/plain");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("token", tokenNo));
            params.add(new Pair<String, String>("email", email));
            if (!Util.isNullOrEmpty(lang)) {
                params.add(new Pair<String, String>("lang", lang));
            }

            output = connection.getOutputStream();
            output.write(Transport.getQuery(params).getBytes());
            output.flush();

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new OTPException("RespCode != 200(" + responseCode + ")");
            }

        } finally {

            if (output != null) {
                output.close();
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
    }

    public static void update(String code, String appver, String osver, String tokenno) throws IOException {

        HttpsURLConnection connection = null;
        OutputStream output = null;

        try {

            URL url = new URL(Transport.urlPrefix() + "/update.pl");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/plain");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setDoOutput(true);

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("code", code));
            params.add(new Pair<String, String>("appver", appver));
            params.add(new Pair<String, String>("osver", osver));
            params.add(new Pair<String, String>("tokenno", tokenno));

            output = connection.getOutputStream();
            output.write(Transport.getQuery(params).getBytes());
            output.flush();

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                // Unlike activate and reinit, this reports a bad status as IOException, so callers
                // that catch only OTPException will not see it.
                throw new IOException("HTTP Response is not 200.");
            }

        } finally {

            if (output != null) {
                output.close();
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
    }

    /**
     * Joins name=value pairs with & in list order, encoding both sides as UTF-8 form data. For
     * example, [(code, a b), (lang, de)] gives code=a+b&lang=de, and an empty list gives an empty
     * string.
     */
    private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

}
