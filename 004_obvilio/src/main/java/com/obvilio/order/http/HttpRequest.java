/*
 * Holds one outgoing request (URL, body, header table and method) and passes whatever the worker
 * thread produces back to the owning OrderSession through deliver.
 */
package com.obvilio.order.http;

import java.util.Hashtable;

public final class HttpRequest {
    private final String body;
    private Hashtable headers = new Hashtable();
    private OrderSession listener;
    private String method;
    private String url;

    public HttpRequest(String url, String body, OrderSession listener, int requestType) {
        this.method = "GET";
        this.url = url;
        this.body = body;
        this.headers = new Hashtable();
        this.listener = listener;
        // The later assignment wins, so every request built here reports POST and RequestWorker
        // sends it down its POST branch.
        this.method = "POST";
    }

    /**
     * A null listener means the result is dropped silently.
     */
    final synchronized void deliver(Object response) {
        if (this.listener != null) {
            this.listener.onResponse(response);
        }
    }

    public final String getBody() {
        return this.body.toString();
    }

    public final void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public final Hashtable getHeaders() {
        return this.headers;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getMethod() {
        return this.method;
    }
}
