/*
 * An immutable pair of a status code and the decoded response text, both fixed at construction.
 */
package app.http;

/**
 * The status code and UTF-8 body of an HttpRequest.
 */
public final class HttpResponse {

    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
