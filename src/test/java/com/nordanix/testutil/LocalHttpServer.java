/*
 * Starts a JDK HttpServer on the loopback address at a port the OS picks and answers each path
 * registered through serve with a fixed status and body. url builds request addresses from the
 * bound port, and close stops the server at once.
 */
package com.nordanix.testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 that answers each path it was given with a status and a body. */
public class LocalHttpServer implements AutoCloseable
{
	private final HttpServer server;

	public LocalHttpServer() throws IOException
	{
		// Port 0 lets the OS choose a free port, so url has to read the real port back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	public LocalHttpServer serve(String path, int status, byte[] body)
	{
		server.createContext(path, exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of -1 tells HttpServer that no body follows, so an empty body, such as a
			// 503 with "", goes out with no content.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		return this;
	}

	public LocalHttpServer serve(String path, int status, String body)
	{
		return serve(path, status, body.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
