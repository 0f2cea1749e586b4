/*
 * An immutable result built by HttpExecutor; the package-private constructor means only code in
 * this package can create one.
 */
package com.android.sdk.http;

/**
 * A finished request's status code and body; a request that could not be made has code -1 and an
 * empty body.
 */
public final class HttpResponse {

    /**
     * A real HTTP status, which may be 4xx or 5xx with the error body in body, or -1 when no
     * request was made.
     */
    private final int code;
    private final String body;

    HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
