package ru.torledex.rszone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * HTTP for the services: SOAP requests, the SMS gateway and the network check. Every URL goes
 * through toServer, so the system property rszone.server (e.g. http://127.0.0.1:8123) points all
 * requests at another server.
 */
public class HttpHelper {

    private static final String SMS_URL = "https://1c.service.example/rst_upp_services/sms/send";

    /**
     * With rszone.server set, the scheme and host[:port] of url are replaced by it (path and query
     * kept); unset, url is returned unchanged.
     */
    public static String toServer(String url) {
        String server = System.getProperty("rszone.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int host = url.indexOf("://");
        if (host < 0) {
            return url;
        }
        int rest = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, host + 3);
            if (i >= 0 && i < rest) {
                rest = i;
            }
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(rest);
    }

    /**
     * POSTs the SOAP xml and returns the whole answer body, also for HTTP 4xx/5xx.
     */
    public static String sendRequest(String url, String xml) throws IOException {
        return post(url, "text/xml; charset=utf-8", xml, 30000, 60000);
    }

    /**
     * The same as sendRequest with short timeouts.
     */
    public static String sendRequestWithTimeout(String url, String xml) throws IOException {
        return post(url, "text/xml; charset=utf-8", xml, 5000, 10000);
    }

    /**
     * Sends the SMS through the gateway; the answer is the SMS id (a number).
     */
    public static String sendSMS(String phone, String text) throws IOException {
        String form = "phone=" + ListUtils.URLEncode(phone) + "&text=" + ListUtils.URLEncode(text);
        return post(SMS_URL, "application/x-www-form-urlencoded; charset=utf-8", form, 30000, 60000);
    }

    /**
     * Whether the file at this URL-encoded address answers a HEAD request with 200, which checks
     * it exists without downloading it. The connection is released either way.
     */
    public static boolean exists(String encodedUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(URLDecoder.decode(encodedUrl, "UTF-8")).openConnection();
        try {
            con.setRequestMethod("HEAD");
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            con.disconnect();
        }
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String post(String url, String contentType, String body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(toServer(url)).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                IoUtils.copyStream(in, answer, null);
                return answer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
