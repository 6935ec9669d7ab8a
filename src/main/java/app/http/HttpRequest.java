/*
 * Builds a GET URL from the stored parameters and sends it over HTTPS with the headers map. It
 * reads the whole response body as UTF-8 text and returns it with the status code. The stream is
 * closed and the connection disconnected on both the success and failure paths. The headers map
 * starts empty and must be filled before send.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequest {
    /**
     * Raw map of header name to value; both are cast to String when send runs.
     */
    public final HashMap headers;
    public final Map<String, String> params;
    public final String url;

    public HttpRequest(String url, HashMap params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    public final HttpResponse send() throws IOException {
        InputStream inputStream = null;
        String body = null;
        HttpsURLConnection httpsURLConnection = null;
        int responseCode;
        try {
            String requestUrl = buildUrl(this.url, this.params);
            // The cast requires an https URL; a plain http URL yields a connection of another
            // type, and this line throws ClassCastException.
            httpsURLConnection = (HttpsURLConnection) new URL(requestUrl).openConnection();
            httpsURLConnection.setReadTimeout(10000);
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setRequestMethod("GET");
            for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                httpsURLConnection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            httpsURLConnection.connect();
            responseCode = httpsURLConnection.getResponseCode();
            // HttpURLConnection throws from getInputStream for error statuses such as 404 or 500,
            // so those reach the caller as an IOException rather than an HttpResponse.
            inputStream = httpsURLConnection.getInputStream();
            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                char[] buffer = new char[8192];
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int count = bufferedReader.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    sb.append(buffer, 0, count);
                }
                body = sb.toString();
            }
        } catch (Throwable e) {
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
            // After cleanup, the caller still sees the original exception.
            throw e;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        httpsURLConnection.disconnect();
        return new HttpResponse(responseCode, body);
    }

    /**
     * Only values are URL-encoded; keys are appended as given, a null value gives "key=", and the
     * pair order follows the map's iteration order.
     */
    public static String buildUrl(String url, Map params) throws UnsupportedEncodingException {
        String suffix;
        StringBuilder sb = new StringBuilder();
        Iterator it = params.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append((String) entry.getKey());
            sb.append("=");
            sb.append(entry.getValue() == null ? "" : URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append("&");
            sb.append((String) entry.getKey());
            sb.append("=");
            sb.append(entry.getValue() == null ? "" : URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        String query = sb.toString();
        if (query.isEmpty()) {
            return url;
        }
        // For example, "/p" with {q: "a b"} gives "/p?q=a+b"; "/p?x=1" gives "/p?x=1&q=a+b"; and
        // "/p?x=1&" gets no second ampersand.
        if (url.contains("?")) {
            StringBuilder sb2 = new StringBuilder();
            if (url.endsWith("&")) {
                suffix = query;
            } else {
                suffix = "&" + query;
            }
            sb2.append(suffix);
            return url + sb2.toString();
        }
        return url + "?" + query;
    }
}
