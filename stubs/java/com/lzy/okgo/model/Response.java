/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: result of a call, the converted body or the failure. */
package com.lzy.okgo.model;

public final class Response<T> {
    private T body;
    private Throwable exception;
    private okhttp3.Response rawResponse;

    public static <T> Response<T> success(T body, okhttp3.Response rawResponse) {
        Response<T> response = new Response<>();
        response.body = body;
        response.rawResponse = rawResponse;
        return response;
    }

    /**
     * rawResponse is null when no HTTP response arrived (connection refused, timeout, ...).
     */
    public static <T> Response<T> error(Throwable exception, okhttp3.Response rawResponse) {
        Response<T> response = new Response<>();
        response.exception = exception;
        response.rawResponse = rawResponse;
        return response;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }

    /**
     * The HTTP status code, or -1 without a response.
     */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    /**
     * The failure's message, else the HTTP status message.
     */
    public String message() {
        // Unlike OkGo, which returns only the HTTP status message, a failure's own message comes
        // first here.
        if (exception != null && exception.getMessage() != null) {
            return exception.getMessage();
        }
        return rawResponse == null ? null : rawResponse.message();
    }
}
