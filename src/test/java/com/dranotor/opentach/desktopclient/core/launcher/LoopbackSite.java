/*
 * Serves the files of a folder over HTTP on a free loopback port and counts the requests for each
 * file name. This lets tests point the launcher or UpdateCheckerFixed at a local descriptor and
 * then check what was fetched. publish writes onlp.xml with a chosen version next to an app.jar
 * that holds LaunchedApp.class.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * The launcher's web server on 127.0.0.1, over a folder: the stand-in descriptor of stubs/server and the stand-in
 * application's jar. Counts the requests for each file.
 */
class LoopbackSite implements AutoCloseable {

	final Path folder;
	/**
	 * Keyed by the request path without its leading slash. It is concurrent because the handler
	 * runs on the server's thread while the test reads the map.
	 */
	final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private final HttpServer server;

	LoopbackSite(Path folder) throws IOException {
		this.folder = Files.createDirectories(folder);
		// Port 0 lets the system choose a free port, and url reads that port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A request for /app.jar gives app.jar, which is counted and then resolved under the
			// folder.
			String name = exchange.getRequestURI().getPath().substring(1);
			hits.merge(name, 1, Integer::sum);
			Path file = folder.resolve(name);
			if (Files.exists(file)) {
				// The length is sent up front; for the 404 below, -1 means the response has no
				// body.
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/onlp.xml";
	}

	/** A URL on this machine where nothing answers. */
	static String closedUrl() throws IOException {
		// The port is bound and then closed on return, so the URL points where nothing listens,
		// unless another socket takes that port in the meantime.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/onlp.xml";
		}
	}

	/** Publishes stubs/server/onlp.xml under another version, and the stand-in application's jar. */
	void publish(String version) throws IOException {
		String onlp = Files.readString(Paths.get("stubs/server/onlp.xml"));
		// Only the exact text <version>1.0</version> is replaced, so the source descriptor must
		// contain it verbatim.
		Files.writeString(folder.resolve("onlp.xml"), onlp.replace("<version>1.0</version>", "<version>" + version + "</version>"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("app.jar")));
				InputStream app = getClass().getResourceAsStream("/LaunchedApp.class")) {
			jar.putNextEntry(new ZipEntry("LaunchedApp.class"));
			app.transferTo(jar);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
