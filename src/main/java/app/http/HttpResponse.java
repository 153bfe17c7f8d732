package app.http;

import java.util.Map;

/**
 * One answer of ServerApi.request (callers also named it HttpResult): the status code, the body
 * and the first value of each header.
 */
public final class HttpResponse {
    public final int code;
    public final byte[] body;
    public final Map<String, String> headers;

    public HttpResponse(int code, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }
}
