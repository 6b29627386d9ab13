/*
 * Replacement for the monitoring SDK's upload backend: an HTTP server on 127.0.0.1 that keeps
 * every report the SDK posts and answers each with the status and the length it received, its
 * time and the remote tasks waiting for the SDK (each handed out once).
 * Point the SDK at it with the system property netperform.upload.url.
 */
package sdkbackend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SdkBackend {

	/** One report as received: its request type and its body. */
	public static final class Report {
		public final String type;
		public final String body;

		Report(String type, String body) {
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Report> reports = new ArrayList<>();
	private final List<String> tasks = new ArrayList<>();

	public SdkBackend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			int status = 405;
			String answer = "{\"status\":405,\"length\":0}";
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (reports) {
					reports.add(new Report(exchange.getRequestHeaders().getFirst("X-Request-Type"), body));
					reports.notifyAll();
				}
				status = 200;
				String waiting;
				synchronized (tasks) {
					waiting = String.join(",", tasks);
					tasks.clear();
				}
				answer = "{\"status\":200,\"length\":" + body.length() + ",\"timestamp\":" + System.currentTimeMillis()
						+ (waiting.isEmpty() ? "" : ",\"tasks\":[" + waiting + "]") + "}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
	}

	/** Queues a remote task for the next answer: its id and max age (0 = no limit), dated now. */
	public void addTask(long id, long maxAge) {
		synchronized (tasks) {
			tasks.add("{\"id\":" + id + ",\"ts\":" + System.currentTimeMillis() + ",\"maxAge\":" + maxAge + "}");
		}
	}

	/** The reports received so far. */
	public List<Report> reports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	/** Waits up to timeoutMs for a report whose body contains the text; null when none came. */
	public Report await(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (reports) {
			while (true) {
				for (Report r : reports) {
					if (r.body.contains(text)) {
						return r;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				reports.wait(left);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}
}
