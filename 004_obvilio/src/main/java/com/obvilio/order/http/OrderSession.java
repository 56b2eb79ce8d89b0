/*
 * Builds one order URL from the given service and package codes and the MIDlet's ChannelID
 * property, and sends it through its own RequestWorker. It then parses the hRet and status fields
 * of the reply and reports the outcome to the GameCanvas. The constructor enqueues the request at
 * once, so calling start is all it takes, and onResponse later runs on the worker thread. Both
 * complete and fail stop the worker and clear the listener, so the canvas hears a final result at
 * most once.
 */
package com.obvilio.order.http;

import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.GameCanvas;

public final class OrderSession {
    public static void start(MIDlet midlet, String cpServiceID, String packetCode, GameCanvas listener) {
        new OrderSession(midlet, cpServiceID, packetCode, listener);
    }

    private RequestWorker worker;
    private HttpRequest request;
    private GameCanvas listener;
    private int state;
    private String url;

    private OrderSession(final MIDlet midlet, String cpServiceID, String packetCode, final GameCanvas listener) {
        this.listener = listener;
        StringBuffer sb = new StringBuffer();
        sb.append("http://gmp.sjxyx.com/bizcontrol/OrderSingleGame?");
        sb.append("sender=");
        sb.append("202");
        sb.append("&cpId=");
        sb.append("YOUR_CP_ID");
        sb.append("&cpServiceId=");
        sb.append(cpServiceID);
        if (packetCode != null) {
            sb.append("&packageId=");
            sb.append(packetCode);
        }
        sb.append("&channelId=");
        sb.append(midlet.getAppProperty("ChannelID"));
        // The WAP gateway (host:port) is the JAD/manifest property Order-Gateway; there is no default.
        this.worker = new RequestWorker(midlet.getAppProperty("Order-Gateway"));
        this.state = 0;
        this.url = sb.toString();
        // The body is empty, so the query string in the URL carries all the order fields; the
        // session itself is the request's listener.
        this.request = new HttpRequest(this.url, "", this, 1);
        this.worker.enqueue(this.request, true);
    }

    private void cancel() {
        if (this.worker != null) {
            this.worker.stop();
            this.worker = null;
        }
    }

    public final void onResponse(Object data) {
        try {
            if (!(data instanceof byte[])) {
                this.listener.resetText(this.state, data.toString());
                fail("联网失败，网络出现异常!");
                return;
            }
            this.listener.resetText(this.state, new String((byte[]) data));
            String msg = new String((byte[]) data);
            int indexHRet = msg.indexOf("hRet=", 0);
            int indexStatus = msg.indexOf("status=", 0);
            if (indexHRet < 0 || indexStatus < 0) {
                fail("联网返回参数不正确");
                return;
            }
            // Only one character after "hRet=" and four after "status=" are read, so a reply
            // containing "hRet=0" and "status=1300" gives hRet 0 and status 1300. A reply too
            // short for these substrings, or holding non-digits there, throws and is reported by
            // the catch as a network failure.
            String strhRet = msg.substring(indexHRet + 5, indexHRet + 6);
            String strStatus = msg.substring(indexStatus + 7, indexStatus + 11);
            int hRet = Integer.parseInt(strhRet);
            int status = Integer.parseInt(strStatus);
            String txt = StatusMessages.getMessage(hRet, status);
            // hRet 0 with status 1300 completes with code 1, any other status under hRet 0
            // completes with code 0, hRet 1 fails with the mapped text, and any other hRet fails
            // as bad parameters.
            if (hRet == 0) {
                if (status == 1300) {
                    complete(1, txt);
                } else {
                    complete(0, txt);
                }
            } else if (hRet == 1) {
                fail(txt);
            } else {
                fail("联网返回参数不正确");
            }
        } catch (Exception e) {
            fail("联网失败，网络出现异常!");
        }
    }

    private void complete(int code, String message) {
        cancel();
        if (this.listener != null) {
            StringBuffer sb = new StringBuffer(" ");
            sb.append(message);
            this.listener.sendText(code, sb.toString());
            this.listener = null;
        }
        // state records that the order completed; fail leaves it unchanged.
        this.state = 1;
    }

    private void fail(String message) {
        cancel();
        if (this.listener != null) {
            StringBuffer sb = new StringBuffer(" 状态:");
            sb.append(message);
            this.listener.appendText(-1, sb.toString());
            this.listener = null;
        }
    }
}
