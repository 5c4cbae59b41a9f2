/*
 * Stand-in for the app's update server, which can't be had here: a plain HTTP file server over one
 * folder (by default stubs/update, holding update.xml and a placeholder apk). It computes nothing for
 * the app; Common.serverDir is pointed at its update.xml.
 * Run: java stubs/updateserver/UpdateServer.java [port] [folder]   (defaults 8070, stubs/update)
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
	public static final int PORT = 8070;

	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			File f = new File(dir, exchange.getRequestURI().getPath());
			if (!f.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, f.length());
				try (OutputStream os = exchange.getResponseBody()) {
					Files.copy(f.toPath(), os);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/update");
		start(port, dir);
		System.out.println("update.xml at http://localhost:" + port + "/update.xml");
	}
}
