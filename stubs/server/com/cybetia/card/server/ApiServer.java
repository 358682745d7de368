// A replacement for the app's API server (api.service.example, card.app.example, card.service.example),
// for tests and the start: HTTP transport, a tiny JSON reader/writer, generated placeholder images and
// the served files. The state and one handler per REQ live in ApiStore, seeded from seed.json beside it.
package com.cybetia.card.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ApiServer {
	private static final Map<Integer, ApiServer> RUNNING = new HashMap<>();

	private final int port;
	private final HttpServer http;
	private final ExecutorService pool;
	private volatile ApiStore store;

	private ApiServer(int port) throws IOException {
		this.port = port;
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-server-" + port);
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on 127.0.0.1:port; if this class already runs one on that port, resets and returns it. */
	public static synchronized ApiServer start(int port) throws IOException {
		ApiServer s = RUNNING.get(port);
		if (s != null) {
			s.reset();
			return s;
		}
		s = new ApiServer(port);
		RUNNING.put(port, s);
		return s;
	}

	public void stop() {
		synchronized (ApiServer.class) {
			RUNNING.remove(port);
		}
		http.stop(0);
		pool.shutdownNow();
	}

	/** Puts the store back to the seed (users, cards, quotas, messages, switches). */
	public void reset() {
		store = new ApiStore(loadSeed());
	}

	/** Switch for tests: the client version the server offers (e.g. "3.1.5" makes an update available). */
	public void setClientVersion(String version, boolean mustUpdate) {
		store.setClientVersion(version, mustUpdate);
	}

	/** What the store recorded, for tests: "feedback", "uses", "applies", "browses", "profiles". */
	public List<Map<String, Object>> log(String kind) {
		return store.log(kind);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("API server replacement on 127.0.0.1:" + port);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png(path));
			} else if (path.startsWith("/files/")) {
				byte[] b = store.file(path.substring("/files/".length()));
				if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else if ("cut".equals(ex.getRequestURI().getRawQuery())) cut(ex, b);
				else send(ex, 200, "application/octet-stream", b);
			} else if (path.equalsIgnoreCase("/API.ashx")) {
				Map<String, String> q = form(ex.getRequestURI().getRawQuery());
				byte[] body = readAll(ex.getRequestBody());
				if (body.length > 0) q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
				String p = q.getOrDefault("p", "").trim();
				Object pj = Json.parse(p.isEmpty() ? "{}" : p);
				@SuppressWarnings("unchecked")
				Map<String, Object> pm = pj instanceof Map ? (Map<String, Object>) pj : new LinkedHashMap<>();
				Map<String, Object> res = store.handle(q.getOrDefault("REQ", ""), pm,
						q.getOrDefault("citycode", ""), q.getOrDefault("version", ""));
				sendJson(ex, res);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			Map<String, Object> err = new LinkedHashMap<>();
			err.put("code", 0);
			err.put("codeMsg", "请求无效: " + e.getMessage());
			sendJson(ex, err);
		} finally {
			ex.close();
		}
	}

	private static void sendJson(HttpExchange ex, Map<String, Object> res) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", Json.write(res).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** A download whose connection closes halfway: the whole length is announced, half of it sent. */
	private static void cut(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body, 0, body.length / 2);
		ex.getResponseBody().flush();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** Form/query decoding: '+' is a space, %XX a byte; raw bytes (read as ISO-8859-1 chars) pass through; then UTF-8. */
	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') out.write(' ');
			else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 0x100) out.write(c);
			else out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	// ---------------------------------------------------------------- seed and files

	private static Map<String, Object> loadSeed() {
		try {
			String prop = System.getProperty("apiserver.seed");
			byte[] b = null;
			if (prop != null) b = Files.readAllBytes(new File(prop).toPath());
			if (b == null) {
				try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
					if (in != null) b = readAll(in);
				}
			}
			if (b == null) {
				File f = find("stubs/server/com/cybetia/card/server/seed.json");
				if (f == null) throw new IllegalStateException("seed.json not found (set -Dapiserver.seed=<file>)");
				b = Files.readAllBytes(f.toPath());
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(b, StandardCharsets.UTF_8));
			return seed;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A project-relative path, looked up from the working directory and its parents. */
	static File find(String rel) {
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, rel);
			if (f.isFile()) return f;
		}
		return null;
	}

	/** A small solid-colour PNG; the colour comes from the path, the size from its _b/_s suffix. */
	static byte[] png(String path) {
		int w = path.contains("_b.") ? 480 : path.contains("_s.") ? 160 : 320;
		int h = w * 5 / 8;
		int hash = path.hashCode();
		int r = 60 + (hash & 0x7f), g = 60 + ((hash >> 8) & 0x7f), b = 60 + ((hash >> 16) & 0x7f);
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) r;
				raw[i++] = (byte) g;
				raw[i++] = (byte) b;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		int n = data.length;
		out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.writeBytes(t);
		out.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}

	// ---------------------------------------------------------------- JSON

	/** Objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. Output is ASCII (\\uXXXX escapes). */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private Object value() {
			ws();
			if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i) == ',') { i++; continue; }
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i) == ',') { i++; continue; }
					expect(']');
					return l;
				}
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String num = s.substring(st, i);
			if (num.isEmpty()) throw new IllegalArgumentException("JSON: bad value at " + st);
			if (num.matches("-?\\d+")) return Long.parseLong(num);
			return Double.parseDouble(num);
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
			i++;
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				if (c != '\\') { b.append(c); continue; }
				char e = s.charAt(i++);
				switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
				}
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) b.append(',');
					first = false;
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) b.append(',');
					first = false;
					write(b, o);
				}
				b.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				b.append(v);
			} else if (v == null) {
				b.append("\"\"");
			} else {
				String s = v.toString();
				b.append('"');
				for (int k = 0; k < s.length(); k++) {
					char c = s.charAt(k);
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			}
		}
	}
}
