/*
 * Stand-in for the order server (the app server that SysInfo names as its default host), which
 * can't be had: a small HTTP server on 127.0.0.1 at a free port. A form POST is answered from the
 * server's own list of orders: those after start_date and up to end_date where the form sends
 * them. An application/octet-stream POST (HttpApi's upload) is answered with the number of bytes
 * received; a GET serves the named file of the server's folder (HttpApi's download).
 */
package com.galdarix.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderServer {
	private final HttpServer server;
	private final File folder;
	/** apply_id to the order's date, "yyyy-MM-dd HH:mm:ss". */
	private final Map<String, String> orders = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** The forms received, in order. */
	public final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public OrderServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void addOrder(String applyId, String date) {
		orders.put(applyId, date);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] reply;
		if (ex.getRequestMethod().equals("GET")) {
			File f = new File(folder, new File(ex.getRequestURI().getPath()).getName());
			if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			reply = Files.readAllBytes(f.toPath());
		} else if (type != null && type.startsWith("application/octet-stream")) {
			reply = ("{\"status\":\"ok\",\"code\":\"200\",\"size\":" + body.length + "}").getBytes(StandardCharsets.UTF_8);
		} else {
			reply = answer(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(200, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	private String answer(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		forms.add(form);
		String start = form.get("start_date"), end = form.get("end_date");
		StringBuilder data = new StringBuilder();
		int n = 0;
		synchronized (orders) {
			for (Map.Entry<String, String> o : orders.entrySet()) {
				String date = o.getValue();
				if ((start == null || date.compareTo(start) > 0) && (end == null || date.compareTo(end) <= 0)) {
					data.append(n++ == 0 ? "" : ",").append("{\"apply_id\":\"").append(o.getKey())
							.append("\",\"date\":\"").append(date).append("\"}");
				}
			}
		}
		return "{\"status\":\"ok\",\"code\":\"200\",\"total_results\":\"" + n + "\",\"data\":[" + data + "]}";
	}
}
