/*
 * Runs one background thread that takes queued requests in arrival order and performs them over
 * HTTP, one at a time. Each URL is rewritten so the connection goes to the gateway, and the
 * original host travels in an X-Online-Host header. The response body, cut to its first 5000
 * bytes, or any exception is handed back through the request's deliver method. The queue and the
 * stop flag are shared between callers and the worker thread, and both are guarded by the worker's
 * own monitor.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Background worker that sends queued HTTP requests one at a time
 * through the CMWAP gateway proxy.
 */
public final class HttpWorker implements java.lang.Runnable {

    /**
     * Set under the monitor by stop, and checked by the worker before it waits, after it wakes and
     * before it delivers a result.
     */
    private boolean stopped = false;

    /**
     * FIFO of pending HttpRequest objects: enqueue appends under the monitor and run removes index
     * 0 under the monitor.
     */
    private Vector queue = new Vector(5, 1);

    /** The WAP gateway, host:port, that every request goes through. */
    private String gateway;

    public HttpWorker(String gateway) {
        this.gateway = gateway;

        // The thread starts as soon as the object exists, and the gateway field is assigned first
        // so the worker never sees it unset.
        new Thread(this).start();
    }

    /**
     * notify wakes the worker if it is waiting on an empty queue. A request already in flight
     * still runs, but its data is not delivered once the flag is seen at the delivery check.
     * Requests still queued are never processed.
     */
    public final synchronized void stop() {
        stopped = true;
        notify();
    }

    public final void run() {
        for (; ; ) {
            HttpRequest request = null;
            synchronized (this) {
                if (stopped) {
                    break;
                }

                // The loop re-checks after every wake-up, so spurious wake-ups and ignored
                // interrupts just send the thread back to waiting.
                while (queue.size() == 0 && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                if (stopped) {
                    break;
                }
                request = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
            }

            try {
                HttpConnection connection = null;
                OutputStream os = null;
                InputStream is = null;
                String url = request.getUrl();
                String method = request.getMethod();
                Hashtable headers = request.getHeaders();
                int readLength = 0;
                String host = null;

                // route through the gateway proxy, passing the real host in X-Online-Host
                int index = url.indexOf("//");
                int endIndex = 0;

                if (index != -1) {
                    endIndex = url.indexOf('/', index + 2);

                    if (endIndex != -1) {
                        host = url.substring(index + 2, endIndex);
                        url = "http://" + gateway
                                + url.substring(endIndex);
                    } else {
                        host = url.substring(index + 2);
                        url = "http://" + gateway;
                    }
                }

                try {
                    if (method.equals("GET")) {
                        // For GET, a non-empty body becomes the query string, so "x=1" yields
                        // ".../a/b?x=1".
                        if (request.getBody().length() > 0) {
                            url = new StringBuffer(url).append('?')
                                    .append(request.getBody()).toString();
                        }
                        connection = (HttpConnection) Connector.open(url);

                        if (host != null) {
                            connection.setRequestProperty("X-Online-Host", host);
                        }

                        connection.setRequestMethod(method);

                        Enumeration e = headers.keys();
                        Object key = null;

                        while (e.hasMoreElements()) {
                            key = e.nextElement();
                            connection.setRequestProperty((String) key,
                                    (String) headers.get(key));
                        }

                    } else if (method.equals("POST")) {
                        String body = request.getBody();
                        int bodyLength = body.length();
                        connection = (HttpConnection) Connector.open(url);

                        if (host != null) {
                            connection.setRequestProperty("X-Online-Host", host);
                        }

                        connection.setRequestMethod(method);

                        Enumeration e = headers.keys();
                        Object key = null;

                        while (e.hasMoreElements()) {
                            key = e.nextElement();
                            connection.setRequestProperty((String) key,
                                    (String) headers.get(key));
                        }

                        // Content-Length is the body's char count, and each char is written
                        // through write(int), which keeps only its low-order byte.
                        connection.setRequestProperty("Content-Length", Integer
                                .toString(bodyLength));
                        os = ((OutputConnection) connection).openOutputStream();

                        for (int i = 0; i < bodyLength; i++) {
                            os.write(body.charAt(i));
                        }
                    } else {
                        // Methods other than GET and POST are dropped without any call to deliver;
                        // the finally block still runs with nothing to close.
                        continue;
                    }

                    is = ((InputConnection) connection).openInputStream();

                    String key = null;
                    String value = "";
                    int pos = 0;

                    while ((key = connection.getHeaderFieldKey(pos++)) != null) {
                        value = value + key + ":"
                                + connection.getHeaderField(key) + "\n";
                    }

                    byte[] data = null;
                    ByteArrayOutputStream bar = new ByteArrayOutputStream();
                    DataOutputStream dar = new DataOutputStream(bar);

                    try {
                        // keep at most the first 5000 bytes, but drain the whole stream
                        for (int ch = 0; ((ch = is.read()) != -1); ) {
                            // The whole stream is drained but only the first 5000 bytes are
                            // stored: a 6000-byte response keeps bytes 0 to 4999 and reads and
                            // discards the other 1000.
                            if (readLength++ < 5000) {
                                dar.writeByte((byte) ch);
                            }
                        }

                        data = bar.toByteArray();
                    } catch (IOException ioex) {
                        data = null;
                        request.deliver(ioex);
                    } finally {
                        try {
                            dar.close();
                        } catch (IOException e) {
                        }

                        try {
                            bar.close();
                        } catch (IOException e) {
                        }
                    }

                    // The stop flag is read here without holding the monitor.
                    if (!stopped) {
                        request.deliver(data);
                    }
                } catch (Exception ex) {
                    // Any failure while opening, configuring, sending or reading is reported to
                    // the request here.
                    request.deliver(ex);
                } finally {
                    // Closing happens in the order input, output, connection. An IOException from
                    // a close is caught by the outer handler and only printed, not delivered.
                    if (is != null) {
                        is.close();
                    }

                    if (os != null) {
                        os.close();
                    }

                    if (connection != null) {
                        connection.close();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Every queued request gets the same accept, encoding, charset and language headers before it
     * is added, then notify wakes the worker if it is idle.
     */
    public final synchronized void enqueue(HttpRequest request, boolean flag) {

        request
                .putHeader(
                        "accept",
                        "application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml"
                                + ", text/html, multipart/mixed, */*, text/x-vcard, text/x-vcalendar"
                                + ", image/gif, image/vnd.wap.wbmp");
        request.putHeader("accept-encoding", "gzip, deflate");
        request.putHeader("accept-charset",
                "ISO-8859-1, US-ASCII, UTF-8; Q=0.8, ISO-10646-UCS-2; Q=0.6");
        request.putHeader("accept-language", "zh-CN");

        queue.addElement(request);
        notify();
    }
}
