/*
 * Stand-in for the outside catalog server that MainActivity.PostTask posts to. It listens on
 * 127.0.0.1 only and serves the app's two calls:
 *   POST /sdecode103.php  checks the signature, keeps the publish choice of the id, answers the
 *                         lines its catalog file holds for the posted raw manufacturer and model;
 *   POST /unpublish.php   unpublishes the published id whose encrypted form is eid.
 * Start: java -cp target/classes stubs/CatalogServer.java PORT [CATALOG]
 */
package stubs;

import com.braratra.SDCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CatalogServer {

	/** The key PostTask encrypts the device id with for unpublish. */
	static final String UNPUBLISH_KEY = "UNPUBLISH_KEY_PLACEHOLDER";

	final Map<String, String> catalog = new HashMap<String, String>();
	public final Set<String> published = ConcurrentHashMap.newKeySet();
	final HttpServer server;

	/**
	 * The catalog file: a line "[manufacturer|model]" (the model as the app sends it, without the
	 * manufacturer's name) starts a device; the lines after it are its answer; # starts a comment.
	 */
	public CatalogServer(int port, Path catalogFile) throws IOException {
		String device = null;
		for (String line : Files.readAllLines(catalogFile, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			if (line.startsWith("[") && line.endsWith("]")) {
				device = line.substring(1, line.length() - 1);
				catalog.put(device, "");
			} else if (device != null) {
				catalog.put(device, catalog.get(device) + line + "\n");
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdecode103.php", this::decode);
		server.createContext("/unpublish.php", this::unpublish);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void decode(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		String id = form.getOrDefault("id", "");
		String sign = form.get("SYSTEMV") + " " + form.getOrDefault("MANUFACTURERV", "").length() * 3
				+ form.getOrDefault("MODELV", "").length() * 7 + form.getOrDefault("Comment", "").length();
		if (id.length() < 8 || !encrypt(sign, id.substring(id.length() - 8)).equals(form.get("Sign"))) {
			answer(ex, 403, "");
			return;
		}
		if ("1".equals(form.get("Publish"))) published.add(id); else published.remove(id);
		answer(ex, 200, catalog.getOrDefault(form.get("rawManufacturer") + "|" + form.get("rawModel"), ""));
	}

	void unpublish(HttpExchange ex) throws IOException {
		String eid = form(ex).get("eid");
		for (String id : published) {
			if (encrypt(id, UNPUBLISH_KEY).equals(eid)) {
				published.remove(id);
				answer(ex, 200, "Unpublished");
				return;
			}
		}
		answer(ex, 404, "");
	}

	static String encrypt(String message, String key) throws IOException {
		try {
			return SDCrypto.bytesToHex(new SDCrypto().encrypt(message, key));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		CatalogServer server = new CatalogServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/catalog.txt"));
		System.out.println("Catalog server stand-in on http://127.0.0.1:" + server.port());
	}
}
