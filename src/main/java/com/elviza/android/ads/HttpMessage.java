/*
 * Sends HTTP requests to one fixed URL and returns the response text. Each request method builds a
 * byte body, or none, and then calls openConnection. For https addresses, openConnection first
 * sets up a TLS context once per process. configureConnection then sets caching and timeouts, and
 * setCommonHeaders adds device and app headers. POST and DELETE run through sendRequest, which
 * gzip-compresses any body and returns the status code with the body; getString issues a GET and
 * returns only the body. The screen size and tablet flag are computed on first use and then shared
 * by every instance.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpMessage {
    private static final String LOG_TAG = "HttpMessage";

    /**
     * Target address, parsed once in the constructor and reused by every request from this
     * instance.
     */
    private URL url;
    /**
     * Connect and read timeout in seconds; zero or a negative value selects the 10 second default
     * in configureConnection.
     */
    private int timeoutSeconds;
    private boolean secure;

    private static final String METHOD_POST = "POST";
    private static final String METHOD_DELETE = "DELETE";
    private static final String METHOD_GET = "GET";
    private static final String ENCODING_UTF8 = "UTF-8";
    /**
     * Buffer and chunk size in bytes (8192) used when reading responses.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Set once initSslContext succeeds, so later secure requests skip it; it stays false after a
     * failure, so the next secure request tries again.
     */
    private static volatile boolean sslInitialized = false;

    /**
     * Shared by all instances after the first setCommonHeaders call; holds the real display size
     * or the 1536 by 2048 fallback.
     */
    private static Point screenSize;
    /**
     * Null until setCommonHeaders first computes it, then reused for every request.
     */
    private static Boolean isTablet;

    /**
     * Result of post and delete: the response body with its line breaks removed, and the HTTP
     * status code.
     */
    public static class HttpResponse {
        public String body;
        public int statusCode;

        @Override
        public String toString() {
            return "httpResponseCode: " + statusCode + "  response: " + body;
        }
    }

    /**
     * Throws MalformedURLException for an address that URL cannot parse; the timeout stays 0, so
     * requests use the 10 second default.
     */
    public HttpMessage(String location) throws MalformedURLException {
        url = new URL(location);
        if (location.toLowerCase().startsWith("https://")) {
            secure = true;
        }
    }

    /**
     * Same as the one-argument constructor but keeps a timeout; for example, 30 gives 30000 ms for
     * both connect and read.
     */
    public HttpMessage(String location, int timeoutSeconds) throws MalformedURLException {
        url = new URL(location);
        if (location.toLowerCase().startsWith("https://")) {
            secure = true;
        }
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Adds device, app and network headers to a connection that has not yet connected. It must run
     * before the body is written or the response is read, because URLConnection refuses new
     * request properties once connected. If the display lookup fails, the screen size falls back
     * to 1536 wide by 2048 high.
     */
    public static void setCommonHeaders(final URLConnection connection) {
        if (screenSize == null) {
            try {
                WindowManager wm = (WindowManager) ElvizaMainInternal.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                screenSize = new Point();
                wm.getDefaultDisplay().getRealSize(screenSize);
            } catch (Throwable ignore) {
                // fall back to a default screen size
                ChocolateLogger.e(LOG_TAG, "error get screen size. use default 1536/2048. error: " + ignore);
                screenSize = new Point();
                screenSize.x = 1536;
                screenSize.y = 2048;
            }
        }
        if (isTablet == null) {
            isTablet = LVDOAdUtil.isTablet(ElvizaMainInternal.getAppContext());
        }

        connection.setRequestProperty("Vdo-Is-Smarttv", "");
        connection.setRequestProperty("Vdo-Form-Factor", "");
        connection.setRequestProperty("vdo-deviceinfo-provider", "sdk");

        // The phone and tablet headers are always opposites: a tablet sends vdo-is-phone false and
        // vdo-is-tablet true.
        connection.setRequestProperty("vdo-is-phone", (isTablet ? "false" : "true"));
        connection.setRequestProperty("vdo-is-tablet", (isTablet ? "true" : "false"));

        connection.setRequestProperty("vdo-is-browser", "");

        connection.setRequestProperty("vdo-device-os", "android");
        connection.setRequestProperty("vdo-device-os-version", Build.VERSION.SDK_INT + "");
        connection.setRequestProperty("vdo-brand-name", Build.MANUFACTURER);
        connection.setRequestProperty("vdo-model-name", Build.MODEL);

        connection.setRequestProperty("vdo-resolution-width", screenSize.x + "");
        connection.setRequestProperty("vdo-resolution-height", screenSize.y + "");
        connection.setRequestProperty("vdo-ajax-support-javascript", "true");
        connection.setRequestProperty("customer-app-version", LVDOAdUtil.getAppVersionCode() + "");
        connection.setRequestProperty("sdk-version", "5.0.4");
        connection.setRequestProperty("connection-type", LVDOAdUtil.getConnectionType(ElvizaMainInternal.getAppContext()) + "");
        // The uuid header is sent only when a user id exists; otherwise it is left out entirely.
        if (ElviZaAds.getUserId(ElvizaMainInternal.getAppContext()) != null)
            connection.setRequestProperty("uuid", ElviZaAds.getUserId(ElvizaMainInternal.getAppContext()));
    }

    /**
     * Installs the TLS socket factory at most once successfully; any exception is swallowed and
     * leaves the flag false.
     */
    public static void initializeSSL() {
        if (sslInitialized) {
            return;
        }
        try {
            initSslContext();
            sslInitialized = true;
        } catch (Exception e) {
            // Nothing to do here
        }
    }

    /**
     * Converts the string with the platform default charset; sendRequest then gzip-compresses it.
     */
    public HttpResponse post(String postData) throws IOException {
        return sendRequest(postData.getBytes(), METHOD_POST);
    }

    /**
     * Form-encodes the map in its iteration order and removes the trailing ampersand. For example,
     * {a: "1 2", b: "x"} becomes a=1+2&b=x. A null or empty map sends an empty body that is still
     * gzip-wrapped.
     */
    public HttpResponse post(Map<String, String> data) throws IOException {
        StringBuilder content = new StringBuilder();
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                content.append(URLEncoder.encode(key, ENCODING_UTF8)).append('=')
                        .append(URLEncoder.encode(data.get(key), ENCODING_UTF8)).append('&');
            }
            if (content.length() > 0) {
                content.deleteCharAt(content.length() - 1);
            }
        }

        return sendRequest(content.toString().getBytes(ENCODING_UTF8), METHOD_POST);
    }

    /**
     * Sends a DELETE with no body; sendRequest leaves output disabled and writes nothing for this
     * method.
     */
    public HttpResponse delete() throws IOException {
        return sendRequest("".getBytes(ENCODING_UTF8), METHOD_DELETE);
    }

    /**
     * Opens but does not connect; for https the default socket factory is installed first, so the
     * new connection uses it.
     */
    private URLConnection openConnection() throws IOException {
        if (secure) {
            initializeSSL();
        }
        return url.openConnection();
    }

    /**
     * Disables caches and enables input or output as asked; a timeout of 0 or less falls back to
     * 10000 ms for both connect and read.
     */
    private void configureConnection(URLConnection connection, boolean read, boolean write) {
        connection.setUseCaches(false);

        if (read) {
            connection.setDoInput(true);
        }
        if (write) {
            connection.setDoOutput(true);
        }

        if (this.timeoutSeconds > 0) {
            connection.setConnectTimeout(this.timeoutSeconds * 1000);
            connection.setReadTimeout(this.timeoutSeconds * 1000);
        } else {
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
        }
    }

    /**
     * Checks whether any response header mentions gzip, meaning the body is compressed.
     * @param conn http connection
     */
    private boolean hasGzipHeader(URLConnection conn) {
        // Asking for the header fields makes the connection fetch the response, so this must run
        // after the request body has been sent. Every value of every header is scanned, not only
        // Content-Encoding.
        Map<String, List<String>> map = conn.getHeaderFields();
        if (map != null) {
            for (String key : map.keySet()) {
                for (String s : map.get(key)) {
                    ChocolateLogger.d(LOG_TAG, "header: " + key + " / " +  s);
                    if (s.contains("gzip")) {
                        ChocolateLogger.d(LOG_TAG, "Response contains gzip: " + s);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sends the data gzip-compressed with the given method and reads the response.
     */
    private HttpResponse sendRequest(byte[] data, String method) throws IOException {
        URLConnection conn = null;
        OutputStream writer = null;
        BufferedReader reader = null;

        try {
            conn = openConnection();
            // Output is enabled for every method except DELETE, which has no body.
            configureConnection(conn, true, !method.equals(METHOD_DELETE));

            // The cast needs an http or https address; any other scheme throws ClassCastException
            // here.
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setRequestMethod(method);
            setCommonHeaders(conn);

            // The body below is gzip-compressed, so these headers describe it and ask for a gzip
            // reply.
            conn.setRequestProperty("Content-Type", "application/gzip");
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestProperty("Accept-Encoding", "gzip");

            http.setRequestMethod(method);

            if (!method.equals(METHOD_DELETE)) {
                // Closing the gzip stream writes its trailer, so the body is complete only after
                // close.
                writer = new GZIPOutputStream(conn.getOutputStream());
                writer.write(data);
                writer.flush();
                writer.close();
            }

            // The reply is decompressed only when some header mentions gzip; otherwise it is read
            // as plain UTF-8.
            if (hasGzipHeader(conn)) {
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(conn.getInputStream()), ENCODING_UTF8), BUFFER_SIZE);
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING_UTF8), BUFFER_SIZE);
            }

            StringBuilder content = new StringBuilder();
            String line;
            // readLine drops line terminators, so a reply made of the lines a and b yields the
            // body ab.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();

            HttpResponse result = new HttpResponse();
            result.body = content.toString();
            // The status code is read only after the body has been consumed.
            result.statusCode = http.getResponseCode();

            return result;
        } finally {
            // Closes the streams again when an exception skipped the normal close calls; close
            // errors are ignored so the original exception propagates.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    /* Nothing to do here */
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                    /* Nothing to do here */
                }
            }
        }
    }


    /**
     * Reads raw bytes to the end and decodes them as UTF-8 in one step. Line breaks are kept, and
     * multi-byte characters split across 8192-byte reads still decode correctly.
     */
    private String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream sb = new ByteArrayOutputStream(BUFFER_SIZE);
        int bytesRead;
        byte[] buffer = new byte[BUFFER_SIZE];
        while ((bytesRead = stream.read(buffer)) != -1) {
            sb.write(buffer, 0, bytesRead);
        }

        return sb.toString(ENCODING_UTF8);
    }

    /**
     * Issues a GET and returns the whole body text without the status code. On an IOException it
     * disconnects and rethrows the exception.
     */
    public String getString() throws IOException {
        InputStream stream = null;
        HttpURLConnection conn = null;

        try {

            URLConnection connection = openConnection();
            conn = (HttpURLConnection) connection;
            configureConnection(conn, true, false);
            conn.setRequestMethod(METHOD_GET);
            setCommonHeaders(conn);

            connection.setRequestProperty("Accept-Encoding", "gzip");

            stream = conn.getInputStream();

            // the response may come gzip-compressed
            String body = readStream(hasGzipHeader(connection) ? new GZIPInputStream(stream) : stream);
            return body;
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw e;
        } finally {
            // The input stream is closed whether or not reading succeeded; a close failure is
            // logged, not thrown.
            if (stream != null) {
            	try {
	            	stream.close();
            	} catch (Exception ex) {
            		ChocolateLogger.e(LOG_TAG, "getString()", ex);
            	}
            }
        }
    }

    private static void initSslContext() throws Exception {
        // Use the platform's default certificate and host name checks
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        // Sets the process-wide default factory, so every HttpsURLConnection created afterwards
        // uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
