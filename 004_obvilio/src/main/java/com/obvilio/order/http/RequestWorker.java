/*
 * Runs one background thread that takes HttpRequest objects from a first-in-first-out queue, sends
 * each through a WAP gateway given as host:port, and delivers the response bytes or the exception
 * back to the request. enqueue adds fixed accept headers and wakes the thread. stop sets a flag
 * and wakes it so that run returns. The queue and the stopped flag are shared between callers and
 * the thread, with this object's monitor guarding waiting and taking.
 */
package com.obvilio.order.http;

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

public final class RequestWorker implements Runnable {
    private Vector queue;
    private boolean stopped;
    private String gateway;

    public RequestWorker(String gateway) {
        this.gateway = gateway;
        stopped = false;
        this.queue = new Vector(5, 1);
        // The thread starts in the constructor, so a worker is already waiting for requests as
        // soon as it exists.
        new Thread(this).start();
    }

    public final synchronized void stop() {
        this.stopped = true;
        // notify wakes the thread if it is waiting on an empty queue, so it sees the flag and
        // exits; a transfer already under way finishes, but its body is then not delivered.
        notify();
    }

    public final void run() {
        HttpRequest r = null;
        while (true) {
            if (this.stopped) {
                return;
            }
            synchronized (this) {
                // Waiting inside a loop means a spurious wakeup or an ignored interrupt just waits
                // again.
                while (this.queue.size() == 0 && !this.stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (this.stopped) {
                    return;
                }
                r = (HttpRequest) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            try {
                HttpRequest r2 = r;
                HttpConnection c = null;
                String url = r2.getUrl();
                String method = r2.getMethod();
                Hashtable properties = r2.getHeaders();
                InputStream is = null;
                OutputStream os = null;
                String aHost = null;
                int hostIndex = url.indexOf("//");
                String str = url;
                // Route the request through the WAP gateway (host:port); the real host goes into X-Online-Host
                if (hostIndex != -1) {
                    int hostStart = hostIndex + 2;
                    int slashPos = url.indexOf(47, hostStart);
                    if (slashPos != -1) {
                        aHost = url.substring(hostStart, slashPos);
                        str = new StringBuffer().append("http://").append(gateway).append(url.substring(slashPos)).toString();
                    } else {
                        aHost = url.substring(hostStart);
                        str = "http://" + gateway;
                    }
                }
                try {
                    if (method.equals("GET")) {
                        if (r2.getBody().length() > 0) {
                            str = new StringBuffer(str).append('?').append(r2.getBody()).toString();
                        }
                        // X-Online-Host is set before the request's own headers, so a header table
                        // entry with the same key would replace it.
                        c = (HttpConnection) Connector.open(str);
                        if (aHost != null) {
                            c.setRequestProperty("X-Online-Host", aHost);
                        }
                        c.setRequestMethod(method);
                        Enumeration keys = properties.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            c.setRequestProperty(key, (String) properties.get(key));
                        }
                    } else if (method.equals("POST")) {
                        String body = r2.getBody();
                        int len = body.length();
                        c = (HttpConnection) Connector.open(str);
                        if (aHost != null) {
                            c.setRequestProperty("X-Online-Host", aHost);
                        }
                        c.setRequestMethod(method);
                        Enumeration keys2 = properties.keys();
                        while (keys2.hasMoreElements()) {
                            String key2 = (String) keys2.nextElement();
                            c.setRequestProperty(key2, (String) properties.get(key2));
                        }
                        // Each char is written as one byte, so the char count given here matches
                        // the number of bytes sent.
                        c.setRequestProperty("Content-Length", Integer.toString(len));
                        os = c.openOutputStream();
                        for (int i = 0; i < len; i++) {
                            char cc = body.charAt(i);
                            os.write((int) cc);
                        }
                    } else {
                        // An unknown method skips the request without delivering anything; the
                        // finally block still runs, with nothing opened to close.
                        continue;
                    }
                    is = c.openInputStream();
                    String headers = "";
                    int index = 0;
                    while (true) {
                        String key3 = c.getHeaderFieldKey(index);
                        if (key3 == null) {
                            break;
                        }
                        headers = new StringBuffer().append(headers).append(key3).append(":").append(c.getHeaderField(key3)).append("\n").toString();
                        index++;
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    byte[] data;
                    try {
                        int count = 0;
                        // Bytes past the limit are still read, so the stream is drained to its
                        // end.
                        while (true) {
                            int b = is.read();
                            if (b == -1) {
                                break;
                            }
                            // Only the first 5000 bytes of the response are kept
                            if (count < 5000) {
                                dos.writeByte((byte) b);
                            }
                            count++;
                        }
                        data = bos.toByteArray();
                    } catch (IOException e) {
                        data = null;
                        // With OrderSession as the listener, this delivery leads to fail, which
                        // stops the worker, so the stopped check below then skips delivering the
                        // null data.
                        r2.deliver(e);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException e) {
                        }
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (!this.stopped) {
                        r2.deliver(data);
                    }
                } catch (Exception e) {
                    // Failures while opening, setting headers, writing or reading headers reach
                    // the request as the exception object, which OrderSession reports as a network
                    // failure.
                    r2.deliver(e);
                } finally {
                    // An IOException from any close skips the closes after it and escapes to the
                    // outer catch, which only prints it, and the loop goes on.
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final synchronized void enqueue(HttpRequest r, boolean immediate) {
        // Every request gets these four headers before it is queued; the table is keyed, so
        // enqueueing the same request again overwrites them rather than duplicating them.
        r.addHeader("accept", "application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html, multipart/mixed, */*, text/x-vcard, text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
        r.addHeader("accept-encoding", "gzip, deflate");
        r.addHeader("accept-charset", "ISO-8859-1, US-ASCII, UTF-8; Q=0.8, ISO-10646-UCS-2; Q=0.6");
        r.addHeader("accept-language", "zh-CN");
        this.queue.addElement(r);
        notify();
    }
}
