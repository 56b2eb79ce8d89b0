/*
 * Carries one HTTP request: a URL, a body, a header table and the OrderSender that receives the
 * reply. deliver passes a response object on to that sender's handleResponse.
 */
package app.network;

import java.util.Hashtable;

public final class HttpRequest {
	private String method;
	private final String body;
	private Hashtable headers;
	private OrderSender listener;
	private String url;

	public HttpRequest(String url, String body,
			OrderSender listener, int type) {
		super();
		this.method = "GET";

		this.url = url;
		this.body = body;
		this.headers = new Hashtable();
		this.listener = listener;
		// This assignment replaces the earlier GET, so getMethod returns POST.
		this.method = "POST";
	}

	/**
	 * The field is copied to a local so the null check and the call use the same reference.
	 */
	synchronized final void deliver(Object response) {
		final OrderSender listener = this.listener;
		if (listener != null) {
			listener.handleResponse(response);
		}
	}

	public final String getBody() {
		return body.toString();
	}




	public final void putHeader(String key, String value) {
		headers.put(key, value);
	}

	public final Hashtable getHeaders() {
		return headers;
	}

	public final String getUrl() {
		return url;
	}

	public final String getMethod() {
		return method;
	}
}
