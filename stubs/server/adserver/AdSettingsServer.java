// Stand-in for the in-house ad settings server (unb_ads_url, http://ads.example/unb-ads/...): a
// static file server over a folder. A GET for /unb-ads/json/unbads_en.json answers the file
// <folder>/unb-ads/json/unbads_en.json, anything missing 404. It listens on loopback only; the
// app reaches it through the JVM's http.proxyHost/http.proxyPort, which the request names by its
// full URL.
// Run on its own: java stubs/server/adserver/AdSettingsServer.java <folder> <port>
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AdSettingsServer {
	private AdSettingsServer() {
	}

	/** Serves the folder on the loopback port (0: any free port, see getAddress()). */
	public static HttpServer start(Path folder, int port) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (exchange.getRequestMethod().equals("GET") && file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("ad settings stand-in on " + server.getAddress() + " serving " + args[0]);
	}
}
