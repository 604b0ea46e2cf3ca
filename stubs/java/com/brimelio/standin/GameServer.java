/*
 * Stand-in for the game's RPC and bug-report server (not rebuilt), on 127.0.0.1: a POST to
 * <path>/<submodule>?eol=<id> for a purchase submodule is answered 200 with that id, the
 * acknowledgement VOWeb checks for, unless verification is turned off, when it answers that it
 * refuses. Each postbug body is kept with its query; other submodules are not found (404).
 */
package com.brimelio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer
{
	private final HttpServer mServer;
	public final List<String> bugReports = new CopyOnWriteArrayList<String>();
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	public volatile boolean verify = true;

	public GameServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String submodule = path.substring(path.lastIndexOf('/') + 1);
		String answer = "";
		int status = 200;
		if (submodule.equals("postbug")) {
			bugReports.add(query + "\n" + body);
		} else if (submodule.equals("googleIAP") || submodule.equals("amazonIAP")) {
			calls.add(submodule + " " + body);
			String eol = query != null && query.startsWith("eol=") ? query.substring(4) : "";
			answer = verify ? eol : "refused";
		} else {
			status = 404;
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}
