/*
 * Sends one game-order request and turns the reply into a message for an AdCanvas. send builds the
 * order URL from the service id, the optional package id and the MIDlet's ChannelID property, then
 * queues it on an HttpWorker created with the Order-Gateway property. The reply comes back through
 * HttpRequest.deliver into handleResponse. That method parses hRet and status, looks up a message
 * in ErrorCodes and ends in finish (showResult) or fail (showStatus). Both of those stop the
 * worker and drop the canvas reference, so the canvas is notified once.
 */
package app.network;

import ads.AdCanvas;

import javax.microedition.midlet.MIDlet;

public final class OrderSender {
	private HttpWorker connection;
	private AdCanvas listener;
	private int state;
	private String url;
	private HttpRequest request;

	public static void send(MIDlet midlet, String serviceId,
			String packageId, AdCanvas owner) {
		new OrderSender(midlet, serviceId, packageId, owner);
	}

	private OrderSender(MIDlet midlet, String serviceId, String packageId,
			AdCanvas listener) {
		this.listener = listener;
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://gmp.i139.cn/bizcontrol/OrderSingleGame?");
		buffer.append("sender=");
		buffer.append("202");
		buffer.append("&cpId=");
		buffer.append("YOUR_CP_ID");
		buffer.append("&cpServiceId=");
		buffer.append(serviceId);
		if (packageId != null) {
			buffer.append("&packageId=");
			buffer.append(packageId);
		}
		buffer.append("&channelId=");
		buffer.append(midlet.getAppProperty("ChannelID"));

		// The WAP gateway (host:port) is the JAD/manifest property Order-Gateway.
		connection = new HttpWorker(midlet.getAppProperty("Order-Gateway"));
		state = 0;
		url = buffer.toString();
		request = new HttpRequest(url, "", this, 1);
		connection.enqueue(request, true);
	}

	private void cancel() {
		if (connection != null) {
			connection.stop();
			connection = null;
		}
	}

	public final void handleResponse(Object response) {
		try {
			// Any response that is not a byte array, such as an error object, is reported as a
			// network failure.
			if (!(response instanceof byte[])) {
				response.toString();
				fail("联网失败，网络出现异常!");
				return;
			}
			String text = new String((byte[]) response);
			byte[] retBuffer = (byte[]) response;
			int retIdx;
			int statusIdx;
			text = new String(retBuffer);
			retIdx = text.indexOf("hRet=", 0);
			statusIdx = text.indexOf("status=", 0);

			// Both keys must be present. With hRet=0 and status=1300, finish reports code 1;
			// hRet=0 with any other status reports code 0. hRet=1 shows the looked-up message as a
			// failure. Any other digit, or a missing key, shows the bad-parameters message.
			if (retIdx >= 0 && statusIdx >= 0) {

				// one-digit result code and four-digit status code
				String retValue = text.substring(retIdx + 5, retIdx + 6);
				String statusValue = text.substring(statusIdx + 7, statusIdx + 11);
				int ret = Integer.parseInt(retValue);
				int status = Integer.parseInt(statusValue);
				String message = ErrorCodes.findMessage(ret, status);
				if (ret == 0) {
					if (status == 1300) {
						finish(1, message);
					} else {
						finish(0, message);
					}
				} else {
					if (ret == 1) {
						fail(message);
					} else {
						fail("联网返回参数不正确");
					}
				}
			} else {
				fail("联网返回参数不正确");
			}
		} catch (Exception e) {
			// A body too short for the substrings, or one with non-digits that make parseInt
			// throw, ends up here as a network failure.
			fail("联网失败，网络出现异常!");
		}
	}



	private void finish(int status, String message) {
		cancel();
		if (listener != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(message);
			listener.showResult(status, buffer.toString());
			listener = null;
		}
		// A state of 1 marks that a result was delivered; fail leaves it at 0.
		state = 1;
	}

	private void fail(String message) {
		cancel();
		if (listener != null) {
			// Failure text gets the " 状态:" (status) prefix before it is passed to showStatus.
			StringBuffer buffer = new StringBuffer(" 状态:");
			buffer.append(message);
			listener.showStatus(buffer.toString());
			listener = null;
		}
	}
}
