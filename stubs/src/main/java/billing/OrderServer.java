/*
 * Stand-in for the billing service (the operator's order server behind the WAP gateway), which
 * runs on no machine of this project. A plain HTTP server for this machine: the suite's
 * Order-Gateway property points the order request at it. It reads the order request and always
 * answers unpaid: hRet=1 with status 1324 ("单机业务没有付费", StatusMessages), in the
 * "hRet=N&status=NNNN" form that OrderSession.onResponse parses.
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class OrderServer
{
	public static final String REPLY = "hRet=1&status=1324";

	/** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bizcontrol/OrderSingleGame", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				InputStream in = exchange.getRequestBody();
				while (in.read() != -1)
				{
				}
				System.out.println("order " + exchange.getRequestMethod() + " "
						+ exchange.getRequestURI() + " host "
						+ exchange.getRequestHeaders().getFirst("X-Online-Host"));
				byte[] body = REPLY.getBytes("US-ASCII");
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/** Usage: OrderServer [port], 8080 by default. */
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("billing stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}
