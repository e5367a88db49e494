// Stand-in for the list server at files.example, which can't be had: it serves the address
// prefix that HttpFetcher reads from /app/list.zip and prints every request line it gets.
// Start: java stubs/ListServer.java PORT, then the program with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so files.example reaches this server.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ListServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			byte[] body = exchange.getRequestURI().getPath().equals("/app/list.zip")
					? "http://files.example/link/".getBytes() : new byte[0];
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("list server on port " + args[0]);
	}
}
